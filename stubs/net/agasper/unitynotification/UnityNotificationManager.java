/*
 * Stand-in for the Unity notification plug-in (net.agasper.unitynotification), an outside plug-in
 * that no registry serves. Written from its two callers: SetFcmNotification puts a notification's
 * fields into an intent for this receiver and sets an alarm; the receiver hands the intent to
 * NotificationJobService, which calls onReceiveInternel to build and post the notification.
 */
package net.agasper.unitynotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calreto.hero60global.NotificationJobService;

import java.util.List;

public class UnityNotificationManager extends BroadcastReceiver {
    public static void SetFcmNotification(Context context, int id, long delayMs, String title, String message, String ticker,
                                          int sound, String soundName, int vibrate, int lights, String bigIcon, String smallIcon,
                                          int bgColor, String bundle, String channel, List<String> actions) {
        Intent intent = new Intent(context, UnityNotificationManager.class)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message).putExtra("ticker", ticker)
                .putExtra("sound", sound).putExtra("soundName", soundName).putExtra("vibrate", vibrate).putExtra("lights", lights)
                .putExtra("l_icon", bigIcon).putExtra("s_icon", smallIcon).putExtra("color", bgColor)
                .putExtra("bundle", bundle).putExtra("channel", channel);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationJobService.enqueueWork(context, intent);
    }

    public void onReceiveInternel(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = intent.getStringExtra("channel");
        boolean vibrate = intent.getIntExtra("vibrate", 0) != 0;
        boolean lights = intent.getIntExtra("lights", 0) != 0;
        String soundName = intent.getStringExtra("soundName");
        Uri sound = intent.getIntExtra("sound", 0) == 0 ? null : soundName != null
                ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null) {
            NotificationChannel created = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT);
            created.enableVibration(vibrate);
            created.enableLights(lights);
            created.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            nm.createNotificationChannel(created);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setSmallIcon(findIcon(context, intent.getStringExtra("s_icon")))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), findIcon(context, intent.getStringExtra("l_icon"))))
                .setColor(intent.getIntExtra("color", 0))
                .setSound(sound)
                .setAutoCancel(true);

        Notification notification = builder.build();
        if (vibrate)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (lights)
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        nm.notify(intent.getIntExtra("id", 0), notification);
    }

    private static int findIcon(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
