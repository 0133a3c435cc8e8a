/*
 * Describes a product row, mostly as public strings. The two full constructors differ only in
 * Amount: the seven-argument one sets it to an empty string, and the eight-argument one stores the
 * given value. The one-argument constructor builds a name-only entry with GID "-1", empty edizm,
 * price and Amount, and pack and pack_id left null. opened starts false in every case.
 */
package chpt.ru.franchise.models;

public class Product {
    public String GID;
    public String name;
    public String edizm;
    public String pack;
    public String pack_id;
    public String price;
    public String Amount;
    public int in_matrix = 0;

    public boolean opened = false;

    public Product(String gid, String Name, String Edizm, String Pack, String Pack_id, String Price, int in_Matrix){
        GID = gid;
        name = Name;
        edizm = Edizm;
        price = Price;
        Amount = "";
        in_matrix = in_Matrix;

        pack = Pack;
        pack_id = Pack_id;
    }

    public Product(String gid, String Name, String Edizm, String Pack, String Pack_id, String Price, int in_Matrix, String amount){
        GID = gid;
        name = Name;
        edizm = Edizm;
        price = Price;
        Amount = amount;
        in_matrix = in_Matrix;

        pack = Pack;
        pack_id = Pack_id;
    }

    public Product(String product_name){
        GID = "-1";
        name = product_name;
        edizm = "";
        price = "";
        Amount = "";
        in_matrix = 0;
    }
}
