/*
 * Process-wide static holders for the shared registries, contact lists, listener registry and
 * main-thread Handler; every field stays null until MeloDyTalkApp.onCreate assigns it.
 */
package info.selvitia.android.talk;

import android.os.Handler;

public class AppState {
    public static ContactList contacts;
    public static info.selvitia.android.roster.chatlist.ContactList account;
    public static info.selvitia.android.room.RoomRegistry roomStore;
    public static info.selvitia.android.Chats.ChatRegistry chatStore;
    public static info.selvitia.android.Chats.GroupRegistry chatManager;
    public static ListenerRegistry listeners;
    public static Handler mainHandler;
}
