/*
 * Drives the contact profile page against a live chat server through peer connections. Each test
 * signs in the app's account, prepares a peer (vCard, presence carrying an entity-caps element,
 * automatic replies), then opens PageProfailShow for that peer's address and polls until the
 * fields fill. APP_CAPS and actLikeTheApp make a peer answer the page's version and friend-count
 * requests the way another copy of the app does. The text and png helpers are shared, and png is
 * also used by RoomChatTest. AppTest supplies signIn, newUser and peer, and AppDriver runs the
 * main looper for the given time or until a condition holds.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import info.selvitia.android.MemberAdapter.profail.PageProfailShow;
import info.selvitia.android.incoming.IncomingMessageListener;
import info.selvitia.android.nawrs.MelodyService;

import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import info.selvitia.android.nawrs.AddRoomDialog;
import info.selvitia.android.nawrs.MainActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile page of a contact and of a room occupant. */
public class ProfileTest extends AppTest {

    /** The entity-caps element this app's clients put in their presence. */
    static final PacketExtension APP_CAPS = new PacketExtension() {
        public String getElementName() {
            return "c";
        }

        public String getNamespace() {
            return "http://jabber.org/protocol/caps";
        }

        // toXML gives the exact element Smack writes into any presence this extension is added to,
        // whether that is the direct presence below or every room presence through an interceptor.
        public String toXML() {
            return "<c xmlns='http://jabber.org/protocol/caps' hash='sha-1' node='http://chat.example/caps' ver='1'/>";
        }
    };

    /** Makes the peer answer like another copy of the app: software version and friend count. */
    static void actLikeTheApp(final XMPPConnection peer, final int friends) {
        // A null filter makes the listener see every packet the peer receives. Only a version
        // query and a message carrying the "test" property get an answer; all else is ignored.
        peer.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // Answers an XEP-0092 software-version query. Keeping the request's packet ID and
                // addressing the reply to the sender lets the requester match it. "Peer" and "2.5"
                // are why both tests expect the version field to start with "Peer\n2.5".
                if (packet instanceof Version && ((IQ) packet).getType() == IQ.Type.GET) {
                    Version v = new Version();
                    v.setType(IQ.Type.RESULT);
                    v.setName("Peer");
                    v.setVersion("2.5");
                    v.setTo(packet.getFrom());
                    v.setPacketID(packet.getPacketID());
                    peer.sendPacket(v);
                } else if (packet instanceof Message && packet.getProperty("test") != null) {
                    Message reply = new Message(packet.getFrom(), Message.Type.normal);
                    reply.setProperty("mael" + friends, 4);
                    // parseBareAddress drops the resource, so the thread is the peer's bare
                    // address. The app's own reply is later checked for the same shape.
                    reply.setThread(org.jivesoftware.smack.util.StringUtils.parseBareAddress(peer.getUser()));
                    peer.sendPacket(reply);
                }
            }
        }, null);
    }

    @Test
    public void bobsPageShowsCardPresenceVersionFriendCountAndSparkles() throws Exception {
        String alice = signIn();
        String bob = newUser("b");
        XMPPConnection bobClient = peer(bob);
        VCard card = new VCard();
        card.setNickName("Bobby");
        card.setField("DESC", "likes tea");
        card.setAvatar(png());
        card.save(bobClient);
        actLikeTheApp(bobClient, 7);
        // Available presence with status text "at work", priority 0 and mode away, matching the
        // status title and away icon asserted below.
        Presence presence = new Presence(Presence.Type.available, "at work", 0, Presence.Mode.away);
        presence.addExtension(APP_CAPS);
        bobClient.sendPacket(presence);
        // Adds bob to alice's roster. The page is opened only after the service reports bob
        // available, so the presence fields have data when it renders.
        MelodyService.getInstance().setRosterEntry(alice, bob, "bob", "");
        assertTrue(AppDriver.waitFor(() -> MelodyService.getInstance().getPresence(alice, bob).isAvailable(), 10000));

        // setup() takes the activity through create, start and resume. The "jid" extra names whose
        // profile is shown.
        ActivityController<PageProfailShow> controller = Robolectric.buildActivity(PageProfailShow.class,
                new Intent().putExtra("jid", bob)).setup();
        PageProfailShow page = controller.get();
        TextView count = page.findViewById(R.id.frindnumber);
        View add = page.findViewById(R.id.addfrind);
        // The card, the version reply and the friend-count reply arrive separately and
        // asynchronously, so all three are polled together for up to 15 s.
        assertTrue("card, version and count shown", AppDriver.waitFor(() -> "7".equals(count.getText().toString())
                && "Bobby".equals(text(page, R.id.myname)) && text(page, R.id.version).startsWith("Peer\n2.5"), 15000));
        assertEquals("likes tea", text(page, R.id.frommy));
        assertEquals("نص الحالة: at work", text(page, R.id.status_title));
        assertEquals(page.getString(R.string.away), text(page, R.id.status_icon));
        // The resource field shows the resource part of bob's connection address. trim() drops
        // padding around it.
        assertEquals("peer", text(page, R.id.resource).trim());
        assertEquals(View.VISIBLE, add.getVisibility());
        // Loading the card also stores its avatar in the avatar directory, in a file named by
        // bob's bare address.
        assertTrue(new java.io.File(info.selvitia.android.AppPaths.avatarDir + "/" + bob).exists());

        // bob is already a friend: adding him again is refused
        add.performClick();
        // Runs the looper long enough for the refusal to reach the UI, which leaves the add button
        // disabled.
        AppDriver.run(300);
        assertTrue(!add.isEnabled());

        page.findViewById(R.id.copyver).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the version field's full text on the clipboard unchanged and confirms with
        // a toast.
        assertEquals(text(page, R.id.version), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ الجهاز", ShadowToast.getTextOfLatestToast());

        // bob's copy of the app asks alice's for her friend count: one friend, bob
        PacketCollector answers = bobClient.createPacketCollector(new PacketTypeFilter(Message.class));
        Message ask = new Message(alice, Message.Type.normal);
        // Here the app is the side answering. Alice's roster holds only bob, so its reply carries
        // the single property "mael1", and its thread is alice's address.
        ask.setProperty("test", 5);
        bobClient.sendPacket(ask);
        // nextResult returns null after 5 s without an answer, which makes the next line throw and
        // the test fail.
        Message answer = (Message) answers.nextResult(5000);
        assertEquals("[mael1]", answer.getPropertyNames().toString());
        assertEquals(alice, answer.getThread());

        // the server's answer to the page's "tmez" request, after a pause (the full-screen photo)
        controller.pause().resume();
        // A chat message from the server's domain whose body starts with "tmez" is fed straight to
        // a fresh listener for alice's connection, bypassing the network. The page then shows the
        // rest of the body.
        Message tmez = new Message(alice, Message.Type.chat);
        tmez.setFrom("chat.example");
        tmez.setBody("tmez عضو مميز");
        new IncomingMessageListener(AppDriver.app(), MelodyService.getInstance().getConnection(alice), alice)
                .processPacket(tmez);
        AppDriver.run(300);
        assertEquals("عضو مميز", text(page, R.id.altmez).trim());
    }

    @Test
    public void aRoomOccupantsPageShowsRankAndVersionAndAddsTheFriend() throws Exception {
        String alice = signIn();
        String carol = newUser("c");
        XMPPConnection carolClient = peer(carol);
        // The interceptor adds the caps element to every presence carol sends, including her
        // room-join presence, so her occupant presence marks her as an app client.
        carolClient.addPacketInterceptor(new PacketInterceptor() {
            public void interceptPacket(Packet packet) {
                packet.addExtension(APP_CAPS);
            }
        }, new PacketTypeFilter(Presence.class));
        actLikeTheApp(carolClient, 3);
        // the main screen's room list is loaded before carol makes the room, so the name is new to it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(1000);
        // The timestamp suffix keeps the room name unique on a shared server across runs.
        String name = "prof" + System.currentTimeMillis();
        String room = name + "@conference.chat.example";
        MultiUserChat carolRoom = new MultiUserChat(carolClient, room);
        carolRoom.join("carol");
        // Submitting an empty form accepts the default configuration, which unlocks a newly
        // created room (an XEP-0045 instant room).
        carolRoom.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));

        // the app joins through its add-room dialog, then carol speaks
        AddRoomDialog.showAddRoomDialog(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        // Waits until the service records the room as joined. AppDriver.follow then returns the
        // chat screen that the main activity started.
        assertTrue("joined", AppDriver.waitFor(() -> MelodyService.getInstance().getJoinedRooms(alice).containsKey(room), 15000));
        Activity chat = AppDriver.follow(main, 500);
        carolRoom.sendMessage("hello room");
        ListView list = chat.findViewById(R.id.chat_list);
        // Waits until every row is laid out as a child of the list, so the last child is carol's
        // message and its avatar can be clicked.
        assertTrue(AppDriver.waitFor(() -> list.getCount() > 0 && list.getChildCount() == list.getCount(), 10000));
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.avater).performClick();
        Activity page = AppDriver.next();
        assertEquals(PageProfailShow.class, page.getClass());

        // The friend count 3 comes from actLikeTheApp(carolClient, 3) above.
        assertTrue("rank, version and count shown", AppDriver.waitFor(() -> "3".equals(text(page, R.id.frindnumber))
                && text(page, R.id.version).startsWith("Peer\n2.5"), 15000));
        // The email field shows the room name without its service domain.
        assertEquals(name, text(page, R.id.email));
        assertEquals("carol", text(page, R.id.resource));
        // Carol created the room, so the rank field shows the owner/admin label.
        assertEquals(" اونر/مشرف", text(page, R.id.bouth));
        page.findViewById(R.id.addfrind).performClick();
        // The add button requests carol as a friend, and the roster gains an entry for her.
        assertTrue("carol asked", AppDriver.waitFor(() -> MelodyService.getInstance().getRoster(alice).getEntry(carol) != null, 5000));
    }

    @Test
    public void aCardThatFailsToLoadIsReportedAndTheCachedAvatarKept() throws Exception {
        signIn();
        String ghost = "nobody@nowhere.example"; // no such server: the card cannot load
        // An avatar is cached before the page opens, so the test can check that the failed card
        // load leaves this file in place.
        java.io.File cached = new java.io.File(info.selvitia.android.AppPaths.avatarDir, ghost);
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), png());
        PageProfailShow page = Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", ghost)).setup().get();
        // The progress view becomes GONE once the load attempt ends, whether or not it succeeded.
        assertTrue(AppDriver.waitFor(() -> page.findViewById(R.id.progresso).getVisibility() == View.GONE, 15000));
        AppDriver.run(300);
        assertTrue(cached.exists());
        assertEquals("اعد المحاولة هناك خطأ ما", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Throws ClassCastException if the id is not a TextView on the given page.
     */
    static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Builds an 8x8 bitmap filled with one colour and compresses it to PNG bytes. The quality
     * argument 100 has no effect on lossless PNG.
     */
    static byte[] png() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2196F3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
