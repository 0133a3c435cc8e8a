/*
 * Performs a blocking HTTP request with form parameters and parses the response body as one JSON
 * object. POST sends the parameters as a form body with 60-second timeouts, while GET appends them
 * to the query with 30-second timeouts. The body is read as UTF-8 and then parsed. Failures are
 * reported through LoadSuccess and ExceptionText instead of being thrown. The stream, the body
 * text and the parsed object are kept in static fields shared by all instances.
 */
package chpt.ru.franchise;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

class JSONParser {

    /**
     * Static, so every instance and call shares these, and each call overwrites them.
     */
    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    /**
     * Callers read these after makeHttpRequest: LoadSuccess 1 means no step failed, and
     * ExceptionText holds the last exception's text.
     */
    public String ExceptionText = "";
    public int LoadSuccess = 0;

    // constructor
    public JSONParser() {

    }

    // function get json from url
    // by making HTTP POST or GET mehtod
    public JSONObject makeHttpRequest(String url, String method,
                                      List<NameValuePair> params) {

        // Reset at the start of every call, so an earlier failure does not carry over; any failing
        // step sets it back to 0.
        LoadSuccess = 1;

        // Making HTTP request
        try {
            // check for request method
            if ("POST".equals(method)) {
                BasicHttpParams httpParams = new BasicHttpParams();
                // The connection timeout limits connecting and the socket timeout limits each wait
                // for data, both in milliseconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
                HttpConnectionParams.setSoTimeout(httpParams, 60000);
                // request method is POST
                // defaultHttpClient
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                Log.d("JSON Parser", httpPost.getEntity().toString());
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

            } else if ("GET".equals(method)) {

                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);

                // request method is GET
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                // Parameters are URL-encoded as UTF-8 and joined with "&", so name "q" with value
                // "a b" becomes "q=a+b" after the "?".
                String paramString = URLEncodedUtils
                        .format(params, "utf-8");
                url += "?" + paramString;
                Log.d("JSON Parser", paramString);
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LoadSuccess = 0;
            ExceptionText = e.toString();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LoadSuccess = 0;
            ExceptionText = e.toString();
        }  catch (IOException e) {
            e.printStackTrace();
            LoadSuccess = 0;
            ExceptionText = e.toString();
        }

        // Reading and parsing happen only when the request succeeded; otherwise the method returns
        // null.
        if (LoadSuccess == 1) {

            try{
                // Each line gets "\n" appended, so the text ends with a newline, which the JSON
                // parser ignores as whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                Log.d("JSON Parser", sb.toString());
                json = sb.toString();

            } catch (Exception e) {
                Log.e("JSON Parser", "Error converting result " + e.toString());
                LoadSuccess = 0;
                ExceptionText = e.toString();
                // closing the body also releases the client's connection
                try {
                    is.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
            }

            // try parse the string to a JSON object
            try {
                // A parse failure sets LoadSuccess to 0 but still returns jObj, so callers must
                // check LoadSuccess rather than only testing for null.
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                LoadSuccess = 0;
                ExceptionText = e.toString();
            }

            // return JSON object
            return jObj;
        }
        else{
            return null;
        }

    }
}
