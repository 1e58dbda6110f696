/*
 * Once started, registers a Broadcast receiver for screen-off events and keeps it registered while
 * the service lives; START_STICKY asks the system to recreate the service after it is killed.
 */
package com.torsalin.launcher8hd.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MainService extends Service
{
	private BroadcastReceiver broadcastReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered; the service only runs through startService.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the single registration made in onStartCommand.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		// Each start comes here again; the receiver is registered once.
		if (broadcastReceiver == null) {
			broadcastReceiver = new Broadcast();
			this.registerReceiver(broadcastReceiver, filter);
		}
		return START_STICKY;
	}



}
