// Stand-in for the WAMS ad library's base activity (the library can't be had here): its ad callbacks do nothing.
package com.wamslib;

import android.app.Activity;

import com.wamslib.manager.ProviderManager;

public class WAMSActivity extends Activity {
    public void onWAMSReady(boolean flag) {
    }

    public void onWAMSBannerReady(String ready) {
    }

    public void onAppStartReady(boolean flag) {
    }

    public void onAppStartLoaded(int flag, ProviderManager providerManager) {
    }

    public void onAppStartAllFailed() {
    }

    public void onInterstitialClose(String id) {
    }
}
