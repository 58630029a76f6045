/*
 * Checks the wrapper features the game reaches through AMG and AMGNativeWrapper: links and install
 * referrers sealed with the cypher key, network change messages, the web view dialog, share
 * intents, exit and the device id. Each test launches the activity through Harness; the cold-start
 * tests launch twice so that the second run must find the key or referrer stored in the first.
 * Results are read back through Harness.sent, UnityPlayer.sentMessages and Robolectric shadows of
 * the activity, dialogs and package manager.
 */
package com.calreto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;

import com.calreto.hero60global.AMG;
import com.calreto.hero60global.Harness;
import com.calreto.hero60global.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class AMGNativeWrapperTest {
    private static final String KEY = "0123456789abcdef";

    @Test
    public void deepLinkReachesTheGame() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Harness.launch();
        AMGNativeWrapper.SetCypherKey(KEY);
        // The query is sealed with KEY and URL-encoded so the sealed text survives as a single
        // exec value.
        String exec = URLEncoder.encode(AMGUtil.EnCryptString("action=gift&param=7&userkey=u1"), "UTF-8");

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hero60global://open?exec=" + exec)));
        // This link has a plain action and an exec that cannot be decrypted; the game must still
        // get the plain action with empty param and user key, giving event&&&.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hero60global://open?action=event&exec=broken")));

        // Each link reports action&param&userkey with an empty last field, and a link must never
        // be reported as an install referrer.
        assertEquals("[gift&7&u1&, event&&&]", Harness.sent("NotifyCustomUrl").toString());
        assertTrue(Harness.sent("NotifyInstallReferrer").isEmpty());
    }

    @Test
    public void installReferrerReachesTheGameUntilReset() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Harness.launch();
        AMGNativeWrapper.SetCypherKey(KEY);
        String sealed = AMGUtil.EnCryptString("action=invite&param=3&userkey=u9");
        // The referrer keeps other parameters beside exec; only the sealed exec is read, and it
        // comes back whole as the fourth field of the report.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend&exec=" + URLEncoder.encode(sealed, "UTF-8"));
        controller.get().sendBroadcast(referrer);
        Harness.idle();

        // Across both new intents exactly one report is expected, as ResetInstallRefereer clears
        // the stored exec before the second, which also leaves getExecParam empty.
        controller.newIntent(new Intent());
        AMG.ResetInstallRefereer();
        Harness.idle();
        controller.newIntent(new Intent());

        assertEquals("[invite&3&u9&" + sealed + "]", Harness.sent("NotifyInstallReferrer").toString());
        assertEquals("", AMGInstallReferrer.getExecParam(controller.get()));
    }

    @Test
    public void keyFromAnEarlierRunDecodesALinkAtColdStart() throws Exception {
        Harness.launch();
        AMGNativeWrapper.SetCypherKey(KEY);
        String exec = URLEncoder.encode(AMGUtil.EnCryptString("action=gift&param=7&userkey=u1"), "UTF-8");

        // A fresh launch with the link as its start intent; it decodes only if the key set in the
        // first run is still found.
        Harness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hero60global://open?exec=" + exec)));
        assertEquals("[gift&7&u1&]", Harness.sent("NotifyCustomUrl").toString());
    }

    @Test
    public void referrerFromAnEarlierRunIsReportedAtColdStart() throws Exception {
        UnityPlayerActivity act = Harness.launch().get();
        AMGNativeWrapper.SetCypherKey(KEY);
        String sealed = AMGUtil.EnCryptString("action=invite&param=3&userkey=u9");
        act.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "exec=" + URLEncoder.encode(sealed, "UTF-8")));
        Harness.idle();

        // The second launch gets no referrer broadcast, so its report must come from what the
        // first run stored.
        Harness.launch();
        assertEquals("[invite&3&u9&" + sealed + "]", Harness.sent("NotifyInstallReferrer").toString());
    }

    @Test
    public void networkChangesAreSentToTheGame() {
        UnityPlayerActivity act = Harness.launch().get();
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each change sets the active network and then sends the connectivity broadcast, which the
        // activity must turn into one change message.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle();
        assertTrue(AMGNativeWrapper.CheckNetworkIsOn());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle();

        // Counts messages to XGuard.AppInstance; the two broadcasts must give exactly two.
        int changes = 0;
        for (String[] m : UnityPlayer.sentMessages)
            changes += m[0].equals("XGuard.AppInstance") ? 1 : 0;
        assertEquals(2, changes);
        String[] last = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        // The last message is the switch to mobile, carrying the earlier state as OldState and the
        // new one as CurrState.
        assertArrayEquals(new String[] {"XGuard.AppInstance", "NativeNetstatusChange", "{\"OldState\":1,\"CurrState\":2}"}, last);
    }

    @Test
    public void webViewLoadsItsAddressHidesShowsAndCloses() {
        UnityPlayerActivity act = Harness.launch().get();
        // The page is expected in a dialog whose content view holds the WebView as its first
        // child.
        AMGNativeWrapper.LoadWebView("https://example.com/notice", 10, 20, 0, 400, true);
        Harness.idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        // For these arguments the dialog must be the screen width less 20 pixels wide.
        assertEquals(act.getResources().getDisplayMetrics().widthPixels - 20, dialog.getWindow().getAttributes().width);

        // 0 hides the window's decor view with GONE and 1 shows it again; ReleaseWebView then
        // dismisses the dialog.
        AMGNativeWrapper.ShowWebView(0);
        assertEquals(View.GONE, dialog.getWindow().getDecorView().getVisibility());
        AMGNativeWrapper.ShowWebView(1);
        assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().getVisibility());

        AMGNativeWrapper.ReleaseWebView();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void shareExitAndKakaoMessages() {
        UnityPlayerActivity act = Harness.launch().get();
        // The text is shared through a chooser wrapping a send intent that carries it as
        // EXTRA_TEXT.
        AMG.Open_SNS_ShareLink("Join me in Hero60");
        Harness.idle();
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Join me in Hero60", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // With no activity of the target package installed yet, this link falls back to a chooser
        // too.
        AMG.Open_KakaoLink("https://example.com/invite");
        Harness.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());

        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
        // Registering an activity of that package with a SEND filter for text/plain makes the next
        // call target the package directly instead of a chooser.
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws only for a malformed type; the test fails here rather than run on
            // without the filter.
            throw new AssertionError(e);
        }
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(talk, send);
        AMG.Open_KakaoLink("https://example.com/invite");
        Harness.idle();
        Intent kakao = shadowOf(act).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals("https://example.com/invite", kakao.getStringExtra(Intent.EXTRA_TEXT));

        // exit_game must release the purchase handler, leaving AMG.mIAPHandler null.
        AMGNativeWrapper.SendMsg("exit_game", "");
        Harness.idle();
        assertNull(AMG.mIAPHandler);
    }

    @Test
    public void uniqueDeviceIdIsMadeOnceAndKept() {
        UnityPlayerActivity act = Harness.launch().get();
        shadowOf(act.getApplication()).grantPermissions(permission.READ_PHONE_STATE);
        String id = AMGNativeWrapper.GetUniqueDeviceId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, act.getSharedPreferences("user_preferences", 0).getString("hanpaanpool_PREF_UNIQUE_ID", null));
        // Making the id writes it once, so exactly one data change reaches the backup manager.
        assertEquals(1, shadowOf(AMGNativeWrapper.mBackupManager).getDataChangedCount());

        // After a relaunch the stored id must be returned rather than a new one.
        Harness.launch();
        assertEquals(id, AMGNativeWrapper.GetUniqueDeviceId());
    }
}
