package lannerix.thingsalert;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * The settings screen; its preferences are stored in the default preferences that the other
 * classes read.
 */
public class SettingsActivity extends PreferenceActivity {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:start");
        addPreferencesFromResource(R.xml.preferences);
        Log.d(TAG, "onCreate:end");
    }
}
