/*
 * Plain holder for one line of an order: the constructor copies its eight string arguments into
 * the public fields unchanged, with no parsing or checks, so any of them may be null.
 */
package chpt.ru.franchise.models;

public class OrderLine {

    public String CODDOC;
    public String IDLINE;
    public String GDSNAME;
    public String MSMNAME;
    public String PRICE;
    public String AMOUNT;
    public String SUMMA;

    public String ISEDITABLE;

    public OrderLine(String codDoc, String idLine, String gdsName, String msmName, String price, String amount, String summa, String isEditable){

        CODDOC = codDoc;
        IDLINE = idLine;
        GDSNAME = gdsName;
        MSMNAME = msmName;
        PRICE = price;
        AMOUNT = amount;
        SUMMA = summa;

        ISEDITABLE = isEditable;
    }




}
