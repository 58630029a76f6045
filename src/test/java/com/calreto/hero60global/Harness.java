/*
 * Test helpers that launch the game activity after resetting the process-wide statics a former
 * test may have left, run the main looper, poll for results handed back from worker threads, and
 * read the messages recorded in UnityPlayer.sentMessages. launch resets the statics before
 * building the activity, so each test starts as from a cold start; tests that do not launch call
 * freshProcess themselves.
 */
package com.calreto.hero60global;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.calreto.iap.AMGInAppBridge;
import com.calreto.util.AMGNativeWrapper;
import com.calreto.util.AMGUtil;
import com.calreto.util.NetworkStatusListener;
import com.calreto.util.WebViewDialog;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as Android does, in a process of its own: the statics of a former test are cleared. */
public final class Harness {
    private Harness() {
    }

    /**
     * The same main/launcher intent a home screen sends, naming the activity class explicitly.
     */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.calreto.hero60global", UnityPlayerActivity.class.getName());
    }

    public static ActivityController<UnityPlayerActivity> launch() {
        return launch(launcherIntent());
    }

    public static ActivityController<UnityPlayerActivity> launch(Intent intent) {
        freshProcess();
        // setup drives the activity through create, start, post-create and resume and makes it
        // visible; idle then runs what those steps posted to the main looper.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Each value must match what its field holds in a new process, or one test's state leaks into
     * the next; a new static in the app needs a reset here. A misspelled or removed field makes
     * setStatic throw IllegalStateException.
     */
    public static void freshProcess() {
        UnityPlayer.sentMessages.clear();
        setStatic(AMG.class, "mbUseImmersiveMode", true);
        setStatic(AMGNativeWrapper.class, "mLocationListener", null);
        setStatic(AMGNativeWrapper.class, "uniqueID", null);
        setStatic(AMGNativeWrapper.class, "mPendingAlarmIntents", new java.util.HashMap<Integer, Object>());
        setStatic(AMGInAppBridge.class, "mRegisteredItemList", null);
        setStatic(AMGInAppBridge.class, "mRegisteredItemDetailInfoList", null);
        setStatic(AMGInAppBridge.class, "mbCanPurchasable", false);
        setStatic(AMGInAppBridge.class, "mbNowProcessing", false);
        setStatic(NetworkStatusListener.class, "mReceiver", null);
        setStatic(NetworkStatusListener.class, "mCurStateMask", 0);
        setStatic(WebViewDialog.class, "mDialog", null);
        setStatic(AMGUtil.class, "mProgressDialog", null);
        setStatic(AMGUtil.class, "mCypherKey", null);
        ((java.util.Map<?, ?>) getStatic(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that a worker thread hands back. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Tries up to 500 times, sleeping 10 ms and running the looper on each pass: roughly five
        // seconds before giving up.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop so a condition met on the final pass still counts.
        if (!condition.call())
            throw new AssertionError("condition not reached");
    }

    /** The messages the game got for AMGAndroid_ + method. */
    public static List<String> sent(String method) {
        List<String> params = new ArrayList<String>();
        for (String[] m : UnityPlayer.sentMessages) {
            // m[1] is the method name and m[2] its parameter; the AMGAndroid_ prefix is added
            // here, so callers pass the bare name, and results keep the order sent.
            if (m[1].equals("AMGAndroid_" + method))
                params.add(m[2]);
        }
        return params;
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            // getDeclaredField finds only fields declared on that class, not inherited ones;
            // setAccessible opens private fields.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
