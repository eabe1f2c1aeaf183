/*
 * An Application subclass that records itself as a static instance in onCreate, initialises the
 * Paystack SDK and lazily creates one Volley request queue. getInstance returns null until
 * onCreate has run.
 */
package com.ixbetec.tachymns.app;

import android.app.Application;

import co.paystack.android.PaystackSdk;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue requestQueue;

    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Tagging every request with TAG lets them all be cancelled together through the queue's
        // cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PaystackSdk.initialize(getApplicationContext());
    }

}
