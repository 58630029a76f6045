/*
 * Connects the game layer to Google Play billing through IabHelper: static entry points such as
 * InitBillingService, ItemPurchase and ConfirmInAppOk forward to the one instance stored by the
 * constructor. Setup runs asynchronously, then an inventory query fills the item detail list,
 * marks the module purchasable and starts a background thread that reports already owned purchases
 * again. Each reported purchase waits in mLastPurchases until the caller confirms it by signature,
 * which consumes it and clears the shared in-flight state. The static flags mbNowProcessing and
 * mbCanPurchasable gate setup and purchasing, and the constructor must run before StartIAPService
 * or ConfirmInAppOk, which dereference mIAPModule.
 */
package com.calreto.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calreto.hero60global.AMG;
import com.calreto.util.AMGNativeWrapper;

import java.util.ArrayList;
import java.util.List;

public class AMGInAppBridge {
    public static Activity mActivity;
    public static Context mContext;
    /**
     * Holds the most recently constructed instance, so a second construction redirects every
     * static entry point to the new object.
     */
    private static AMGInAppBridge mIAPModule = null;

    /**
     * Kept only until the helper is built, then cleared to an empty string.
     */
    private static String mInAppKey = "";

    /**
     * Transaction id of the purchase in flight, set by ItemPurchase or parsed from a developer
     * payload during restore; ResetStatus puts it back to 0.
     */
    private static int mItemSeed = 0;
    private static String mItemCode;

    /**
     * Purchases already reported to the caller but not yet confirmed; Confirm finds entries here
     * by signature.
     */
    private static ArrayList<Purchase> mLastPurchases;

    /**
     * Static and created only when null, so registered SKUs and collected details survive a new
     * construction.
     */
    public static ArrayList<String> mRegisteredItemList = null;
    public static ArrayList<ItemDetailInfo> mRegisteredItemDetailInfoList = null;

    private IabHelper mGoogleBillingHelper = null;
    private Inventory mInventory = null;

    /**
     * Read only by ProcessAlreadyOwned, where it ends the restore loop once a busy item is met.
     */
    public static boolean mbNowExit = false;
    public static boolean mbNowProcessing = false;
    public static boolean mbCanPurchasable = false;

    /**
     * Passed through to NotifyIAPSuccessRestore; set by the receiver path and the restore loop,
     * cleared after that loop or on a failed query.
     */
    public static boolean CallFromReceiverCheckInAppProduct = false;

    public AMGInAppBridge(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;

        mIAPModule = this;

        // Recreated on every construction, so unconfirmed purchases from an earlier instance are
        // dropped.
        mLastPurchases = new ArrayList<Purchase>();

        if (mRegisteredItemList == null) {
            mRegisteredItemList = new ArrayList<String>();
        }
        if (mRegisteredItemDetailInfoList == null) {
            mRegisteredItemDetailInfoList = new ArrayList<ItemDetailInfo>();
        }
    }

    public static AMGInAppBridge GetIAPModule() {
        return mIAPModule;
    }

    /**
     * Clears the in-flight purchase; with null it only resets the seed, code and busy flag, as
     * when Confirm finds no matching signature.
     */
    private void ResetStatus(Purchase Details) {
        if (Details != null) {
            mLastPurchases.remove(Details);
        }
        mItemSeed = 0;
        mItemCode = "";
        mbNowProcessing = false;
    }

    /**
     * Nulling the helper lets StartService build a fresh one later, but the key was already
     * cleared, so InitBillingService must supply it again.
     */
    public void StopIAPService() {
        if (mGoogleBillingHelper != null) {
            mGoogleBillingHelper.dispose();
        }
        mGoogleBillingHelper = null;

        mbNowProcessing = false;
        mbCanPurchasable = false;
    }

    /**
     * Returns false when no helper exists, so the caller can treat the result as not handled by
     * billing.
     */
    public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
        if (mGoogleBillingHelper != null) {
            return mGoogleBillingHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    public static void StartIAPService() {
        if (mbCanPurchasable) {
            Log.i("AMGIapV2", "StartIAPService - already inited");
            return;
        }

        mIAPModule.StartService();
    }

    /**
     * Rejects overlapping or repeated setup; a helper is created and set up only when none exists.
     */
    public void StartService() {
        if (mbNowProcessing) {
            return;
        }

        if (mbCanPurchasable) {
            return;
        }

        mbNowProcessing = true;

        if (mGoogleBillingHelper == null) {
            mGoogleBillingHelper = new IabHelper(mActivity, mInAppKey);
            // The key is needed only by the IabHelper constructor, so it is dropped straight
            // after.
            mInAppKey = "";

            mGoogleBillingHelper.enableDebugLogging(false);

            mGoogleBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.i("AMGIapV2", "Problem setting up In-app Billing: " + result);

                        mbCanPurchasable = false;
                        mbNowProcessing = false;

                        AMG.UnitySendMessage("IAPCallback", "connectfail");
                    }
                    else {
                        // "Success" is posted as soon as the query starts, while mbCanPurchasable
                        // is still false until the inventory listener finishes.
                        mGoogleBillingHelper.queryInventoryAsync(true, mRegisteredItemList, mGotInventoryListener);
                        AMG.UnitySendMessage("IAPCallback", "Success");
                    }
                }
            });
        }
    }

    // AMGIap AMGPromotionCodeReceiver InAppProducts
    public void ReceiverCallPromotionCodeProducts() {
        // The flag is set before the query; the inventory listener ends in ProcessAlreadyOwned,
        // which reports each owned item as a restore.
        if (mGoogleBillingHelper != null) {
            CallFromReceiverCheckInAppProduct = true;
            mGoogleBillingHelper.queryInventoryAsync(true, mGotInventoryListener);

            Log.i("AMGIapV2", "ReceiverCallPromotionCodeProducts");
        }
        else {
            Log.i("AMGIapV2", "ReceiverCallPromotionCodeProducts -> BillingHelper Not Ready!");
        }
    }

    /**
     * On failure clears the flags and stops; on success stores the inventory, collects details for
     * registered SKUs, pushes them to native code, marks the module purchasable and starts the
     * owned-item pass.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("IAPGoogle", "Query inventory finished.");
            if (result.isFailure()) {
                mbNowProcessing = false;
                mbCanPurchasable = false;
                CallFromReceiverCheckInAppProduct = false;

                Log.i("AMGIapV2", "Failed to query inventory: " + result);
                return;
            }

            mInventory = inventory;

            if (mRegisteredItemList != null) {
                for (String SKU : mRegisteredItemList) {
                    if (mInventory.hasDetails(SKU)) {
                        SkuDetails skuDetails = mInventory.getSkuDetails(SKU);
                        if (skuDetails != null) {
                            // The currency code lands in the itemType parameter; duplicates are
                            // skipped, so a later query never refreshes an existing price.
                            GetIAPModule().AddItemDetailInfo(SKU, skuDetails.getPrice(), skuDetails.getPriceCurrencyCode(), skuDetails.getTitle());
                        }
                    }
                }

                // Sends the whole accumulated list each time, including entries gathered by
                // earlier queries.
                GetIAPModule().OnCompleteInAppItemDetailInfo();
            }

            mbNowProcessing = false;
            // Must be set before ProcessAlreadyOwned, whose restore branch runs only when
            // purchasable.
            mbCanPurchasable = true;

            Log.i("AMGIapV2", "Initial inventory query finished;");

            ProcessAlreadyOwned();
        }
    };

    /**
     * The synchronized lock covers only starting the thread; the loop itself runs unsynchronized,
     * reporting subscriptions and restoring other purchases with a 3 second pause after each, so
     * three owned items take about nine seconds.
     */
    public synchronized void ProcessAlreadyOwned() {
        new Thread(new Runnable() {
            public void run() {
                for (Purchase purchase : mInventory.getAllPurchases()) {
                    Log.i("AMGIapV2", String.format("Item: %s, type: %s, json: %s", purchase.getSku(), purchase.getItemType(), purchase.getOriginalJson()));

                    if (purchase.getItemType().equals("subs")) {
                        // The second argument, named signature in InAppSubscription, receives the
                        // SKU here.
                        InAppSubscription(purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime());
                        Log.i("AMGIapV2", "SUB Item: " + purchase.getSku() + " json: " + purchase.getOriginalJson());
                    }
                    else {
                        // Restores only while idle; if a purchase is in flight the item is
                        // skipped, unless exiting or not purchasable, which ends the loop.
                        if (mbCanPurchasable && !mbNowProcessing) {
                            mLastPurchases.add(purchase);

                            String devPayload = purchase.getDeveloperPayload();

                            if (devPayload != null && !devPayload.isEmpty()) {
                                // The payload is the decimal tranId PurchaseItem passed along,
                                // e.g. ItemPurchase(42, ...) yields payload "42", parsed back to
                                // mItemSeed 42.
                                mItemSeed = Integer.valueOf(devPayload);
                            }

                            mItemCode = purchase.getSku();

                            CallFromReceiverCheckInAppProduct = true;
                            InAppSuccessRestore(purchase.getOriginalJson(), purchase.getSignature(), CallFromReceiverCheckInAppProduct);

                            Log.i("AMGIapV2", "Owned Item Request: " + mItemCode + " tranid: " + mItemSeed);
                        }
                        else {
                            if (mbCanPurchasable && !mbNowExit) {
                            }
                            else {
                                break;
                            }
                        }
                    }

                    try {
                        // Runs after every item, subscriptions included, but not after a break.
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e) {
                    }
                }

                CallFromReceiverCheckInAppProduct = false;

                // A second pass over owned SKUs reports subscriptions again, so one found in both
                // lists is sent twice.
                List<String> list = mInventory.getAllOwnedSkus();
                Log.i("AMGIapV2", "getAllOwnedSkus: " + list.toString());
                for (String sku : list) {
                    Purchase purchase = mInventory.getPurchase(sku);

                    if (!purchase.getItemType().equals("subs"))
                        continue;

                    Log.i("AMGIapV2", "sub: " + purchase.getOriginalJson());
                    InAppSubscription(purchase.getOriginalJson(), purchase.getSku(), purchase.getPurchaseTime());
                }
            }
        }).start();
    }


    /**
     * Request code for the purchase flow; its results come back through doActivityResult.
     */
    public static int ACTIVITY_PURCHASE = 20080401;

    /**
     * When not yet purchasable it kicks off setup and returns false; tranId travels as developer
     * payload so restores can recover mItemSeed.
     */
    public synchronized boolean PurchaseItem(String SKU, String tranId, boolean subscription) {
        if (!mbCanPurchasable) {
            StartService();

            return false;
        }

        if (mbNowProcessing)
            return false;

        // Set before launching so further requests are refused until ResetStatus runs.
        mbNowProcessing = true;

        Log.i("AMGIapV2", "Launching purchase flow..." + SKU + "  tranID " + tranId + " subscription " + subscription);

        if (subscription) {
            mGoogleBillingHelper.launchSubscriptionPurchaseFlow(mActivity, SKU, ACTIVITY_PURCHASE, mPurchaseFinishedListener, tranId);
        }
        else {
            mGoogleBillingHelper.launchPurchaseFlow(mActivity, SKU, ACTIVITY_PURCHASE, mPurchaseFinishedListener, tranId);
        }

        return true;
    }

    /**
     * On failure reports the stored seed and code and resets; on success keeps the purchase and
     * notifies, leaving mbNowProcessing true until Confirm.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                Log.i("AMGIapV2", "Error purchasing: " + result + " itemcode: " + mItemCode);

                boolean userCancelled = false;

                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    userCancelled = true;
                }

                InAppFail(mItemSeed, mItemCode, userCancelled, result.getResponse());

                // info may be null on failure, in which case only the in-flight state is cleared.
                ResetStatus(info);

                return;
            }
            else {
                Log.i("AMGIapV2", "Success purchasing itemcode: " + mItemCode);

                mLastPurchases.add(info);

                InAppSuccess(info.getOriginalJson(), info.getSignature());
            }
        }
    };

    /**
     * Only the first purchase with a matching signature is consumed, on a worker thread because
     * consume blocks; ResetStatus runs whether consumption succeeds or throws.
     */
    public synchronized void Confirm(String signature) {
        for (final Purchase purchase : mLastPurchases) {
            Log.i("AMGIapV2", String.format("Confirm: checking item %s", purchase.getSku()));

            if (purchase.getSignature().equals(signature)) {

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            mGoogleBillingHelper.consume(purchase);
                            Log.i("AMGIapV2", "Consumption Completed : " + mItemCode + " tranID:" + mItemSeed);

                            ResetStatus(purchase);
                        }
                        catch (IabException e) {
                            Log.i("AMGIapV2", "Error while consuming : " + mItemCode + " tranID:" + mItemSeed);

                            e.printStackTrace();

                            ResetStatus(purchase);
                        }
                    }
                }).start();

                return;
            }
        }

        Log.i("AMGIapV2", String.format("Confirm Error: signature %s not found", signature));

        ResetStatus(null);
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.i("AMGIapV2", "Consumption Completed : " + mItemCode + " tranID:" + mItemSeed);
            }
            else {
                Log.i("AMGIapV2", "Error while consuming: " + result + " : " + mItemCode + " tranID:" + mItemSeed);
            }

            ResetStatus(purchase);
        }
    };

//>>> JNI method...
    public static void InitBillingService(String InAppKey) {
        Log.i("AMGIapV2", "InitBillingService: init - " + mInAppKey);

        // The key must be stored before StartIAPService, since StartService hands it to the
        // IabHelper constructor.
        mInAppKey = InAppKey;

        StartIAPService();
    }

    /**
     * The signature must match one sent in NotifyIAPSuccess or NotifyIAPSuccessRestore; otherwise
     * Confirm only clears the in-flight state.
     */
    public static void ConfirmInAppOk(String signature) {
        Log.i("AMGIapV2", "ConfirmInAppOkJNI: signature - " + signature);

        mIAPModule.Confirm(signature);
    }

    public static void CloseInApp() {
        Log.i("AMGIapV2", "CloseInAppJNI: last tranid = " + mItemSeed);
    }

    /**
     * Seed and code are stored before launching so the failure listener can report them; e.g.
     * tranid 7 becomes payload "7". Returns false when not purchasable, busy or no module exists.
     */
    public static boolean ItemPurchase(int tranid, String itemcode, boolean subscription) {
        if (mbCanPurchasable) {
            if (mbNowProcessing) {
                Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - buy request exists already");
                return false;
            }

            mItemCode = itemcode;
            mItemSeed = tranid;

            if (mIAPModule != null) {
                String tranId = String.format("%d", mItemSeed);

                return mIAPModule.PurchaseItem(mItemCode, tranId, subscription);
            }
        }
        else {
            Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - not purchasable");
        }

        return false;
    }

//<<< JNI method...

//>>> request to Unity...
    protected static void InAppSuccess(String purchaseJSON, String signature) {
        Log.i("AMGIapV2", "InAppSuccess - " + purchaseJSON);

        // JSON and signature are joined by '&' into one message string.
        AMG.UnitySendMessage("NotifyIAPSuccess", String.format("%s&%s", purchaseJSON, signature));
    }

    protected static void InAppSubscription(String purchaseJSON, String signature, long purchaseTime) {
        Log.i("AMGIapV2", "InAppSubscription - " + purchaseJSON + "," + signature);

        // purchaseTime is written as a decimal number after the second '&'.
        AMG.UnitySendMessage("NotifyIAPSubscription", String.format("%s&%s&%d", purchaseJSON, signature, purchaseTime));
    }

    protected static void InAppSuccessRestore(String purchaseJSON, String signature, boolean CallFromPromotionCodeReceiver) {
        Log.i("AMGIapV2", "InAppSuccessRestore - " + purchaseJSON);

        // The flag is formatted by %s as "true" or "false".
        AMG.UnitySendMessage("NotifyIAPSuccessRestore", String.format("%s&%s&%s", purchaseJSON, signature, CallFromPromotionCodeReceiver));
    }

    protected static void InAppFail(int tranID, String itemCode, boolean userCancelled, int response) {
        Log.i("AMGIapV2", "InAppFail: " + tranID + ", " + itemCode + ", " + userCancelled + ", " + response);

        if (itemCode == null) {
            itemCode = "";
        }

        // Cancellation becomes 1 or 0 and a null code becomes empty, e.g. InAppFail(7, null,
        // false, 3) sends "7&&0&3".
        AMG.UnitySendMessage("NotifyIAPFail", String.format("%d&%s&%d&%d", tranID, itemCode, userCancelled ? 1 : 0, response));
    }

//<<< request to Unity...

//>>> in-app module
    protected static final int DIALOG_CANNOT_CONNECT_ID = 1;
    protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    protected static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

    public static void PurchaseInventoryProcessAlreadyOwned() {
        // Re-runs the inventory query, which ends in ProcessAlreadyOwned.
        GetIAPModule().QueryInventoryAsyncListener();
    }

    /**
     * Does nothing before setup has created a helper.
     */
    public void QueryInventoryAsyncListener() {
        if (mGoogleBillingHelper != null) {
            mGoogleBillingHelper.queryInventoryAsync(true, mRegisteredItemList, mGotInventoryListener);
        }
    }

    /**
     * Linear scan by item code; the first entry stored for a code is kept.
     */
    public void AddItemDetailInfo(String itemCode, String itemPrice, String itemType, String itemName) {
        boolean isExist = false;
        for (ItemDetailInfo itemDetailInfo : mRegisteredItemDetailInfoList) {
            if (itemCode.equals(itemDetailInfo.mItemCode)) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            ItemDetailInfo newItemDetailInfo = new ItemDetailInfo(itemCode, itemPrice, itemType, itemName);

            mRegisteredItemDetailInfoList.add(newItemDetailInfo);
        }
    }

    /**
     * Duplicates are ignored; a code must be registered before a query to be included in it.
     */
    public static void AddRegisteredInAppItemCode(String itemCode) {
        for (String iCode : mRegisteredItemList) {
            if (iCode.equals(itemCode)) {
                return;
            }
        }

        mRegisteredItemList.add(itemCode);
    }

    /**
     * Forwards entries to native code in insertion order.
     */
    public void OnCompleteInAppItemDetailInfo() {
        for (ItemDetailInfo itemDetailInfo : mRegisteredItemDetailInfoList) {
            AMGNativeWrapper.NativeOnItemDetailInfo(itemDetailInfo.mItemCode, itemDetailInfo.mItemPrice, itemDetailInfo.mItemType, itemDetailInfo.mItemName);
        }
    }
//<<< in-app module
}
