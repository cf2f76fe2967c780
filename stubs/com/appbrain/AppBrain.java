/*
 * Stand-in for the AppBrain ad SDK: it shows no ads and sends nothing, it logs what it is asked
 * (tag "AppBrain").
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppBrain {
    private static final String tag = "AppBrain";

    public static class AdvertiserService {
        public void sendConversionEvent(String event, int count) {
            Log.i(tag, "conversion event " + event + " " + count);
        }
    }

    public static class AdService {
        public void showInterstitial(Activity activity) {
            Log.i(tag, "interstitial asked");
        }
    }

    private static final AdvertiserService advertiserService = new AdvertiserService();
    private static final AdService adService = new AdService();

    public static void init(Context context) {
        Log.i(tag, "init");
    }

    public static AdvertiserService getAdvertiserService() {
        return advertiserService;
    }

    public static AdService getAds() {
        return adService;
    }
}
