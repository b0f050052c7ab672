/*
 * Hosts a Unity game view inside an ad-enabled activity and bridges it to in-app billing and ad
 * callbacks. Lifecycle, input and memory events are forwarded to the UnityPlayer and the WAMS
 * singleton. Billing setup starts at the end of onCreate, and its asynchronous callbacks decide
 * whether purchases are allowed and restore a prior remove-ads purchase. Unity asks for purchases
 * through PorukaOdUnity, whose results pass through the purchase and consume listeners before
 * reward names go back via UnitySendMessage. A banner container overlaid on the Unity view is
 * filled when WAMS reports a banner and is shown or hidden on request.
 */
package com.galnero.hidden.object.inca;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.galnero.hidden.object.inca.inappbilling.util.IabHelper;
import com.galnero.hidden.object.inca.inappbilling.util.IabResult;
import com.galnero.hidden.object.inca.inappbilling.util.Inventory;
import com.galnero.hidden.object.inca.inappbilling.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

import java.util.ArrayList;

import util.CountryInAppParser;

public class UnityPlayerActivity extends WAMSActivity {
    /**
     * The root content view; every key, touch, generic-motion and lifecycle event below is
     * forwarded to it.
     */
    protected UnityPlayer mUnityPlayer;

    private static final String TAG = "INCA_INAPP_TEST";

    /**
     * Null until initializeBilling gets past the country-list load, and nulled again in onDestroy;
     * the inventory listener checks for null so late callbacks after destruction do nothing.
     */
    IabHelper mHelper;
    /**
     * SKU ids stay empty strings until initializeBilling reads them from resources.
     */
    String ITEM_REMOVE_ADS = "";
    String ITEM_SMALL_PACK = "";
    String ITEM_MEDIUM_PACK = "";
    String ITEM_LARGE_PACK = "";
    String ITEM_IN_GAME_LARGE_PACK = "";
    String CanNotBuy = "ne moze da kupi";
    /**
     * Defaults to false and is set only inside the billing setup callback, so purchase requests
     * before setup finishes (or after setup fails) get the CantBuyShow reply.
     */
    boolean CanBuyInApp;
    CountryInAppParser CountryList;
    /**
     * Request code compared in onActivityResult to send CloseRateDialog to Unity when that
     * activity returns.
     */
    public static int RATE_ACTIVITY_REQUEST = 5000;

    private int INT_ID_INAPP = 1001; // request code for the purchase flow
    /**
     * Gets the five SKUs appended on every successful billing setup.
     */
    public ArrayList<String> moreSkus = new ArrayList<>();
    SharedPreferences userSharedPreferences;
    SharedPreferences sharedInAppPreferences;
    ProviderManager mProviderManager;
    /**
     * Loaded from the "ADS" preference, default true, and set false once a remove-ads purchase is
     * seen in inventory or completed.
     */
    public boolean adsOn;

    /**
     * Loaded from the "FirstTime" preference, default true; gates the one-time remove-ads restore
     * in mGotInventoryListener.
     */
    boolean FirstTime;

    /**
     * Full-width, top-aligned overlay inside the Unity view that holds the banner ad view.
     */
    private FrameLayout BannerHolder;
    View bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        WAMS.getInstance().init(this, this, this);
        WAMS.getInstance().setShowLog(true);

        getWindow().setFormat(PixelFormat.RGBX_8888);


        mUnityPlayer = new UnityPlayer(this);

        // The holder is added as a child of the UnityPlayer so it draws over the game, and starts
        // GONE until showBanner makes it visible.
        BannerHolder = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        BannerHolder.setLayoutParams(layoutParams);
        mUnityPlayer.addView(BannerHolder);
        BannerHolder.setVisibility(View.GONE);

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Runs last because its setup callback sends messages to Unity, which needs mUnityPlayer
        // to already exist.
        initializeBilling();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the latest intent so that later getIntent() calls return it.
        setIntent(intent);
    }

    // Quit Unity
    @Override public void onDestroy ()
    {
        mUnityPlayer.quit();
        WAMS.getInstance().onDestroy(this);
        // The helper is disposed and then nulled so any billing callback that still arrives hits
        // the null check and returns.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy();

    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        WAMS.getInstance().onPause();
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();

        WAMS.getInstance().onResume();

        // Sent on every resume, including the one after returning from a purchase or rate screen.
        UnityPlayer.UnitySendMessage("WebelinxCMS", "TurnOnUserInteraction", "");
    }

    @Override
    public void onStop() {
        super.onStop();
        WAMS.getInstance().onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        WAMS.getInstance().onStart();
    }

    @Override public void onLowMemory ()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory (int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level reaches Unity's lowMemory; milder trim levels are just
        // passed to super.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        { mUnityPlayer.lowMemory(); }
    }

    @Override public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        mUnityPlayer.configurationChanged (newConfig);
    }

    @Override public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        mUnityPlayer.windowFocusChanged (hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go straight to Unity here; other key events go through
        // super, which reaches onKeyDown and onKeyUp, and those also forward to Unity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returns Unity's result, so keys Unity does not consume get no default activity handling
        // here.
        return mUnityPlayer.injectEvent (event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent (event);
    }

    @Override public boolean onTouchEvent (MotionEvent event)
    {
        return mUnityPlayer.injectEvent (event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent (event);
    }

// Initialize in-app billing
    private void initializeBilling() {
        ITEM_SMALL_PACK = getString(R.string.small_inapp);
        ITEM_MEDIUM_PACK = getString(R.string.medium_inapp);
        ITEM_LARGE_PACK = getString(R.string.large_inapp);
        ITEM_IN_GAME_LARGE_PACK = getString(R.string.large_inapp);
        ITEM_REMOVE_ADS = getString(R.string.remove_ads_inapp);

        userSharedPreferences = getSharedPreferences("ActivePlayer", MODE_PRIVATE);
        userSharedPreferences.getString("userID", null);

        sharedInAppPreferences = getSharedPreferences("InAPP", MODE_PRIVATE);
        // FirstTime and ADS both default to true on a fresh install, when nothing is stored yet.
        FirstTime = sharedInAppPreferences.getBoolean("FirstTime", true);
        adsOn = sharedInAppPreferences.getBoolean("ADS", true);

        /**
         * Can we buy!
         * */
        CountryList = new CountryInAppParser(getApplicationContext());
        // If loading the country list throws, the method returns before IabHelper is created,
        // leaving mHelper null and CanBuyInApp false.
        if (CountryList!= null) {
            try {
                CountryList.loadInAppCountries();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        mHelper = new IabHelper(this, getString(R.string.inapp_licence_key));

        // Setup completes asynchronously; purchase gating and the inventory query happen only
        // inside this callback.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.v(TAG, "InApp Billing setup failed " + result);
                } else {
// Known cheating/patching apps; if any is installed, purchases are disabled.
                    boolean cheatingAppInstalled = false;
                    ArrayList<String> cheatingApps = new ArrayList<>();
                    cheatingApps.add("com.cih.game_cih");
                    cheatingApps.add("cc.madkite.freedom");
                    cheatingApps.add("cc.cz.madkite.freedom");
                    cheatingApps.add("net.d2dynoaqua.gg");
                    cheatingApps.add("cn.mc1.sq");
                    cheatingApps.add("com.dimonvideo.luckypatcher");
                    cheatingApps.add("com.chelpus.lackypatch");
                    cheatingApps.add("com.android.xxx");
                    cheatingApps.add("org.sbtools.gamehack");
                    cheatingApps.add("com.aqua.gameguardian");
                    cheatingApps.add("it.evilsocket.dsploit");
                    cheatingApps.add("com.forpda.lp");
                    cheatingApps.add("com.dv.marketmod.installer");
                    cheatingApps.add("cn.mc.sq");
                    cheatingApps.add("org.creeplays.hack");
                    cheatingApps.add("com.v_ware.anonhacks");

                    PackageManager pm = getPackageManager();
                    // getPackageInfo throws NameNotFoundException for a package that is absent, so
                    // the catch is the normal path; the loop stops at the first package found.
                    for (int f = 0; f < cheatingApps.size(); f++) {
                        try {
                            if (pm.getPackageInfo(cheatingApps.get(f), PackageManager.GET_ACTIVITIES) != null) {
                                cheatingAppInstalled = true;
                                break;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.v(TAG, e.toString());
                        }
                    }

                    // The same five SKUs are appended each time setup succeeds.
                    moreSkus.add(ITEM_SMALL_PACK);
                    moreSkus.add(ITEM_MEDIUM_PACK);
                    moreSkus.add(ITEM_LARGE_PACK);
                    moreSkus.add(ITEM_REMOVE_ADS);
                    moreSkus.add(ITEM_IN_GAME_LARGE_PACK);

                    // Purchases are enabled only when the country check passes and none of the
                    // listed packages is installed; checkInAppCountry is called once more just
                    // below for logging.
                    if (CountryList != null && CountryList.checkInAppCountry() && !cheatingAppInstalled) {
                        Log.e("IN_APP", "CAN_BUY_TRUE");
                        Log.e("IN_APP", ">>------");
                        Log.e("IN_APP", String.valueOf(CountryList.checkInAppCountry()));
                        Log.e("IN_APP", String.valueOf(cheatingAppInstalled));
                        Log.e("IN_APP", "------<<");
                        CanBuyInApp = true;

// Hvataj sta je zaradio na pocetku...
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                        // Unity gets "yes" or "no" so it can gate its store UI.
                        UnityPlayer.UnitySendMessage("AndroidInApp", "CanBuyInApp", "yes");
                    } else {
                        Log.e("IN_APP", "CAB_BUY_FALSE");
                        CanBuyInApp = false;
                        UnityPlayer.UnitySendMessage("AndroidInApp", "CanBuyInApp", "no");
                    }
                }
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            if (mHelper == null)
                return;

            // A failed inventory query leaves FirstTime unchanged, so the restore is tried again
            // on the next successful query.
            if (result.isFailure()) {
                return;
            }

            // Example: fresh install, remove-ads owned, so FirstTime is true, the purchase is
            // found, and ADS=false and FirstTime=false are stored. If it is not owned, FirstTime
            // becomes false only in memory, so the next launch queries again.
            if(FirstTime) {
                Purchase removeAds = inv.getPurchase(ITEM_REMOVE_ADS);
                if (removeAds != null) {

                    UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "RemoveAds");

                    adsOn = false;
                    SharedPreferences.Editor editor = sharedInAppPreferences.edit();

                    editor.putBoolean("FirstTime", false);
                    editor.putBoolean("ADS", false);
                    editor.commit();
                    editor.apply();
                }
                FirstTime = false;
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {

            // Any failure, including a cancelled flow, returns without telling Unity.
            if (result.isFailure()) {
                return;
            }

            // Remove-ads is never consumed, so it stays owned and shows up in later inventory
            // queries; it is rewarded immediately, unlike the packs.
            if (purchase.getSku().equals(ITEM_REMOVE_ADS)) {

                UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "RemoveAds");
                adsOn = false;
                SharedPreferences.Editor editor = sharedInAppPreferences.edit();
                editor.putBoolean("ADS", false);
                editor.commit();
                editor.apply();

            } else {
                // Packs are consumed first and rewarded only in mConsumeFinishedListener; a SKU
                // matching none of these does nothing.
                if (purchase.getSku().equals(ITEM_SMALL_PACK)) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    if (purchase.getSku().equals(ITEM_MEDIUM_PACK)) {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } else {
                        if (purchase.getSku().equals(ITEM_LARGE_PACK)) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } else {
                            if (purchase.getSku().equals(ITEM_IN_GAME_LARGE_PACK)) {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            }
                        }
                    }
                }
            }
        }
    };

// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // A failed consume sends nothing to Unity, so the pack reward is given only after
            // consumption succeeds.
            if (result.isSuccess()) {
                if (purchase.getSku().equals(ITEM_SMALL_PACK)) {
                    UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "SmallInApp");
                } else {
                    if (purchase.getSku().equals(ITEM_MEDIUM_PACK)) {
                        UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "MediumInApp");
                    } else {
                        if (purchase.getSku().equals(ITEM_LARGE_PACK)) {
                            UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "LargeInApp");
                        } else {
                            if (purchase.getSku().equals(ITEM_IN_GAME_LARGE_PACK)) {
                                UnityPlayer.UnitySendMessage("AndroidInApp", "KupljenInApp", "LargeInAppGameplay");
                            }
                        }
                    }
                }
            }
        }
    };

// PORUKA OD UNITY-A
    void PorukaOdUnity(String poruka){
        if (poruka.equalsIgnoreCase("RemoveAds")) {
            if(CanBuyInApp) {
                mHelper.launchPurchaseFlow(this, ITEM_REMOVE_ADS, INT_ID_INAPP,
                        mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                UnityPlayer.UnitySendMessage("MainMenuPopupManager", "CantBuyShow", "");
            }
        } else {
            if (poruka.equalsIgnoreCase("SmallInApp")) {
                if(CanBuyInApp) {
                    mHelper.launchPurchaseFlow(this, ITEM_SMALL_PACK, INT_ID_INAPP,
                            mPurchaseFinishedListener, "mypurchasetoken");
                } else {
                    UnityPlayer.UnitySendMessage("MainMenuPopupManager", "CantBuyShow", "");
                }
            } else {
                if (poruka.equalsIgnoreCase("MediumInApp")) {
                    if(CanBuyInApp) {
                        mHelper.launchPurchaseFlow(this, ITEM_MEDIUM_PACK, INT_ID_INAPP,
                                mPurchaseFinishedListener, "mypurchasetoken");
                    } else {
                        UnityPlayer.UnitySendMessage("MainMenuPopupManager", "CantBuyShow", "");
                    }
                } else {
                    if (poruka.equalsIgnoreCase("LargeInApp")) {
                        if(CanBuyInApp) {
                            mHelper.launchPurchaseFlow(this, ITEM_LARGE_PACK, INT_ID_INAPP,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        } else {
                            UnityPlayer.UnitySendMessage("MainMenuPopupManager", "CantBuyShow", "");
                        }
                    } else {
                        if (poruka.equalsIgnoreCase("LargeInAppGameplay")) {
                            if(CanBuyInApp) {
                                mHelper.launchPurchaseFlow(this, ITEM_IN_GAME_LARGE_PACK, INT_ID_INAPP,
                                        mPurchaseFinishedListener, "mypurchasetoken");
                            } else {
                                UnityPlayer.UnitySendMessage("MainMenuPopupManager", "CantBuyShow", "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The helper handles the result first; unhandled results, or any result once mHelper is null,
     * go to super and then the rate-dialog check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == RATE_ACTIVITY_REQUEST) {
                UnityPlayer.UnitySendMessage("GeneralSettings", "CloseRateDialog", "");
            }
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onWAMSBannerReady(String ready) {
        Log.v("Unity_WAMS_TEST", "banner ready, " + ready);
        // Each ready event asks WAMS for a new banner and replaces whatever the holder contained,
        // but leaves its visibility alone, so showBanner is still needed to display it.
        bannerAd = WAMS.getInstance().addBanner(this, getString(R.string.Banner));

        if (bannerAd != null) {
            BannerHolder.removeAllViews();
            BannerHolder.addView(bannerAd);
        }
    }

    @Override
    public void onAppStartLoaded(int flag, ProviderManager providerManager) {
        // Kept in a field and also passed straight to the start interstitial.
        mProviderManager = providerManager;
        WAMS.getInstance().showInterstitialAtStart(this, this, providerManager);
        Log.v("Unity_WAMS_TEST", "onAppStartLoaded");
    }

    @Override
    public void onAppStartAllFailed() {
        Log.v("Unity_WAMS_TEST", "onAppStartAllFailed");
    }

    @Override
    public void onAppStartReady(boolean flag) {
        Log.v("Unity_WAMS_TEST", "onAppStartReady, " + flag);
        // The start interstitial is loaded only when WAMS reports ready as true.
        if(flag) {
            WAMS.getInstance().loadInterstitialAtStart(this, this);
        }
    }

    @Override
    public void onWAMSReady(boolean flag) {
        Log.v("Unity_WAMS_TEST", "onWAMSReady, " + flag);
        super.onWAMSReady(flag);
    }

    @Override
    public void onInterstitialClose(String id){
        super.onInterstitialClose(id);
        // Closing the interstitial shown with the Exit id finishes the activity, completing the
        // exit flow started in startAction.
        if(id.equalsIgnoreCase(getString(R.string.Exit))) {
            finish();
        }
    }
    public void startAction(String actionID) {
        Log.v("Unity_WAMS_TEST", "startAction, " + actionID);
        // For the exit action, if no exit interstitial can be shown the activity finishes at once;
        // otherwise it finishes when that interstitial closes.
        if(actionID.equalsIgnoreCase(getString(R.string.old_app_exit))) {
            if(!WAMS.getInstance().showInterstitial(this, getString(R.string.Exit), this)) {
                Log.v("Unity_WAMS_TEST", "no exit ad");
                finish();
            }
        } else if(actionID.equalsIgnoreCase(getString(R.string.old_level_end))) {
            WAMS.getInstance().showInterstitial(this, getString(R.string.EndLevel), this);
        }
    }

    public void showBanner(String actionID) {
        Log.v("Unity_WAMS_TEST", "ShowBanner");
        // View changes are posted to the UI thread because Android views may only be changed
        // there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                BannerHolder.setVisibility(View.VISIBLE);
                // Clears the holder and re-adds the current bannerAd, so a banner replaced in
                // onWAMSBannerReady is not added twice.
                BannerHolder.removeAllViews();
                mUnityPlayer.invalidate();
                if(bannerAd != null) {
                    BannerHolder.addView(bannerAd);
                }
                BannerHolder.invalidate();
            }
        });
    }

    public void hideBanner() {
        Log.v("Unity_WAMS_TEST", "HideBanner");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // Only visibility changes; the banner view stays in the holder for the next
                // showBanner.
                BannerHolder.setVisibility(View.GONE);
            }
        });
    }
}
