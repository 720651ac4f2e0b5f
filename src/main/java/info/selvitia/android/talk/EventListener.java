/*
 * Callback for ListenerRegistry.dispatch, which passes the full event mask, name, payload and
 * chat.
 */
package info.selvitia.android.talk;

import android.os.Bundle;

import info.selvitia.android.Chats.ChatInfo;

public interface EventListener {
    public void onEvent(int what, String name, Bundle data, ChatInfo chat);
}
