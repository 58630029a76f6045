/*
 * Robolectric tests of push handling: MyFCMService takes a data message, the notification is
 * posted once an alarm fires and NotificationJobService runs the queued work, and a new token
 * reaches the activity and the game. Each test starts from freshProcess, and deliver plays the
 * alarm and job steps the system would run.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.calreto.util.AMGNativeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshProcess() {
        Harness.freshProcess();
    }

    /**
     * Arguments alternate key and value, so an odd count throws on data[i + 1]; the intent is
     * handed straight to handleIntent as a received cloud message.
     */
    private static void receive(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        Robolectric.setupService(MyFCMService.class).handleIntent(message);
    }

    /** Fires the plug-in's alarm and runs the job it enqueues, as the system would. */
    private Notification deliver(int id) {
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Null when the message scheduled no alarm, as for a dropped night message.
        if (alarm == null)
            return null;
        try {
            alarm.operation.send();
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        Harness.idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The alarm must have queued the job under NotificationJobService.JOB_ID; the work is then
        // run by hand with the intent saved in the alarm's pending intent.
        assertNotNull(jobs.getPendingJob(NotificationJobService.JOB_ID));
        Robolectric.setupService(NotificationJobService.class).onHandleWork(shadowOf(alarm.operation).getSavedIntent());
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void dataMessagePostsItsNotification() {
        receive("id", "5", "title", "Raid", "body", "The boss is here", "color", "#FF0000", "channel", "events");
        Notification n = deliver(5);

        assertEquals("Raid", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The boss is here", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("The boss is here", n.tickerText.toString());
        // "#FF0000" gives opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, n.color);
        assertEquals("events", n.getChannelId());
        // The channel named in the message is created with vibration and sound on.
        assertTrue(notifications.getNotificationChannel("events").shouldVibrate());
        assertNotNull(notifications.getNotificationChannel("events").getSound());
        assertEquals(R.mipmap.app_icon_silhouette, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
    }

    @Test
    public void missingFieldsFallBackAndNightMessagesAreDropped() {
        receive("night", "1", "title", "Late");
        // A message with night set to 1 schedules no alarm, so deliver returns null.
        assertNull(deliver(99));

        receive("color", "FF0000", "id", "6", "title", "Raid", "body", "x");
        // A color without the leading # still gives the same red.
        assertEquals(0xFFFF0000, deliver(6).color);

        // With night "0" and no other fields every value falls back: id 99, a fixed title and
        // text, the colorFCMBG background and the "default" channel.
        receive("night", "0");
        Notification n = deliver(99);
        assertEquals("Hero60", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hero60", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ContextCompat.getColor(app, R.color.colorFCMBG), n.color);
        assertEquals("default", n.getChannelId());
    }

    @Test
    public void newTokenReachesTheGameOnRegistration() {
        UnityPlayerActivity act = Harness.launch().get();
        AMG.RegisterPushAlarm();
        AMG.UnregisterPushAlarm();
        // Before any token exists, register and unregister send the game nothing.
        assertTrue(Harness.sent("NotifyPushAlarmState").isEmpty());

        Robolectric.setupService(MyFCMService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        Harness.idle();
        assertEquals("tok-1", act.getToken());
        assertEquals("tok-1", AMGNativeWrapper.GetPushDeviceId());

        AMG.RegisterPushAlarm();
        AMG.UnregisterPushAlarm();
        // Register sends the token and unregister sends an empty string.
        assertEquals("[tok-1, ]", Harness.sent("NotifyPushAlarmState").toString());
    }

    @Test
    public void tokenFromTheFirstStartIsSentAtTheNext() {
        Harness.launch();
        Robolectric.setupService(MyFCMService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));

        // freshProcess resets statics only, so the token from the first launch is kept in storage
        // that survives it and is sent at register on the second launch.
        Harness.launch();
        AMG.RegisterPushAlarm();
        assertEquals("[tok-1]", Harness.sent("NotifyPushAlarmState").toString());
    }
}
