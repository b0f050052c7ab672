/*
 * Drives Play in-app billing through the IInAppBillingService binder. startSetup binds the service
 * and reports whether API 3 in-app billing is supported, and the other calls use mService, so they
 * need that setup to have succeeded. queryInventoryAsync and consumeAsync post their binder calls
 * to the main looper. launchPurchaseFlow keeps a request code and a listener, which
 * handleActivityResult later matches and clears. Every purchase, whether already owned or just
 * bought, must pass verifyPurchase against the Base64 public key before a Purchase is built.
 */
package com.galnero.hidden.object.inca.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Play in-app billing (API 3): binds Play's billing service and runs setup, inventory, purchase and consume
public class IabHelper {
    /**
     * Play's own codes are zero or above, so the negative IABHELPER_ codes cannot be mistaken for
     * them.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * bindService and unbindService go through this one application context, as unbinding
     * requires.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with mPurchaseListener, this is the single pending purchase: a new
     * launchPurchaseFlow replaces both.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The listener is called once, either from onServiceConnected or from the posted failure. A
     * refused bind leaves mServiceConn null, so dispose skips unbinding.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero code, including -1001, gets the "not supported" text, so callers
                // should test the code rather than the message.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            // Posted, so the listener never runs before startSetup returns.
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    /**
     * Clearing mPurchaseListener makes a later handleActivityResult return false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                // A null continuation token asks for the first page only, and no further page is
                // ever requested.
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The loop runs only on response 0, so the lists are never read from a failed
                // reply. Entries that fail verification are dropped without changing the result:
                // two owned items with a bad second signature give code 0 and an inventory holding
                // one purchase.
                for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        inv.addPurchase(new Purchase(data.get(i)));
                    }
                }
            } catch (RemoteException | JSONException e) {
                // The listener still gets the inventory, holding the entries added before the bad
                // one.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
            }
            listener.onQueryInventoryFinished(result, inv);
        });
    }

    /**
     * Calls the service on the caller's thread. A non-zero getBuyIntent reply answers the listener
     * at once with a null purchase and keeps any earlier pending listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before Play's screen starts, since handleActivityResult matches on them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent is the fill-in intent; the three zeros are the flag mask, the flag
            // values and the extra flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent: " + e), null);
        }
    }

    /**
     * Returns false for another request code or when nothing is pending, leaving that result to
     * the activity.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the call, so a repeated result returns false and the listener runs once
        // per launch.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled or failed.");
        } else if (data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // An absent data or signature extra also fails here, giving -1003 and a null purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Posted to the main looper. Play's code is passed on unchanged, for example 8 for an item
        // not owned.
        mHandler.post(() -> {
            int response;
            try {
                response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            listener.onConsumeFinished(purchase, new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " : "Error consuming ") + purchase.getSku()));
        });
    }

    // SHA1withRSA signature of the purchase JSON against the licence key; an empty key or signature verifies nothing
    boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
