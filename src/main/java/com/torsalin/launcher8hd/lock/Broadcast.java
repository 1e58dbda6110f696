/*
 * Reacts to each received broadcast by turning off the system keyguard, then brings up
 * IphoneLockscreenActivity when the action is screen-off and the stored lock flag is set.
 */
package com.torsalin.launcher8hd.lock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsalin.launcher8hd.R;

public class Broadcast extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences preferences = context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(Context.KEYGUARD_SERVICE);
		// The keyguard is disabled for every action received, before the flag or the action is
		// checked.
		keyguardLock.disableKeyguard();
		boolean lockEnabled = preferences.getBoolean(context.getString(R.string.preferences_lock_enabled_key), false);
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
				&& lockEnabled) {
			
			Intent i = new Intent(context, IphoneLockscreenActivity.class);
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
			// SINGLE_TOP reuses a running lockscreen instead of stacking another.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

}
