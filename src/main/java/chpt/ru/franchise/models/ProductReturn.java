/*
 * A Product with three extra string fields, xAmount, xPack and xPackID, that start empty. Both
 * constructors simply forward to the matching Product constructor, so the seven-argument one
 * leaves Amount empty.
 */
package chpt.ru.franchise.models;

public class ProductReturn extends Product{

    public String xAmount = "";
    public String xPack = "";
    public String xPackID = "";

    public ProductReturn(String gid, String Name, String Edizm, String Pack, String Pack_id, String Price, int in_Matrix, String amount){
        super(gid, Name, Edizm, Pack, Pack_id, Price, in_Matrix, amount);
    }

    public ProductReturn(String gid, String Name, String Edizm, String Pack, String Pack_id, String Price, int in_Matrix){
        super(gid, Name, Edizm, Pack, Pack_id, Price, in_Matrix);
    }

}
