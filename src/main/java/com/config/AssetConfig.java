package com.config;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Reads the app's settings from the JSON object in the asset config.json. A missing or unreadable
 * file leaves an empty object, so every read falls back to its default.
 */
public class AssetConfig {
	private final AssetManager assets;
	private JSONObject values = new JSONObject();

	public AssetConfig(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * Each call replaces values. Any failure, whether a missing asset, a read error or bad JSON,
	 * leaves an empty object rather than the earlier one.
	 */
	public void load() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("config.json"), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends, so they are put back. JSON ignores them between tokens
				// either way.
				sb.append(line).append('\n');
			}
			reader.close();
			values = new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.e("AssetConfig", "config.json missing or invalid: " + e);
			values = new JSONObject();
		}
	}

	public String get(String key) {
		return getString(key, null);
	}

	public String getOrDefault(String key, String def) {
		return getString(key, def);
	}

	public String getString(String key, String def) {
		return values.optString(key, def);
	}

	public JSONObject getJson(String key, JSONObject def) {
		// optJSONObject gives null both when the key is absent and when its value is not an
		// object, so def covers both cases.
		JSONObject object = values.optJSONObject(key);
		return object != null ? object : def;
	}
}
