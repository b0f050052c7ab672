// Stand-in for Google Play's in-app billing service (its AIDL interface and the service behind it), which
// can't be had here. It answers unpaid: billing supported, nothing owned, buying canceled, consuming not owned.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub implements IInAppBillingService {
        /**
         * Ignores the binder and returns a new Stub, whereas the AIDL-generated asInterface wraps
         * the binder in a proxy that calls the remote service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return owned;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Log.i("Billing", "getBuyIntent " + sku);
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", 1); // user canceled
            return buy;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8; // item not owned
        }
    }
}
