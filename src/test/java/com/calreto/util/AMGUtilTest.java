/*
 * Exercises the storage, cypher and dialog helpers through AMGNativeWrapper and AMGUtil after a
 * Harness launch. Saved values are read back by section and by the seal flag, sealed text is
 * decrypted under whatever key is current, and dialogs are found through Robolectric's
 * latest-dialog shadows and driven by clicking their buttons.
 */
package com.calreto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.calreto.hero60global.Harness;
import com.calreto.hero60global.R;
import com.calreto.hero60global.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AMGUtilTest {
    @Test
    public void savedDataRoundTripsBySection() {
        UnityPlayerActivity act = Harness.launch().get();
        // An empty section stores into hanpanpool.default; the true flag seals the value, so that
        // file must not hold the plain text while LoadData with true returns it.
        AMGNativeWrapper.SaveData("", "nick", "영웅 60 & co", true);
        AMGNativeWrapper.SaveData("ranking", "nick", "plain", false);
        AMGNativeWrapper.SaveDataInt("", "stage", 42);

        assertEquals("영웅 60 & co", AMGNativeWrapper.LoadData("", "nick", true));
        assertNotEquals("영웅 60 & co", act.getSharedPreferences("hanpanpool.default", 0).getString("nick", null));
        assertEquals("plain", AMGNativeWrapper.LoadData("ranking", "nick", false));
        assertEquals(42, AMGNativeWrapper.LoadDataInt("", "stage"));
        // Missing keys read back as an empty string or 0, and a key saved in one section is not
        // seen in another.
        assertEquals("", AMGNativeWrapper.LoadData("", "missing", true));
        assertEquals(0, AMGNativeWrapper.LoadDataInt("ranking", "stage"));

        // ClearPrefData reaches only the default section, so ranking keeps its nick.
        AMGNativeWrapper.ClearPrefData("nick");
        assertEquals("", AMGNativeWrapper.LoadData("", "nick", true));
        assertEquals("plain", AMGNativeWrapper.LoadData("ranking", "nick", false));
    }

    @Test
    public void cypherRoundTripsAndRefusesWhatItCannotRead() {
        Harness.launch();
        // Before any key is set, decryption yields an empty string.
        assertEquals("", AMGNativeWrapper.DeCrypteString("AAAA"));

        AMGNativeWrapper.SetCypherKey("0123456789abcdef");
        String sealed = AMGNativeWrapper.EnCrypteString("action=gift&param=7");
        // Sealed text is a single line, so it can pass as one message or query value.
        assertFalse(sealed.contains("\n"));
        assertEquals("action=gift&param=7", AMGNativeWrapper.DeCrypteString(sealed));
        // Input that is not base64, or that does not decrypt, gives an empty string rather than an
        // exception; so does a different or too short key below.
        assertEquals("", AMGNativeWrapper.DeCrypteString("not base64 !!"));
        assertEquals("", AMGNativeWrapper.DeCrypteString("AAAAAAAAAAAAAAAAAAAAAA=="));

        AMGNativeWrapper.SetCypherKey("fedcba9876543210");
        assertEquals("", AMGNativeWrapper.DeCrypteString(sealed));
        AMGNativeWrapper.SetCypherKey("short");
        assertEquals("", AMGNativeWrapper.DeCrypteString(sealed));
    }

    @Test
    public void confirmDialogCallsTheChosenButton() {
        UnityPlayerActivity act = Harness.launch().get();
        final StringBuilder clicks = new StringBuilder();
        DialogCallback cb = new DialogCallback() {
            @Override
            public void onClickOK() {
                clicks.append("ok ");
            }

            @Override
            public void onClickNO() {
                clicks.append("no ");
            }
        };
        AMGUtil.openConfirmDialog(act, "t", "m", "Yes", "No", cb);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AMGUtil.openNotifyDialog(R.string.notice_permission_title, R.string.notice_permission_message, R.string.notice_permission_button, cb);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title comes from the string resource, which reads Permissions.
        assertEquals("Permissions", shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals("no ok ", clicks.toString());
    }

    @Test
    public void noticeWithoutCallbackJustCloses() {
        Harness.launch();
        // ShareBand returns false and shows a notice with no callback; its positive button must
        // only close it.
        assertFalse(AMGNativeWrapper.ShareBand("t", "https://example.com"));
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void progressDialogOpensAndCloses() {
        Harness.launch();
        AMGNativeWrapper.OpenProgressDialog("Loading", "Please wait");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AMGNativeWrapper.CloseProgressDialog();
        assertFalse(progress.isShowing());
    }
}
