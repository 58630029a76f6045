/*
 * Registers one connectivity broadcast receiver on an activity and, on each broadcast, recomputes
 * the static Wi-Fi and mobile flags, moves the previous state mask into mOldStateMask and posts an
 * empty message to the caller's handler. A second start while a receiver is registered is ignored,
 * so the handler and what of the first call stay in effect until stop. The flags and masks are
 * shared statics that any caller can read once the handler's message arrives.
 */
package com.calreto.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Follows the connectivity of the device while started and tells the handler of each change.
 * The state masks hold bit 1 for Wi-Fi and bit 2 for mobile data.
 */
public class NetworkStatusListener
{
    public static boolean mWifiConnected = false;
    public static boolean mMobileConnected = false;
    /**
     * Holds the mask from before the latest broadcast, so the handler can compare old and new;
     * both masks start at 0, meaning no network.
     */
    public static int mOldStateMask = 0;
    public static int mCurStateMask = 0;

    private static Context mContext;
    private static BroadcastReceiver mReceiver;

    public static void start(Activity act, final Handler handler, final int what)
    {
        if (mReceiver != null)
            return;

        mContext = act;
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo gives null when no network is active; then both flags are
                // false and the mask becomes 0.
                boolean connected = info != null && info.isConnected();
                mWifiConnected = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
                mMobileConnected = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;

                mOldStateMask = mCurStateMask;
                // Only the one active network is read, so the mask is 0, 1 or 2: a connected Wi-Fi
                // gives 1|0 = 1, a connected mobile network gives 0|2 = 2.
                mCurStateMask = (mWifiConnected ? 1 : 0) | (mMobileConnected ? 2 : 0);
                handler.sendEmptyMessage(what);
            }
        };
        act.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void stop()
    {
        if (mReceiver == null)
            return;

        // Unregisters from the same activity it was registered on; clearing mContext as well drops
        // the held activity reference.
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
        mContext = null;
    }
}
