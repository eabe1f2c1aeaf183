package com.ixbetec.tachymns.app;

import android.app.Application;

import c.a.a.b_2;

import d.a.b.n;
import d.a.b.v.m;

/**
 * getInstance returns null until onCreate has run.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private n requestQueue;

    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public n getRequestQueue() {
        // Created on first use, then shared for the lifetime of the process.
        if (requestQueue == null) {
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(d.a.b.m<T> req) {
        req.b(TAG);
        getRequestQueue().a(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        b_2.a(getApplicationContext());
    }

}
