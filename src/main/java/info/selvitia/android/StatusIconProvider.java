/*
 * Maps a Smack Presence to one of six status drawables and decodes it to a Bitmap. The mode is
 * read only for an available presence.
 */
package info.selvitia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.selvitia.R;

import org.jivesoftware.smack.packet.Presence;

/**
 * The status icon of a presence, as a Bitmap.
 */
public class StatusIconProvider {
    private final Context context;

    public StatusIconProvider(Context context) {
        // Keeps the application context, so the provider never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /** A null presence, or one that is not available, gives the offline icon. */
    public Bitmap getIcon(Presence presence) {
        int icon = R.drawable.status_ofline;
        if (presence != null && presence.getType() == Presence.Type.available) {
            Presence.Mode mode = presence.getMode();
            if (mode == Presence.Mode.away) {
                icon = R.drawable.status_away;
            } else if (mode == Presence.Mode.xa) {
                icon = R.drawable.status_xa;
            } else if (mode == Presence.Mode.dnd) {
                icon = R.drawable.status_dnd;
            } else if (mode == Presence.Mode.chat) {
                icon = R.drawable.status_chat;
            } else {
                // Mode available, or no mode at all, gives the online icon.
                icon = R.drawable.status_online;
            }
        }
        // Decoded again on every call; nothing is cached.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
