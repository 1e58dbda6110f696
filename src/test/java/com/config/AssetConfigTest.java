/*
 * Checks AssetConfig against the app's real assets and against an asset manager that holds none.
 * The first test reads a plain string, an entry of a nested object and a missing key's default.
 * The second shows that a failed load leaves every getter returning the default it was given.
 */
package com.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetConfigTest {

	@Test
	public void readsConfigJson() {
		AssetConfig config = new AssetConfig(RuntimeEnvironment.getApplication().getAssets());
		config.load();
		assertEquals("support@example.com", config.get("support_email"));
		assertEquals("Blue", config.getJson("wallpapers", null).optString("blue.png"));
		assertEquals("def", config.getOrDefault("no_such_key", "def"));
	}

	@Test
	public void withoutItsFileEveryReadGivesTheDefault() {
		// An asset manager with no assets at all.
		AssetConfig config = new AssetConfig(new AssetManager());
		config.load();
		// get passes null as the default, so a key the empty object lacks comes back as null.
		assertNull(config.get("title"));
		assertEquals("app title", config.getString("title", "app title"));
		JSONObject none = new JSONObject();
		assertEquals(none, config.getJson("wallpapers", none));
	}
}
