/*
 * Turns incoming push payloads into status-bar notifications with a custom layout. Each
 * processMessage overload reads the message, picture, vibrate and sound keys from a Bundle and
 * stores the resolved sound in uriSound. When a picture URL is present, it downloads the image
 * synchronously into bmBigPicture. A decoded image leads to generateBigNotification; otherwise a
 * non-empty message leads to generateNotification. Both builders post under notification id 0 and
 * then call wakePowerManager, which can block the caller for ten seconds. uriSound and
 * bmBigPicture are shared fields, so processMessage has to set them before either builder reads
 * them.
 */
package com.calreto.hero60global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Locale;

public class AMGNotificationBase {
    private String tag = "AMGNoti";
    /**
     * Layout resource for the plain text notification, set by the constructor; the picture
     * notification always uses R.layout.pushimage instead.
     */
    private int pushlayoutId;
    /**
     * Vibration default used when a payload has no "vibrate" key.
     */
    private boolean defVibrateOn = false;
    /**
     * Image shown by generateBigNotification; written by processMessage, by BitmapDownloaderTask's
     * constructor and by its onPostExecute.
     */
    private Bitmap bmBigPicture;
    /**
     * Sound chosen by the most recent processMessage call and read by both notification builders.
     */
    private Uri uriSound;
    /**
     * Bound to the main looper so that download creates and starts its AsyncTask on the UI thread.
     */
    private Handler handler =  new Handler(Looper.getMainLooper());

    /**
     * Fetches one image URL off the main thread and stores the result in bmBigPicture; a cancelled
     * task stores null.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Seeds bmBigPicture with the caller's image, which stays in place until the download
         * finishes.
         */
        public BitmapDownloaderTask(Bitmap bm) 
        {
            bmBigPicture = bm;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Only the first URL passed to execute is fetched.
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
            if (isCancelled()) 
            {
                bitmap = null;
            }

            bmBigPicture = bitmap;
        }
    }

    public AMGNotificationBase(int layoutid, boolean vibrate)
    {
        defVibrateOn = vibrate;
        pushlayoutId = layoutid;
    }

    /**
     * Starts an asynchronous image download; bmBigPicture is updated later on the main thread, so
     * callers cannot read the new image right after this returns.
     */
    public void download(final String addr, final Bitmap inImage) 
    {
        handler.post(new Runnable() 
        {
            public void run() 
            {
                new BitmapDownloaderTask(inImage).execute(addr);
                Log.d(tag, "download: run asynctask " + addr);
            }
        });
    }

    /**
     * Returns null, after logging, when the server reports a length of zero or none
     * (getContentLength gives -1 when unknown), when decoding fails, or on any exception; the read
     * buffer is sized to the reported length.
     */
    private Bitmap downloadBitmap(String urlAddr) 
    {
        Bitmap result = null;

        try
        {
            Log.d(tag, "downloadBitmap: " + urlAddr);

            URL imgurl = new URL(urlAddr);

            URLConnection conn = imgurl.openConnection();
            conn.connect();

            int length = conn.getContentLength();

            if(length > 0)
            {
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, length);
                result = BitmapFactory.decodeStream(bis);
                bis.close();

                Log.d(tag, "downloadBitmap: length " + length);
            }
            else
            {
                //error
                Log.d(tag, "downloadBitmap: download error " + length);
            }
        }
        catch(Exception e)
        {
            Log.d(tag, "downloadBitmap: exception " + e.toString());
        }

        return result;
    }

    public void processMessage(Context context, Intent intent)
    {
        Bundle b = intent.getExtras();

        for(String key : b.keySet())
        {
            String value = b.get(key).toString();
            Log.d(tag, "onMessage. " + key + " : " + value);
        }

        String message = b.getString(context.getResources().getConfiguration().locale.getLanguage());

        if(message == null)
            message = b.getString("message");

        String picture = b.getString("bigPicture");
        boolean vibrate_on_setting = defVibrateOn;

        if(b.containsKey("vibrate"))
        {
            vibrate_on_setting = b.getBoolean("vibrate");
        }

        String sound = b.getString("sound");
        uriSound = Uri.parse(sound != null ? sound : "");

        if(sound != null && !sound.equals("default"))
        {
            uriSound = Uri.parse("android.resource://" +
                    context.getPackageName() + "/raw/" + sound);
        }

        // The picture is fetched on the calling thread; a usable image takes priority over the
        // text check, so a picture notification is posted even when the message is null.
        if(picture != null && picture.length() > 0)
        {
            bmBigPicture = downloadBitmap(picture);

            if(bmBigPicture != null && bmBigPicture.getWidth() > 0)
            {
                generateBigNotification(context, message, sound, vibrate_on_setting);
                return;
            }
        }

        // Without a usable picture, nothing is posted unless the message has text.
        if (message != null && !message.equals(""))
        {
            generateNotification(context, message, sound, vibrate_on_setting);
        }
    }
    
    /**
     * Same handling as the Intent version, but the context comes from UnityPlayerActivity, and the
     * method does nothing while that returns null.
     */
    public void processMessage(Bundle b)
    {
        if(UnityPlayerActivity.get() == null) return;

        Context context = UnityPlayerActivity.get().getApplicationContext();

        for(String key : b.keySet())
        {
            String value = b.get(key).toString();
            Log.d(tag, "onMessage. " + key + " : " + value);
        }

        String message = b.getString(context.getResources().getConfiguration().locale.getLanguage());

        if(message == null)
            message = b.getString("message");

        String picture = b.getString("bigPicture");
        boolean vibrate_on_setting = defVibrateOn;

        if(b.containsKey("vibrate"))
        {
            vibrate_on_setting = b.getBoolean("vibrate");
        }

        String sound = b.getString("sound");
        uriSound = Uri.parse(sound != null ? sound : "");

        if(sound != null && !sound.equals("default"))
        {
            uriSound = Uri.parse("android.resource://" +
                    context.getPackageName() + "/raw/" + sound);
        }

        if(picture != null && picture.length() > 0)
        {
            bmBigPicture = downloadBitmap(picture);

            if(bmBigPicture != null && bmBigPicture.getWidth() > 0)
            {
                generateBigNotification(context, message, sound, vibrate_on_setting);
                return;
            }
        }

        if (message != null && !message.equals(""))
        {
            generateNotification(context, message, sound, vibrate_on_setting);
        }
    }
    
    /**
     * Same handling again, with a context supplied by the caller; a null locale is replaced by an
     * empty key before the lookup falls back to "message".
     */
    public void processMessage(Context context, Bundle b)
    {
        for(String key : b.keySet())
        {
            b.get(key).toString();
        }

        Locale locale = context.getResources().getConfiguration().locale;
        String message = b.getString(locale != null ? locale.getLanguage() : "");

        if(message == null)
            message = b.getString("message");

        String picture = b.getString("bigPicture");
        boolean vibrate_on_setting = defVibrateOn;

        if(b.containsKey("vibrate"))
        {
            vibrate_on_setting = b.getBoolean("vibrate");
        }

        String sound = b.getString("sound");
        uriSound = Uri.parse(sound != null ? sound : "");

        if(sound != null && !sound.equals("default"))
        {
            uriSound = Uri.parse("android.resource://" +
                    context.getPackageName() + "/raw/" + sound);
        }

        if(picture != null && picture.length() > 0)
        {
            bmBigPicture = downloadBitmap(picture);

            if(bmBigPicture != null && bmBigPicture.getWidth() > 0)
            {
                generateBigNotification(context, message, sound, vibrate_on_setting);
                return;
            }
        }

        if (message != null && !message.equals(""))
        {
            generateNotification(context, message, sound, vibrate_on_setting);
        }
    }

    /**
     * 12-hour clock, where noon and midnight show as 12. At 14:05 this gives "2" +
     * hour suffix + "05" + minute suffix + " " + the pm string.
     */
    public static String getTimeString(Context context)
    {
        Calendar cal = Calendar.getInstance();
        String timeString = "";
        String meridiemString = "";

        timeString = String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + context.getString(R.string.timehour) + String.format("%02d", cal.get(Calendar.MINUTE)) + context.getString(R.string.timeminute) + " ";

        if (cal.get(Calendar.AM_PM) == Calendar.AM)
        {
            meridiemString = context.getString(R.string.timeam);
        }
        else
        {
            meridiemString = context.getString(R.string.timepm);
        }

        timeString += meridiemString;

        return timeString;
    }

    int GetSmallIcon()
    {
        // From 5.0 on the status bar icon is drawn as a silhouette, so a dedicated icon is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return R.mipmap.ic_stat_notify_icon; // api level 21 later (5.0) only can use transparent image...
        }
        else
        {
            return R.mipmap.app_icon;
        }
    }

    /**
     * Posts the picture notification, using the pushimage layout with the app icon and
     * bmBigPicture; tapping it reopens UnityPlayerActivity.
     */
    private void generateBigNotification(Context context, String message, String sound, boolean do_vibrate)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        String title = context.getString(R.string.app_name);

        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and flags 0, both builders obtain the same PendingIntent for this
        // activity intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pushimage);

        views.setImageViewResource(R.id.pushimg_icon, R.mipmap.app_icon);
        views.setImageViewBitmap(R.id.pushimg_image, bmBigPicture);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(uriSound)
                .setSmallIcon(GetSmallIcon());

        builder.setContentIntent(intent);
        Notification notification = builder.build();
        // Assigned after build so that the custom RemoteViews replaces the standard layout the
        // builder produced.
        notification.contentView = views;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = uriSound;

        if(sound != null && sound.equals("default"))
        {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if(do_vibrate)
        {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Both builders use id 0, so each new notification replaces the one shown before it.
        notificationManager.notify(0, notification);
        wakePowerManager(context);
    }

    @SuppressWarnings("deprecation")
    private void generateNotification(Context context, String message, String sound, boolean do_vibrate)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        String title = context.getString(R.string.app_name);
        String timeString = getTimeString(context);

        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), pushlayoutId);

        views.setTextViewText(R.id.push_time, timeString);
        views.setImageViewResource(R.id.push_icon, R.mipmap.app_icon);
        // Lollipop and later write title and message into the _50 views; older versions use the
        // plain ones.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            views.setTextViewText(R.id.push_title_50, title);
            views.setTextViewText(R.id.push_message_50, message);
        }
        else
        {
            views.setTextViewText(R.id.push_title, title);
            views.setTextViewText(R.id.push_message, message);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(uriSound)
                .setSmallIcon(GetSmallIcon());

        builder.setContentIntent(intent);
        Notification notification = builder.build();
        notification.contentView = views;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = uriSound;

        if(sound != null && sound.equals("default"))
        {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if(do_vibrate)
        {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        notificationManager.notify(0, notification);
        wakePowerManager(context);
    }
    /**
     * Acts only when the screen is off. It takes a wake lock that turns the screen on, holds it by
     * sleeping 10000 ms on the calling thread, then releases it. ON_AFTER_RELEASE lets the screen
     * stay on for the normal timeout afterwards.
     */
    private static void wakePowerManager(Context context)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        if (!pm.isScreenOn())
        {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TwimAlarm");
            wakeLock.acquire();

            SystemClock.sleep(10000);
            wakeLock.release();
        }
    }
}
