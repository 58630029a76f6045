/*
 * Static bridge between the game engine and Android. Init stores the Activity and a Handler, and
 * nearly every method here reads mAct, so Init must run first. Requests that must act on the UI
 * are sent as Message ids (SendMsg to SendMessage to mMsgHandler) and carried out in
 * handleMessage, which returns false for ids it does not handle. Local alarms are kept in
 * mPendingAlarmIntents, keyed by request code, and the lifecycle callbacks turn the alarm receiver
 * component on and off. GetUniqueDeviceId waits for the backup restore started in Init before it
 * reads or creates the persisted id, and location fixes and geocoded addresses are posted back
 * through the same handler.
 */
package com.calreto.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.RelativeLayout.LayoutParams;

import androidx.core.app.ShareCompat;

import com.calreto.hero60global.AMG;
import com.calreto.hero60global.AMGAlarmReceiver;
import com.calreto.hero60global.R;
import com.calreto.hero60global.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every member is static, so all state (activity, handler, alarms, cached ids, location listener)
 * is shared process-wide and tied to the last Activity passed to Init.
 */
public class AMGNativeWrapper
{
    /**
     * Set by Init; any method below that touches it needs Init to have run first.
     */
    static Activity						mAct;
	private static AlarmManager			mAlarmManager;
	/**
	 * Fully qualified receiver class for local alarms; null turns off alarm scheduling, cancelling
	 * by code and receiver toggling.
	 */
	private static String				mAlarmReceiverClass;
    /**
     * -1 means no code is tracked; onResume cancels the alarm with this code only when it is not
     * -1.
     */
    private static int					mLocalAlarmRequestCode = -1;
    
    /**
     * One PendingIntent per request code, the last one scheduled. The map lives only in memory, so
     * alarms scheduled before a process restart are not listed here.
     */
    static HashMap<Integer,PendingIntent> mPendingAlarmIntents	= new HashMap<Integer,PendingIntent>();

    /**
     * Target of SendMessage; while it is null, messages are dropped without notice.
     */
    protected static Handler			mMsgHandler;
    /**
     * Command word to message id, filled on the first SendMsg call.
     */
    protected static HashMap<String,Integer>	mMsgMap			= new HashMap<String, Integer>();
    /**
     * Captured once in Init from the activity's configuration locale.
     */
    protected static String				mLanguage;
	/**
	 * Cache that getCountryCode returns once it is set.
	 */
	protected static String				mCountryCode;

    // for backup and restoring unique id
    private static final String PREF_UNIQUE_ID = "hanpaanpool_PREF_UNIQUE_ID";
    public static BackupManager 		mBackupManager;
    /**
     * True from the restore request until restoreFinished runs, or never set when the request is
     * refused; GetUniqueDeviceId polls it.
     */
    static boolean 						mRestoringBackup;
    
    /**
     * In-memory copy of the persisted device id; read and written only inside the synchronized id
     * methods.
     */
    private static String uniqueID = null;
    
    /**
     * The order matters: mAct must be set before getCountryCode and the service lookups that use
     * it, and the handler must be set before any location fix can arrive.
     */
    public static void Init(Activity act, Handler handler)
    {
        mAct = act;
        
        mLanguage = act.getResources().getConfiguration().locale.getLanguage();
        // mCountryCode is still null on the first Init, so this does the SIM/locale lookup; later
        // calls return the cached value.
        mCountryCode = getCountryCode();
        AMGUtil.PrintLog(String.format("Language %s Country %s", mLanguage, mCountryCode));
        
        mAlarmManager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		mMsgHandler = handler;
		
		// Any exception leaves mAlarmReceiverClass as it was, which is null on a first Init, so
		// alarms stay off.
		try
		{
			if( !AMGUtil.IsAmazonDevice() )
				mAlarmReceiverClass = AMGAlarmReceiver.class.getName();
			else
				mAlarmReceiverClass = null;
		}
		catch ( Exception e) { }

        // On a repeated Init this returns early, because the listener from the first call is kept.
        InitLocationService();
        createLoadBackup();
    }

    /**
     * A restore is asked for only while the int flag "uniqueid_registered" in the default section
     * is 0. The flag is set to 1 only on a successful restore, so a failed or refused restore is
     * asked for again on the next Init.
     */
    private static void createLoadBackup()
    {
        mBackupManager = new BackupManager(mAct);

        // check if need restore
        if( AMGUtil.LoadDataInt("", "uniqueid_registered") == 0)
        {
            AMGUtil.PrintLog("backup agent: need restore");
            // Set before the request so that a GetUniqueDeviceId call running at the same time
            // waits instead of creating a new id.
            mRestoringBackup = true;
            // A non-zero answer means no restore runs (as from Android 9 on), so there is nothing to wait for.
            if( mBackupManager.requestRestore(new RestoreObserver()
            {
                 public void restoreStarting(int numPackages) {}
                 public void onUpdate(int nowBeingRestored, String currentPackage) {}
                 // Error 0 marks the id as restored; any other code leaves the flag at 0. Both
                 // paths clear mRestoringBackup to release callers waiting in GetUniqueDeviceId.
                 public void restoreFinished(int error)
                 {
                     if( error == 0 )
                     {
                         AMGUtil.SaveDataInt("", "uniqueid_registered", 1);
                         AMGUtil.PrintLog("backup agent: restored");
                     }
                     else
                     {
                         AMGUtil.PrintLog("backup agent: restore error " + error);
                     }

                     mRestoringBackup = false;
                 }
            }) != 0 )
                mRestoringBackup = false;
        }
    }

	/**
	 * Overrides the receiver chosen in Init; passing null turns local alarms off.
	 */
	public static void SetAlarmReceiverClass(String receiver)
	{
		mAlarmReceiverClass = receiver;
	}
    
    /**
     * While in the foreground, the receiver component is disabled; onPause and onStop enable it
     * again so scheduled alarms can be delivered.
     */
    public static void onResume()
	{
        if( mLocalAlarmRequestCode != -1 )
            CancelLocalAlarm(mLocalAlarmRequestCode);

        disableBroadcastReceiver();
	}
    
    public static void onPause()
    {
        enableBroadcastReceiver();
    }

    public static void onStop()
    {
        enableBroadcastReceiver();
    }

    public static void onActivityResult(int requestCode, int responseCode, Intent data)
    {
    }

    /**
     * Runs on the handler's thread. msg.obj depends on the id: a LayoutParams for 100025 and a
     * String for 100026, 100028 and 100029. Returns true for the cases below and false for any
     * other id so the caller can handle it.
     */
    public static boolean handleMessage(Message msg)
	{
        switch(msg.what)
        {
            default:
                return false;

            case 100024: {
                // The market URI string comes from AMGUtil; no payload is read from the message.
                Uri marketUri = Uri.parse(AMGUtil.getMarketUri());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                mAct.startActivity(marketIntent);
                break;
            }

            case 100025: {
                // Built by LoadWebView; a width or height of 0 means fill the screen minus the
                // same margin on both sides.
                LayoutParams params = (LayoutParams)msg.obj;

                if( params.width == 0 || params.height == 0 ) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    mAct.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                    if (params.width == 0)
                        params.width = outMetrics.widthPixels - params.leftMargin * 2;

                    if (params.height == 0)
                        params.height = outMetrics.heightPixels - params.topMargin * 2;
                }

                WebViewDialog.start(mAct,
                                    params.leftMargin,
                                    params.topMargin,
                                    params.width,
                                    params.height);
                break;
            }

            case 100026: {
                // Any URI string sent with "open_url" is opened with ACTION_VIEW.
                Uri marketUri = Uri.parse((String) msg.obj);
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                mAct.startActivity(intent);
                break;
            }

            case 100028:
            case 100029: {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (String) msg.obj);
                // For 100029 the short-circuit skips the lookup and always shows a chooser. For
                // 100028, checkIntentPackageFound pins the intent to a package starting with the
                // given prefix when one exists; otherwise the chooser is used.
                if( msg.what == 100029 || !checkIntentPackageFound(share, "com.kakao.talk") )
                    share = Intent.createChooser(share, null);
                mAct.startActivity(share);
                break;
            }

            case 100030:
                AMGInstallReferrer.resetExecParam(mAct);
                break;


            case 100106:
                // Relaunch after 500 ms; restartApp then ends the process, so nothing after it
                // runs.
                AMGNativeWrapper.restartApp(500);
                break;

            case 100107:
                exitProcess();
                break;
        }

		return true;
	}
	public static void SendMsg(String message, String param)
	{
		Log.d("HanpanPool", "SendMsg: message = " + message + " param = " + param);
		
		String[] lines = message.split(" ");
		
		if( mMsgMap.size() == 0 )
		{
			// Two words share 100107. The ids 100020, 100022, 100023 and 100103 have no case in
			// handleMessage, so it returns false for them.
			mMsgMap.put("exit_game", 100107);
			mMsgMap.put("goto_market", 100024);
			mMsgMap.put("open_url", 100026);
			mMsgMap.put("kakao_login", 100020);
			mMsgMap.put("kakao_logout", 100022);
			mMsgMap.put("kakao_unregister", 100023);
			mMsgMap.put("iap_confirm_fail", 100103);
			mMsgMap.put("restart_app", 100106);
			mMsgMap.put("exit_app", 100107);
            mMsgMap.put("open_kakaolink", 100028);
            mMsgMap.put("open_share", 100029);
            mMsgMap.put("reset_install_referrer_link", 100030);
		}
		
		int msgValue = mMsgMap.get(lines[0]);
		SendMessage(msgValue, param);
	}
	
	/**
	 * Delivery is asynchronous on the handler's thread; the caller gets no result or error back.
	 */
	public static void SendMessage(int id, String param)
	{
		Message msg = new Message();
		msg.what = id;
		msg.obj = param;
		if( null != mMsgHandler )
			mMsgHandler.sendMessage(msg);
	}
	
	/**
	 * Reports state 1 with the current token only when the token is not empty; it does nothing
	 * when AMGUtil.IsAmazonDevice() is true.
	 */
	public static void registerPushAlarm()
	{
	    if( AMGUtil.IsAmazonDevice() )
	        return;

        // 등록된 푸시의 고유 ID를 얻음
		String regid = UnityPlayerActivity.get().getToken();
	    
		if( !regid.equals("") )
			NotifyPushAlarmState(1, regid);
	}
	
	/**
	 * Reports state 0 only when a token exists. NotifyPushAlarmState blanks the id for any state
	 * other than 1 anyway.
	 */
	public static void unRegisterPushAlarm()
	{
	    if( AMGUtil.IsAmazonDevice() )
	        return;   
	    
		// 구글로부터 얻은 푸시의 고유 ID가 비어있다면, 호출해도 아무 의미가 없으므로...
		String regid = UnityPlayerActivity.get().getToken();
		if( !regid.equals("") )
			NotifyPushAlarmState(0, "");
	}
	
	/**
	 * Returns "" when AMGUtil.IsAmazonDevice() is true; otherwise returns the token as it is.
	 */
	public static String GetPushDeviceId()
	{
	    if( AMGUtil.IsAmazonDevice() )
	        return "";
	    
	    return UnityPlayerActivity.get().getToken();
	}
	
    /**
     * Unlike the rest of the class this is an instance method. OK registers and Cancel
     * unregisters, using the resource strings for the dialog text.
     */
    public void confirmRegisterPushAlarm()
    {
        if( AMGUtil.IsAmazonDevice() )
            return;

        String message = mAct.getString(R.string.push_confirm);
        String title = mAct.getString(R.string.confirm);
        String ok = mAct.getString(R.string.ok);
        String no = mAct.getString(R.string.cancel);

        AMGUtil.openConfirmDialog(mAct, title, message, ok, no, new DialogCallback()
        {
            @Override
            public void onClickOK()
            {
                AMGNativeWrapper.registerPushAlarm();
            }

            @Override
            public void onClickNO()
            {
                AMGNativeWrapper.unRegisterPushAlarm();
            }
        });
    }
    
    /**
     * Schedules a one-shot RTC_WAKEUP broadcast to mAlarmReceiverClass at now + remainsec seconds,
     * carrying message, sound, vibrate and an optional bigPicture extra. Example: remainsec 3600
     * fires one hour from the call.
     */
    public static void SetLocalAlarm(int reqCode, int remainsec, String msg, String bigPictureUrl, String sound, boolean vibrate)
    {
        AMGUtil.PrintLog("SetLocalAlarm: delay " + remainsec);

        if( mAlarmReceiverClass == null )
        {
            AMGUtil.PrintLog("SetLocalAlarm: alarm disabled");
            return;
        }
        
        // Null picture and sound become "", so the extras below are never null; an empty picture
        // URL means no bigPicture extra is added.
        if( bigPictureUrl == null )
            bigPictureUrl = "";
        if( sound == null )
            sound = "";
        
        // Clears any alarm this process recorded for the same code before the new one is set.
        CancelLocalAlarm(reqCode);
        
        if( mAlarmManager != null )
        {
            try
            {
                Intent intent = new Intent();
                intent.setClassName(mAct,  mAlarmReceiverClass);
                intent.putExtra("message", msg);
                intent.putExtra("sound", sound);
                intent.putExtra("vibrate", vibrate);
                if( !bigPictureUrl.equals("") )
                    intent.putExtra("bigPicture", bigPictureUrl);
                
                // FLAG_CANCEL_CURRENT replaces an existing PendingIntent for the same code and
                // target, so the new extras are delivered rather than stale ones.
                PendingIntent pi = PendingIntent.getBroadcast(mAct, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                
                Calendar calendar = Calendar.getInstance();
                
                calendar.setTimeInMillis(System.currentTimeMillis());
                // A negative remainsec gives a time in the past, which AlarmManager fires right
                // away.
                calendar.add(Calendar.SECOND, remainsec);
                
                if( pi != null )
                {
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                    // Recorded only after set succeeds, so CancelLocalAlarm and
                    // CancelAllLocalAlarms can find it.
                    mPendingAlarmIntents.put(reqCode, pi);
                    AMGUtil.PrintLog("AMG::SetLocalAlarm - remainsec " + remainsec + ", message = " + msg);
                }
            }
            catch(Exception e) { }
        }
        
        // Runs even when scheduling failed or mAlarmManager is null.
        enableBroadcastReceiver();
    }
    
    /**
     * Cancels only alarms recorded in mPendingAlarmIntents during this process; an unknown code
     * does nothing.
     */
    public static void CancelLocalAlarm(int reqCode)
    {
        if( mAlarmReceiverClass == null )
            return;
        
        if( mAlarmManager != null ) {
            PendingIntent pi = mPendingAlarmIntents.get(reqCode);
            if( pi != null )
            {
                mAlarmManager.cancel(pi);
                mPendingAlarmIntents.remove(reqCode);
            }
        }
    }

    /**
     * Unlike CancelLocalAlarm, this does not check mAlarmReceiverClass; it cancels every recorded
     * intent, then empties the map.
     */
    public static void CancelAllLocalAlarms()
    {
        if( mAlarmManager != null ) {
            for (int id : mPendingAlarmIntents.keySet()) {
                PendingIntent pi = mPendingAlarmIntents.get(id);
                mAlarmManager.cancel(pi);
            }

            mPendingAlarmIntents.clear();
        }
    }

    /**
     * DONT_KILL_APP keeps the process running while the component state changes. Failures, such as
     * an unknown class name, are ignored.
     */
    public static void enableBroadcastReceiver()
    {
        if( mAlarmReceiverClass == null )
            return;
        
        try {
            ComponentName receiverComp = new ComponentName(mAct, mAlarmReceiverClass);
            PackageManager pm = mAct.getPackageManager();
            pm.setComponentEnabledSetting(receiverComp,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            
            AMGUtil.PrintLog("enableBroadcastReceiver");
        }
        catch( Exception e ) { }
    }
    /**
     * The counterpart of enableBroadcastReceiver. While disabled, alarms that fire are not
     * delivered to this receiver.
     */
    public static void disableBroadcastReceiver()
    {
        if( mAlarmReceiverClass == null )
            return;

        try {
            ComponentName receiverComp = new ComponentName(mAct, mAlarmReceiverClass);
            PackageManager pm = mAct.getPackageManager();
            pm.setComponentEnabledSetting(receiverComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            AMGUtil.PrintLog("disableBroadcastReceiver");
        }
        catch( Exception e ) { }
    }
    
    public static void ClearPrefData(String key)
    {
    	AMGUtil.ClearPrefData(key);
    }
    
    public static void SaveData ( String sec, String key, String message, boolean binary )
    {
        AMGUtil.SaveData(sec, key, message, binary);
    }

    /**
     * Returns "" instead of null when AMGUtil finds no value.
     */
    public static String LoadData( String sec, String key, boolean binary )
    {
        String orig = AMGUtil.LoadData(sec, key, binary);
        
        if( orig == null )
            return "";
        
        return orig;
    }

    public static void SaveDataInt( String sec, String key, int val )
    {
        AMGUtil.SaveDataInt(sec, key, val);
    }

    public static int LoadDataInt( String sec, String key )
    {
        return AMGUtil.LoadDataInt(sec, key);
    }

    public static void SetCypherKey(String key)
    {
        AMGUtil.SetCypherKey(key);
    }
    
    public static String EnCrypteString( String str )
    {
        return AMGUtil.EnCryptString(str);
    }
    
    /**
     * Returns "" when AMGUtil returns null for the input.
     */
    public static String DeCrypteString( String str )
    {
        String result = AMGUtil.DeCryptString( str );
        
        if( result == null )
            return "";
        
        return result;
    }
    
    /**
     * Example: versionName "1.2.3" gives "V 1.2.3(U+)"; if the package lookup fails, the result is
     * just "V".
     */
    public static String CallAppVersionInfo()
    {
    	String ver = "V";
    	
    	try {
    		ver = "V " + mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName + "(U+)";
    	} catch (NameNotFoundException e) {
    	}

		return ver;
    }

    /**
     * Returns the language captured in Init; later locale changes are not seen here, unlike
     * getLanguageCode.
     */
    public static String GetLanguage()
	{
		return mLanguage;
	}
    
    
    /**
     * Looks the package up with GET_ACTIVITIES; not found or a NullPointerException gives false.
     */
    public static boolean isPackageInstalled2(String _packageName)
    {
    	boolean ret = false;
    	
    	try {
    		mAct.getPackageManager().getPackageInfo(_packageName, PackageManager.GET_ACTIVITIES);
    		ret = true;
    	} catch (NameNotFoundException e) {
    		ret = false;
    	} catch (NullPointerException e) {
        	ret = false;
    	}
    	
    	return ret;
    }
    
    /**
     * Tries getApplicationInfo first and falls back to isPackageInstalled2 on either failure, so
     * both lookups must fail before the result is false.
     */
    public static boolean isPackageInstalled(String _packageName)
    {
    	boolean ret = false;
    	
    	try {
    		mAct.getPackageManager().getApplicationInfo(_packageName, 0);
    		ret = true;
    	} catch (NameNotFoundException e) {
    		ret = isPackageInstalled2(_packageName);
    	} catch (NullPointerException e) {
        	ret = isPackageInstalled2(_packageName);
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the app's data directory; if the lookup fails, the package name string itself is
     * returned.
     */
    public static String getResourceDir()
    {
        PackageManager pm = mAct.getPackageManager();
        String path = mAct.getPackageName();

        try{
            PackageInfo pkg = pm.getPackageInfo(path, 0);
            path = pkg.applicationInfo.dataDir;
        } catch (NameNotFoundException e) { }

        return path;
    }
    
    public static String getPackageNameJNI() {
    	return mAct.getPackageName();
    }
    
    public static String getApkPathJNI() {

    	return AMGUtil.GetAPKPath();
    }
    
    /**
     * The path is relative to the assets root; any exception, including a missing file, gives
     * false.
     */
    public static boolean FileExistsJNI(String _filepath) {
    	boolean ret = false;
    	
    	try {
    		// Checks the APK assets, not the file system; the opened stream is closed at once.
    		mAct.getAssets().open(_filepath).close();
    		 ret = true;
    	} catch (Exception e) {
    		return false;
    	}
    	
    	return ret; 
    }
    
    /**
     * Creates missing parent directories too; the result of mkdirs is not checked.
     */
    public static void CreateDirectory(String dir) {
    	File create = new File(dir);
    	if( !create.exists() )
    		create.mkdirs();
    }
   
    /**
     * The result always ends with "/"; the fixed /data/data path is used only when getFilesDir
     * returns null.
     */
    public static String getInternalPathJNI() {
    	File dir = mAct.getFilesDir();
    	
    	String ret;
    	if( dir == null )
    		ret = "/data/data/" + mAct.getPackageName() + "/files/";
    	else
    		ret = dir.getAbsolutePath() + "/";
    	
    	return ret;
    }
    
    /**
     * rootpath is used only when getExternalFilesDir returns null. Example: root
     * "/storage/emulated/0" gives "/storage/emulated/0/Android/data/<package>/files/". The
     * directory is created before it is returned.
     */
    public static String getExternalPathJNI() {

    	String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath();

    	if( rootpath ==null || rootpath.length() == 0  )
    		rootpath = "/data/data";
    	else
    		rootpath += "/Android/data";

    	File dir = mAct.getExternalFilesDir(null);
    	
    	String ret;
    	if( dir == null )
    		ret = rootpath + "/" + mAct.getPackageName() + "/files/";
    	else
    		ret = dir.getAbsolutePath() + "/";
    	
    	CreateDirectory(ret);
    	
		return ret;
    }
    
    /**
     * Returns "" unless the storage is mounted read-write; the read-only state also gives "",
     * since both flags must be true.
     */
    public static String getDownloadPathJNI()
    {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if( Environment.MEDIA_MOUNTED.equals(state) ) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		String ret = "";

		if( mExternalStorageAvailable && mExternalStorageWriteable ) {
			ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

			// Creates a subfolder under Downloads, but the path returned is the Downloads
			// directory itself.
			CreateDirectory( ret+"/angryblock");
		}
		return ret;
    }
    
    /**
     * Returns "" when the telephony service or the line number is unavailable.
     */
    public static String getPhoneNumberJNI () {
    	TelephonyManager tm = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE);
    	if( tm == null )
    		return "";
    	
    	String phoneNumber = tm.getLine1Number();
    	if( phoneNumber == null )
    		return "";
    	
    	return phoneNumber;
    }
    
    /**
     * Accounts of type "com.google" are checked before all other accounts; the first name that
     * matches the email pattern wins, and "" is returned when none match.
     */
    public static String getEmailJNI () {
    	final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
    	String ret = "";
    	
    	Account[] accounts = AccountManager.get(mAct.getApplicationContext()).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (EMAIL_ADDRESS_PATTERN.matcher(account.name).matches()) {
                return account.name;
            }
        }
        
        Account accountlist[] = AccountManager.get(mAct.getApplicationContext()).getAccounts();
        for (Account account : accountlist) {
        	if( EMAIL_ADDRESS_PATTERN.matcher(account.name).matches() ) {
        		return account.name;
        	}
        }
        
        return ret;
    }

    /**
     * Returns the cache once Init has set it. Otherwise it uses the SIM country ISO, and falls
     * back to the default locale's country when the SIM gives an empty string.
     */
    public static String getCountryCode ( )
    {
        if( mCountryCode != null )
            return mCountryCode;
        
    	String countryCode = "";
    	final TelephonyManager tm = (TelephonyManager)mAct.getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm != null )
    	{
    		countryCode = tm.getSimCountryIso();
    		if (countryCode.length() != 0)
    			return countryCode;
    	}
    	
    	countryCode = Locale.getDefault().getCountry();
		return countryCode;
    }
    
    /**
     * Reads the default locale on each call, so it can differ from GetLanguage after a locale
     * change.
     */
    public static String getLanguageCode ( )
    {
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * True when the device reports no phone radio type.
     */
    public static boolean isTablet()
    {
        return ( (TelephonyManager)mAct.getSystemService(Context.TELEPHONY_SERVICE) ).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isTabletDevice()
    {
    	// Masks screenLayout down to its size bits; only XLARGE counts.
    	boolean device_large = ((mAct.getResources().getConfiguration().screenLayout &
    			Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	
    	if (device_large)
    	{
    		DisplayMetrics metrics = new DisplayMetrics();
    		mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		// DENSITY_DEFAULT equals DENSITY_MEDIUM (160 dpi), so this accepts 160, 240 and 320
    		// dpi; other densities give false even on an xlarge screen.
    		if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
    				|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
    				|| metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
    				|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
    		{
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Both the screen test and the no-phone-radio test must pass.
     */
    public static boolean checkTablet() {
        // XLARGE 체크
    	if (isTabletDevice() && isTablet())
    	{
    		return true;
    	}
    	return false;
    } 
    
    public static boolean isInstalledOnSdCard() {
    	Context context = mAct.getApplicationContext();

        final PackageManager pm = context.getPackageManager();
        boolean isSDCard = false;
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Tests the FLAG_EXTERNAL_STORAGE bit on the app's flags; any Throwable from the
            // lookup gives false.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                isSDCard = true;
            }
        } catch (Throwable e) {
        }
        return isSDCard;
    }
    
    /**
     * The URL is stored in WebViewDialog first, then the dialog is opened later on the handler's
     * thread through message 100025, which fills in zero width or height.
     */
    public static void LoadWebView( String url, int left, int top, int width, int height, boolean showhandler )
    {
    	LayoutParams param = new LayoutParams(width, height);
    	param.leftMargin = left;
    	param.topMargin = top;
    	WebViewDialog.setUrl( url );

        Message msg = new Message();
        msg.what = 100025;
        msg.obj = param;
        mMsgHandler.sendMessage(msg);
    }
    
    public static void ReleaseWebView()
    {
    	WebViewDialog.close();
    }
    
    /**
     * Any non-zero value shows the view; 0 hides it.
     */
    public static void ShowWebView( int showing )
    {
    	WebViewDialog.setVisible(showing != 0);
    }
    
	public static boolean CheckNetworkIsOn()
	{
        // Reads the flags kept by NetworkStatusListener; there is no live query here.
        return NetworkStatusListener.mWifiConnected || NetworkStatusListener.mMobileConnected;
	}
    
	public static void OpenProgressDialog( String title, String message )
	{
		AMGUtil.OpenProgressDialog(title, message);
	}

	public static void CloseProgressDialog()
	{
		AMGUtil.CloseProgressDialog();
	}

    /**
     * Wi-Fi is switched on briefly when it is off and not already turning on, and switched back
     * off only when this call turned it on and connection info was returned. Returns "" when no
     * address is available.
     */
    public static String getCurrentMacAddress ()
	{
		String addr = "";

		WifiManager wm = (WifiManager)mAct.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if( wm != null )
		{
			// turn on Wifi (if Wifi is needed)
			boolean needFinalOff = false;
			if( !wm.isWifiEnabled() && wm.getWifiState() != WifiManager.WIFI_STATE_ENABLING)
			{
				wm.setWifiEnabled(true);
				needFinalOff = true;
			}
			
			WifiInfo info = wm.getConnectionInfo();
			if( info != null )
			{
				addr = info.getMacAddress();
				if( addr == null )
					addr = "";

				if( needFinalOff )
					wm.setWifiEnabled(false);
			}
		}
		else
			AMGUtil.PrintLog("getCurrentMacAddress: Fail to get WIFI_SERVICE");

		return addr;
	}

	public static String getCurrentIMEI ()
    {
        // Returns "" when the device id is null; the value read is written to the debug log.
        String imei = "";
        TelephonyManager telManager = (TelephonyManager)mAct.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telManager.getDeviceId();
        if( imei == null )
        {
             Log.d("Hero60", "DEBUG - getCurrentIMEI: Fail to get IMEI");
             return "";
        }

        Log.d("Hero60", "DEBUG - imei = " + imei);
        return imei;
    }

    public static String getOSVersion ()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getPhoneModel ( )
    {
        return android.os.Build.MODEL;
    }

	/**
	 * A blocking call into Play services. IllegalStateException, which the library throws when it
	 * is called on the main thread, and the other listed failures all give "".
	 */
	public static String getAdvertisingId()
	{
		String adId = "";
		
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAct);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (GooglePlayServicesRepairableException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e1) {
			e1.printStackTrace();
		}
		
		if( adInfo != null )
			adId = adInfo.getId();
		
		return adId;
	}
    
    /**
     * Synchronized so that only one caller can create the id. The order is: in-memory cache, then
     * the preference file, then a new id built from IMEI and MAC, hashed, saved and flagged for
     * backup.
     */
    public static synchronized String GetUniqueDeviceId()
    {
        if( uniqueID == null )
        {
            AMGUtil.PrintLog("GetUniqueDeviceId: uniqueID is null");

            // waiting for the restore finish
            final int maxLoop = 50;
            int waitCount = maxLoop;
            while( mRestoringBackup && waitCount>0)
            {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) { break; }

                waitCount--;
            }

            final SharedPreferences settings = mAct.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            uniqueID = settings.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null)
            {
                // 디바이스 고유 번호를 구하면 아래와 같이 길 예정 임...
                // IMEI0001A0B0C0D0E0F0MAC0123456789ABCDEF9ABCDEF9ABCDEF9ABCDEF9ABCDEF
                // IMEI0001A0B0C01MAC0123456789ABCDEF9ABCDEF9ABCDEF9ABCDEF9ABCDEF9AB
                // IMEI1MAC123456

                String imei = getCurrentIMEI();
                String mac  = getCurrentMacAddress();

                // Example: IMEI "" and MAC "" give "IM" before hashing, so devices without both
                // values share the same id.
                uniqueID = "I" + imei + "M" + mac;

                // MD5 해싱을 함....
                uniqueID = Hash.MD5(uniqueID);

                // write the value in the preference
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the value is on disk before dataChanged asks for
                // a backup.
                editor.commit();
                AMGUtil.PrintLog("GetUniqueDeviceId: imei " + imei + ", mac " + mac);
                AMGUtil.PrintLog("GetUniqueDeviceId: uniqueID is created" + uniqueID);

                if( mBackupManager != null )
                    mBackupManager.dataChanged();
            }
        }
        AMGUtil.PrintLog("GetUniqueDeviceId: uniqueID " + uniqueID);
        return uniqueID;
    }

    /**
     * Stores the given id in memory and in the same preference key that GetUniqueDeviceId reads,
     * then schedules a backup.
     */
    public static synchronized void SetUniqueDeviceId(String id)
    {
        AMGUtil.PrintLog("SetUniqueDeviceId: uniqueID " + id);

        if( uniqueID != id )
        {
            uniqueID = id;
            final SharedPreferences settings = mAct.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            editor.commit();

            if( mBackupManager != null )
                mBackupManager.dataChanged();
        }
    }

	public static boolean isDebuggable () {
        return AMGUtil.mbIsDebuggable;
    }

	/**
	 * Schedules the launcher activity after delay ms with a wall-clock RTC alarm, then ends the
	 * process so the alarm starts a fresh one. The fixed request code with FLAG_CANCEL_CURRENT
	 * replaces any earlier restart intent.
	 */
	public static void restartApp( int delay )
	{
        AMGUtil.PrintLog("restartApp after " + delay);

		Intent intent = new Intent(mAct, UnityPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(mAct, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)mAct.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
		System.exit(0);
	}

	public static void exitProcess()
	{
        AMG.exitGame();
    }

	/**
	 * Does nothing when the package has no launch intent.
	 */
	public static void startApp( String packageName )
	{
        AMGUtil.PrintLog("startApp: " + packageName);

		Intent intent = mAct.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null)
			mAct.startActivity(intent);
	}
	
	/**
	 * Builds a mailto URI for the receiver and shows a chooser titled with the sendmail string.
	 */
	public static void sendEmailMessage(String receiver, String subject, String message)
	{
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",receiver, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        mAct.startActivity(Intent.createChooser(emailIntent, mAct.getText(R.string.sendmail)));
	}

	/**
	 * When an app matching the prefix is found, the intent is pinned to it; otherwise the url is
	 * appended as given to the web sharer address. Always returns true once startActivity returns.
	 */
	public static boolean ShareFacebook (String title, String url)
	{
		boolean outRes = false;

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

		boolean isFacebookFound = checkIntentPackageFound(sharingIntent, "com.facebook.katana");
		if (! isFacebookFound)
		{
			String uriPrefix = "https://www.facebook.com/sharer/sharer.php?u=";
			String shareUrl = uriPrefix + url;
			sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
		}

		mAct.startActivity(sharingIntent);
		outRes = true;

		AMGUtil.PrintLog("ShareFacebook: " + url);

		return outRes;
	}

	public static boolean ShareTwitter (String title, String url)
	{
		boolean outRes = false;

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Title and url are joined by a blank line; an empty title sends just the url.
		if ( title.length() > 0 )
			sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", title, url));
		else
			sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

		boolean isTwitterFound = checkIntentPackageFound(sharingIntent, "com.twitter");
		if (! isTwitterFound)
		{
			try
			{
				// Only the title is encoded for the web fallback, for example "Hi there" becomes
				// "Hi+there"; url is inserted as given.
				title = URLEncoder.encode(title, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			String uriPrefix = "https://twitter.com/intent/tweet?";
			String shareUrl = String.format("%stext=%s&url=%s", uriPrefix, title, url);
			sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
		}

		mAct.startActivity(sharingIntent);
		outRes = true;

		AMGUtil.PrintLog("ShareTwitter: " + url);

		return outRes;
	}

	public static boolean ShareGooglePlus (String title, String url)
	{
		boolean outRes = false;

		String share = null;

		if ( title.length() > 0 )
			share = String.format("%s\n\n%s", title, url);
		else
			share = url;

		// The intent is pinned to the package up front; the lookup below only confirms that an
		// activity resolves for it.
		Intent sharingIntent = ShareCompat.IntentBuilder.from(mAct)
			    .setText(share)
			    .setType("text/plain")
			    .getIntent()
			    .setPackage("com.google.android.apps.plus");

		boolean isPlusFound = checkIntentPackageFound(sharingIntent, "com.google.android.apps.plus");
		if(  isPlusFound )
		{
			mAct.startActivity(sharingIntent);
			outRes = true;
		}
		else
		{
			// Shows an error dialog and returns false when no matching app resolves.
			AMGUtil.openNotifyDialog(mAct, "오류", "Google+ 앱이 설치되어 있지 않습니다.", "확인", null);
			outRes = false;
		}

		return outRes;
	}

	public static boolean ShareBand (String title, String url)
	{
		boolean outRes = false;

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if ( title.length() > 0 )
			sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", title, url));
		else
			sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

		// Same pattern as the other share methods: start the app when found, otherwise show a
		// dialog and return false.
		boolean isBandFound = checkIntentPackageFound(sharingIntent, "com.nhn.android.band");
		if(  isBandFound )
		{
			mAct.startActivity(sharingIntent);
			outRes = true;
		}
		else
		{
			AMGUtil.openNotifyDialog(mAct, "오류", "밴드 앱이 설치되어 있지 않습니다.", "확인", null);
			outRes = false;
		}

		return outRes;
	}

	/**
	 * Matches a lowercased package name against name as a prefix, so name should be lowercase. As
	 * a side effect, on a match the caller's intent is pinned to that package.
	 */
	public static boolean checkIntentPackageFound (Intent sharingIntent, String name) {
		boolean isFound = false;

		List<ResolveInfo> resInfo = mAct.getPackageManager().queryIntentActivities(sharingIntent, 0);
		for(ResolveInfo info : resInfo)
		{
			String packageName = info.activityInfo.packageName.toLowerCase();

			if (packageName.startsWith(name))
			{
				sharingIntent.setPackage(info.activityInfo.packageName);
				isFound = true;
				break;
			}
		}

		return isFound;
	}

	public static void NotifyPushAlarmState(int state, String deviceId)
	{
		// only a registered state (1) passes the device id on
		if ( state != 1 )
			deviceId = "";

		// Sends the id to the engine under the name "NotifyPushAlarmState".
		AMG.UnitySendMessage("NotifyPushAlarmState", deviceId);
	}
    
	/**
	 * Bytes = block count x block size, computed in long. Example: 1,000,000 blocks x 4096 gives
	 * 4,096,000,000, which would not fit in an int.
	 */
	public static long GetTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static long GetAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Returns -1 when external storage is not mounted read-write.
	 */
	public static long GetTotalExternalMemorySize()
	{
		if(IsExternalMemoryAvailable())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		}
		else
			return -1;
	}

	public static long GetAvailableExternalMemorySize()
	{
		if(IsExternalMemoryAvailable())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		}
		else
			return -1;
	}
	private static boolean IsExternalMemoryAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private static LocationManager mLocManager;
    private static Geocoder mGeoCoder;
	/**
	 * false means the listener removes itself after the first fix; set on each
	 * StartLocationService call.
	 */
	private static boolean mUpdateInfinite = false;

    private static LocationListener mLocationListener=null;

    /**
     * 최초 한번만 실행 되어야 함.
     */
    public static void InitLocationService(){
        // A second call logs an error and returns, keeping the first listener, manager and
        // geocoder.
        if (mLocationListener != null)
        {
            AMGUtil.PrintLogError("InitLocationService: already inited");
            return;
        }

        mLocationListener = new LocationListener()
        {
            public void onLocationChanged(Location loc)
            {
                double longitude = loc.getLongitude();
                double latitude = loc.getLatitude();

                // Posts 100300 with "provider&lat&lng". %f uses six decimals and the default
                // locale, for example "gps&37.500000&127.000000".
                SendMessage(100300, String.format("%s&%f&%f", loc.getProvider(), latitude, longitude));

                // 현재 위치정보를 사용해서 주소를 알아냄
                // The geocoder blocks on the network, so the lookup runs off the main looper.
                new Thread(new Runnable() {
                    public void run() {
                        GetAddressFromGeoCode(latitude, longitude);
                    }
                }).start();

                if (loc.getProvider().equals(LocationManager.GPS_PROVIDER))
                    AMGUtil.PrintLog("onLocationChanged - from gps provider: " + latitude + "," + longitude);
                else
                    AMGUtil.PrintLog("onLocationChanged - from cell provider: " + latitude + "," + longitude);

                // removeUpdates drops this listener from every provider, so the first fix from
                // either GPS or network ends both registrations.
                if( !mUpdateInfinite )
                {
                    // get only once and then remove listener
                    mLocManager.removeUpdates(this);
                }
            }

            public void onProviderDisabled(String provider)
            {
                // required for interface, not used
                AMGUtil.PrintLog("onProviderDisabled");
            }

            public void onProviderEnabled(String provider)
            {
                // required for interface, not used
                AMGUtil.PrintLog("onProviderDisabled");
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                // required for interface, not used
                AMGUtil.PrintLog("onStatusChanged: " + provider + ", " + status);
            }
        };

        mLocManager = (LocationManager)mAct.getSystemService(Context.LOCATION_SERVICE);
        // The geocoder is fixed to Locale.KOREA, so address text is returned in that locale.
        mGeoCoder = new Geocoder(mAct, Locale.KOREA);
    }

    /**
     * Registration is posted to the UI thread, because requestLocationUpdates without a Looper
     * argument needs a thread that has one. updatePeriod is the minimum time between updates in
     * ms, with a distance filter of 0, for both providers.
     */
    public static void StartLocationService(final int updatePeriod, boolean updateInfinite)
    {
        if( mLocManager == null )
        {
            AMGUtil.PrintLogError("StartLocationService: call InitLocationService() first");
            return;
        }

        AMGUtil.PrintLog("StartLocationService: start");

        mUpdateInfinite = updateInfinite;

        mAct.runOnUiThread(new Runnable() {
            public void run() {
                mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updatePeriod, 0, mLocationListener);
                mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updatePeriod, 0, mLocationListener);
            }
        });
    }

    public static void StopLocationService(){
        // Safe to call before Init or more than once; it only removes the listener when both
        // exist.
        if( mLocManager != null && mLocationListener !=null)
            mLocManager.removeUpdates(mLocationListener);
    }

    /**
     * Runs on the worker thread started by onLocationChanged. Only the first result is used, and
     * its address lines are joined with newlines until getAddressLine returns null.
     */
    public static void GetAddressFromGeoCode(double lat, double lng)
    {
        try {
            List<Address> addrList = mGeoCoder.getFromLocation(lat, lng, 1);
            if (addrList.size() > 0) {
                Address address = addrList.get(0);
                String countryCode = address.getCountryCode();

                int idx = 0;
                String addr = "";
                while( true ) {
                    String addressLine = address.getAddressLine(idx);
                    if( addressLine == null )
                        break;

                    if( idx > 0 )
                        addr += "\n";

                    addr += addressLine;

                    idx++;
                }


                // Posts 100301 as "lat&lng&country&admin&address"; when no address is found or a
                // lookup error occurs, nothing is sent.
                String message = String.format("%f&%f&%s&%s&%s", lat, lng, address.getCountryName(), address.getAdminArea(), addr);
                SendMessage(100301, message);

                AMGUtil.PrintLog(String.format("GetAddressFromGeoCode: (%f,%f), country %s, address %s", lat, lng, countryCode, addr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void NativeOnItemDetailInfo(String itemCode, String itemPrice, String itemType, String itemName)
	{
		try {
			// Fields are joined with '&', so a field that contains '&' splits into extra parts on
			// the receiving side.
			SendMessage(100320, String.format("%s&%s&%s&%s", itemCode, itemPrice, itemType, itemName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Only logs the value; nothing is stored.
     */
    public static void SetAccountNum(String accountNum)
    {
        AMGUtil.PrintLogDebug("SetAccountNum: accountNum " + accountNum);
    }
}
