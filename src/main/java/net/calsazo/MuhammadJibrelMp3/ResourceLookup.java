/*
 * Static helpers that read from the given Context: the app's label as a resource id or as text,
 * and screen titles from a string array resource.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;

/**
 * Looks up the app's name and the titles of its screens.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /**
     * The string resource of the app's name (its manifest label), 0 when the label is plain text.
     * The screens keep it and pass it to getDefaultTitle.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The title shared when nothing is playing: the string id (from getThemeId), or the app's
     * name when id is not a resource.
     */
    public static String getDefaultTitle(Context context, int id) {
        // An id of 0 (a plain-text label) or a negative id skips getString, which throws
        // Resources.NotFoundException for an id that is not a resource.
        if (id > 0) {
            return context.getString(id);
        }
        return getAppName(context);
    }

    /**
     * The title of the screen at index in R.array.activity_000_classes; -1 gives the app's name.
     */
    public static String getActivityName(Context context, int index) {
        if (index < 0) {
            return getAppName(context);
        }
        // An index past the end of activity_000_titles throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }

    private static String getAppName(Context context) {
        // loadLabel works whether the label is a resource or plain text, which is why it serves as
        // the fallback when there is no resource id.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
