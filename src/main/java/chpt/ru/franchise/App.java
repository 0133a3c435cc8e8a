package chpt.ru.franchise;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue that HttpUtils sends through.
 */
public class App extends Application {

    private static App instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    // The queue is made on first use and serves the whole app.
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        request.setTag(tag);
        requestQueue.add(request);
    }
}
