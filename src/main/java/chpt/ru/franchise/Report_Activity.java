/*
 * Shows a reconciliation report as HTML. The data1 and data2 extras go to
 * HttpService.requestReconcillation, and the response arrives in onCompleteHttpResponse, which
 * loads it into the WebView.
 */
package chpt.ru.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import chpt.ru.franchise.utility.HttpResponseCallback;
import chpt.ru.franchise.utility.HttpService;

public class Report_Activity extends AppCompatActivity implements HttpResponseCallback {

    WebView ww;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);

        Intent intent = getIntent();
        String data1 = intent.getStringExtra("data1");
        String data2 = intent.getStringExtra("data2");

        ww = (WebView) findViewById(R.id.webView1);
        WebSettings ws = ww.getSettings();
        // The report text is windows-1251, so both the default encoding and the loaded data use
        // that charset.
        ws.setDefaultTextEncodingName("windows-1251");
        ws.setBuiltInZoomControls(true);

        HttpService sync = new HttpService(this);
        sync.requestReconcillation(data1, data2, this);
    }

    @Override
    public void onCompleteHttpResponse(String result, String requestUrl, int type)
 {
        // A null response leaves the page empty.
        if (null != result)
        {
            // With a null base URL, relative links in the report have nothing to resolve against.
            ww.loadDataWithBaseURL(null,result, "text/html", "windows-1251",null);
        }
    }
}
