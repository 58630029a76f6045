/*
 * Stand-in for the MessageForwardingService of Firebase's Unity runtime, which no registry serves.
 * It takes the RECEIVE intent that UnityPlayerActivity forwards when a push is tapped, logs the
 * message id and stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            Log.i("MessageForwarding", intent.getAction() + " message " + intent.getStringExtra("google.message_id"));
        // This stub only logs; Firebase's service hands the message on to the game.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
