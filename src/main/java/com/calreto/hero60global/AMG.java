/*
 * Static bridge between a Unity game and its Android activity: the activity forwards lifecycle
 * callbacks here, Unity calls the public static methods, and results go back as messages to the
 * AMGAndroidManager object with an "AMGAndroid_" prefix. onCreate(Activity) stores the activity
 * and hands mCommonHandler to the helpers. onCreate(Bundle) then queues message 1000001, whose
 * handler runs initOnCreate to read deep links or the install referrer and to create the billing
 * bridge. Billing calls do nothing until that bridge exists, and onDestroy or exitGame drops it
 * again. Other handler messages relay network, location and item-detail updates to Unity.
 */
package com.calreto.hero60global;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calreto.iap.AMGInAppBridge;
import com.calreto.util.AMGInstallReferrer;
import com.calreto.util.AMGNativeWrapper;
import com.calreto.util.AMGUtil;
import com.calreto.util.DialogCallback;
import com.calreto.util.NetworkStatusListener;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AMG {

    /**
     * Name of the Unity GameObject that receives every message sent through UnitySendMessage.
     */
    static final String AMG_UNITY_OBJECT = "AMGAndroidManager";
    public static String TAG = "UnityAMGPlugin";

    /**
     * Created in initOnCreate and set back to null in onDestroy and exitGame; the billing wrappers
     * use it only as a gate and call the static AMGInAppBridge methods.
     */
    public static AMGInAppBridge mIAPHandler = null;

    /**
     * Activity given to onCreate(Activity); initOnCreate, checkCustomUrl and checkInstallReferrer
     * read it, so that call must come first.
     */
    private static Activity mAct;
    private static AMG mAmgInstance = null;

    private static boolean mInited = false;

    protected AMG ()
    {
        mAmgInstance = this;
    }

    static Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Stores the activity and sets up the utility and native helpers with the shared handler; the
     * rest of startup waits for onCreate(Bundle).
     */
    public static void onCreate(Activity act) {

        if (mInited) {
            Log.e(TAG, "AMG::onCreate - already inited");
            return;
        }

        mAct = act;

        Log.e(TAG,"AMG::onCreate");

        AMGUtil.Init(act, TAG, "hanpanpool.default");
        // Immersive mode defaults to on; SetImmersiveModeByUnity can turn it off for later resumes
        // and focus changes too.
        if(mbUseImmersiveMode)
            AMGUtil.initImmersiveMode(true, mCommonHandler);

        // The native wrapper gets the shared handler, so its messages reach mCommonHandler, and
        // codes not matched there are passed back to AMGNativeWrapper.handleMessage.
        AMGNativeWrapper.Init(act, mCommonHandler);

    }

    public static void SetImmersiveModeByUnity(boolean isImmersiveModeUse) {
        mbUseImmersiveMode = isImmersiveModeUse;
        AMGUtil.setImmersiveMode(isImmersiveModeUse);
    }

    /**
     * Defers the rest of startup to the handler: message 1000001 makes handleMessage call
     * initOnCreate with this bundle, which needs mAct from onCreate(Activity).
     */
    public static void onCreate(Bundle extra) {
        Message msg = new Message();
        msg.what = 1000001;
        msg.obj = extra;
        mCommonHandler.sendMessage(msg);
    }

    public static void onStart() {
    }

    public static void onStop() {
        AMGNativeWrapper.onStop();
    }

    public static void initOnCreate(Bundle bundle ) {
        AMGUtil.PrintLog("initOnCreate: start");
        // A launch with a data URI is handled as a custom URL; the install referrer is checked
        // only when there is none, so Unity gets NotifyCustomUrl or NotifyInstallReferrer here,
        // never both.
        if(!checkCustomUrl())
            checkInstallReferrer();

        AMGUtil.InstallShortcut(mAct);

        mIAPHandler = new AMGInAppBridge(mAct, mAct.getApplicationContext());

        AMGUtil.PrintLog("initOnCreate: done");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHandler != null) {
            // Only purchase-flow results go to the billing bridge; every result, those included,
            // is still passed to the native wrapper.
            if (requestCode == AMGInAppBridge.ACTIVITY_PURCHASE)
                mIAPHandler.doActivityResult(requestCode, resultCode, data);
        }
        AMGNativeWrapper.onActivityResult(requestCode, resultCode, data);
    }

    public static void onPause() {
        AMGNativeWrapper.onPause();
        NetworkStatusListener.stop();
    }

    public static void onResume() {



        // Scheduled local alarms are cleared each time the game comes back to the foreground.
        CancelAllLocalAlarms();

        AMGNativeWrapper.onResume();

        if(mbUseImmersiveMode)
            AMGUtil.setImmersiveMode(true);
        // Network monitoring runs only between onResume and onPause; changes arrive as message
        // 1000012 on the common handler.
        NetworkStatusListener.start(mAct, mCommonHandler, 1000012);

    }

    public static void onDestroy() {
        if (mIAPHandler != null)
            mIAPHandler.StopIAPService();

        mIAPHandler = null;

        Log.e(TAG, "UnityAMGActivity - onDestroy" );
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        AMGUtil.PrintLog("onWindowFocusChanged: " + hasFocus);
        // Only gaining focus reapplies immersive mode; losing focus changes nothing.
        if (hasFocus && mbUseImmersiveMode)
            AMGUtil.setImmersiveMode(hasFocus);
    }

    /**
     * Releases billing as onDestroy does, but leaves the activity and the other helpers in place.
     */
    public static void exitGame() {
        if (mIAPHandler != null) {
            mIAPHandler.StopIAPService();
            mIAPHandler = null;
        }

        AMGUtil.PrintLogError("exitGame: done");
    }

    /**
     * Stays empty until SetVersionType gets 0 to 3; any other value keeps the previous tag.
     */
    private static String mVersionTypeTag = "";
    public static void SetVersionType(int type){
        switch (type){
            case 0:
                mVersionTypeTag = "Live";
                break;
            case 1:
                mVersionTypeTag = "QA";
                break;
            case 2:
                mVersionTypeTag = "Test";
                break;
            case 3:
                mVersionTypeTag = "Dev";
                break;
        }
    }
    public static void StartService() {

        // Language and country codes are sent only when non-empty; NotifyStartServiceDone is
        // always sent last.
        String szLang = AMGNativeWrapper.getLanguageCode();
        Log.e("AMG", "LanguageCode : " + szLang);
        if (!szLang.equals("")) {
            UnitySendMessage("NotifyLanguageCode", szLang);
        }
        String szCountryCode = AMGNativeWrapper.getCountryCode();
        Log.e("AMG", "CountryCode : " + szCountryCode);
        if (!szCountryCode.equals("")) {
            UnitySendMessage("NotifyISOCountryCode", szCountryCode);
        }

        UnitySendMessage("NotifyStartServiceDone", "");

        Log.e(TAG,"StartService - done" );
    }


    public static void UpdateDeviceCapacity() {
        long nTotalInternalMemory = AMGNativeWrapper.GetTotalInternalMemorySize();
        long nAvailInternalMemory = AMGNativeWrapper.GetAvailableInternalMemorySize();
        long nTotalExternalMemory = AMGNativeWrapper.GetTotalExternalMemorySize();
        long nAvailExternalMemory = AMGNativeWrapper.GetAvailableExternalMemorySize();

        // Four sizes joined by slashes in the order total internal, available internal, total
        // external, available external, e.g. "64000/12000/32000/8000".
        String sDeviceCapacity = String.format("%d/%d/%d/%d", nTotalInternalMemory, nAvailInternalMemory, nTotalExternalMemory, nAvailExternalMemory);
        UnitySendMessage("NotifyDeviceCapacity", sDeviceCapacity);
    }

    public static void UnitySendMessage(String method, String param) {
        // Example: "NotifyLanguageCode" is delivered as AMGAndroid_NotifyLanguageCode on
        // AMGAndroidManager.
        method = "AMGAndroid_" + method;
        try {

            UnityPlayer.UnitySendMessage(AMG_UNITY_OBJECT, method, param);
            Log.e(TAG, "UnitySendMessage: message sent " + method + ", " + param );

        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "UnitySendMessage: message not send, Unity not initialized" );
        }
    }

    public static void RegisterPushAlarm() {
        AMGNativeWrapper.registerPushAlarm();
    }

    public static void UnregisterPushAlarm() {

        AMGNativeWrapper.unRegisterPushAlarm();
    }

    public static void SetLocalAlarm(int id, int delaySeconds, String msg, String bigPictureUrl, String sound, boolean vibrate) {
        AMGNativeWrapper.SetLocalAlarm(id, delaySeconds, msg, bigPictureUrl, sound, vibrate);
    }

    public static void CancelLocalAlarm(int id) {
        AMGNativeWrapper.CancelLocalAlarm(id);
    }

    public static void CancelAllLocalAlarms() {
        AMGNativeWrapper.CancelAllLocalAlarms();
    }

    public static void InitBillingService(String base64key) {
        Log.e(TAG, "InitBillingService" );
        // Billing calls here and below are ignored until initOnCreate has created mIAPHandler.
        if (mIAPHandler != null)
            AMGInAppBridge.InitBillingService(base64key);
    }

    public static void ConfirmPurchase(String itemID) {
        if (mIAPHandler != null)
            AMGInAppBridge.ConfirmInAppOk(itemID);
    }

    public static void PurchaseItem(int requestCode, String itemCode, boolean isContin) {
        if (mIAPHandler != null)
            AMGInAppBridge.ItemPurchase(requestCode, itemCode, isContin);
    }

    private static void PurchaseInventoryProcessAlreadyOwned() {
        if (mIAPHandler != null)
            AMGInAppBridge.PurchaseInventoryProcessAlreadyOwned();
    }

    public static void CloseInApp() {
        if (mIAPHandler != null)
            AMGInAppBridge.CloseInApp();
    }

    public static void AddRegisteredInAppItemCode(String itemCode) {
        // Not gated on mIAPHandler, so item codes can be registered before initOnCreate runs.
        AMGInAppBridge.AddRegisteredInAppItemCode(itemCode);
    }

    public static void SendIntentMail(String szMailAddr, String szMsg) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {szMailAddr});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, UnityPlayerActivity.get().getText(R.string.cs_mail_subject));

        intent.putExtra(android.content.Intent.EXTRA_TEXT, szMsg);

        UnityPlayerActivity.get().startActivity(intent);
    }

    /**
     * Linear scan over every installed package name; true only on an exact match.
     */
    public static boolean SearchInstalledApp(String szPackageName) {
        final PackageManager pm = UnityPlayerActivity.get().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo pi : packages) {
            if(pi.packageName.equals(szPackageName))
                return true;
        }
        return false;
    }

    public static void ExcuteInstalledApp(String szPackageName) {
        final PackageManager pm = UnityPlayerActivity.get().getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity or is
        // not installed; nothing is started then.
        Intent launchIntent = pm.getLaunchIntentForPackage(szPackageName);
        if (launchIntent == null)
            return;
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        UnityPlayerActivity.get().startActivity(launchIntent);
    }
    public static String GetMacAddress() {
        return AMGNativeWrapper.getCurrentMacAddress();
    }
    public static String GetEmailAddress() {
        return AMGNativeWrapper.getEmailJNI();
    }
    public static String GetPhoneNo() {
        return AMGNativeWrapper.getPhoneNumberJNI();
    }
    public static String GetPhoneModel() {
        return AMGNativeWrapper.getPhoneModel();
    }
    public static String GetOSVersion() {
        return AMGNativeWrapper.getOSVersion();
    }

    public static String GetMoviesPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }
    public static String GetExternalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    /**
     * Reruns the startup link handling; it reads mAct.getIntent(), so it sees the new data only if
     * the activity has stored this intent with setIntent.
     */
    public static void onNewIntent(Intent intent) {
        if(!checkCustomUrl())
            checkInstallReferrer();
    }
    public static void SetAccountNum(String serverNum) {
        AMGNativeWrapper.SetAccountNum(serverNum);
    }

    /**
     * Sends Unity "action&param&userkey&raw" where missing fields become empty strings; the raw
     * referrer is kept undecrypted as the fourth part.
     */
    static public void checkInstallReferrer()
    {
        String referrerstr = AMGInstallReferrer.getExecParam(mAct);
        AMGUtil.PrintLogError(String.format("checkInstallReferrer: referrerstr {%s}", referrerstr));

        // An empty referrer sends nothing to Unity.
        if( referrerstr.length() > 0 )
        {
            // Retry with spaces restored to '+' in case the value was URL-decoded on the way in
            String decodeStr = AMGUtil.DeCryptString(referrerstr);
            if(decodeStr == null)
                decodeStr = AMGUtil.DeCryptString(referrerstr.replaceAll(" ", "\\+" ));

            if (decodeStr != null) {
                // The decrypted text is parsed as a query string behind a placeholder URL, so
                // "action=open&param=5" yields action "open" and param "5".
                Uri callLink = Uri.parse("http://host?" + decodeStr);
                String action = callLink.getQueryParameter("action");
                String param = callLink.getQueryParameter("param");
                String userkey = callLink.getQueryParameter("userkey");

                if (action != null && !action.isEmpty()) {
                    AMGUtil.PrintLogError("[LOG] " + action);
                } else {
                    action = "";
                }

                if (param != null && !param.isEmpty()) {
                    AMGUtil.PrintLogError("[LOG] " + param);
                } else {
                    param = "";
                }

                if (userkey != null && !userkey.isEmpty()) {
                    AMGUtil.PrintLogError("[LOG] " + userkey);
                } else {
                    userkey = "";
                }

                String sInstallReferrer = String.format("%s&%s&%s&%s", action, param, userkey, referrerstr);
                UnitySendMessage("NotifyInstallReferrer", sInstallReferrer);
            } else {
                AMGUtil.PrintLogError("fail to decode " + referrerstr);
            }
        }
    }

    /**
     * Handles a launch URI: if its exec parameter decrypts, the plain text is appended as extra
     * query parameters before action, param and userkey are read. Sends NotifyCustomUrl and
     * returns true; returns false without sending when the intent has no data.
     */
    static public boolean checkCustomUrl()
    {
        Intent intent = mAct.getIntent();
        final Uri customuri = intent.getData();

        if(customuri != null) {

            AMGUtil.PrintLogError("customuri: " + customuri.toString());
            // The whole URI is URL-decoded before it is parsed for parameters.
            String customurl = AMGUtil.URLDecode(customuri.toString());

            Uri callLink = Uri
                    .parse(customurl);

            String exec = callLink.getQueryParameter("exec");

            if(exec != null && exec.length() > 0)
            {
                String orgString = AMGUtil.DeCryptString(exec);
                if(orgString == null)
                    orgString = AMGUtil.DeCryptString(exec.replaceAll(" ", "\\+" ));

                if(orgString != null)
                {
                    // Appending with '&' makes the decrypted keys readable as query parameters;
                    // for a key present in both, getQueryParameter returns the first, which is the
                    // one from the original URL.
                    orgString = callLink.toString() + "&" + orgString;

                    callLink = Uri.parse(orgString);
                    AMGUtil.PrintLogError("orgstring: " + orgString);
                }else{
                    AMGUtil.PrintLogError("fail to decode " + exec);
                }
            }
            // When exec is absent or fails to decrypt, the parameters come straight from the URI.
            String action = callLink.getQueryParameter("action");
            String param = callLink.getQueryParameter("param");
            String userkey = callLink.getQueryParameter("userkey");

            if (action != null && !action.isEmpty()) {
                AMGUtil.PrintLogError("[LOG] " + action);
            } else {
                action = "";
            }

            if (param != null && !param.isEmpty()) {
                AMGUtil.PrintLogError("[LOG] " + param);
            } else {
                param = "";
            }

            if (userkey != null && !userkey.isEmpty()) {
                AMGUtil.PrintLogError("[LOG] " + userkey);
            } else {
                userkey = "";
            }

            // The raw referrer becomes the fourth field, with null turned into empty, e.g.
            // "open&5&&" when there is no userkey and no referrer.
            String sReferrer = AMGInstallReferrer.getExecParam(mAct);
            if(sReferrer == null)
                sReferrer = "";

            String sCustomUrl = String.format("%s&%s&%s&%s", action, param, userkey, sReferrer);
            UnitySendMessage("NotifyCustomUrl", sCustomUrl);
            return true;
        }

        return false;
    }

    public static void InitLocationService() {
        AMGNativeWrapper.InitLocationService();
    }

    public static void StartLocationService(int nDistance, boolean bGps) {
        AMGNativeWrapper.StartLocationService(nDistance, bGps);
    }

    public static void StopLocationService() {

        AMGNativeWrapper.StopLocationService();
    }

    public static void GetAddressFromGeoCode(double fLatitude, double fLongitude) {

        AMGNativeWrapper.GetAddressFromGeoCode(fLatitude, fLongitude);
    }

    // Shows a notice dialog before requesting missing permissions, or tells Unity all are granted
    public static void CheckPermission() {
        {
            String[] result = UnityPlayerActivity.get().GetListNeedPermission();
            if (result.length > 0)
            {
                // Posting to the main looper puts the notice dialog on the UI thread whichever
                // thread calls this; the delay is zero.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        AMGUtil.openNotifyDialog(R.string.notice_permission_title, R.string.notice_permission_message, R.string.notice_permission_button, new DialogCallback() {
                            @Override
                            public void onClickOK() {
                                // The list is read again on OK, so permissions granted while the
                                // dialog was open are not requested.
                                UnityPlayerActivity.get().RequestNeedPermission(UnityPlayerActivity.get().GetListNeedPermission());
                            }
                        });
                    }
                }, 0);
            } else {
                UnitySendMessage("NextProcessByPermission","All_Permission_Have");
            }
        }
    }

    public static void Open_SNS_ShareLink(String messageBody)
    {
        AMGNativeWrapper.SendMessage(100029, messageBody);
    }

    public static void Open_KakaoLink(String pWebAddress){
        AMGNativeWrapper.SendMessage(100028, pWebAddress);
    }

    public static void ResetInstallRefereer(){
        AMGNativeWrapper.SendMessage(100030, "");
    }

    /**
     * Counts as rooted if any check hits: a test-keys build tag, a known su or Superuser.apk path,
     * or which finding su; later checks are skipped once one is true.
     */
    public static boolean isDeviceRooted() {
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Any output line from which means su was found; any failure to run it counts as not
            // rooted, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s = in.readLine();
            return s != null;
        } catch (Throwable t) {
            return false;
        }finally {
            if (process != null) process.destroy();
        }
    }

    ////////////// common handler //////////////

    private static boolean mbUseImmersiveMode = true;
    /**
     * Handler shared with the helpers; built without a looper argument, it binds to the looper of
     * the thread that loads this class.
     */
    private static Handler mCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1000001:
                    initOnCreate((Bundle)msg.obj);
                    break;
                case 1000012:
                    // network status change
                    JSONObject output = new JSONObject();
                    try {
                        // Sends old and current network masks as JSON to a different Unity object,
                        // XGuard.AppInstance, calling UnityPlayer directly so no AMGAndroid_
                        // prefix is added.
                        output.put("OldState", NetworkStatusListener.mOldStateMask);
                        output.put("CurrState",NetworkStatusListener.mCurStateMask);
                        UnityPlayer.UnitySendMessage("XGuard.AppInstance", "NativeNetstatusChange", output.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
                case 100300:
                    // Location and item-detail payloads arrive as strings in msg.obj and are
                    // relayed unchanged.
                    UnitySendMessage("NotifyGeoLocationChange", (String)msg.obj);
                    break;
                case 100301:
                    UnitySendMessage("NotifyGeoAddressChange", (String)msg.obj);
                    break;
                case 100320:
                    UnitySendMessage("GetInAppItemDetailInfo", (String) msg.obj);
                    break;
                default:
                    AMGNativeWrapper.handleMessage(msg);
                    break;
            }
        }
    };

    ///////////// push alarm //////////////////
    static HashMap<Integer, PendingIntent> mPendingAlarmIntents = new HashMap<Integer, PendingIntent>();

}
