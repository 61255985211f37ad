/*
 * Preference screen that first moves settings stored under old keys in one SharedPreferences file
 * into new keys in a second file, then shows the preferences from the XML resource. When the
 * screen pauses, it creates a marker file if none exists yet.
 */
package com.pelrinia.sync.notifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.pelrinia.sync.R;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {
    int pref_version_clicks = 0;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // try to convert settings to new format where needed
        SharedPreferences prefs = getSharedPreferences("com.pelrinia.sync", Context.MODE_MULTI_PROCESS);
        // The old mode key is used as the sign that the migration has not run yet; clearing the
        // old file below removes it, so the conversion runs only once.
        if( prefs.contains("com.pelrinia.sync.mode") )
        {
            SharedPreferences pref = getSharedPreferences("com.pelrinia.sync_preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            // Each value falls back to the old code's default when its key is missing, for example
            // mode falls back to the OFF ordinal.
            editor.putInt("pref_mode", prefs.getInt("com.pelrinia.sync.mode", NotificationConstants.Mode.OFF.ordinal()));
            editor.putString("pref_package_list", prefs.getString("com.pelrinia.sync.packageList", ""));
            editor.putBoolean("pref_notif_only", prefs.getBoolean("com.pelrinia.sync.notificationsOnly", true));
            editor.putBoolean("pref_fetch_notif_extras", prefs.getBoolean("com.pelrinia.sync.fetchNotificationExtras", false));
            editor.commit();

            // The old file is cleared only after the new values are committed, so an interrupted
            // run leaves the old keys in place and the conversion repeats on the next start.
            editor = prefs.edit();
            editor.clear();
            editor.commit();

            Toast.makeText(this, "Converted your old settings", Toast.LENGTH_SHORT).show();
        }

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        // create a signal file marking that the preferences changed
        File update = new File(getFilesDir()+ "PrefsChanged.none");
        // The file is created and its timestamp set only when it is absent; an existing marker is
        // left untouched.
        if( !update.exists() ) {
            try {
                update.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            update.setLastModified(System.currentTimeMillis());
        }
        super.onPause();
    }
}
