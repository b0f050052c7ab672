/*
 * Parses the JSON once, keeping the product id that Inventory keys on and the token that
 * IabHelper.consumeAsync sends to Play. Malformed JSON throws, while a missing key gives an empty
 * string.
 */
package com.galnero.hidden.object.inca.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase, read from Play's purchase JSON (its signature is checked by IabHelper)
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }
}
