/*
 * Settings screen that shows PodcastPreferencesFragment inside podcast_pref_content under a
 * toolbar used as the action bar with an up arrow, plus a static lookup of the default play mode
 * from the default shared preferences that the fragment edits.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE string and maps it to a StreamMode by constant name; STREAM is
     * returned when the key is absent or no preferences object comes back, and a stored string
     * naming no constant makes valueOf throw IllegalArgumentException.
     */
    public static StreamMode getDefaultPlayMode(Context context) {
        StreamMode mode = StreamMode.STREAM;
        final String key = "DEFAULT_PLAY_MODE";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            mode = StreamMode.valueOf(sharedPreferences.getString(key, StreamMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment fragment = new PodcastPreferencesFragment();

        // Replace rather than add, so the container holds a single preferences fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, fragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen; with no break the item still falls through to the
            // superclass call below.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }
}
