/*
 * Wraps the billing service's remote calls behind listener callbacks and IabResult codes.
 * startSetup binds the service and stores its interface in mService, which every later inventory,
 * purchase and consume call goes through, so setup must have connected first. Inventory queries
 * page through owned in-app and subscription purchases on a worker thread and post the answer
 * back. A purchase stores its request code, listener and item type until handleActivityResult
 * matches the buy screen's result. Service errors keep the service's own codes, and the helper's
 * own failures use negative codes, carried in an IabResult or IabException.
 */
package com.calreto.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, inventory queries, the purchase
 * flow and consumption. Every purchase it hands on has passed the signature check against the
 * app's public key.
 */
public class IabHelper {
    /**
     * Code 0 is the only success value, and IabResult.isSuccess compares against it alone.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, which keeps them apart from the service's non-negative
     * codes so both can share one IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * These are the item type strings sent to the service; consume accepts only the in-app type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * This billing API version is sent with every service call.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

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

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;

    /**
     * This is null until startSetup's binding connects, and it is cleared again on disconnect or
     * dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * This pending purchase state is written by launchPurchaseFlow and read by
     * handleActivityResult; a null listener means no purchase is waiting.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; its answer to isBillingSupported decides the result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection object is kept so that dispose can later unbind the same one.
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // The generated asInterface gives null for a null binder, and that case is
                    // reported as code 3 rather than called.
                    if (mService == null)
                        result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service behind the binding");
                    else
                        result = new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing v3 support");
                }
                catch (RemoteException e) {
                    // A failed remote call is reported as -1001 instead of being thrown to the
                    // connection callback.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
                }
                // Android delivers connection callbacks on the main thread, so the listener runs
                // there.
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no connection will ever arrive. The field is cleared so
        // dispose does not unbind, and the listener is called before startSetup returns.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        // Only a binding that was made is unbound.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With no pending listener, a late buy result makes handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Reads the owned purchases and, when asked, the details of moreSkus on a worker thread, then
     * answers on the thread that asked.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The Handler attaches to the calling thread's Looper, so this must be called from a
        // thread that has one; otherwise the constructor throws.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // The result starts as success and is replaced only when the query throws; in that
                // case the inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                }
                catch (IabException e) {
                    result = e.getResult();
                }

                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // The answer is posted back so the listener runs on the thread that asked, not on
                // the worker.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            // In-app purchases are read before subscriptions into the same inventory, and a later
            // purchase with the same SKU replaces an earlier one.
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            queryPurchases(inventory, ITEM_TYPE_SUBS);
            // Product details are fetched only when the flag is set and the list is non-empty;
            // otherwise the inventory holds purchases alone.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
                querySkuDetails(inventory, moreSkus);
        }
        catch (RemoteException e) {
            // Remote failures become -1001 and malformed JSON becomes -1002, so callers see only
            // IabException.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
        }
        catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory", e);
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        String continueToken = null;
        // The first page is requested with a null token.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            // Any non-zero code ends the whole query with that code, and purchases from earlier
            // pages are dropped because queryInventory never returns that inventory.
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items)");

            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are parallel: entry i of each belongs to the same
            // purchase.
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is skipped and logged; it does not fail the
                // query.
                if (verifyPurchase(data.get(i), signatures.get(i)))
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                else
                    Log.w(TAG, "Owned purchase left out, its signature does not verify: " + data.get(i));
            }
            // A missing or empty continuation token ends the loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException, IabException {
        Bundle query = new Bundle();
        // The SKUs are copied into a new ArrayList because Bundle.putStringArrayList takes only an
        // ArrayList.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        // The details are always queried with the in-app item type.
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, "Error querying product details");

        // Each entry is parsed as JSON; one malformed entry raises JSONException, which fails the
        // whole query with -1002.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            inventory.addSkuDetails(new SkuDetails(json));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // extraData is sent to the service together with the buy request.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // These are stored before the buy screen starts so that handleActivityResult can
                // match its result; the caller must forward the activity's onActivityResult there.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                PendingIntent buyIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // When the service refuses, its own response code is passed on.
            failure = new IabResult(response, "Unable to buy item");
        }
        catch (SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        }
        catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Failure paths clear any pending listener, so a stray result for this request code is
        // ignored.
        mPurchaseListener = null;
        // Failures are reported before this method returns, always with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the buy screen's answer to the purchase listener; false when the result is not the
     * purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // An unmatched request code, or no pending purchase, returns false so the caller can
        // handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a repeated delivery returns false and
        // the listener can start a new purchase.
        mPurchaseListener = null;

        // Null data gives -1002, and a missing RESPONSE_CODE extra counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        // A cancelled result wins over any response code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled");
        }
        else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // data is non-null here, because null data sets the response to -1002, which fails the
            // test above.
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Missing extras fail here too, since verifyPurchase rejects empty or null strings;
            // the result is -1003.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            }
            else {
                try {
                    // The item type comes from the launch that started this purchase.
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
                }
            }
        }
        else {
            // For example, RESULT_OK with response 7 gives 7, while any other result code with
            // response 0 gives -1006.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item");
        }

        if (mDebugLog)
            Log.d(TAG, "Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        // The method returns true whenever the result matched, even when the purchase failed.
        return true;
    }

    /**
     * Blocks on the billing service; only in-app items can be consumed.
     */
    public void consume(Purchase purchase) throws IabException {
        // A subscription is refused with -1010 before any remote call is made.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed");

        try {
            // The binder call runs on the calling thread and blocks it until the service answers.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
        }
        catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
        }
    }

    /**
     * The SHA1withRSA signature of the purchase data under the app's X.509 public key; an empty
     * key, data or signature fails.
     */
    boolean verifyPurchase(String data, String signature) {
        // An empty key, data or signature returns false without running the cipher.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
            return false;

        try {
            // The public key is decoded from Base64 again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is verified as the UTF-8 bytes of the string as received.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            // Any exception, such as bad Base64 or an unusable key, is logged and turned into
            // false instead of being thrown.
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
