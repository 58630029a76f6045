/*
 * Stand-in for the Google Play store behind the in-app billing service. It is not the store: it
 * answers unpaid. Billing is supported; it has details only for the products its caller lists in
 * it; it owns no purchase unless a test's own call adds one; its buy intent opens a screen that
 * nothing answers but the run itself (with RESULT_CANCELED); consuming removes an owned purchase by
 * its token, else answers item-not-owned. It can sign nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreStandIn extends IInAppBillingService.Stub {
    /** The action of the buy screen that the buy intent opens. */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mDetails = new LinkedHashMap<String, String>();
    /** token -> {type, purchase JSON, signature} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public StoreStandIn(Context context) {
        mContext = context;
    }

    public void listProduct(String sku, String price, String currencyCode, String title) throws JSONException {
        JSONObject details = new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("price_currency_code", currencyCode).put("title", title);
        mDetails.put(sku, details.toString());
    }

    public void addOwnedPurchase(String type, String purchaseJson, String signature) throws JSONException {
        mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {type, purchaseJson, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This stub answers OK for every version and type; the real service can answer that
        // billing is unsupported.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> found = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mDetails.containsKey(sku))
                found.add(mDetails.get(sku));
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", found);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(type)) {
                data.add(owned[1]);
                signatures.add(owned[2]);
            }
        }
        // This stub ignores the continuation token and sends no INAPP_PURCHASE_ITEM_LIST, unlike
        // the real service.
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }
}
