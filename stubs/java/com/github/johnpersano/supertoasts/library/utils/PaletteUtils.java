// Stand-in for SuperToasts (com.github.johnpersano.supertoasts.library), which is not served on
// Maven Central: only the members this app calls.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {
    /** The opaque colour of a hex string without '#', e.g. "F44336". */
    public static int getSolidColor(String hex) {
        return Color.parseColor("#" + hex);
    }
}
