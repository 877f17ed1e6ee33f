// Stand-in for the ad router of the ad SDKs (not served): no ad is available; each request is
// logged and nothing is shown.
package org.apache.jp.comm;

import android.app.Activity;
import android.util.Log;

public class AdRouting {

    private static final String TAG = "AdRouting";

    public static void showRewardVideoAd(String extra) {
        Log.i(TAG, "showRewardVideoAd(" + extra + "): no ad available");
    }

    public static void showRewardVideoAdnew() {
        Log.i(TAG, "showRewardVideoAdnew: no ad available");
    }

    public static void showBannerAd(Activity activity, int gravity) {
        Log.i(TAG, "showBannerAd(" + activity.getClass().getSimpleName() + ", " + gravity + "): no ad available");
    }

    public static void showBannerAdTX(Activity activity, int gravity) {
        Log.i(TAG, "showBannerAdTX(" + activity.getClass().getSimpleName() + ", " + gravity + "): no ad available");
    }

    public static void showInterActionAd(Activity activity, int gravity) {
        Log.i(TAG, "showInterActionAd(" + activity.getClass().getSimpleName() + ", " + gravity + "): no ad available");
    }
}
