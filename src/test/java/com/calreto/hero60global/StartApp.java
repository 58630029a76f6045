package com.calreto.hero60global;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android starts it (the launcher intent), plays the game's first call and
 * prints every message the game got. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Harness.launch();
        // StartService is the game's first call. Idling afterwards lets posted work add its
        // messages before they are printed.
        AMG.StartService();
        Harness.idle();
        for (String[] m : UnityPlayer.sentMessages)
            System.out.println("UnitySendMessage " + m[0] + "." + m[1] + "(" + m[2] + ")");
    }
}
