/*
 * Stand-in for the Unity engine's player view. Unity is the host engine and is not rebuilt here:
 * this is a plain FrameLayout that lets the activity and the AMG bridge run. The lifecycle calls do
 * nothing beyond what a view does, and UnitySendMessage logs each message and keeps it in a list
 * that runs and tests read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent to the game, as {object, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * This stub only logs and records; Unity would deliver the message to the named game object.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
        sentMessages.add(new String[] {object, method, message});
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        if (event instanceof KeyEvent)
            return dispatchKeyEvent((KeyEvent) event);
        return dispatchTouchEvent((MotionEvent) event);
    }
}
