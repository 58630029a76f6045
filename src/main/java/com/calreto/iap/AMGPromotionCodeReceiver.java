/*
 * On any broadcast it logs the context and intent, then asks the handler in AMG.mIAPHandler to
 * requery owned products; nothing happens while that handler is null.
 */
package com.calreto.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calreto.hero60global.AMG;

public class AMGPromotionCodeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    Log.d( "AMGPromoCodeReceiver", context.toString());
    Log.d( "AMGPromoCodeReceiver", intent.toString());

    if(AMG.mIAPHandler != null){
      AMG.mIAPHandler.ReceiverCallPromotionCodeProducts();
    }
  }
}
