// Stand-in for SuperToasts (com.github.johnpersano.supertoasts.library), which is not served on
// Maven Central: only the members this app calls.
package com.github.johnpersano.supertoasts.library;

/** The look of one SuperActivityToast; its setters write here. */
public class Style {
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PROGRESS_CIRCLE = 3;
    public static final int TYPE_PROGRESS_BAR = 4;
    public static final int DURATION_SHORT = 2000;
    public static final int DURATION_MEDIUM = 2750;
    public static final int FRAME_STANDARD = 1;
    public static final int FRAME_KITKAT = 2;
    public static final int ANIMATIONS_FLY = 2;
    public static final int ANIMATIONS_SCALE = 3;
    public static final int ANIMATIONS_POP = 4;

    int duration = DURATION_MEDIUM;
    int color = 0xFF607D8B;
    int frame = FRAME_STANDARD;
    int animations = ANIMATIONS_FLY;
}
