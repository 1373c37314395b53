/*
 * Static hooks that the screens call around ads: loading a banner, stopping, resetting and
 * launching a screen. Only launchActivity has a body, and it starts the new screen at once.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads. It keeps
 * the calls the screens make, and launchActivity starts the requested activity at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into container; the stand-in leaves it empty.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /**
     * Would reload the ads after a restart; the stand-in has none.
     */
    public static void reset() {
    }

    /**
     * Would show an interstitial first; the stand-in starts the request's intent directly.
     */
    public static void launchActivity(Activity activity, ActivityLaunchRequest request) {
        // The request's own activity starts the intent; the activity argument is not consulted.
        request.activity.startActivity(request.intent);
    }
}
