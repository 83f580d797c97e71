/*
 * Stand-in for the MobileCore ad SDK, which no registry serves. No ad network is here: no
 * interstitial is ever ready, and showing one confirms at once.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {

	public static boolean isInterstitialReady() {
		return false;
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_CLOSED);
	}
}
