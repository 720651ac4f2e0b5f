package info.selvitia.android.nawrs;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {

    Context context;
    SharedPreferences prefs;
    int mode = 0;

    public WelcomePrefs(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. Renaming the file key loses stored values.
        this.prefs = this.context.getSharedPreferences("androidhive-welcome", mode);
        prefs.edit();
    }
}
