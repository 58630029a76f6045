/*
 * Parses one product's JSON in the constructor; productId is required, and a missing one throws
 * JSONException.
 */
package com.calreto.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them in JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final String mTitle;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        // An absent price, currency code or title becomes an empty string, and present values are
        // kept as the service wrote them.
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }
}
