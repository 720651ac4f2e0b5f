package info.selvitia;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.RosterFragment;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.robolectric.Robolectric;

/** Base of the tests that need the app signed in (as alice) with a friend, bob, on the server. */
public abstract class FriendTest extends AppTest {
    protected String alice;
    protected String bobJid;
    protected XMPPConnection bob;

    /** Makes alice and bob friends both ways (as plain clients), then signs the app in as alice. */
    protected void signInWithFriend() throws XMPPException {
        alice = newUser("a");
        bobJid = newUser("b");
        bob = befriend(bobJid, "bob");
        storeAccount(alice, "secret");
        AppDriver.app().startService(new Intent(AppDriver.app(), MelodyService.class));
        assertTrue("signed in", AppDriver.waitFor(() -> MelodyService.getInstance().isConnected(), 15000));
    }

    /** Makes alice and a user friends both ways (as plain clients); returns the user's client, online. */
    protected XMPPConnection befriend(String jid, String name) throws XMPPException {
        XMPPConnection friend = peer(jid);
        XMPPConnection setup = new XMPPConnection(config());
        setup.connect();
        setup.login(alice.substring(0, alice.indexOf('@')), "secret", "setup");
        setup.sendPacket(new Presence(Presence.Type.available));
        friend.getRoster().createEntry(alice, "alice", null);
        setup.getRoster().createEntry(jid, name, null);
        assertTrue("friends", AppDriver.waitFor(
                () -> friend.getRoster().getEntry(alice).getType() == RosterPacket.ItemType.both, 10000));
        setup.disconnect();
        return friend;
    }

    protected static MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(300);
        return main;
    }

    protected static RosterFragment rosterFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RosterFragment) {
                return (RosterFragment) f;
            }
        }
        throw new AssertionError("no friends tab");
    }

    /** The rows of the friends list, each with its texts. */
    protected static List<View> rosterRows(MainActivity main) {
        ViewGroup list = rosterFragment(main).getView().findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The row of the friends list that shows text, or null. */
    protected static View rosterRow(MainActivity main, String text) {
        for (View row : rosterRows(main)) {
            if (AppDriver.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }
}
