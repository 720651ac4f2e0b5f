package info.selvitia.android;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.chatlist.ChatItem;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.xl.TimestampFormatter;

/**
 * The stored messages: the in-memory lists of MelodyService and the rows of the msg table, both
 * changed on the main thread. Each change is announced with event 4 and the chat's "jid".
 */
public class ChatStore {

    /** Stores a new message of the chat info.getAccount().jid and updates the chats list. */
    public static void add(final ChatInfo info) {
        if (info.getAccount() == null)
            return;
        onMain(new Runnable() {
            @Override
            public void run() {
                MelodyService service = MelodyService.getInstance();
                String jid = info.getAccount().jid;
                service.getMessages(MelodyService.currentAccount, jid).add(info);
                ChatItem item = AppState.account.get(jid);
                int unread = 0;
                if (item != null) {
                    // an incoming message (not a room status line) of a chat that is not on screen
                    if (!info.isArchived() && !"status".equals(info.getLastMessage())
                            && !jid.equals(service.getCurrentChat()))
                        item.unreadCount++;
                    item.statusMessage = info.getRoomName();
                    item.lastSeen = TimestampFormatter.format(info.getNickname());
                    unread = item.unreadCount;
                }
                ContentValues values = new ContentValues();
                values.put("id", info.getJid());
                values.put("jid", jid);
                values.put("type", info.getLastMessage());
                values.put("body", info.getRoomName());
                values.put("stamp", info.getNickname());
                values.put("received", info.getState().name());
                values.put("me", String.valueOf(info.isArchived()));
                values.put("ismuc", String.valueOf(info.isEncrypted()));
                values.put("progres", info.getUnreadCount());
                values.put("uri", info.getDraft());
                values.put("cot", unread);
                service.getContentResolver().insert(MelodyProvider.MESSAGES_URI, values);
                changed(jid, info);
                service.sendBroadcast(new Intent("info.selvitia.android.NEW_MESSAGE"));
            }
        });
    }

    public static void updateState(String jid, String messageId, ChatInfo.MessageState state) {
        update(jid, messageId, state, null, null);
    }

    /** Also sets the transfer progress and, when path is not null, the file path. */
    public static void updateMessage(String jid, String messageId, ChatInfo.MessageState state, int progress,
                                     String path) {
        update(jid, messageId, state, progress, path);
    }

    private static void update(final String jid, final String messageId, final ChatInfo.MessageState state,
                               final Integer progress, final String path) {
        onMain(new Runnable() {
            @Override
            public void run() {
                MelodyService service = MelodyService.getInstance();
                for (ChatInfo info : service.getMessages(MelodyService.currentAccount, jid)) {
                    if (messageId.equals(info.getJid())) {
                        info.setState(state);
                        if (progress != null)
                            info.setUnreadCount(progress);
                        if (path != null)
                            info.setDraft(path);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("received", state.name());
                if (progress != null)
                    values.put("progres", progress);
                if (path != null)
                    values.put("uri", path);
                service.getContentResolver().update(MelodyProvider.MESSAGES_URI, values, "jid = ? AND id = ?",
                        new String[]{jid, messageId});
                changed(jid, null);
            }
        });
    }

    private static void changed(String jid, ChatInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("jid", jid);
        AppState.listeners.dispatch(4, "", bundle, info);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            MelodyService.getInstance().post(r);
    }
}
