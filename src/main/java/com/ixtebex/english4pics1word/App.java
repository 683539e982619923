/*
 * Holds the process-wide application object. onCreate stores it for the static getInstance, sets
 * Glide's view tag id and starts Mobile Ads. The instance lazily builds one Volley queue, which
 * addToRequestQueue tags and feeds.
 */
package com.ixtebex.english4pics1word;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.MobileAds;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    private RequestQueue requestQueue;
    private static App instance;

    public static synchronized App getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, the class's simple name, so every queued request
        // carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ViewTarget.setTagId(R.id.glide_tag);
        instance = this;
        String appId = "ca-app-pub-0000000000000000~0000000000";
        MobileAds.initialize(this, appId);
    }
}
