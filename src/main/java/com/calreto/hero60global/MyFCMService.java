/*
 * Receives Firebase Cloud Messaging callbacks. onNewToken saves each new registration token in the
 * default shared preferences and announces it with a local REGISTRATION_COMPLETE broadcast.
 * onMessageReceived turns a data payload into a notification through UnityNotificationManager.
 * getKeptToken lets other code read the saved token after restarts.
 */
package com.calreto.hero60global;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.agasper.unitynotification.UnityNotificationManager;

public class MyFCMService extends FirebaseMessagingService
{
    private static final String TAG = "MyFCMService";
    private static final String KEY_TOKEN = "fcm_token";

    /** The token that onNewToken kept in this or an earlier run, "" before any. */
    static String getKeptToken(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, "");
    }

    @Override
    public void onNewToken(String token)
    {
        // Kept for later starts: Firebase calls this once for each new token, not at each start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_TOKEN, token).commit();
        Intent registered = new Intent(GCMPreferences.REGISTRATION_COMPLETE);
        registered.putExtra("token", token);
        // Only receivers registered with LocalBroadcastManager in this process receive the token,
        // in the "token" extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registered);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "Notification Message Data Receive");

        // Only the data map is read, so a message with no data entries posts nothing.
        if(remoteMessage.getData().size() > 0)
        {
            String isNight = remoteMessage.getData().get("night");

            if(isNight != null)
            {
                if ("1".equals(isNight)) // do not push on night.
                {
                    return;
                }
            }

            // 99 is the notification id when the payload has no "id"; a given id is parsed as a
            // decimal number.
            int id = 99;

            if(remoteMessage.getData().get("id") != null)
            {
                id = Integer.parseInt(remoteMessage.getData().get("id"));
            }

            // Title and body each fall back to the app name when missing.
            String title = "";

            if(remoteMessage.getData().get("title") != null)
            {
                title = remoteMessage.getData().get("title");
            }
            else
            {
                title = getString(R.string.app_name);
            }

            String message = "";

            if(remoteMessage.getData().get("body") != null)
            {
                message = remoteMessage.getData().get("body");
            }
            else
            {
                message = getString(R.string.app_name);
            }

            int color = -1;
            String colorStr = remoteMessage.getData().get("color");

            // The color is parsed as hex with any '#' removed, so "#3366CC" becomes 0x3366CC,
            // which is 3368652. Without a color, the colorFCMBG resource is used.
            if(colorStr != null)
            {
                if (colorStr.contains("#"))
                {
                    colorStr = colorStr.replace("#", "");
                    color = Integer.parseInt(colorStr, 16);
                }
                else
                {
                    color = Integer.parseInt(colorStr, 16);
                }
            }
            else
            {
                color = ContextCompat.getColor(this, R.color.colorFCMBG);
            }

            // The channel name stays "default" when the payload gives none.
            String channelName = "default";

            if(remoteMessage.getData().get("channel") != null)
            {
                channelName = remoteMessage.getData().get("channel");
            }

            // Passes the collected values, together with the app's icon names and package name, to
            // UnityNotificationManager.SetFcmNotification.
            UnityNotificationManager.SetFcmNotification(this, id, 50L, title, message, message, 1, null, 1, 1, "app_icon", "app_icon_silhouette", color, getPackageName(), channelName, null);
       }
    }

}
