/*
 * Handles two kinds of broadcasts: the repeating alarm that DPS_Service arms around each receive
 * call, whose "msg" extra is "timer", and the boot-completed or time-tick actions. In the timer
 * case it deinitializes the DPS library when the last-alive value is above 40. In the action case
 * it starts DPS_Service if that service is not already running.
 */
package com.torbemex.ppcs_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welteren.gcd10000.utils.Utils;

public class Alarm_Receiver extends BroadcastReceiver  
{
	private static final String TAG = Alarm_Receiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e(TAG, "onReceive intent="+intent);
		Bundle bData = intent.getExtras();
		if(bData!=null)
		{
			Object timer = bData.get("msg");
			Log.i(TAG, "onReceive Alarm_Receiver timer="+timer);
			if((timer!=null)&&(timer.equals("timer")))
			{
				int TimerSec[] = new int[1];
				int ret = DPS_API.DPS_GetLastAliveTime(TimerSec);
				// A result of 0 counts as success, and only then is TimerSec[0] read, so a failed
				// call never deinitializes the library.
				if((ret==0)&&(TimerSec[0]>40))
				{
					DPS_API.DPS_DeInitialize();
				}
			}
		}
		

        String action = intent.getAction();
        if (action != null){
        	Log.i(TAG, "onReceive action="+action);
        	if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.TIME_TICK")){
            	boolean isWorked = Utils.isServiceWorked(context, "com.torbemex.ppcs_api.DPS_Service");
            	if(!isWorked)
            	{
					// The PushWiPNOperate instance is obtained with this context before the
					// service is started.
					PushWiPNOperate.getInstance(context);
					Intent myIntent = new Intent(context, DPS_Service.class);
					context.startService(myIntent);
            	}
			}
        }
	}
}
