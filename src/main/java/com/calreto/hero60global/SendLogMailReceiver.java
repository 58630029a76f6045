/*
 * Schedules, and then handles, a delayed request to show SendLogMailDialog.
 */
package com.calreto.hero60global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class SendLogMailReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction() != null && !intent.getAction().isEmpty() && intent.getAction().equals(SENDLOGMAIL_INTENT_ACTION))
        {
            Intent i = new Intent(context, SendLogMailDialog.class);
            // NEW_TASK is needed to start an activity from a receiver context;
            // EXCLUDE_FROM_RECENTS keeps the prompt out of the recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        }
    }

    /**
     * Action shared by the alarm intent and the check in onReceive; broadcasts with any other
     * action are ignored.
     */
    private static final String SENDLOGMAIL_INTENT_ACTION = "com.calreto.pool2017.SEND_LOG_MAIL";

    /**
     * Sets a wakeup alarm 2000 ms (2 s) from now on the elapsed-time clock. FLAG_CANCEL_CURRENT
     * with request code 0 cancels any earlier pending intent, so repeated calls leave a single
     * alarm.
     */
    public static void onStartSendLogMailEvent(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SendLogMailReceiver.class);
        intent.setAction(SENDLOGMAIL_INTENT_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pi);
    }
}
