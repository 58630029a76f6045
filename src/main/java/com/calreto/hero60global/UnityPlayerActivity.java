package com.calreto.hero60global;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calreto.iap.AMGPromotionCodeReceiver;
import com.calreto.util.AMGUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity {
	
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST   = 9000;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    public static final int ANDROID_BUILD_GINGERBREAD        = Build.VERSION_CODES.GINGERBREAD;	
	/**
	 * The field name is looked up from native code, so renaming it breaks the Unity player.
	 */
	protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code
	protected static PowerManager.WakeLock mWakeLock;
	/**
	 * Holds the most recently created instance for static access, such as UnlockReceiver's
	 * unregister call and get(). It is never cleared on destroy.
	 */
	private static UnityPlayerActivity mActivity	     = null;
	private static final String TAG = "Hero60";
	private boolean                    mIsReceiverRegistered;
	private SendRegistrationBroadcast  mRegistrationBroadcastReceiver;
	private UnlockReceiver             mUnlockReceiver;
	private AMGPromotionCodeReceiver   mPromotionCodeReceiver;
	private static final String EXTRA_MESSAGE_ID_KEY 	   = "google.message_id";
	/**
	 * This uses the same key as EXTRA_MESSAGE_ID_KEY, so "from" is the message id unless it is
	 * absent.
	 */
	private static final String EXTRA_FROM 	               = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
	private long mLastSleepTime 		     = 0L;
	// 절전모드로 들어갔을 때 3분 이상 지났으면 다시 해당 앱을 재실행 시키도록 하는 여부 변수.
	private boolean mbRestartAppInLongTimeBackground = false; 


	final int REQUEST_PERMISSION_CALLBACK = 100;
	boolean isRequestPermissionRationale = false;
	public static UnityPlayerActivity get(){
		return mActivity;
	}
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBX_8888);
		
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		mActivity = this;
		
		// The constructor is called before the static onCreate calls. Whatever AMG sets up in its
		// constructor is presumably needed first.
		new AMG();
		AMG.onCreate(this);
		AMG.onCreate(savedInstanceState);

		// IAB Update BroadcastReceiver
		mPromotionCodeReceiver = new AMGPromotionCodeReceiver();
		IntentFilter purchasesUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// Registered on every onCreate. RegUnregisterReceiver does not unregister it.
		registerReceiver(mPromotionCodeReceiver, purchasesUpdatedFilter);
		Log.i(TAG, "PURCHASES_UPDATED Receiver Register");			

		mRegistrationBroadcastReceiver = new SendRegistrationBroadcast();
		RegRegisterReceiver();
	}
	
	protected void onDestroy ()
	{
		// The Unity player quits before super.onDestroy, while the activity is still valid.
		mUnityPlayer.quit();
		
		super.onDestroy();
		AMG.onDestroy();
		// BroadCast Receiver 해제
		RegUnregisterReceiver();
		if (mUnlockReceiver != null)
			unregisterReceiver(mUnlockReceiver);
	}
	
	protected void onStart()
	{
		super.onStart();
		AMG.onStart();
	}
	
	protected void onStop()
	{
		super.onStop();
		AMG.onStop();
	}
	
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		
		// The wake lock is released when paused and taken again in resuming().
		if( mWakeLock != null && mWakeLock.isHeld() )
			mWakeLock.release();
		// Records when the app went to the background, for the 3-minute restart check in onResume.
		mLastSleepTime = System.currentTimeMillis();
		AMG.onPause();
	}
	
	protected void onResume()
	{
		// 마지막 절전모드 사용 시각으로부터 3분 이상일 경우에는 어플을 재실행 시킨다.
		if (mbRestartAppInLongTimeBackground && mLastSleepTime != 0 && (System.currentTimeMillis() - mLastSleepTime) > 180 * 1000) {
			
			final int PENDING_INTENT_RESTART_APP_CODE = 2008040199;
			PendingIntent intent = PendingIntent.getActivity(this, PENDING_INTENT_RESTART_APP_CODE,
			                                                 new Intent(this, UnityPlayerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The process is killed right away, and the alarm relaunches this activity about 100
			// ms later. FLAG_CANCEL_CURRENT replaces any pending relaunch with the same request
			// code.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
			System.exit(0);
		}
		// 현재 절전모드 사용 시각 업데이트.
		mLastSleepTime = System.currentTimeMillis();
		
		super.onResume();
		mUnityPlayer.resume();

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// On the lock screen, resuming waits for ACTION_USER_PRESENT. One UnlockReceiver waits at a
		// time; onDestroy releases one still waiting.
		if (!km.inKeyguardRestrictedInputMode()){
			resuming();
		}
		else{
			// 잠금 해제 시 resuming 처리
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			if (mUnlockReceiver == null) {
				mUnlockReceiver = new UnlockReceiver();
				registerReceiver(mUnlockReceiver, filter);
			}
		}		
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		AMG.onWindowFocusChanged(hasFocus);
	}
	
	
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		AMG.onNewIntent(intent);		
		Bundle data = intent.getExtras();
		if( data != null){
			String messageId = data.getString(EXTRA_MESSAGE_ID_KEY);
			String from = data.getString(EXTRA_FROM);

			// Messages sent by the server carry "message_id" instead of "google.message_id".
			if( from == null ){
				from = data.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
			}

			// 푸시 알림으로부터 들어온 intent 일 경우 메시지 앱의 서비스를 실행한다.
			if( messageId != null && from != null ){
				Intent intentForwarding = new Intent(this, MessageForwardingService.class);
				// Forwards a notification-tap intent to Firebase's MessageForwardingService as a
				// RECEIVE action, so the message is still delivered to the messaging code.
				intentForwarding.setAction("com.google.android.c2dm.intent.RECEIVE");
				intentForwarding.putExtras(intent);
				intentForwarding.setData(intent.getData());

				startService(intentForwarding);
			}
			// 새로운 Intent 데이터를 업데이트 한다.
			setIntent(intent);		
		}
	}	
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE 이벤트는 유니티로 바로 전달한다.
		if(event.getAction() ==  KeyEvent.ACTION_MULTIPLE){
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
   /*API12*/
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AMG.onActivityResult(requestCode, resultCode, data);
	}

	protected void resuming(){
		// acquire() is never called when mWakeLock is null. This class never assigns it.
		if( mWakeLock != null )
			mWakeLock.acquire();
		AMG.onResume();		
	}
	
	public void CallErrorHandle() {
		Intent intent = new Intent(this, SendLogMailService.class);   
		intent.putExtra("LogWriteMode", true); 
		// This flag has no effect on startService.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent); 
	}
	
	public boolean HasPermission(String permissionName) {
		int result = ContextCompat.checkSelfPermission(this, permissionName);
		return result == PackageManager.PERMISSION_GRANTED;
	}
	public String[] GetListNeedPermission() {
		List<String> listPermissionNeeded = new ArrayList<>();
		// 마쉬멜로 이하 버전에서는 그냥 리턴
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]);
		}
		// 요청할 권한 목록
		String[] permissions = {
		};
		for (String p : permissions) {
			if (!HasPermission(p)) {
				listPermissionNeeded.add(p);
			}
		}
		return listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]);
	}
	public void RequestNeedPermission(String[] arrayPermission) {
		if (arrayPermission.length > 0) {
			// True when any of the permissions is due a rationale.
			isRequestPermissionRationale = false;
			for (String p : arrayPermission) {
				isRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, p);
			}
			ActivityCompat.requestPermissions(this, arrayPermission, REQUEST_PERMISSION_CALLBACK);
		}
	}
	public void RequestAllNeedPermission() {
		RequestNeedPermission(GetListNeedPermission());
	}
	public void OpenDetailSetting() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
		// The activity is finished after opening the app settings page.
		finish();
	}
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_CALLBACK) {
			// 유니티에서 요구한 권한들이 왔는지 여부
			boolean isAllPermissionsGranted = grantResults.length > 0;
			for (int granted : grantResults) {
				if (granted != PackageManager.PERMISSION_GRANTED) {
					isAllPermissionsGranted = false;
					break;
				}
			}
			// alwaysDenied stays true only if no rationale is due, which is read as "don't ask
			// again". Each permission is checked against its own result. If grantResults is
			// empty, the request was cancelled and counts as not granted.
			boolean alwaysDenied = true; // 한번 거절 이상 눌려서 never ask 처리된 경우 : 세팅으로 가도록 함
			for (int i = 0; i < grantResults.length; i++) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
					alwaysDenied = false;
				}
			}
			if (isAllPermissionsGranted) {
				// 모든 권한이 온 경우
				AMG.UnitySendMessage("PermissionProcessResponse", "All_Permission_Have");
			} else {
				if (isRequestPermissionRationale)
				{
					if (alwaysDenied)
					{
						// 권한 허가 설명에 대한 팝업을 보여준 상태에서, 한번도 역시 [다시묻지 않음]이 체크되었지만 거절한 경우 : 세팅 창을 오픈하여 설정 부분으로 이동
						isRequestPermissionRationale = false;
						AMG.UnitySendMessage("PermissionProcessResponse", "Ration_Permission");
					}
					else
					{
						// 권한 허가 설명에 대한 팝업을 보여준 상태에서 한번이라도 거절한 경우 한번일때, 권한 허용하려오면 다시 팝업이 뜨게 할것인지. 유니티에서 처리하도록 안내
						AMG.UnitySendMessage("PermissionProcessResponse", "Negative_Permission");
					}
				}
				else
				{
					// 권한 허가 설명에 대한 팝업을 보여준 적이 없는 상태에서 요청에 대한 거절을 한 경우 : 유니티에서 추가처리, 팝업을 유니티에서 띄워줄 것 
					// [다음에 묻기] 로 해서 권한 거절이 된 이력이 있는지 체크 하여, 없던 있던 유니티에서 팝업을 먼저 띄우는 부분인데, 따로 체크하도록 하여 사용
					if ( AMGUtil.LoadDataInt("", "permissionchecked") == 0 ){
						AMGUtil.SaveDataInt("", "permissionchecked", 1);
						AMG.UnitySendMessage("PermissionProcessResponse", "Negative_Permission");
					} else {
						// 권한 거절 이력이 있는 경우 그냥 설명 팝업을 띄우기 위해 사용
						AMG.UnitySendMessage("PermissionProcessResponse", "Ration_Permission");
					}
				}
			}
		}
	}
	/*
	 * Google Push 관련 코드들
	 * */ 
		public void AdWordsConversionReporter(String reporter, String format, String pid, boolean eventOverrides) {
			
		}
		
		public String getToken(){
			// The last token that MyFCMService reported in this process, else the one it kept.
			if( mRegistrationBroadcastReceiver != null && !TextUtils.isEmpty(mRegistrationBroadcastReceiver.getToken()) )
				return mRegistrationBroadcastReceiver.getToken();
			else
				return MyFCMService.getKeptToken(this);
		}
		
		private class UnlockReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				try
				{
					String action = intent.getAction();
					// Runs resuming once after unlock, then unregisters itself so a later unlock
					// does not run it again.
					if( action.equals(Intent.ACTION_USER_PRESENT) ) {
						resuming();
						if( mUnlockReceiver != null ){
							UnityPlayerActivity.get().unregisterReceiver(mUnlockReceiver);
							mUnlockReceiver = null;
						}
					}
				}
				catch( RuntimeException e )
				{
					AMGUtil.PrintLogError("UnlockReceiver: exception ");
					e.printStackTrace();
				}			
			}
		}	
		// push notification broadcast receiver 등록
		public void RegRegisterReceiver(){
			if( !mIsReceiverRegistered ){
				// One receiver with three filters. A single unregisterReceiver call removes them
				// all.
				LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationReady"));
				LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationGenerating"));
				LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
				mIsReceiverRegistered = true;
				Log.i(TAG, "RegistrationBroadcast Receiver Register");
			}
		}
		private void RegUnregisterReceiver() {
			if( mIsReceiverRegistered ){
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
				mIsReceiverRegistered = false;
				Log.i(TAG, "RegistrationBroadcast Receiver UnRegister");
			}
		}	
		private boolean checkPlayServices() {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (apiAvailability.isUserResolvableError(resultCode)) {
					// The dialog's result comes back through onActivityResult with request code
					// 9000.
					apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i(TAG, "This device is not supported.");
					finish();
				}
				return false;
			}
			return true;
		}	
}
