package info.selvitia.android.nawrs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.ConferenceEntry;
import info.selvitia.android.StatusIconProvider;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.format.TextLoader;
import info.selvitia.android.incoming.IncomingMessageListener;
import info.selvitia.android.incoming.MucParticipantListener;
import info.selvitia.android.incoming.PingResponder;
import info.selvitia.android.incoming.RosterPresenceListener;
import info.selvitia.android.roster.chatlist.ChatItem;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Version;
import org.xmlpull.v1.XmlPullParser;

import other.melody.xmpp.packet.Ping;
import other.melody.xmpp.packet.ReceiptExtension;

/**
 * The XMPP engine and process singleton. initialize() makes the one instance that holds all state,
 * attached to the application context; the object Android creates for startService only marks
 * the service as started and has the singleton connect the enabled accounts.
 */
public class MelodyService extends Service {
    private static final String UPDATE = "info.selvitia.android.UPDATE";
    private static final String CAPS_NS = "http://jabber.org/protocol/caps";

    private static MelodyService instance;
    /** Bare JID of the signed-in account, "" until one is known. */
    public static String currentAccount = "";

    public Map<String, XMPPConnection> connections = new Hashtable<String, XMPPConnection>();
    public Presence pendingPresence;
    public boolean presencePending;

    private boolean started;
    private volatile boolean connecting;
    private String activeChat = "me";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Map<String, MultiUserChat>> roomChats = new Hashtable<String, Map<String, MultiUserChat>>();
    private final Map<String, Map<String, ConferenceEntry>> joinedRooms = new Hashtable<String, Map<String, ConferenceEntry>>();
    private final Map<String, Map<String, List<ChatInfo>>> messages = new Hashtable<String, Map<String, List<ChatInfo>>>();
    private final Map<String, ChatState> chatStates = new Hashtable<String, ChatState>();
    private final Hashtable<String, Bitmap> avatarCache = new Hashtable<String, Bitmap>();
    private StatusIconProvider statusIconProvider;
    private TextLoader textLoader;

    /** Called first in MeloDyTalkApp.onCreate, before AppState exists. */
    public static void initialize() {
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("ping", "urn:xmpp:ping", new Ping.Provider());
        ReceiptExtension.Provider receipts = new ReceiptExtension.Provider();
        providers.addExtensionProvider("request", "urn:xmpp:receipts", receipts);
        providers.addExtensionProvider("received", "urn:xmpp:receipts", receipts);
        providers.addExtensionProvider("c", CAPS_NS, new Caps(null));
        currentAccount = "";
        instance = new MelodyService();
        instance.attachBaseContext(MeloDyTalkApp.getContext());
    }

    public static MelodyService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getInstance().started = true;
        if (!getInstance().isConnected())
            getInstance().connectAccounts(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!getInstance().isConnected())
            getInstance().connectAccounts(false);
        else // MainActivity starts the service after its friends tab listens: the roster is in
            AppState.listeners.dispatch(128, "CONTACT_UPDATED", new Bundle(), null);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getInstance().started = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Logs in every enabled account row, one after the other, on a background thread; dropFirst
     * closes the current connections before. Does nothing while such a run is going on.
     */
    private synchronized void connectAccounts(final boolean dropFirst) {
        if (connecting)
            return;
        connecting = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    if (dropFirst)
                        disconnect();
                    List<String[]> rows = new ArrayList<String[]>();
                    Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI,
                            new String[]{"jid", "password", "host", "port"}, "enabled = ?", new String[]{"1"}, null);
                    if (cursor != null) {
                        while (cursor.moveToNext())
                            rows.add(new String[]{cursor.getString(0).trim(), cursor.getString(1),
                                    cursor.getString(2), "" + cursor.getInt(3)});
                        cursor.close();
                    }
                    for (String[] row : rows) {
                        if (!isAccountOnline(row[0]))
                            login(row[0], row[1], row[2], Integer.parseInt(row[3]));
                    }
                } finally {
                    connecting = false;
                }
            }
        }.start();
    }

    private void login(String account, String password, String host, int port) {
        WelcomeActivity.showLoadingText(this, "جاري الاتصال بالخادم");
        String domain = StringUtils.parseServer(account);
        ConnectionConfiguration config = new ConnectionConfiguration(host == null || host.length() == 0 ? domain : host,
                port > 0 ? port : 5222, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        final XMPPConnection conn = new XMPPConnection(config);
        try {
            conn.connect();
            conn.addPacketListener(new IncomingMessageListener(this, conn, account), new PacketTypeFilter(Message.class));
            conn.addPacketListener(new PingResponder(conn), new PacketTypeFilter(Ping.class));
            conn.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Version version = new Version();
                    version.setType(IQ.Type.RESULT);
                    version.setName("MeloDyTalk");
                    version.setVersion("1.0");
                    version.setOs("Android");
                    version.setTo(packet.getFrom());
                    version.setPacketID(packet.getPacketID());
                    conn.sendPacket(version);
                }
            }, new AndFilter(new PacketTypeFilter(Version.class), new IQTypeFilter(IQ.Type.GET)));
            final RosterPresenceListener rosterListener = new RosterPresenceListener(account);
            // A subscription request is shown as a friend request (the roster is set to manual
            // below, so the user answers it: setRosterEntry); Smack tells no RosterListener of it.
            conn.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    if (((Presence) packet).getType() == Presence.Type.subscribe)
                        rosterListener.presenceChanged((Presence) packet);
                }
            }, new PacketTypeFilter(Presence.class));
            conn.addPacketInterceptor(new PacketInterceptor() {
                @Override
                public void interceptPacket(Packet packet) {
                    if (packet.getExtension("c", CAPS_NS) == null)
                        packet.addExtension(new Caps("http://chat.example/caps"));
                }
            }, new PacketTypeFilter(Presence.class));
            conn.login(StringUtils.parseName(account), password, "MeloDyTalk");
            // Added after login: the server may end the stream after refusing credentials, which
            // is reported through showError, not as a closed connection.
            conn.addConnectionListener(new ConnectionListener() {
                public void connectionClosed() {
                }

                public void connectionClosedOnError(Exception e) {
                    sendBroadcast(new Intent("info.selvitia.android.CONNECTION_CLOSED").putExtra("msg", e.getMessage()));
                    sendBroadcast(new Intent(UPDATE));
                }

                public void reconnectingIn(int seconds) {
                }

                public void reconnectionSuccessful() {
                }

                public void reconnectionFailed(Exception e) {
                }
            });
            conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
            conn.getRoster().addRosterListener(rosterListener);
            connections.put(account, conn);
            currentAccount = account;
            applyStatus(PreferenceManager.getDefaultSharedPreferences(this).getString("currentStatus", null));
            post(new Runnable() {
                @Override
                public void run() {
                    WelcomeActivity.setButtonText(MelodyService.this, "متصل");
                    MainActivity.updateStatusIcon();
                }
            });
            sendBroadcast(new Intent(UPDATE));
            AppState.listeners.dispatch(128, "CONTACT_UPDATED", new Bundle(), null); // the roster is in
        } catch (Exception e) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
            String message = String.valueOf(e.getMessage());
            // Smack 3.2.1 reports a server's SASL <failure/> (wrong password, unknown user) as
            // "SASL authentication PLAIN failed: ..."; WelcomeActivity shows "401" as such.
            if (message.startsWith("SASL authentication "))
                message = "not-authorized(401)";
            WelcomeActivity.showError(account, message);
            sendBroadcast(new Intent("info.selvitia.android.ERROR").putExtra("error", message));
        }
    }

    /** After WelcomeActivity has shown a failed login: drop what is left of that account's connection. */
    public void onLoginFailed(String account) {
        disconnect(account);
    }

    public XMPPConnection getConnection(String account) {
        return connections.get(account);
    }

    private static boolean online(XMPPConnection conn) {
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    public boolean isConnected() {
        return online(getConnection(currentAccount));
    }

    public boolean isAccountOnline(String account) {
        return online(getConnection(account));
    }

    /** Drops the current connections and logs in the enabled accounts again. */
    public void reconnect() {
        connectAccounts(true);
    }

    public void disconnect() {
        for (String account : new ArrayList<String>(connections.keySet()))
            disconnect(account);
    }

    /** Sends unavailable, closes the account's connection and forgets its rooms. */
    public void disconnect(String account) {
        XMPPConnection conn = connections.get(account);
        if (conn != null) {
            try {
                // still listed: the roster listener looks it up for Smack's offline presences
                conn.disconnect(new Presence(Presence.Type.unavailable));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connections.remove(account);
        Map<String, MultiUserChat> rooms = roomChats.remove(account);
        if (rooms != null)
            for (String room : rooms.keySet())
                MucParticipantListener.joinedRooms.remove(room);
        joinedRooms.remove(account);
    }

    /** Before login: takes the account from the first enabled row, so the title can show it. */
    public void refreshState() {
        if (currentAccount.length() == 0) {
            Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, new String[]{"jid"},
                    "enabled = ?", new String[]{"1"}, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    currentAccount = cursor.getString(0).trim();
                cursor.close();
            }
        }
        sendBroadcast(new Intent(UPDATE));
    }

    public Roster getRoster(String account) {
        XMPPConnection conn = getConnection(account);
        return conn == null ? null : conn.getRoster();
    }

    /**
     * A room occupant's (room@conference.../nick) presence from the room, anyone else's from the
     * roster; unavailable when none is known.
     */
    public Presence getPresence(String account, String jid) {
        Presence presence = null;
        MultiUserChat muc = getRoomChats(account).get(StringUtils.parseBareAddress(jid));
        if (muc != null && StringUtils.parseResource(jid).length() > 0) {
            presence = muc.getOccupantPresence(jid);
        } else {
            Roster roster = getRoster(account);
            if (roster != null)
                presence = roster.getPresence(jid);
        }
        return presence != null ? presence : new Presence(Presence.Type.unavailable);
    }

    public String getStatusText(String account, String jid) {
        return getPresence(account, jid).getStatus();
    }

    public String getFullJid(String account, String jid) {
        String from = getPresence(account, jid).getFrom();
        return from != null ? from : jid;
    }

    /** The stored avatar file of jid, or "" when there is none. */
    public String getContactImage(String account, String jid) {
        String path = AppPaths.avatarDir + "/" + jid.replace("/", "%");
        return new File(path).exists() ? path : "";
    }

    /** The node of the entity-caps element of jid's presence, or null. */
    public String getCapsNode(String account, String jid) {
        PacketExtension caps = getPresence(account, jid).getExtension("c", CAPS_NS);
        return caps instanceof Caps ? ((Caps) caps).node : null;
    }

    /** 1 available, 2 xa, 3 away, 4 chat, 5 dnd, 6 unavailable. */
    public static int getStatusCode(Presence presence) {
        if (!presence.isAvailable())
            return 6;
        Presence.Mode mode = presence.getMode();
        return new RosterPresenceListener(currentAccount).toStatusCode(mode == null ? Presence.Mode.available : mode);
    }

    /**
     * Adds jid to the roster or renames it, and asks for its presence; also lets jid see ours,
     * which accepts jid's friend request when there is one.
     */
    public void setRosterEntry(String account, String jid, String name, String group) {
        Roster roster = getRoster(account);
        if (roster == null)
            return;
        try {
            roster.createEntry(jid, name, group == null || group.length() == 0 ? null : new String[]{group});
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(jid);
            getConnection(account).sendPacket(subscribed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeRosterEntry(String account, String jid) {
        Roster roster = getRoster(account);
        RosterEntry entry = roster == null ? null : roster.getEntry(jid);
        if (entry == null)
            return;
        try {
            roster.removeEntry(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends the presence when the account is online, else keeps it as pendingPresence. */
    public void sendPresence(String account, String status, String mode, int priority) {
        Presence presence = new Presence(Presence.Type.available, status, priority, Presence.Mode.valueOf(mode));
        XMPPConnection conn = getConnection(account);
        if (online(conn)) {
            conn.sendPacket(presence);
        } else {
            pendingPresence = presence;
            presencePending = true;
        }
    }

    public void updatePresence(String status, String mode, int priority) {
        sendPresence(currentAccount, status, mode, priority);
    }

    /** Sends status with the saved mode. */
    public void applyStatus(String status) {
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("currentMode", "available");
        sendPresence(currentAccount, status, mode, 0);
    }

    public void savePreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else
            editor.putString(key, String.valueOf(value));
        editor.apply();
        // the status dialog saves the chosen mode: the main screen's icon follows it
        if (key.equals("currentMode"))
            MainActivity.updateStatusIcon();
    }

    private static <V> Map<String, V> forAccount(Map<String, Map<String, V>> maps, String account) {
        synchronized (maps) {
            Map<String, V> map = maps.get(account);
            if (map == null) {
                map = new Hashtable<String, V>();
                maps.put(account, map);
            }
            return map;
        }
    }

    /** Room JID to its MultiUserChat. */
    public Map<String, MultiUserChat> getRoomChats(String account) {
        return forAccount(roomChats, account);
    }

    /** Room JID to what its join used; a key means "joined". */
    public Map<String, ConferenceEntry> getJoinedRooms(String account) {
        return forAccount(joinedRooms, account);
    }

    /** Rooms whose own join has been seen. */
    public Hashtable<String, String> getOnlineRooms(String account) {
        return MucParticipantListener.joinedRooms;
    }

    public void leaveRoom(String account, String roomJid) {
        MultiUserChat muc = getRoomChats(account).remove(roomJid);
        if (muc != null && muc.isJoined())
            muc.leave();
        getJoinedRooms(account).remove(roomJid);
        MucParticipantListener.joinedRooms.remove(roomJid);
    }

    /** The messages of one chat, in memory; an empty list is made for a new chat. */
    public List<ChatInfo> getMessages(String account, String jid) {
        Map<String, List<ChatInfo>> chats = forAccount(messages, account);
        synchronized (chats) {
            List<ChatInfo> list = chats.get(jid);
            if (list == null) {
                list = new ArrayList<ChatInfo>();
                chats.put(jid, list);
            }
            return list;
        }
    }

    public void setMessages(String account, String jid, List<ChatInfo> list) {
        forAccount(messages, account).put(jid, list);
    }

    public void removeChat(String account, String jid) {
        forAccount(messages, account).remove(jid);
    }

    /** The chat on screen; "me" when none is. */
    public String getCurrentChat() {
        return activeChat;
    }

    public void setActiveChat(String jid) {
        activeChat = jid == null ? "me" : jid;
    }

    /** Puts jid in the chats list (AppState.account) when it is not there yet. */
    public void openChat(String account, final String jid) {
        post(new Runnable() {
            @Override
            public void run() {
                if (AppState.account.get(jid) != null)
                    return;
                ChatItem item = new ChatItem();
                item.jid = jid;
                if (!jid.contains("conference"))
                    item.type = ChatItem.ContactType.user;
                else
                    item.type = StringUtils.parseResource(jid).length() == 0 ? ChatItem.ContactType.room
                            : ChatItem.ContactType.chatroom;
                item.name = MeloDyTalkApp.resolveContactName(AppState.contacts.get(jid), jid);
                AppState.account.items.add(item);
                AppState.account.byJid.put(jid, item);
            }
        });
    }

    public void setChatState(String jid, ChatState state) {
        chatStates.put(jid, state);
    }

    /** Sends an uploaded file to the chat of msg: body and property "file" = remoteName, "filetype" = type. */
    public void sendFileMessage(ChatInfo msg, String remoteName, String type) {
        Message message = new Message(msg.getAccount().jid, Message.Type.chat);
        message.setPacketID(msg.getJid());
        message.setBody(remoteName);
        message.setProperty("file", remoteName);
        message.setProperty("filetype", type);
        message.addExtension(new ReceiptExtension("request", null));
        XMPPConnection conn = getConnection(currentAccount);
        if (online(conn))
            conn.sendPacket(message);
    }

    /** Delivery receipt for message id; it carries the same id, which the peer matches. */
    public void sendAckPacket(XMPPConnection conn, String to, String id) {
        Message ack = new Message(to);
        ack.setPacketID(id);
        ack.addExtension(new ReceiptExtension("received", id));
        if (online(conn))
            conn.sendPacket(ack);
    }

    /** Runs r on the main thread. */
    public void post(Runnable r) {
        handler.post(r);
    }

    public static TextLoader getTextLoader(Context context) {
        if (instance.textLoader == null)
            instance.textLoader = new TextLoader(context);
        return instance.textLoader;
    }

    public StatusIconProvider getStatusIconProvider() {
        if (statusIconProvider == null)
            statusIconProvider = new StatusIconProvider(this);
        return statusIconProvider;
    }

    public Hashtable<String, Bitmap> getAvatarCache() {
        return avatarCache;
    }

    public void refreshAvatarCache() {
        avatarCache.clear();
    }

    /**
     * XEP-0115 caps element: added to every own presence (node http://chat.example/caps, which
     * PageProfailShow looks for) and, as provider, parsed from others' presences for getCapsNode.
     */
    private static class Caps implements PacketExtension, PacketExtensionProvider {
        final String node;

        Caps(String node) {
            this.node = node;
        }

        public String getElementName() {
            return "c";
        }

        public String getNamespace() {
            return CAPS_NS;
        }

        public String toXML() {
            return "<c xmlns='" + CAPS_NS + "' node='" + StringUtils.escapeForXML(node) + "' ver='1.0'/>";
        }

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Caps caps = new Caps(parser.getAttributeValue("", "node"));
            while (!(parser.getEventType() == XmlPullParser.END_TAG && "c".equals(parser.getName())))
                parser.next();
            return caps;
        }
    }
}
