/*
 * Runs notification work queued through enqueueWork, always under the fixed JOB_ID.
 * JobIntentService calls onHandleWork on a background thread, and it passes each intent with
 * non-empty extras to UnityNotificationManager.onReceiveInternel.
 */
package com.calreto.hero60global;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import net.agasper.unitynotification.UnityNotificationManager;

public class NotificationJobService extends JobIntentService
{
    static final int JOB_ID = 19099;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, NotificationJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        if(!intent.getExtras().isEmpty())
        {
            new UnityNotificationManager().onReceiveInternel(this, intent);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
