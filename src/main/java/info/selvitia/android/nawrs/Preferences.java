package info.selvitia.android.nawrs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import info.selvitia.R;

/**
 * Settings: nickname, font size, history deletion on exit, hiding server messages, closing
 * private chat, the main screen's colours (res/xml/preferences.xml; the keys are read elsewhere).
 */
public class Preferences extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
