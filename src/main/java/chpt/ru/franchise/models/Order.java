/*
 * Holds one order's header fields as strings and lets Android carry an Order between components
 * through a Parcel. The private Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. Adding, removing or moving a field therefore means changing both
 * places the same way, or every later field is read into the wrong slot.
 */
package chpt.ru.franchise.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {

    public String NUMDOC;
    public String GET_DATA;
    public String GET_TIME;
    public String DATA;
    public String CONTRAGENT;
    public String CONSIGNEE;
    public String CONTRACT;
    public String CODDOC;
    public String DOLG_1;
    public String DOLG_2;
    public String SUMMA;
    public String SKLAD;

    public String ISEDITABLE;


    /**
     * A new order starts with CODDOC set to "0" and every other field null; the Parcel constructor
     * overwrites CODDOC with whatever was written.
     */
    public Order() {
        CODDOC = "0";
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Orders; it delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private Order(Parcel parcel) {

        NUMDOC = parcel.readString();
        GET_DATA = parcel.readString();
        GET_TIME = parcel.readString();
        DATA = parcel.readString();
        CONTRAGENT = parcel.readString();
        CONSIGNEE = parcel.readString();
        CONTRACT = parcel.readString();
        CODDOC = parcel.readString();
        DOLG_1 = parcel.readString();
        DOLG_2 = parcel.readString();
        SUMMA = parcel.readString();
        SKLAD = parcel.readString();

        // ISEDITABLE is read last because writeToParcel writes it last.
        ISEDITABLE = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(NUMDOC);
        dest.writeString(GET_DATA);
        dest.writeString(GET_TIME);
        dest.writeString(DATA);
        dest.writeString(CONTRAGENT);
        dest.writeString(CONSIGNEE);
        dest.writeString(CONTRACT);
        dest.writeString(CODDOC);
        dest.writeString(DOLG_1);
        dest.writeString(DOLG_2);
        dest.writeString(SUMMA);
        dest.writeString(SKLAD);

        dest.writeString(ISEDITABLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
