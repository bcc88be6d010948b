/*
 * Replaces the activity's content with a PreferenceFragment built from R.xml.preferences. The
 * "mdp" entry is handed to CommunClass.hashAndSavePw instead of being stored as typed. While the
 * fragment is resumed, a change to either notification key sends CardChecker a restart or cancel
 * action.
 */
package fr.seldator.ebanking.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import fr.seldator.ebanking.CardChecker;
import fr.seldator.ebanking.R;
import fr.seldator.ebanking.utils.CommunClass;

/**
 * The preferences that the app reads; the app password is only kept hashed, through CommunClass.
 */
public class SettingsActivity extends EBankingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragment is a platform fragment, so it goes through getFragmentManager, not
        // the support manager.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference("mdp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CommunClass.getInstance(getActivity().getApplicationContext()).hashAndSavePw((String) newValue);
                    // Returning false stops the preference from persisting newValue, so only what
                    // hashAndSavePw saves is kept.
                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening only while resumed means changes made elsewhere while the screen is paused
            // do not restart the checks.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * A change of the notifications or of their interval restarts the checks, or cancels them
         * when notifications are off.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("notifications_new_message".equals(key) || "update_list".equals(key)) {
                Intent service = new Intent(getActivity(), CardChecker.class);
                // Notifications on, with the interval changed, gives ACTION_RESTART; notifications
                // off gives ACTION_CANCEL even when only update_list changed. An absent key reads
                // as false.
                service.setAction(prefs.getBoolean("notifications_new_message", false)
                        ? CardChecker.ACTION_RESTART : CardChecker.ACTION_CANCEL);
                getActivity().startService(service);
            }
        }
    }
}
