/*
 * Sets the order of every screen's onCreate: shared application state first, then the subclass's
 * layout, then the toolbar as action bar, then a one-shot ad hook posted to the main thread.
 * Subclasses answer the abstract questions about layout, parent, toolbar and detail or top level,
 * and those answers drive these steps. Toolbar colors reach onToolbarSwatchReady only in
 * onPostCreate, after the subclass's own onCreate has run. hasParent() decides both whether the Up
 * arrow shows and whether pressing it is handled here, so the two always agree.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate installs the screen's layout through setContentView(),
 * makes the layout's toolbar the action bar and shows the Up arrow when there is somewhere to go
 * up to: a detail screen goes back to its list, a top-level screen to the launcher.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Made when the activity is constructed on the main thread, so its posts run on the main
     * looper after the current message finishes.
     */
    private final Handler adHandler = new Handler();
    private Toolbar toolbar;

    /**
     * Runs once, after the screen is created, so that the screens' onDelayedAdLoad overrides run.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar is set, with the toolbar's background and text colors from the
     * theme. Either can be -1, which means no color.
     */
    protected abstract void onToolbarSwatchReady(int windowColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that the application Context it stores is in place for
        // AudioCacheMap.getCacheDirectory and AudioCacheUtil before any screen code needs it.
        NetworkPolicy.init(this);

        // The subclasses look up their views right after super.onCreate, so the layout is set here.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar leaves toolbar null: no action bar is set and
            // onPostCreate sends no colors.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (hasParent()) {
                    // getSupportActionBar returns the toolbar just installed by
                    // setSupportActionBar, so it is not null here.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Posted rather than called, so onDelayedAdLoad runs only after onCreate, including the
        // subclass's part of it, has returned.
        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the subclass's onCreate, so the views it inflates there (the music
        // controls) are in place when the colors arrive.
        // -1: the screens look the toolbar's text color up themselves
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * A detail screen always has its list to go back to. A top-level screen goes up to the
     * launcher, which lists the screens of getParentClassNamesArray(), when the theme allows it.
     */
    private boolean hasParent() {
        // Example: a top-level screen with isParentReachable() true but an empty parent array gets
        // no Up arrow, while any detail screen gets one.
        return isDetailActivity() || (isParentReachable() && getParentClassNamesArray().length > 0);
    }

    protected void setToolbarTitle(int stringResId) {
        // The activity title is passed on to the toolbar once it is the action bar.
        setTitle(stringResId);
    }

    /**
     * The screens add their own items before calling this. The flag (false from the audio list,
     * true from the podcast screens) changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Hands the menu the caller has filled to the framework's onCreateOptionsMenu(Menu) and
        // returns its answer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow (android.R.id.home) of a screen that shows it is handled here; every
        // other item goes to the framework.
        if (item.getItemId() == android.R.id.home && hasParent()) {
            Intent upIntent;
            if (isDetailActivity()) {
                // The parent named in the manifest; without one the screen just closes and the
                // list below it shows again.
                upIntent = getSupportParentActivityIntent();
            } else {
                // A top-level screen always goes up to LauncherActivity, whatever the manifest
                // says.
                upIntent = new Intent(this, LauncherActivity.class);
            }
            if (upIntent != null) {
                // An instance of the parent already in the task is brought back, not stacked again.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
            }
            // The current screen finishes even when no parent intent was found, so Up then acts
            // like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted once from onCreate. The screens override it to load their ads.
     */
    public void onDelayedAdLoad() {
    }

    public static class ThemeChecker {

        /**
         * True when themeName is the app's theme (R.string.screens_theme_name).
         */
        public boolean isThemeSelected(Context context, String themeName) {
            // A null themeName gives false, since String.equals(null) is false.
            return context.getString(R.string.screens_theme_name).equals(themeName);
        }
    }
}
