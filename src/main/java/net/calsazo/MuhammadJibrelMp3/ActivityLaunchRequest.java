/*
 * Bundles the activity to start from with the intent to start, so AdManager.launchActivity can
 * call startActivity on that activity with it.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity to start from activity, handed to AdManager.launchActivity.
 */
public class ActivityLaunchRequest {

    public final Activity activity;
    public final Intent intent;

    public ActivityLaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
