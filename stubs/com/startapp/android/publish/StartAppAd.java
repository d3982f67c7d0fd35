// Stand-in for the StartApp ad SDK, which can't be had here: no ad is loaded or shown.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public static void showSlider(Activity activity) {
	}
}
