/*
 * Covers the points economy: raising a room, the shop's balance, buying a name colour, and
 * dropping an expired colour at app start. signInRecording zeroes the static funds field, signs in
 * and records every message the app sends to the server domain. Tests can then assert exactly
 * which commands went out. funds feeds a balance message straight into a new
 * IncomingMessageListener, as if the server had sent it. That message changes the balance the shop
 * and the colour store show and check. While funds are short, the low-credit dialog appears and
 * sent stays empty.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import info.selvitia.android.incoming.IncomingMessageListener;
import info.selvitia.android.nawrs.GoogleAdscolor;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.nawrs.service;
import info.selvitia.android.room.RoomListFragment;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Points: raising a room, the shop, the name colour and its expiry. */
public class PointsTest extends AppTest {
    /**
     * Filled by the listener that signInRecording adds: each entry is a message body, followed by
     * a space and the subject when the message has one.
     */
    private final List<String> sent = new ArrayList<>();

    /** Signs in and records the bodies of what the app sends to the server itself. */
    private String signInRecording() throws Exception {
        // funds is static, so it is reset here; otherwise a balance left by an earlier test would
        // carry over.
        IncomingMessageListener.funds = "0";
        String alice = signIn();
        MelodyService.getInstance().getConnection(alice).addPacketSendingListener(new PacketListener() {
            public void processPacket(Packet p) {
                // Only messages addressed to the bare server domain are recorded; for example, a
                // body "changecolor" with no subject is recorded as "changecolor".
                if ("chat.example".equals(p.getTo()))
                    sent.add(((Message) p).getBody() + (((Message) p).getSubject() == null ? "" : " " + ((Message) p).getSubject()));
            }
        }, new PacketTypeFilter(Message.class));
        return alice;
    }

    /** The server's balance message, as it arrives on the app's connection. */
    private static void funds(String alice, int n) {
        Message m = new Message(alice, Message.Type.chat);
        m.setFrom("chat.example");
        m.setBody("your funds " + n);
        // Hands the message straight to a listener on the app's connection instead of sending it
        // over the network, so the balance changes with no server round trip.
        new IncomingMessageListener(AppDriver.app(), MelodyService.getInstance().getConnection(alice), alice)
                .processPacket(m);
        // Lets the screens refresh after the balance changes.
        AppDriver.run(100);
    }

    /**
     * Presses a button on the newest dialog and lets its handlers run.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.run(100);
    }

    private static String credits(Activity shop) {
        return ((TextView) shop.findViewById(R.id.shop_credits)).getText().toString();
    }

    @Test
    public void raisingARoomNeedsPointsAndTheLowCreditDialogLeadsToTheShop() throws Exception {
        String alice = signInRecording();
        XMPPConnection carol = peer(newUser("c"));
        String name = "pts" + System.currentTimeMillis();
        MultiUserChat room = new MultiUserChat(carol, name + "@conference.chat.example");
        room.join("carol");
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        // Cleared so position() returns -1 until this main screen builds a fresh adapter, not one
        // left by an earlier test.
        RoomListFragment.roomAdapter = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the room list to include carol's room.
        assertTrue("room listed", AppDriver.waitFor(() -> position(name) >= 0, 15000));
        // Only a parent for getView: the row is inflated straight from the adapter, not from the
        // fragment's list.
        ListView list = new ListView(main);

        // The room row's upload button asks to raise the room; the first OK confirms the request.
        RoomListFragment.roomAdapter.getView(position(name), null, list).findViewById(R.id.upload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // With zero funds the app shows the low-credit dialog instead of sending a command.
        assertEquals(main.getString(R.string.Lowcredit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // OK on the low-credit dialog opens the shop.
        press(DialogInterface.BUTTON_POSITIVE);
        Activity shop = AppDriver.next();
        assertEquals(service.class, shop.getClass());
        assertEquals(shop.getString(R.string.shop_balance, "0"), credits(shop));
        // No command reached the server while funds were short.
        assertTrue(sent.isEmpty());

        // 1600 is enough this time, and the shop's balance line shows it straight away.
        funds(alice, 1600);
        assertEquals(shop.getString(R.string.shop_balance, "1600"), credits(shop));
        RoomListFragment.roomAdapter.getView(position(name), null, list).findViewById(R.id.upload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.UPLOADROOMMSG), ShadowToast.getTextOfLatestToast());
        // The whole recorded list must equal this text, so the raise command is the only one sent.
        assertEquals("[uploadesasf " + name + ", nkats]", sent.toString());
    }

    /**
     * Returns the adapter index of the first room whose JID starts with name followed by '@', or
     * -1 when the adapter is null or holds no such room. The '@' stops "pts1" from matching
     * "pts12@...".
     */
    private static int position(String name) {
        if (RoomListFragment.roomAdapter == null)
            return -1;
        for (int i = 0; i < RoomListFragment.roomAdapter.getCount(); i++) {
            if (RoomListFragment.roomAdapter.getItem(i).jid.startsWith(name + "@"))
                return i;
        }
        return -1;
    }

    @Test
    public void theNameColourIsBoughtFromTheShopForEachTiersPoints() throws Exception {
        String alice = signInRecording();
        // The shop is built directly; its colours button opens the colour store.
        Activity shop = Robolectric.buildActivity(service.class).setup().get();
        shop.findViewById(R.id.shop_colors).performClick();
        Activity store = AppDriver.next();
        assertEquals(GoogleAdscolor.class, store.getClass());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(store);

        // With zero funds the 1000-point tier shows low credit, and OK on that dialog leads back
        // to the shop.
        store.findViewById(R.id.color_id_red).performClick();             // GREY, 1000 points
        assertEquals(store.getString(R.string.Lowcredit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(service.class, AppDriver.next().getClass());

        // 1200 covers the 1000-point tier but not the 1500-point one.
        funds(alice, 1200);
        store.findViewById(R.id.color_id_blue).performClick();            // Deep_purple, 1500 points
        assertEquals(store.getString(R.string.Lowcredit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // "@" is the default, so a refused purchase leaves the colour unset.
        assertEquals("@", prefs.getString("msgcolornew", "@"));
        store.findViewById(R.id.color_id_red).performClick();
        assertEquals(store.getString(R.string.Colorchangedsuccessfully), ShadowToast.getTextOfLatestToast());
        // The stored value is the colour name, a slash, then an expiry date; only the name part is
        // checked.
        assertTrue(prefs.getString("msgcolornew", "@").startsWith("GREY/"));
        // The 1000-point purchase sent a single body, "changecolor", with no subject.
        assertEquals("[changecolor]", sent.toString());

        // 1500 now covers the top tier, whose purchase sends its own command.
        funds(alice, 1500);
        store.findViewById(R.id.color_id_star).performClick();            // Dark_Red, 1500 points
        assertTrue(prefs.getString("msgcolornew", "@").startsWith("Dark_Red/"));
        assertEquals("[changecolor, changecolor1500]", sent.toString());
    }

    @Test
    public void atAppStartAnExpiredColourIsDroppedAndACurrentOneKept() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
        // A colour whose date has passed; onCreate is called again to run the start-up check.
        prefs.edit().putString("msgcolornew", "GREY/01:31:2000").apply();
        ((MeloDyTalkApp) AppDriver.app()).onCreate();
        // The expired colour is reset to "@".
        assertEquals("@", prefs.getString("msgcolornew", null));
        // Today's date in the month:day:year form that the stored value uses.
        String today = new java.text.SimpleDateFormat("MM:dd:yyyy", java.util.Locale.US).format(new java.util.Date());
        prefs.edit().putString("msgcolornew", "Pink/" + today).apply();
        ((MeloDyTalkApp) AppDriver.app()).onCreate();
        // A colour dated today is still current, so it is kept.
        assertEquals("Pink/" + today, prefs.getString("msgcolornew", null));
    }
}
