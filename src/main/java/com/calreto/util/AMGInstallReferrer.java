package com.calreto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Keeps the "exec" value of the store's install referrer, which AMG decrypts and reports to the
 * game.
 */
public class AMGInstallReferrer extends BroadcastReceiver
{
    private static final String PREFS = "install_referrer";
    private static final String KEY_EXEC = "exec";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Without a referrer extra nothing is stored.
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null)
            return;

        // The referrer is a query string such as "exec=...&utm_source=...".
        String exec = Uri.parse("http://host?" + referrer).getQueryParameter(KEY_EXEC);
        // Only a referrer that carries exec overwrites the saved value. Other referrers keep the
        // earlier one.
        if (exec != null)
            prefs(context).edit().putString(KEY_EXEC, exec).commit();
    }

    public static String getExecParam(Context context)
    {
        // Gives an empty string when nothing is stored or after resetExecParam.
        return prefs(context).getString(KEY_EXEC, "");
    }

    public static void resetExecParam(Context context)
    {
        prefs(context).edit().remove(KEY_EXEC).commit();
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
