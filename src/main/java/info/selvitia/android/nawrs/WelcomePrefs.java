package info.selvitia.android.nawrs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a context and opens the private SharedPreferences file under its fixed name when
 * constructed; no value is read or written here.
 */
public class WelcomePrefs {

    Context context;
    SharedPreferences prefs;
    int mode = Context.MODE_PRIVATE;

    public WelcomePrefs(Context context) {
        this.context = context;
        // Renaming the file key loses stored values.
        this.prefs = this.context.getSharedPreferences("androidhive-welcome", mode);
        prefs.edit();
    }
}
