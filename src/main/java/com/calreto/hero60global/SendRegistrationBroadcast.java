/*
 * Listens for local registration broadcasts and keeps the "token" extra from the latest
 * "registrationComplete" one, which getToken returns; the other two actions are ignored.
 */
package com.calreto.hero60global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SendRegistrationBroadcast extends BroadcastReceiver {
	private static final String TAG = "RegistrationBroadcast";
	private String mToken = "";
	
	public String getToken(){
		return mToken;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getAction();

		if( message.equals("registrationReady") ){
		}
		else if( message.equals("registrationGenerating")){
		}
		else if( message.equals("registrationComplete") ){
			mToken = intent.getStringExtra("token");
		}
	}

}
