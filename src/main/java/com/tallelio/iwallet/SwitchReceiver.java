/*
 * Opens ActionbarTabListener whenever a broadcast arrives; the new-task flag is needed because a
 * receiver's context is not an activity.
 */
package com.tallelio.iwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SwitchReceiver extends BroadcastReceiver {
	public SwitchReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		Intent lanIntent = new Intent(context,ActionbarTabListener.class);
	    lanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(lanIntent);
	}
}
