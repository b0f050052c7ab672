// Stand-in for the WAMS ad library (the library can't be had here): no ads are fetched. It calls the activity
// back on the main looper as the library does, its banner is a plain strip and its interstitials close at once.
package com.wamslib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.wamslib.manager.ProviderManager;

public class WAMS {
    private static final WAMS instance = new WAMS();
    private boolean initialized;
    private boolean showLog;

    public static WAMS getInstance() {
        return instance;
    }

    private void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private void log(String call) {
        if (showLog) {
            Log.v("WAMS", call);
        }
    }

    public void init(Activity activity, Context context, final WAMSActivity listener) {
        initialized = true;
        post(() -> listener.onWAMSReady(true));
        post(() -> listener.onAppStartReady(true));
        post(() -> listener.onWAMSBannerReady("ready"));
    }

    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    public View addBanner(Activity activity, String id) {
        log("addBanner " + id);
        View banner = new View(activity);
        banner.setBackgroundColor(Color.rgb(255, 193, 7));
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(50 * activity.getResources().getDisplayMetrics().density)));
        return banner;
    }

    public void loadInterstitialAtStart(Activity activity, final WAMSActivity listener) {
        log("loadInterstitialAtStart");
        post(() -> listener.onAppStartLoaded(0, new ProviderManager()));
    }

    public void showInterstitialAtStart(Activity activity, WAMSActivity listener, ProviderManager providerManager) {
        log("showInterstitialAtStart");
    }

    public boolean showInterstitial(Activity activity, final String id, final WAMSActivity listener) {
        log("showInterstitial " + id);
        if (initialized) {
            post(() -> listener.onInterstitialClose(id));
        }
        return initialized;
    }

    public void onStart() {
        log("onStart");
    }

    public void onResume() {
        log("onResume");
    }

    public void onPause() {
        log("onPause");
    }

    public void onStop() {
        log("onStop");
    }

    public void onDestroy(Activity activity) {
        log("onDestroy");
    }
}
