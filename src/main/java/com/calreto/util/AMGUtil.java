/*
 * Keeps the activity, log tag, default preference section and cypher key in static fields that
 * Init sets, so Init must run before any helper that uses them. Saved-data helpers send an empty
 * section to the default one. The cypher key is reloaded from preferences at Init and persisted by
 * SetCypherKey, so decryption works before the game sets the key again. Dialog and immersive-mode
 * changes are moved onto the UI thread through the stored activity, so callers may run on any
 * thread.
 */
package com.calreto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.calreto.hero60global.R;
import com.calreto.hero60global.UnityPlayerActivity;

import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers over the activity given to Init: logging, saved data, the link cypher, dialogs
 * and immersive mode.
 */
public class AMGUtil
{
    /**
     * This stays false until Init reads the debuggable flag from the application info.
     */
    public static boolean mbIsDebuggable = false;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String KEY_SHORTCUT_INSTALLED = "shortcut_installed";
    private static final String KEY_CYPHER_KEY = "cypher_key";
    /**
     * These flags are added or removed together by setImmersiveMode; the sticky flag lets the bars
     * appear briefly on a swipe and then hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Almost every helper dereferences this field, so calling them before Init throws
     * NullPointerException.
     */
    private static Activity mAct;
    private static String mTag = "AMGUtil";
    private static String mDefaultSection;
    /**
     * The UTF-8 bytes of this string become the AES key, so they must be 16, 24 or 32 bytes long
     * for the cipher to accept them.
     */
    private static String mCypherKey;
    private static boolean mImmersiveOn = false;
    /**
     * At most one progress dialog exists at a time, and it is touched only on the UI thread.
     */
    private static ProgressDialog mProgressDialog;

    public static void Init(Activity act, String tag, String defaultSection)
    {
        mAct = act;
        mTag = tag;
        mDefaultSection = defaultSection;
        mbIsDebuggable = (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The key the game set in an earlier run, so links are decoded before it sets it again.
        mCypherKey = LoadData("", KEY_CYPHER_KEY, false);
    }

    public static void PrintLog(String msg)
    {
        Log.i(mTag, msg);
    }

    public static void PrintLogDebug(String msg)
    {
        Log.d(mTag, msg);
    }

    public static void PrintLogError(String msg)
    {
        Log.e(mTag, msg);
    }

    ////////////// saved data //////////////

    private static SharedPreferences prefs(String sec)
    {
        // A null or empty section maps to the default section given to Init.
        return mAct.getSharedPreferences(TextUtils.isEmpty(sec) ? mDefaultSection : sec, Context.MODE_PRIVATE);
    }

    /**
     * With binary set the text is kept as Base64 of its UTF-8 bytes.
     */
    public static void SaveData(String sec, String key, String message, boolean binary)
    {
        // NO_WRAP keeps the stored value on one line, and LoadData decodes it with the same flag.
        String value = binary ? Base64.encodeToString(message.getBytes(UTF8), Base64.NO_WRAP) : message;
        prefs(sec).edit().putString(key, value).commit();
    }

    public static String LoadData(String sec, String key, boolean binary)
    {
        // A missing key gives null, whatever the binary setting.
        String value = prefs(sec).getString(key, null);
        if (value == null || !binary)
            return value;
        return new String(Base64.decode(value, Base64.NO_WRAP), UTF8);
    }

    public static void SaveDataInt(String sec, String key, int val)
    {
        prefs(sec).edit().putInt(key, val).commit();
    }

    public static int LoadDataInt(String sec, String key)
    {
        // A missing key reads as 0, which InstallShortcut treats as not yet done.
        return prefs(sec).getInt(key, 0);
    }

    public static void ClearPrefData(String key)
    {
        // Only the default section is cleared.
        prefs("").edit().remove(key).commit();
    }

    ////////////// cypher of the link data //////////////

    public static void SetCypherKey(String key)
    {
        mCypherKey = key;
        // The key is stored as is in the default section so that the next Init can reload it.
        SaveData("", KEY_CYPHER_KEY, key, false);
    }

    public static String EnCryptString(String text)
    {
        try
        {
            // The ciphertext is Base64-encoded without line breaks; any failure, such as no key or
            // a wrong-length key, is logged and returns null.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            PrintLogError("EnCryptString: " + e);
            return null;
        }
    }

    /**
     * Gives null when the text cannot be decrypted: no key, a key of the wrong length, bad Base64
     * or bad padding.
     */
    public static String DeCryptString(String text)
    {
        try
        {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
        }
        catch (Exception e)
        {
            PrintLogError("DeCryptString: " + e);
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception
    {
        // PKCS5 padding rounds the text up to whole 16-byte blocks, always adding at least one
        // byte. A 5-byte text gives 16 bytes, or 24 Base64 characters, and a 16-byte text gives 32
        // bytes, or 44 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A null key throws NullPointerException here, and a wrong length throws
        // InvalidKeyException; both reach the callers' catch blocks.
        cipher.init(mode, new SecretKeySpec(mCypherKey.getBytes(UTF8), "AES"));
        return cipher;
    }

    public static String URLDecode(String s)
    {
        try
        {
            // This decodes %XX escapes and turns '+' into a space, so "a%20b+c" becomes "a b c". A
            // malformed escape throws, and the input is then returned unchanged.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    ////////////// device and package //////////////

    public static boolean IsAmazonDevice()
    {
        // The manufacturer string is compared without regard to case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getMarketUri()
    {
        // The store link points at this app's own package.
        return "market://details?id=" + mAct.getPackageName();
    }

    public static String GetAPKPath()
    {
        // This gives the file path of the installed base APK.
        return mAct.getApplicationInfo().sourceDir;
    }

    /**
     * Asks the launcher for a home screen shortcut once per install.
     */
    public static void InstallShortcut(Activity act)
    {
        // Once the flag is set in the default section, the shortcut is never requested again.
        if (LoadDataInt("", KEY_SHORTCUT_INSTALLED) != 0)
            return;

        // The MAIN action and LAUNCHER category make the shortcut open the game the same way the
        // app icon does.
        Intent launch = new Intent(act, UnityPlayerActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, act.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(act, R.mipmap.app_icon));
        act.sendBroadcast(shortcut);

        // The flag is set right after the broadcast is sent, whether or not the launcher acted on
        // it.
        SaveDataInt("", KEY_SHORTCUT_INSTALLED, 1);
    }

    ////////////// immersive mode //////////////

    /**
     * Applies the mode and, through the handler, applies it again whenever the system bars come
     * back while it is on.
     */
    public static void initImmersiveMode(boolean use, final Handler handler)
    {
        // Setting this listener replaces any earlier one on the decor view.
        mAct.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            public void onSystemUiVisibilityChange(int visibility)
            {
                // The FULLSCREEN bit clears when the system bars come back. Only then, and only
                // while the mode is on, is the mode reapplied, posted through the handler.
                if (mImmersiveOn && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            setImmersiveMode(true);
                        }
                    });
                }
            }
        });
        setImmersiveMode(use);
    }

    public static void setImmersiveMode(final boolean on)
    {
        // The state changes at once on the calling thread, while the flags change later on the UI
        // thread, so the listener already sees the new state.
        mImmersiveOn = on;
        mAct.runOnUiThread(new Runnable()
        {
            public void run()
            {
                View decor = mAct.getWindow().getDecorView();
                int flags = decor.getSystemUiVisibility();
                // OR adds the immersive bits, and AND-NOT removes only those bits, so other
                // visibility bits set elsewhere survive.
                decor.setSystemUiVisibility(on ? flags | IMMERSIVE_FLAGS : flags & ~IMMERSIVE_FLAGS);
            }
        });
    }

    ////////////// dialogs //////////////

    public static void openNotifyDialog(int titleId, int messageId, int buttonId, DialogCallback cb)
    {
        // The resource ids are resolved as strings against the activity given to Init.
        openNotifyDialog(mAct, mAct.getString(titleId), mAct.getString(messageId), mAct.getString(buttonId), cb);
    }

    /**
     * One button, which calls cb.onClickOK(); cb may be null.
     */
    public static void openNotifyDialog(Activity act, String title, String message, String button, DialogCallback cb)
    {
        // A null negative label leaves the dialog with one button.
        openDialog(act, title, message, button, null, cb);
    }

    public static void openConfirmDialog(Activity act, String title, String message, String ok, String no, DialogCallback cb)
    {
        openDialog(act, title, message, ok, no, cb);
    }

    private static void openDialog(final Activity act, final String title, final String message, final String ok, final String no, final DialogCallback cb)
    {
        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The dialog is not cancelable, so Back cannot dismiss it and only a button closes
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (cb != null)
                                    cb.onClickOK();
                            }
                        });
                // The negative button is added only when a label for it is given.
                if (no != null)
                {
                    builder.setNegativeButton(no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cb.onClickNO();
                        }
                    });
                }
                builder.show();
            }
        });
    }

    public static void OpenProgressDialog(final String title, final String message)
    {
        mAct.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A second open while a dialog is showing is ignored; the dialog is indeterminate
                // and cannot be cancelled by the user.
                if (mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(mAct, title, message, true, false);
            }
        });
    }

    public static void CloseProgressDialog()
    {
        mAct.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    // Resetting to null lets the next OpenProgressDialog show a new dialog.
                    mProgressDialog = null;
                }
            }
        });
    }
}
