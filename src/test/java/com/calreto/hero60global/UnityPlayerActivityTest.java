/*
 * Robolectric tests of UnityPlayerActivity: what it sets up and tears down across launch, pause,
 * resume and destroy, its permission check and the answers it sends for permission results, the
 * error handler's log dump, and forwarding a tapped push to Firebase's forwarding service.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.calreto.util.NetworkStatusListener;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Reads the enabled state set at run time for the AMGAlarmReceiver component.
     */
    private static int alarmReceiverState(Activity act) {
        return act.getPackageManager().getComponentEnabledSetting(new ComponentName(act, AMGAlarmReceiver.class));
    }

    @Test
    public void launchPauseResumeAndDestroy() {
        ActivityController<UnityPlayerActivity> controller = Harness.launch();
        UnityPlayerActivity act = controller.get();
        assertNotNull("billing bridge made by initOnCreate", AMG.mIAPHandler);
        // The alarm receiver is disabled while the activity is in front, enabled on pause and
        // disabled again on resume.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alarmReceiverState(act));
        // The connectivity listener registers on launch and is unregistered on pause.
        assertNotNull(Harness.getStatic(NetworkStatusListener.class, "mReceiver"));

        controller.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alarmReceiverState(act));
        assertNull(Harness.getStatic(NetworkStatusListener.class, "mReceiver"));

        controller.resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alarmReceiverState(act));

        controller.pause().stop().destroy();
        // Destroy clears the billing bridge made at create.
        assertNull(AMG.mIAPHandler);
    }

    @Test
    public void checkPermissionWithNothingMissingTellsTheGame() {
        Harness.launch();
        AMG.CheckPermission();
        // With no permission missing the game gets the single answer All_Permission_Have.
        assertEquals("[All_Permission_Have]", Harness.sent("NextProcessByPermission").toString());
    }

    @Test
    public void permissionAnswersAreSortedForTheGame() {
        UnityPlayerActivity act = Harness.launch().get();
        String[] asked = {permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Two denials in a row give different answers, then a grant gives All_Permission_Have; the
        // fourth result carries request code 1 instead of REQUEST_PERMISSION_CALLBACK and sends
        // nothing.
        act.onRequestPermissionsResult(act.REQUEST_PERMISSION_CALLBACK, asked, denied);
        act.onRequestPermissionsResult(act.REQUEST_PERMISSION_CALLBACK, asked, denied);
        act.onRequestPermissionsResult(act.REQUEST_PERMISSION_CALLBACK, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        act.onRequestPermissionsResult(1, asked, denied);

        assertEquals("[Negative_Permission, Ration_Permission, All_Permission_Have]", Harness.sent("PermissionProcessResponse").toString());
    }

    @Test
    public void errorHandleDumpsTheLogAndMarksItReady() {
        UnityPlayerActivity act = Harness.launch().get();
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/" + act.getPackageName() + "/files/Log");
        log.getParentFile().mkdirs(); // the app's data folder, there on a device
        act.CallErrorHandle();

        Intent started = shadowOf(act).getNextStartedService();
        assertEquals(SendLogMailService.class.getName(), started.getComponent().getClassName());
        // LogWriteMode true makes the service write a dump rather than send a mail.
        assertTrue(started.getBooleanExtra("LogWriteMode", false));

        Robolectric.buildService(SendLogMailService.class, started).create().startCommand(0, 1);
        // The marker file that SendLogMailDialog checks before asking to send the log.
        assertTrue(new File(log, "SendLogFileReady").exists());
        assertEquals(1, log.list((dir, name) -> name.startsWith("logcatDump_")).length);
    }

    @Test
    public void tappedPushIsForwardedToTheMessagingService() {
        ActivityController<UnityPlayerActivity> controller = Harness.launch();
        // An intent carrying google.message_id is forwarded to the forwarding service with the
        // RECEIVE action and the same extras.
        controller.newIntent(new Intent().putExtra("google.message_id", "m-1"));

        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m-1", forwarded.getStringExtra("google.message_id"));

        // Without google.message_id nothing is started and no custom-URL message reaches the game.
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertNull(shadowOf(controller.get()).getNextStartedService());
        assertFalse(Harness.sent("NotifyCustomUrl").size() > 0);
    }
}
