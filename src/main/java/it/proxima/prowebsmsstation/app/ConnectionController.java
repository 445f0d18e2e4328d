package it.proxima.prowebsmsstation.app;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue that every request goes through, tagged so that it
 * can be cancelled, and sets WorkManager going for the lazy SMS check.
 */
public class ConnectionController extends Application {

    private static ConnectionController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        WorkManager.initialize(this, new Configuration.Builder().build());
    }

    public static synchronized ConnectionController getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
