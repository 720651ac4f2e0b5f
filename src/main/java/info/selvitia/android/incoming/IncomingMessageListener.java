/*
 * Turns each incoming XMPP message for one account into app state: stored chat entries, delivery
 * and read states, typing states, notifications and events dispatched through AppState.listeners.
 * processPacket is the single entry point. It reports errors, records chat states and answers or
 * applies receipts, then routes by message type to handleGroupchat, handleRoomSubject or
 * handleChat. Two property-based side channels let clients ask each other for a roster count.
 * Static fields keep subject and server values across instances, and sounds are posted to a looper
 * thread that builds its SoundPool lazily.
 */
package info.selvitia.android.incoming;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import info.selvitia.R;
import info.selvitia.android.AppExitHelper;
import info.selvitia.android.ChatStore;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.ChatInfo.MessageState;
import info.selvitia.android.Chats.MediaUtils;
import info.selvitia.android.MemberAdapter.profail.PageProfailShow;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.service;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.LooperThread;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import other.melody.xmpp.packet.ReceiptExtension;

public class IncomingMessageListener implements PacketListener {

    /**
     * Maps a room's bare jid to its latest subject text with the fixed prefix; a new subject
     * replaces the stored one when that text has at least two characters, which the prefix always
     * gives.
     */
    public static Hashtable<String, String> roomSubjects = new Hashtable<>();

    private Context context;
    private XMPPConnection connection;
    /**
     * Text from server messages containing "your funds", with that phrase removed and the rest
     * trimmed; stays "0" until the first such message.
     */
    public static String funds = "0";
    /**
     * Rest of a server message after every "tmez" is removed; unlike funds it is not trimmed.
     */
    public static String tmezValue = "";
    /**
     * soundPool, soundId, soundLoading and lastSoundTime are read and written only inside the
     * notificationsQueue runnable and the pool's load listener.
     */
    private SoundPool soundPool;
    /**
     * Zero means the sample has not been requested yet; load returns a non-zero id.
     */
    private int soundId;
    /**
     * Set once the load is requested, so later calls do not start a second load while the first is
     * pending; it is never reset.
     */
    private boolean soundLoading;
    private long lastSoundTime;

    protected AudioManager audioManager;


    private String account;
    private SharedPreferences prefs;
    private MelodyService melodyService;
    /**
     * Receives the sound work posted by playNotificationSound, keeping it off the thread that
     * delivers packets.
     */
    private LooperThread notificationsQueue = new LooperThread("notificationsQueue");

    /**
     * Caches the default preferences, the MelodyService singleton and the AudioManager; the given
     * connection is used to send receipt acks and the private-chat-closed notice.
     */
    public IncomingMessageListener(Context context, XMPPConnection connection, String account) {
        new ArrayList<String>();
        this.context = context;
        this.connection = connection;
        this.account = account;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.melodyService = MelodyService.getInstance();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Called only for groupchat messages with a non-empty body and no subject; control messages,
     * own echoes and blocked nicks are not stored.
     */
    private void handleGroupchat(Message message) {
        String jid = message.getFrom();
        String body = message.getBody();
        String isPending = message.getThread();

        String idx = message.getPacketID();
        Log.e("processGroupchatMessage", message.toXML());
        if ((idx == null) || (idx.isEmpty())) {
            idx = "" + System.currentTimeMillis();
        }
        long iidx;
        try {
            // Keeps only the digits of the packet id, e.g. "ab-12x3" becomes 123 and is stored as
            // "123"; an id with no digits parses "" and falls back to the clock.
            iidx = Long.parseLong(idx.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            iidx = (int) System.currentTimeMillis();
        }
        String json = "" + iidx;

        String nick = StringUtils.parseResource(jid);

        String bareJid = StringUtils.parseBareAddress(jid);
        // A thread of "is Upload Room" marks a control message: event 465 carries the sender nick
        // and room and nothing is stored; any other thread value is kept as the entry's pending
        // field.
        String createroom = message.getThread();
        if (createroom != null) {
            if (createroom.length() > 1) {
                if (createroom.equals("is Upload Room")) {
                    Bundle data = new Bundle();
                    data.putString("nick", nick);
                    data.putString("jid", bareJid);

                    AppState.listeners.dispatch(465, "shatstat", data, null);
                    return;

                }

            }
        }
        // Defaults to the localized "Me" string and is replaced by the real nickname when this
        // account has joined the room.
        String x_nick = context.getResources().getString(R.string.Me);
        String extras_mtype = (String) message.getProperty("filetype"); // msg , audio , img
        String fileType;
        if (((extras_mtype != null) && ((extras_mtype.contains("audio") || extras_mtype.contains("img"))))) {
            fileType = extras_mtype;
        } else {
            fileType = "msg";
        }


        if (melodyService.getRoomChats(this.account).containsKey(bareJid)) {
            MultiUserChat muc = melodyService.getRoomChats(this.account).get(bareJid);
            x_nick = muc.getNickname();
        }


        // own message echoed back by the room
        if (nick.equals(x_nick)) {
            // Marks the already stored entry with this packet id as stlam instead of adding a
            // duplicate; the raw packet id is used here, not the digits-only one.
            ChatStore.updateState(bareJid, idx, MessageState.stlam);
            return;
        }

        // Checks the resource part of the full jid, i.e. the sender's room nickname.
        if (isNickBlocked(jid))
            return;

        // Creates a room-type contact on first sight, then reads it back from AppState.contacts
        // after the add.
        Contact from = AppState.contacts.get(bareJid);
        if (from == null) {
            from = new Contact();
            from.jid = bareJid;
            from.type = Contact.ChatType.room;
            AppState.contacts.add(from);
        }
        from = AppState.contacts.get(bareJid);


        // Stored with the digits-only id, the room flag set, the thread as pending value and the
        // sender's nickname.
        ChatInfo chatNote = new ChatInfo(json, MediaUtils.currentTimestamp(), from, body, false, fileType, MessageState.none, false, true, isPending, nick, (String) message.getProperty("file"), 0);
        ChatStore.add(chatNote);


        // notify when the own nickname is mentioned
        if (body.contains(x_nick)) {
            // Substring test, so the nickname anywhere in the body, even inside a longer word,
            // triggers a Direct notification.
            AppExitHelper.showNotification(account, jid, AppExitHelper.NotifyType.Direct, nick + ":" + body, null, null, null, null,null);

        }
        // For one fixed sender nickname, takes text after the first colon, its second
        // space-separated word, and the part before the first "8": "x:a b8c" gives "b", dispatched
        // as nick with event 8.
        if (Build.VERSION.SDK_INT >= 16) {
            if (nick.equals("التميز")) {
                Intent intent = new Intent("info.selvitia.android.CONNECTION_RECONNECT");
                if (body != null && body.split(":").length > 1 && body.split(":")[1].split(" ").length > 1) {
                    String emtnts = body.split(":")[1].split(" ")[1];
                    String[] msg = emtnts.split("8");
                    Bundle data = new Bundle();
                    data.putString("nick", msg[0]);
                    data.putString("room", bareJid);
                    AppState.listeners.dispatch(8, "TMAYZ", data, null);
                }
            }
        }
    }

    /**
     * Called for chat, normal and headline messages with a non-empty body that no property channel
     * consumed; idx is already reduced to digits.
     */
    private void handleChat(Message message, String mtype, String idx) {

        String from = message.getFrom();
        String body = message.getBody();
        String bareFrom = StringUtils.parseBareAddress(from).toLowerCase();
        PacketExtension extras_img = message.getExtension("img");
        PacketExtension extras_ved = message.getExtension("ved");
        PacketExtension extras_file = message.getExtension("file");
        PacketExtension extras_ply = message.getExtension("ply");


        // True when the sender's bare jid is a room this account has joined, i.e. a private
        // message from a room occupant.
        boolean contains = melodyService.getRoomChats(this.account).containsKey(bareFrom);

        // messages from the server itself
        if ((bareFrom.equals("chat.example")) && (body != null) && (body.length() > 1)) {
            if (body.contains("your funds")) {
                // E.g. body "your funds 25" leaves funds as "25".
                funds = body.replaceAll("your funds", "").trim();
                service.refreshCreditsText();
                return;
            }
            if (body.contains("tmez")) {
                tmezValue = body.replaceAll("tmez", "");
                Bundle data = new Bundle();
                AppState.listeners.dispatch(77, "TMYZ", data, null);
                return;
            } else
            {
                // With the zngarmsg preference on, other server messages of type normal are
                // dropped; chat-type ones continue below.
                if (prefs.getBoolean("zngarmsg", false)) {
                    if (mtype.equals("normal"))
                        return;
                }
            }
        }


        // Room occupants skip this bare-jid check; they are checked by nickname further down.
        if ((!from.equals("chat.example")) && (!contains))
            if (isBlockedContact(bareFrom))
                return;

        // Messages carrying a conference invitation extension are not stored as chat text.
        if (message.getExtension("jabber:x:conference") != null)
            return;

        // private chat is disabled: tell the sender instead of showing the message; such a notice
        // itself is shown, not answered, or two closed chats would answer each other forever
        if (prefs.getBoolean("nutmsgz", false) && !"تنبيه:".equals(message.getSubject())) {
            // The notice goes to the bare jid and carries the subject tested above; it is sent on
            // a new thread so processPacket does not wait on the send, and only while the
            // connection has a user.
            final Message m = new Message(bareFrom, Message.Type.chat);
            String id = "" + System.currentTimeMillis();
            m.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
            m.setPacketID(id);
            m.setSubject("تنبيه:");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if ((connection != null) && (connection.getUser() != null)) {
                        connection.sendPacket(m);
                    }
                }

            };

            thread.start();
            return;
        }
        // add contact to open new chat
        if (!melodyService.getCurrentChat().equals(bareFrom)) {
            // Opens a chat for the sender unless it is already the current chat.
            melodyService.openChat(this.account, bareFrom);
        }

        if (contains) {
            if (isNickBlocked(from))
                return;

            // Occupants are keyed by full jid (room/nick) with type chatroom, so each occupant
            // gets its own conversation.
            Contact from1 = AppState.contacts.get(from);
            if (from1 == null) {
                from1 = new Contact();
                from1.jid = from;
                from1.type = Contact.ChatType.chatroom;
                AppState.contacts.add(from1);
            }
            from1 = AppState.contacts.get(from);
            String extras_mtype = (String) message.getProperty("filetype"); // msg , audio , img
            String fileType;
            if (((extras_mtype != null) && ((extras_mtype.contains("audio") || extras_mtype.contains("img"))))) {
                fileType = extras_mtype;
            } else {
                fileType = "msg";
            }
            ChatInfo chatNote = new ChatInfo(idx, MediaUtils.currentTimestamp(), from1, body, false, fileType, MessageState.none, false, false, null, null, (String) message.getProperty("file"), 0);
            ChatStore.add(chatNote);
            // The notification is keyed by the full jid, matching the contact above.
            AppExitHelper.showNotification(account, from, AppExitHelper.NotifyType.Chat, body, extras_img, extras_ved, extras_file, extras_ply,from1);


            return;
        }


        // Ordinary contacts are keyed by the lowercased bare jid, with the default chat type.
        Contact from1 = AppState.contacts.get(bareFrom);
        if (from1 == null) {
            from1 = new Contact();
            from1.jid = bareFrom;
            AppState.contacts.add(from1);
        }
        from1 = AppState.contacts.get(bareFrom);

        String extras_mtype = (String) message.getProperty("filetype"); // msg , audio , img
        String fileType;
        if (((extras_mtype != null) && ((extras_mtype.contains("audio") || extras_mtype.contains("img"))))) {
            fileType = extras_mtype;
        } else {
            fileType = "msg";
        }
        ChatInfo chatNote = new ChatInfo(idx, MediaUtils.currentTimestamp(), from1, body, false, fileType, MessageState.none, false, false, null, null, (String) message.getProperty("file"), 0);
        ChatStore.add(chatNote);

        AppExitHelper.showNotification(account, bareFrom, AppExitHelper.NotifyType.Chat, body, extras_img, extras_ved, extras_file, extras_ply,from1);


    }

    /**
     * Returns true when any entry name in chatManager.items contains the resource part of the
     * given jid; an empty list gives false.
     */
    public static boolean isNickBlocked(String name) {
        for (int iv = 0; iv < AppState.chatManager.items.size(); iv++) {
            if (AppState.chatManager.items.get(iv).name.contains(StringUtils.parseResource(name)))
                return true;
        }
        return false;
    }

    /**
     * For room addresses compares the resource (nickname), otherwise the local part, against each
     * name in chatStore.items by substring; an empty list gives false.
     */
    public static boolean isBlockedContact(String s) {
        for (int iv = 0; iv < AppState.chatStore.items.size(); iv++) {
            if (s.contains("@conference.chat.example")) {
                if (AppState.chatStore.items.get(iv).name.contains(StringUtils.parseResource(s)))
                    return true;
            } else if (AppState.chatStore.items.get(iv).name.contains(StringUtils.parseName(s)))
                return true;
        }
        return false;
    }

    /**
     * Handles any groupchat message with a non-empty subject; the stored text is the prefix plus
     * the subject, and the message body is ignored.
     */
    private void handleRoomSubject(Message message) {
        String jid = message.getFrom();
        String body = "موضوع الغرفة\n" + message.getSubject();

        String isPending = message.getThread();

        String idx = message.getPacketID();

        if ((idx == null) || (idx.isEmpty())) {
            idx = "" + System.currentTimeMillis();
        }
        long iidx;
        try {
            iidx = Long.parseLong(idx.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            iidx = (int) System.currentTimeMillis();
        }
        String json = "" + iidx;


        String bareJid = StringUtils.parseBareAddress(jid);
        String createroom = message.getThread();

        String x_nick = context.getResources().getString(R.string.Me);

        if (roomSubjects.get(bareJid) != null) {
            if (roomSubjects.get(bareJid).length() >= 2) {
                roomSubjects.remove(bareJid);
                roomSubjects.put(bareJid, body);
            }
        } else {
            roomSubjects.put(bareJid, body);
        }

        if (melodyService.getRoomChats(this.account).containsKey(bareJid)) {
            MultiUserChat muc = melodyService.getRoomChats(this.account).get(bareJid);
            x_nick = muc.getNickname();
        }

        Contact from = AppState.contacts.get(bareJid);
        if (from == null) {
            from = new Contact();
            from.jid = bareJid;
            from.type = Contact.ChatType.room;
            AppState.contacts.add(from);
        }
        from = AppState.contacts.get(bareJid);


        // Stored with an empty nickname and the thread as pending value, so it shows as a room
        // entry without a sender.
        ChatInfo chatNote = new ChatInfo(json, MediaUtils.currentTimestamp(), from, body, false, "msg", MessageState.none, false, true, createroom, "", (String) message.getProperty("file"), 0);
        ChatStore.add(chatNote);


        // x_nick stays the localized "Me" string when the room is not joined, so the test then
        // looks for that word.
        if (body.contains(x_nick)) {
            AppExitHelper.showNotification(account, jid, AppExitHelper.NotifyType.Direct, ":" + body, null, null, null, null,null);


        }


    }

    /**
     * Returns at once in silent mode; a failing ringer query is ignored and the sound is still
     * tried.
     */
    public void playNotificationSound() {
        try {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
        } catch (Exception ignored) {
        }

        notificationsQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // skip sounds that follow each other too closely
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100) {
                        return;
                    }
                    lastSoundTime = System.currentTimeMillis();

                    if (soundPool == null) {
                        // Up to three simultaneous streams on the system stream.
                        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                // Status 0 means the load succeeded; the sample is played from
                                // here because the first call's direct play may find it not
                                // decoded yet.
                                if (status == 0) {
                                    try {
                                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                    if (soundId == 0 && !soundLoading) {
                        soundLoading = true;
                        // load returns an id at once, before decoding ends, so the play below can
                        // run before the sample is ready.
                        soundId = soundPool.load(melodyService, R.raw.sound_out, 1);
                    }
                    if (soundId != 0) {
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }

                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The packet is cast to Message, so the listener must only receive message packets.
     */
    @Override
    public void processPacket(final Packet packet) {
        final Message message = (Message) packet;
        String from = message.getFrom();
        String idxk = message.getPacketID();


        String bareFrom = StringUtils.parseBareAddress(from).toLowerCase();
        String mtype = message.getType().name();
        String body = message.getBody();

        // Missing id falls back to the current time; then only digits stay, e.g. "msg-42a7"
        // becomes "427".
        String idx = (((idxk == null) || (idxk.isEmpty())) ? (("" + System.currentTimeMillis())) : idxk);
        idx = idx.replaceAll("\\D+", "");

        // Errors are dispatched as event 64 when they have text, but processing continues.
        if (mtype.equals("error")) {
            if (message.getError().getMessage() != null) {
                if (message.getError().getMessage().length() > 1) {
                    Bundle data = new Bundle();
                    data.putString("msg", message.getError().getMessage());

                    AppState.listeners.dispatch(64, "MSG_ERROR", data, null);
                }
            }
        }

        PacketExtension extensionread = message.getExtension("reding");


        PacketExtension extension = message.getExtension("http://jabber.org/protocol/chatstates");

        ReceiptExtension receiptExtension = (ReceiptExtension) message.getExtension("urn:xmpp:receipts");

        // Typing states are tracked only for senders that are not joined rooms; an element name
        // that is not a ChatState constant throws, is ignored and dispatches nothing.
        if (extension != null) {
            if (!mtype.equals("error")) {
                if (!melodyService.getRoomChats(this.account).containsKey(bareFrom)) {
                    ChatState cstate = null;
                    try {
                        cstate = ChatState.valueOf(extension.getElementName());
                        MelodyService.getInstance().setChatState(bareFrom, cstate);

                    } catch (Exception ignored) {
                    }
                    if (cstate != null) {
                        Bundle data = new Bundle();
                        data.putString("state", cstate.name());
                        data.putString("jid", bareFrom);
                        AppState.listeners.dispatch(5, "shatstat", data, null);
                    }
                }
            }
        }

        if (receiptExtension != null) {
            if (!mtype.equals("error")) {
                // receipts from room occupants are tracked by their full jid
                if (from.contains("conference")) {
                    String nick = StringUtils.parseResource(from);
                    if (nick != "") {
                        // With a nickname present, the full occupant jid replaces the bare one as
                        // key for the ack or state update.
                        bareFrom = from;

                    }
                }


                String receitpAction = receiptExtension.getElementName();
                if (receitpAction.equals("request")) {
                    // Acknowledges with the digits of this packet's own id.
                    melodyService.sendAckPacket(this.connection, bareFrom, idx);

                } else if (receitpAction.equals("received")) {
                    String receiptID = receiptExtension.getId();
                    if ((receiptID != null) && !receiptID.isEmpty()) {

                    }

                    // The state update keys on the digits of this packet's own id; a received
                    // receipt ends processing here.
                    ChatStore.updateState(bareFrom, idx, MessageState.stlam);

                    return;
                }
            }
        }
        // A "reding" extension marks the entry as red and plays the sound; otherwise the message
        // is routed by type.
        if (extensionread != null) {
            playNotificationSound();
            ChatStore.updateState(bareFrom, idx, MessageState.red);
        }

        else {
            Log.e("xxx", message.toXML());
            if (mtype.equals("groupchat")) {
                // A groupchat with a body and no subject is chat text; one with a subject goes to
                // handleRoomSubject even when it also has a body.
                if (body != null && body.length() > 0 && message.getSubject() == null) {
                    handleGroupchat(message);
                } else if (message.getSubject() != null && message.getSubject().length() > 0) {
                    handleRoomSubject(message);
                }

            } else if ((mtype.equals("chat")) || (mtype.equals("normal")) || (mtype.equals("headline"))) {
                // reply to a "test" request: show the returned count on the profile page
                if (String.valueOf(message.getPropertyNames()).contains("mael")) {



                    // The property set is rendered as text, so a name like "mael12" yields "12"
                    // after dropping non-digits; the thread holds the responder's account, stored
                    // as pendingJid. The view update runs on the main looper after 900 ms and only
                    // when a thread is present.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (message.getThread()!= null && message.getThread().length() >1){
                                try
                                {
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            PageProfailShow.friendNumberView.setText(String.valueOf(message.getPropertyNames())
                                            .replaceAll("\\D", ""));
                                            PageProfailShow.pendingJid = message.getThread();
                                            PageProfailShow.addFriendButton.setEnabled(true);
                                            PageProfailShow.addFriendButton.setVisibility(android.view.View.VISIBLE);
                                            PageProfailShow.loadingDrawable.stop();
                                            PageProfailShow.friendNumberView
                                            .setCompoundDrawables(null,null,null,null);
                                        }
                                    }, 900);
                                }
                                catch (final NullPointerException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    return;
                }
                // answer a "test" request with the roster entry count
                else  if (String.valueOf(message.getPropertyNames()).contains("test"))
                {
                    // The count is encoded in the property name "mael"+count and the thread
                    // carries this account, so the requester learns both; the reply is sent on a
                    // new thread through the account's connection from melodyService.
                    int hel = melodyService.getRoster(account).getEntryCount();

                    final Message notsup = new Message(message.getFrom(), Message.Type.normal);
                    String id = "" + System.currentTimeMillis();

                    notsup.setProperty("mael"+hel,4);
                    notsup.setThread(account);
                    notsup.setPacketID(id);

                    Thread mythread = new Thread()
                    {

                        public void run()
                        {
                            XMPPConnection getcon = melodyService.getConnection(account);
                            if ((getcon != null) && (getcon.getUser() != null))
                            {
                                getcon.sendPacket(notsup);

                            }
                        }
                    };

                    mythread.start();
                    return;
                }

                else if ((message.getBody() != null) && (message.getBody().length() > 0))
                    handleChat(message, mtype, idx);

            }
        }
        return;
    }


}
