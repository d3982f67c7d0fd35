// Stand-in for the StartApp ad SDK, which can't be had here: no ads are served, so init does nothing.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
	}
}
