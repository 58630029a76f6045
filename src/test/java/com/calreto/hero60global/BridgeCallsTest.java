/*
 * Robolectric tests that call the game-facing AMG bridge and check the effect on the activity's
 * system UI flags and on the billing bridge's log output.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {
    /**
     * Counts as immersive only when both the sticky-immersive and hide-navigation bits are set;
     * either bit alone returns false.
     */
    private static boolean immersive(UnityPlayerActivity act) {
        int flags = act.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    @Test
    public void gameTurnsImmersiveModeOffAndOnAcrossResumes() {
        ActivityController<UnityPlayerActivity> controller = Harness.launch();
        assertTrue(immersive(controller.get()));

        AMG.SetImmersiveModeByUnity(false);
        // The pause, resume and focus gain replay the points where the activity may reapply its
        // flags, so the check shows the off setting survives them.
        controller.pause().resume();
        controller.get().onWindowFocusChanged(true);
        assertEquals(false, immersive(controller.get()));

        AMG.SetImmersiveModeByUnity(true);
        assertTrue(immersive(controller.get()));
        controller.pause().resume();
        assertTrue(immersive(controller.get()));
    }

    @Test
    public void closeInAppReachesTheBillingBridge() {
        Harness.launch();
        AMG.CloseInApp();
        boolean reached = false;
        // Passes if any line under the tag starts with the call's name; other lines under the tag
        // are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AMGIapV2"))
            reached |= item.msg.startsWith("CloseInAppJNI");
        assertTrue(reached);
    }
}
