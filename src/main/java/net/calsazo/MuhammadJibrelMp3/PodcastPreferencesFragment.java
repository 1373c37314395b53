package net.calsazo.MuhammadJibrelMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * After the screen is installed, the play-mode entry is looked up under the same key
     * getDefaultPlayMode() reads; the cast requires it to be a ListPreference.
     */
    @Override
    public final void a () {
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen preferenceScreen = this.a.a(d_3, b());
		PreferenceManager preferenceManager = this.a;
		boolean newScreen = false;

		// The screen is swapped only when it differs from the one already held, and newScreen
		// records whether that happened.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}

			preferenceManager.c = preferenceScreen;
			newScreen = true;
		}

		if ((newScreen) && (preferenceScreen != null)) {
			this.b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on a() having run first; playModePreference is null until then.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Registered here and unregistered in onPause(), so changes are handled only while the
        // fragment is resumed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Keys without a matching ListPreference on this screen are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
