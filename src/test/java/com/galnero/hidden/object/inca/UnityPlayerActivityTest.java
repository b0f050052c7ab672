/*
 * Runs UnityPlayerActivity under Robolectric against the stubbed billing service, Unity player and
 * WAMS library. Assertions read the log: the Unity stub logs each UnitySendMessage under "Unity",
 * and the billing stub logs getBuyIntent under "Billing". Some tests call the activity's billing
 * listeners directly with hand-built purchases, which skips Play's screens. Posted work runs only
 * when a test idles the main looper, so several checks sit on either side of an idle.
 */
package com.galnero.hidden.object.inca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galnero.hidden.object.inca.inappbilling.util.IabResult;
import com.galnero.hidden.object.inca.inappbilling.util.Inventory;
import com.galnero.hidden.object.inca.inappbilling.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Code 0, so isSuccess is true for the listeners fed this result.
     */
    private static final IabResult OK = new IabResult(0, "OK");

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Matches the exact line the UnityPlayer stub logs for UnitySendMessage, in the form
     * Object.method(message).
     */
    private static boolean sent(String message) {
        return logs("Unity").contains("UnitySendMessage " + message);
    }

    private static UnityPlayerActivity start() {
        return Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /**
     * Purchases go straight to the activity's listeners, so no signature is needed; the token is
     * always "t".
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}");
    }

    @Test
    public void startShowsPlayerWithHiddenBannerHolderAndOffersBuying() {
        UnityPlayerActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player is the content view's first child, and its own first child is the banner
        // holder, which is hidden at start.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertEquals(View.GONE, activity.mUnityPlayer.getChildAt(0).getVisibility());
        assertTrue(sent("AndroidInApp.CanBuyInApp(yes)"));
        assertFalse("owned items were queried", activity.FirstTime);
    }

    @Test
    public void buyingIsNotOfferedInUnlistedCountryOrWithCheatingApp() {
        // The test depends on CU being absent from inapp_countries.json.
        RuntimeEnvironment.setQualifiers("es-rCU");
        start();
        assertTrue(sent("AndroidInApp.CanBuyInApp(no)"));

        ShadowLog.clear();
        // Back to a US locale, so in this second start only the installed package can cause the
        // "no".
        RuntimeEnvironment.setQualifiers("en-rUS");
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.dimonvideo.luckypatcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cheat);
        start();
        assertTrue(sent("AndroidInApp.CanBuyInApp(no)"));
    }

    @Test
    public void refusedBillingServiceOffersNothing() {
        // Makes bindService fail for Play's billing action, so IabHelper takes its bind-refused
        // path.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        UnityPlayerActivity activity = start();
        assertFalse(logs("Unity").toString().contains("CanBuyInApp"));
        activity.PorukaOdUnity("SmallInApp");
        assertTrue(sent("MainMenuPopupManager.CantBuyShow()"));
    }

    @Test
    public void firstRunRestoresOwnedRemoveAds() throws Exception {
        // Only onCreate runs, and the inventory listener is called by hand as if Play had reported
        // remove_ads as owned.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        Inventory owned = new Inventory();
        owned.addPurchase(purchase("remove_ads"));
        activity.mGotInventoryListener.onQueryInventoryFinished(OK, owned);
        assertTrue(sent("AndroidInApp.KupljenInApp(RemoveAds)"));
        SharedPreferences prefs = activity.getSharedPreferences("InAPP", Activity.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("FirstTime", true));
        assertFalse(prefs.getBoolean("ADS", true));
    }

    @Test
    public void buyRequestsReachPlayWhenOfferedElseCantBuy() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        // Before the main looper is idled, billing is not ready, so this request is refused;
        // idling lets the setup callbacks run.
        activity.PorukaOdUnity("RemoveAds");
        assertTrue(sent("MainMenuPopupManager.CantBuyShow()"));

        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // LargeInApp and LargeInAppGameplay both map to large_pack, as the expected Billing log
        // shows.
        for (String item : new String[] {"RemoveAds", "SmallInApp", "MediumInApp", "LargeInApp", "LargeInAppGameplay"}) {
            activity.PorukaOdUnity(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs("Unity").toString().contains("CantBuyShow"));
        assertEquals("[getBuyIntent remove_ads, getBuyIntent small_pack, getBuyIntent medium_pack, "
                + "getBuyIntent large_pack, getBuyIntent large_pack]", logs("Billing").toString());
        // The billing stub answers every buy request with code 1, so nothing is credited.
        assertFalse("the stand-in sells nothing", logs("Unity").toString().contains("KupljenInApp"));
    }

    @Test
    public void paidItemsAreCredited() throws Exception {
        UnityPlayerActivity activity = start();
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(OK, purchase("remove_ads"));
        assertTrue(sent("AndroidInApp.KupljenInApp(RemoveAds)"));
        assertFalse(activity.getSharedPreferences("InAPP", Activity.MODE_PRIVATE).getBoolean("ADS", true));

        activity.mPurchaseFinishedListener.onIabPurchaseFinished(OK, purchase("small_pack"));
        // Any consume the activity posted has run by now, and the billing stub answers it with
        // code 8, a failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("credited only once consumed", sent("AndroidInApp.KupljenInApp(SmallInApp)"));

        // Successful consumes credit the matching item: small_pack to SmallInApp, medium_pack to
        // MediumInApp and large_pack to LargeInApp.
        activity.mConsumeFinishedListener.onConsumeFinished(purchase("small_pack"), OK);
        activity.mConsumeFinishedListener.onConsumeFinished(purchase("medium_pack"), OK);
        activity.mConsumeFinishedListener.onConsumeFinished(purchase("large_pack"), OK);
        assertTrue(sent("AndroidInApp.KupljenInApp(SmallInApp)"));
        assertTrue(sent("AndroidInApp.KupljenInApp(MediumInApp)"));
        assertTrue(sent("AndroidInApp.KupljenInApp(LargeInApp)"));
    }

    @Test
    public void closedRateDialogIsReported() {
        UnityPlayerActivity activity = start();
        // Null data, so the rate-dialog result must be handled without an Intent.
        activity.onActivityResult(UnityPlayerActivity.RATE_ACTIVITY_REQUEST, Activity.RESULT_OK, null);
        assertTrue(sent("GeneralSettings.CloseRateDialog()"));
    }

    @Test
    public void bannerShowsAndHidesAndExitAdFinishes() throws Exception {
        UnityPlayerActivity activity = start();
        Throwable[] failure = new Throwable[1];
        ViewGroup holder = (ViewGroup) activity.mUnityPlayer.getChildAt(0);
        // The WAMS banner sits inside the holder, which is the player's first child.
        assertSame(activity.bannerAd, holder.getChildAt(0));
        activity.showBanner("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, holder.getVisibility());
        // hideBanner is called off the main thread. Any throwable, such as a wrong-thread view
        // error, is caught into failure and checked after join.
        Thread game = new Thread(activity::hideBanner);
        game.setUncaughtExceptionHandler((thread, error) -> failure[0] = error);
        game.start();
        game.join();
        assertEquals(null, failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, holder.getVisibility());

        // The activity is not finishing until posted callbacks run, which is why the looper is
        // idled before the second check.
        activity.startAction("old_app_exit");
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifeAndInputReachThePlayer() {
        // setup() goes through resume. Clearing the log leaves only what the key event and the
        // pause and resume produce.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ShadowLog.clear();
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        controller.pause().resume();
        List<String> calls = logs("Unity");
        // The key event reaches the player first, because its injectEvent line is the first log.
        assertTrue(calls.get(0).startsWith("injectEvent"));
        assertTrue(calls.contains("pause"));
        assertTrue(sent("WebelinxCMS.TurnOnUserInteraction()"));
    }
}
