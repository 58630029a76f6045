/*
 * Robolectric tests of local alarms set through the AMG bridge: scheduling, replacing and
 * cancelling by id, and the notification an alarm posts when it fires, with its layout, text, wake
 * lock and defaults.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalAlarmTest {
    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sends the alarm's pending intent and runs the looper, then reads notification id 0 whatever
     * alarm id fired, so these tests expect local notifications posted at id 0.
     */
    private static Notification fireAndGetNotification(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        Harness.idle();
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void setCancelAndCancelAll() {
        Harness.launch();
        AMG.SetLocalAlarm(1, 3600, "Energy is full", "", "", false);
        AMG.SetLocalAlarm(2, 60, "Daily reward", "", "", false);
        // Setting id 2 again replaces its earlier alarm, so two alarms remain, not three.
        AMG.SetLocalAlarm(2, 120, "Daily reward", "", "", false);

        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        // The next alarm is the earliest: id 2 at 120 s.
        long second = shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs();

        AMG.CancelLocalAlarm(2);
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        long first = shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs();
        // After cancelling id 2 only the 3600 s alarm is left; 3600 − 120 = 3480 s, that is
        // 3,480,000 ms apart, with 1 s allowed for time passing between calls.
        assertTrue(Math.abs(first - second - 3_480_000) < 1000);

        AMG.CancelAllLocalAlarms();
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsTheTextNotification() throws Exception {
        Harness.launch();
        AMG.SetLocalAlarm(7, 60, "Energy is full", "", "default", true);
        // The screen is reported off before firing; the wake lock checked below is taken in that
        // state.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        Notification n = fireAndGetNotification(shadowOf(alarms()).getNextScheduledAlarm());
        // mFlags holds level and option bits together; masking with 0xffff keeps only the level,
        // the part compared to SCREEN_BRIGHT_WAKE_LOCK.
        int level = (Integer) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags") & 0xffff;
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, level);
        assertEquals(R.layout.localpushtext, n.contentView.getLayoutId());
        assertEquals("Energy is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No title is passed to SetLocalAlarm; the expected title is fixed.
        assertEquals("Hero60", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With "default" and true as the last two arguments, sound and vibration defaults are
        // expected; the picture test, passing "" and false, expects 0.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
    }

    @Test
    public void pictureFromALocalAddressGivesTheBigPictureLayout() throws Exception {
        // Relative to the working directory the tests run in; toURI turns it into a file: URI.
        File picture = new File("src/main/res/mipmap/app_icon.png");
        Harness.launch();
        AMG.SetLocalAlarm(8, 60, "New costume", picture.toURI().toString(), "", false);

        Notification n = fireAndGetNotification(shadowOf(alarms()).getNextScheduledAlarm());
        // A picture that loads switches the notification to the big picture layout.
        assertEquals(R.layout.pushimage, n.contentView.getLayoutId());
        assertEquals(0, n.defaults);
    }

    @Test
    public void pictureThatCannotLoadFallsBackToText() throws Exception {
        Harness.launch();
        // A file URI to a file that does not exist: loading fails and the text layout is expected.
        AMG.SetLocalAlarm(9, 60, "New costume", new File("no-such-picture.png").toURI().toString(), "", false);

        assertEquals(R.layout.localpushtext, fireAndGetNotification(shadowOf(alarms()).getNextScheduledAlarm()).contentView.getLayoutId());
    }
}
