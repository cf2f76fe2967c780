/*
 * Stand-in for the AdBuddiz ad SDK: it shows no ads, it logs what it is asked (tag "AdBuddiz").
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public class AdBuddiz {
    private static final String tag = "AdBuddiz";

    public static void setPublisherKey(String publisherKey) {
        Log.i(tag, "publisher key set");
    }

    public static void cacheAds(Activity activity) {
        Log.i(tag, "cache ads");
    }

    public static void showAd(Activity activity) {
        Log.i(tag, "ad asked");
    }
}
