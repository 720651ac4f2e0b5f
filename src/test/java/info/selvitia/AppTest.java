package info.selvitia;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;

import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app against the local servers (stubs/servers.sh): fresh users
 * registered on the XMPP server for each test, peers as plain Smack clients, and the app signed in
 * the way its sign-in screen leaves it (an enabled account row, the service started).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final AtomicInteger users = new AtomicInteger();
    protected final List<XMPPConnection> peers = new ArrayList<>();

    /** Registers a new user (password "secret") and returns its bare JID. */
    protected static String newUser(String prefix) throws XMPPException {
        String name = prefix + System.currentTimeMillis() % 100000000 + "x" + users.incrementAndGet();
        XMPPConnection c = new XMPPConnection(config());
        c.connect();
        try {
            new AccountManager(c).createAccount(name, "secret");
        } finally {
            c.disconnect();
        }
        return name + "@chat.example";
    }

    protected static ConnectionConfiguration config() {
        ConnectionConfiguration config = new ConnectionConfiguration("chat.example", 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        return config;
    }

    /** A plain XMPP client logged in as jid (resource "peer"), available. */
    protected XMPPConnection peer(String jid) throws XMPPException {
        XMPPConnection c = new XMPPConnection(config());
        c.connect();
        c.login(jid.substring(0, jid.indexOf('@')), "secret", "peer");
        c.sendPacket(new Presence(Presence.Type.available));
        peers.add(c);
        return c;
    }

    /** Stores an enabled account row as the sign-in screen does. */
    protected static void storeAccount(String jid, String password) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("password", password);
        values.put("host", "");
        values.put("port", 5222);
        values.put("enabled", "1");
        AppDriver.app().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
    }

    /** Signs the app in as a new user and waits until its service is logged in; returns the JID. */
    protected String signIn() throws XMPPException {
        String jid = newUser("a");
        storeAccount(jid, "secret");
        AppDriver.app().startService(new Intent(AppDriver.app(), MelodyService.class));
        assertTrue("signed in", AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
        return jid;
    }

    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The user has allowed what the app asks for (StartTest covers the refusal). */
    @Before
    public void grantPermissions() {
        shadowOf(AppDriver.app()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopApp() {
        MelodyService.getInstance().disconnect();
        AppDriver.stopServices();
        for (XMPPConnection c : peers) {
            c.disconnect();
        }
    }
}
