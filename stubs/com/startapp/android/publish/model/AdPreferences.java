// Stand-in for the StartApp ad SDK, which can't be had here: the preferences of an ad request.
package com.startapp.android.publish.model;

public class AdPreferences {
}
