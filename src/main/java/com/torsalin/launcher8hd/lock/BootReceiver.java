/*
 * At boot, reads the lock-enabled flag from the "gogonea" preferences, where a missing flag counts
 * as false, and starts MainService only when it is true, so screen-off listening resumes without
 * the app being opened.
 */
package com.torsalin.launcher8hd.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsalin.launcher8hd.R;

public class BootReceiver extends BroadcastReceiver
{
	private SharedPreferences preferences;

	@Override
    public void onReceive(Context context, Intent intent)
    {
		preferences = context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);

		boolean lockEnabled = preferences.getBoolean(context.getString(R.string.preferences_lock_enabled_key), false);
    	if (lockEnabled) {
	        Intent i = new Intent(context, MainService.class);
	        context.startService(i);
    	}
    }

}
