/*
 * Parses the signed purchase JSON once, in the constructor, into final fields, keeping the raw
 * JSON and the signature as given. Construction fails with JSONException when the text is not JSON
 * or has no productId.
 */
package com.calreto.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned or just bought item, read from the purchase JSON that the billing service signed.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;

        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        // When a key is absent, optLong gives 0 and optString gives an empty string.
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is taken from "token", else from "purchaseToken", else it is empty; for
        // example, {"productId":"a","purchaseToken":"t"} yields t.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
