/*
 * Wraps Volley string requests for GET and POST, checks connectivity before each one, shows and
 * hides a progress dialog around the call, and hands the response body to an HttpResponseCallback.
 * The constructor takes a Context and builds the single CustomDialogs instance that both request
 * methods use for toasts and the progress dialog. Each request method calls isNetworkConnected
 * first. It then builds a StringRequest whose listeners close the dialog, and queues it on the
 * application-wide queue from App.getInstance().
 */
package chpt.ru.franchise.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import chpt.ru.franchise.App;
import chpt.ru.franchise.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    Context mContext;
    /**
     * Both request methods use this one instance, so the dialog that one request shows can be
     * hidden by another request's listener.
     */
    CustomDialogs customDialogs;

    public HttpUtils(Context context) {
        mContext = context;
        customDialogs = new CustomDialogs(mContext);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network counts as offline.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            // There is no connected network.
            return false;
        } else
            return true;
    }

    /**
     * Request via GET method
     *
     * @param requestUrl        URL
     * @param isHeaderRequired  Header is required or not
     * @param responseCallback  Callback
     * @param isProgressBarHide Show the progress dialog or not.
     */
    protected void httpGet(final String requestUrl, final boolean isHeaderRequired, final HttpResponseCallback responseCallback,
                           final boolean isProgressBarHide) {
        // When offline, shows a toast and returns without queuing anything, so the callback is
        // never called in this case.
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
            return;
        } else {
            // A true flag shows the dialog; both listeners below hide it whether or not it was
            // shown.
            if (isProgressBarHide)
                customDialogs.showProgressDialog();

            final int method = Request.Method.GET;

            StringRequest req = new StringRequest(method, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // On success, hides the dialog, logs the body, then passes it on with
                            // response code 0, which every GET reports.
                            customDialogs.hideProgressDialog();
                            Log.e("GET Request URL:=>" + requestUrl, "Response=>" + response);
                            if (responseCallback != null)
                                responseCallback.onCompleteHttpResponse(response, requestUrl, 0);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the dialog is hidden; the callback is not called, so the
                    // caller gets no notice of the error.
                    customDialogs.hideProgressDialog();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are added only when isHeaderRequired is true; otherwise an empty map
                    // adds no extra headers.
                    Map<String, String> params = new HashMap<String, String>();
                    if (isHeaderRequired) {
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }
                    return params;
                }
            };
            // Each attempt times out after 7000 ms and one retry is allowed; with multiplier 1.0
            // Volley raises the timeout to 7000 + 7000 × 1.0 = 14000 ms for that retry.
            req.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
            // add the request object to the queue to be executed
            App.getInstance().addToRequestQueue(req, requestUrl);
        }
    }

    /**
     * Request via POST method
     *
     * @param requestUrl        URL
     * @param params            Parameters for POST method
     * @param isHeaderRequired  Header is required or not
     * @param responseCallback  Callback
     * @param isProgressBarHide Show the progress dialog or not.
     * @param responseCode      Code passed back to the callback
     */
    protected void httpPost(final String requestUrl, final HashMap<String, String> params, final boolean isHeaderRequired,
                            final HttpResponseCallback responseCallback, final boolean isProgressBarHide, final int responseCode) {
        // Same offline guard as httpGet: a toast, no request and no callback.
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
            return;
        } else {
            if (isProgressBarHide)
                customDialogs.showProgressDialog();

            int method = Request.Method.POST;
            StringRequest req = new StringRequest(method, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            customDialogs.hideProgressDialog();
                            if (responseCallback != null) {
                                // The caller's responseCode is passed back unchanged, so one
                                // callback can tell which POST finished.
                                responseCallback.onCompleteHttpResponse(response, requestUrl, responseCode);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error is logged and the dialog closed; as with GET, the callback is not
                    // called.
                    Log.d("Franchise_QQ","onErrorResponse -> " + error.toString());
                    customDialogs.hideProgressDialog();
                }
            }
            ) {
                // Volley form-encodes this map into the request body; a null or empty map gives a
                // request with no body.
                protected Map<String, String> getParams() {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    if (isHeaderRequired) {
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }
                    return params;
                }
            };
            // Same timing as GET: 7000 ms per attempt and one retry.
            req.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
            // add the request object to the queue to be executed
            App.getInstance().addToRequestQueue(req, "HttpPOSTRequest");
        }
    }

}
