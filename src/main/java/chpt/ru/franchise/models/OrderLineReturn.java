/*
 * Holds three public string fields, GDSCODE, MSMCODE and AMOUNT, each null until set.
 */
package chpt.ru.franchise.models;

public class OrderLineReturn {

    public String GDSCODE;
    public String MSMCODE;
    public String AMOUNT;

}
