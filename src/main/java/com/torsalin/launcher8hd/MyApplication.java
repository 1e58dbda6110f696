/*
 * Holds process-wide state for the app: an asset configuration loaded on first use, one keyguard
 * lock created on first request, and flags that other components read and write directly.
 */
package com.torsalin.launcher8hd;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.config.AssetConfig;

public class MyApplication extends Application {
	private AssetConfig config = null;
	private static MyApplication instance = null;

	private KeyguardManager.KeyguardLock keyguardLock;
	public boolean editMode;
	public boolean lockEnabled = false;
	public boolean wallpaperChanged = false;

	@Override
	public void onCreate() {
		super.onCreate();
		editMode = false;
		instance = this;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * The first caller triggers the asset read, and later callers share the same loaded object.
	 */
	public AssetConfig getConfig() {
		if (config == null) {
			config = new AssetConfig(this.getAssets());
			config.load();
		}
		return config;
	}

	public KeyguardManager.KeyguardLock getKeyguardLock() {
		if (keyguardLock == null) {
			// One lock is created and reused so that disableKeyguard and reenableKeyguard always
			// act on the same lock.
			keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
		}
		return keyguardLock;
	}

}
