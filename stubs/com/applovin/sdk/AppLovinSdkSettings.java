// Stand-in for the AppLovin ad SDK, which can't be had here: its settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
