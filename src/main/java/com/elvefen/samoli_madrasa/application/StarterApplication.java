/*
 * Keeps a static handle to the running Application and owns the single Volley queue that every
 * request is added to.
 */
package com.elvefen.samoli_madrasa.application;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class StarterApplication extends Application {
    private static StarterApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the Application is created, which happens before any activity starts, so
        // activities get a non-null instance.
        instance = this;
    }

    public static synchronized StarterApplication getInstance() {
        return instance;
    }

    /**
     * All the app's requests go through one queue, made on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is built on the first add with the application context, so it holds no
        // activity alive.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
