/*
 * Three public string fields, GDSCODE, MSMCODE and NAME, each starting empty rather than null.
 */
package chpt.ru.franchise.models;

public class ProductMSM {

    public String GDSCODE = "";
    public String MSMCODE = "";
    public String NAME = "";

}
