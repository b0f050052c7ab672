/*
 * Filled by IabHelper.queryInventoryAsync with verified purchases. A later purchase with the same
 * product id replaces the earlier one, and an id not owned gives null.
 */
package com.galnero.hidden.object.inca.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

// Owned purchases, by product id
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
