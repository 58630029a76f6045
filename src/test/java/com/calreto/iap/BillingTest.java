/*
 * Drives the in-app purchase bridge through AMG calls against a StoreStandIn bound as the billing
 * service, then checks by method name, through Harness.sent, what reached the game. Each test
 * launches the game first, and launchWithStore must come before initBilling so the bind intent is
 * answered when InitBillingService connects; the test without the binding shows connectfail
 * instead. Purchases start with PurchaseItem, are answered by feeding a result to the buy screen
 * the activity started, and are judged by the NotifyIAP messages, the IAPCallback result and
 * whether the store still owns the purchase.
 */
package com.calreto.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.calreto.hero60global.AMG;
import com.calreto.hero60global.Harness;
import com.calreto.hero60global.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** Not a key of this app: no purchase can verify under it. */
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtest";
    /**
     * Used both as a fresh purchase result and as an already-owned purchase; its token t1 is what
     * consumePurchase is later asked for.
     */
    private static final String OWNED = "{\"productId\":\"gem_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"42\"}";

    private UnityPlayerActivity act;
    private StoreStandIn store;

    /** Launches the game with the store stand-in behind the billing service's bind intent. */
    private void launchWithStore() throws Exception {
        act = Harness.launch().get();
        store = new StoreStandIn(act);
        store.listProduct("gem_100", "$0.99", "USD", "100 Gems");
        store.listProduct("gem_500", "$3.99", "USD", "500 Gems");
        store.listProduct("gold", "$1.99", "USD", "Gold");
        // Robolectric answers a bindService for this action and package with this component and
        // the store binder, so the billing code connects to the store in-process.
        shadowOf(act.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * gem_100 is registered twice and gold never, so exactly two detail messages are awaited: the
     * duplicate must collapse and a listed but unregistered product is not requested.
     */
    private void initBilling() throws Exception {
        AMG.AddRegisteredInAppItemCode("gem_100");
        AMG.AddRegisteredInAppItemCode("gem_500");
        AMG.AddRegisteredInAppItemCode("gem_100");
        AMG.InitBillingService(KEY);
        // Blocks until the bridge can purchase and both details have arrived; the purchase tests
        // rely on this before calling PurchaseItem.
        Harness.await(() -> AMGInAppBridge.mbCanPurchasable && Harness.sent("GetInAppItemDetailInfo").size() == 2);
    }

    private IntentForResult buyScreen() {
        // Takes the next activity started for a result off the shadow's queue, or null when none
        // was started since the last call.
        return shadowOf(act).getNextStartedActivityForResult();
    }

    @Test
    public void initWithRegisteredItemsSendsTheirDetails() throws Exception {
        launchWithStore();
        initBilling();
        assertEquals("[Success]", Harness.sent("IAPCallback").toString());
        // Each detail is sku&price&currency&title in registration order, e.g. gem_100 gives
        // gem_100&$0.99&USD&100 Gems from its listProduct call.
        assertEquals("[gem_100&$0.99&USD&100 Gems, gem_500&$3.99&USD&500 Gems]", Harness.sent("GetInAppItemDetailInfo").toString());
    }

    @Test
    public void withoutTheStoreSetupFails() throws Exception {
        Harness.launch();
        AMG.AddRegisteredInAppItemCode("gem_100");
        AMG.InitBillingService(KEY);
        Harness.idle();
        assertEquals("[connectfail]", Harness.sent("IAPCallback").toString());
        AMG.PurchaseItem(1, "gem_100", false);
        assertNull(shadowOf(UnityPlayerActivity.get()).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledOrUnverifiedPurchaseIsAFailure() throws Exception {
        launchWithStore();
        initBilling();

        AMG.PurchaseItem(42, "gem_100", false);
        IntentForResult buy = buyScreen();
        assertEquals(StoreStandIn.ACTION_BUY, buy.intent.getAction());
        assertEquals("42", buy.intent.getStringExtra("developerPayload"));
        // Cancelling must end the first purchase so that the next PurchaseItem can open its own
        // buy screen.
        shadowOf(act).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);

        AMG.PurchaseItem(43, "gem_500", false);
        // A successful result carrying OWNED's data and a signature that cannot verify under KEY,
        // so this purchase must fail rather than succeed.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        shadowOf(act).receiveResult(buyScreen().intent, Activity.RESULT_OK, paid);

        // Each failure reads id&sku&…&code: the cancelled buy expects -1005 and the unverified one
        // -1003.
        assertEquals("[42&gem_100&1&-1005, 43&gem_500&0&-1003]", Harness.sent("NotifyIAPFail").toString());
        assertTrue(Harness.sent("NotifyIAPSuccess").isEmpty());
    }

    @Test
    public void ownedPurchaseThatDoesNotVerifyIsNeitherRestoredNorConfirmed() throws Exception {
        launchWithStore();
        store.addOwnedPurchase("inapp", OWNED, "c2lnbmVk");
        initBilling();
        AMG.ConfirmPurchase("c2lnbmVk");
        // Pauses and then drains the looper so that a restore or consume, had one been started,
        // would show in the checks below.
        Thread.sleep(100);
        Harness.idle();

        assertTrue(Harness.sent("NotifyIAPSuccessRestore").isEmpty());
        // consumePurchase returns 0 only while t1 is still owned, and removes it; 0 here proves
        // the app never consumed the purchase.
        assertEquals("still owned", 0, store.consumePurchase(3, act.getPackageName(), "t1"));
    }

    @Test
    public void confirmWithAnUnknownSignatureFreesTheNextPurchase() throws Exception {
        launchWithStore();
        initBilling();

        AMG.PurchaseItem(1, "gem_100", false);
        assertEquals("gem_100", buyScreen().intent.getStringExtra("sku"));
        // While the first purchase is pending, a second PurchaseItem must start no buy screen.
        AMG.PurchaseItem(2, "gem_500", false);
        assertNull("busy with the first", buyScreen());

        // A confirm for a signature no purchase carries still ends the pending purchase, so the
        // third request opens gem_500's screen.
        AMG.ConfirmPurchase("unknown");
        AMG.PurchaseItem(3, "gem_500", false);
        assertEquals("gem_500", buyScreen().intent.getStringExtra("sku"));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        launchWithStore();
        initBilling();
        // The purchases-updated broadcast must repeat the detail query, bringing the count from
        // two to four.
        act.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Harness.await(() -> Harness.sent("GetInAppItemDetailInfo").size() == 4);
    }
}
