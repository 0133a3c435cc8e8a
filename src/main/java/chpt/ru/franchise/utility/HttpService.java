/*
 * Builds the app's POST requests to a single server script and hands each one to the inherited
 * httpPost with a callback and a command code. The constructor must run first: it stores a device
 * identifier in the static android_id. Every request method sends that identifier as "device",
 * along with a fixed "version" of "2.06". Each method fills a fresh HashMap with a "command" name
 * and its own arguments. All but requestRegistration take "phone" from MainActivity.phone_number,
 * so that value should be set before calling them.
 */
package chpt.ru.franchise.utility;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import chpt.ru.franchise.MainActivity;

import java.util.HashMap;

public class HttpService extends HttpUtils {

    private static final String TAG = "HttpService";

    /**
     * Computed once when the class loads, so franchise.server must be set before then to take
     * effect.
     */
    public static final String URL_BASE = server("https://lk.shop.example/franchise5.php");

    /**
     * The system property franchise.server (for instance http://127.0.0.1:8080), when set, sends
     * the request written for this url to that server instead.
     */
    public static String server(String url) {
        String server = System.getProperty("franchise.server");
        return server == null ? url : server + url.substring(url.lastIndexOf('/'));
    }

    /**
     * Values given as the last argument of httpPost, matching the aCommandCode parameter of
     * HttpResponseCallback.
     */
    public static final int GET_REFERENCES = 1;
    public static final int CANCEL_REGISTER = 2;
    public static final int TRY_AUTHORIZE = 3;
    public static final int REQUEST_REGISTER = 4;
    public static final int REQUEST_ORDERS = 5;
    public static final int REQUEST_DEBT = 6;
    public static final int DELETE_ORDER = 7;
    public static final int REQUEST_RECONCILLATION = 8;
    public static final int REQUEST_REG = 9;

    public static final int SEND_FEEDBACK = 10;


    public static final int GET_RN = 15;


    /**
     * Static and overwritten by each constructor call, so every instance sends the identifier
     * found by the most recent one; it stays null until the first HttpService is built.
     */
    public static String android_id;

    public HttpService(Context context) {
        super(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

       // getDeviceId throws SecurityException without the phone-state permission; the catch then
       // stores ANDROID_ID directly, skipping the empty-string check below.
       try {
           String identifier = telephonyManager.getDeviceId();
            Log.d("Franchise_QQ", "IMEI = " + identifier);
            // Fall back to ANDROID_ID when no IMEI is available
            if (identifier == null || identifier.isEmpty()) {
                identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.d("Franchise_QQ", "ANDROID_ID = " + identifier);
            }

           // An empty identifier, whether it came from the IMEI or from ANDROID_ID, is stored as
           // "0".
           if(identifier.isEmpty()){
               identifier = "0";
           }

            android_id = identifier;
       } catch (SecurityException ex) {
           ex.printStackTrace();
           android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
       }

        Log.d("Franchise_QQ", "IMEI = " +  android_id);

    }

    /**
     * Sends GET_REF with the usual phone, device and version fields, tagged GET_REFERENCES.
     */
    public void getReferences(HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", MainActivity.phone_number);
        params.put("command", "GET_REF");
        params.put("device", android_id);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, GET_REFERENCES);
    }


    /**
     * Sends CANCEL_REGISTER for this device and MainActivity.phone_number, tagged CANCEL_REGISTER.
     */
    public void cancelRegistration(HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "CANCEL_REGISTER");
        params.put("device", android_id);
        params.put("phone", MainActivity.phone_number);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, CANCEL_REGISTER);
    }

    /**
     * Sends AUTHORIZE both as the command and as the user field, tagged TRY_AUTHORIZE.
     */
    public void tryAuthorize(HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "AUTHORIZE");
        params.put("user", "AUTHORIZE");
        params.put("device", android_id);
        params.put("phone", MainActivity.phone_number);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, TRY_AUTHORIZE);
    }

    /**
     * Unlike every other request, phone comes from the Phone argument rather than
     * MainActivity.phone_number, sent together with name and address; command and user are both
     * REGISTER.
     */
    public void requestRegistration(String Name, String Address, String Phone, HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "REGISTER");
        params.put("user", "REGISTER");
        params.put("device", android_id);
        params.put("version", "2.06");

        params.put("name", Name);
        params.put("address", Address);
        params.put("phone", Phone);

        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_REGISTER);
    }

    /**
     * Requests the orders for one date string without a consignee_id field; the overload below
     * adds that field. Both tag the request REQUEST_ORDERS.
     */
    public void getOrdersList(String date, HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        Log.d("Franchise_QQ", "congignee-");
        params.put("command", "GET_ORDERS");
        params.put("data", date);
        params.put("device", android_id);
        params.put("phone", MainActivity.phone_number);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_ORDERS);
    }

    public void getOrdersList(String date, String ConsigneeID, HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        Log.d("Franchise_QQ", "congignee = " +  ConsigneeID);
        params.put("command", "GET_ORDERS");
        params.put("data", date);
        params.put("consignee_id", ConsigneeID);
        params.put("device", android_id);
        params.put("phone", MainActivity.phone_number);
        params.put("version", "2.06");
        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_ORDERS);
    }

    /**
     * Fetches a single order by coddoc with GET_ORDER but tags it REQUEST_ORDERS, the same code
     * getOrdersList uses, so a callback serving both cannot tell them apart by code alone.
     */
    public void getOrder(String coddoc, HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "GET_ORDER");
        params.put("coddoc", coddoc);
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_ORDERS);
    }

    /**
     * Sends DELETE_ORDER for the given coddoc, tagged DELETE_ORDER.
     */
    public void deleteOrder(String coddoc, HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "DELETE_ORDER");
        params.put("coddoc", coddoc);
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, DELETE_ORDER);
    }

    /**
     * Sends REQUEST_DEBT with only the phone, device and version fields, tagged REQUEST_DEBT.
     */
    public void requestDebt(HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "REQUEST_DEBT");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_DEBT);
    }

    /**
     * Sends REQUEST_RECONCILATION with the two strings as data1 and data2, and logs the whole
     * parameter map before posting, phone and device included.
     */
    public void requestReconcillation(String data1,  String data2, HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "REQUEST_RECONCILATION");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("version", "2.06");
        params.put("data1", data1);
        params.put("data2", data2);

        Log.d("Franchise_QQ", params.toString());
        httpPost(URL_BASE, params, false, aCallback, true, REQUEST_RECONCILLATION);
    }

    /**
     * The three ints kach, dep and reason are sent as decimal strings (5 becomes "5"), while
     * comment goes unchanged.
     */
    public void sendFeedBack(String coddoc, int kach, int dep, int  reason, String comment, HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "SEND_FEEDBACK");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("coddoc", coddoc);
        params.put("kach", Integer.toString(kach));
        params.put("dep", Integer.toString(dep));
        params.put("reason", Integer.toString(reason));
        params.put("comment", comment);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, SEND_FEEDBACK);
    }

    /**
     * Sends CHANGE_POSITION for line idline of order coddoc with the given amount string, tagged
     * SEND_FEEDBACK rather than a code of its own.
     */
    public void sendChangePosition(String coddoc, String idline,  String amount, HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "CHANGE_POSITION");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("coddoc", coddoc);
        params.put("idline", idline);
        params.put("amount", amount);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, SEND_FEEDBACK);
    }

    /**
     * Sends ADD_POSITION with gds, msm and amount for order coddoc, also tagged SEND_FEEDBACK, so
     * its request shares a code with sendFeedBack and sendChangePosition.
     */
    public void sendAddPosition(String coddoc, String gds, String msm, String amount, HttpResponseCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "ADD_POSITION");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("coddoc", coddoc);
        params.put("gds", gds);
        params.put("msm", msm);
        params.put("amount", amount);
        params.put("version", "2.06");

        httpPost(URL_BASE, params, false, aCallback, true, SEND_FEEDBACK);
    }

    /**
     * Sends FIND_DOC with numdoc and data, tagged GET_RN, and logs the parameters under TAG first.
     */
    public void getRN(String numdoc, String data,  HttpResponseCallback aCallback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "FIND_DOC");
        params.put("phone", MainActivity.phone_number);
        params.put("device", android_id);
        params.put("data", data);
        params.put("numdoc", numdoc);
        params.put("version", "2.06");

        Log.d(TAG, params.toString());

        httpPost(URL_BASE, params, false, aCallback, true, GET_RN);
    }

}
