/*
 * Broadcast receiver that hands each alarm intent to a notification helper built with the local
 * push text layout.
 */
package com.calreto.hero60global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AMGAlarmReceiver extends BroadcastReceiver {

    private AMGNotificationBase notiObj;

    public AMGAlarmReceiver() {
        notiObj = new AMGNotificationBase(R.layout.localpushtext, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notiObj.processMessage(context, intent);
    }
}
