/*
 * Drives the chat screen through sending and receiving an image and an audio file, using the chat
 * server and its file server. Each test signs in, creates a peer whose received messages collect
 * in the inherited inbox, opens the chat with that peer and picks a local file through pick. The
 * app's outgoing file message is caught with received, and its upload is fetched back with
 * download and compared byte for byte. sendFile then sends the same stored name back from the
 * peer, so the incoming row's download, viewer or player can be checked. Rows count from the
 * oldest message, so row 0 is the app's own file and later rows are the peer's.
 */
package info.selvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatAdapter;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.MediaFiles;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.imageslider.FullScreenViewActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Images and audio through the file server. */
public class ChatMediaTest extends ChatTest {

    /** Picks file as the user would in the picker the chat screen opens with the button. */
    private static void pick(ActivityChatDetails chat, int button, File file) {
        // The click makes the screen start its picker for a result; Robolectric records that start
        // instead of showing anything, so the next line can take the recorded intent.
        chat.findViewById(button).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the file's URI as data, as if the picker had returned the chosen
        // file.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.run(100);
    }

    /** bob sends the app a file message as MelodyService.sendFileMessage does. */
    private static void sendFile(XMPPConnection peer, String to, String id, String name, String type) {
        // The inherited message sets type chat, the packet id and the file name as body; the file
        // and filetype properties are what mark it as a file message.
        Message m = message(to, id, name);
        m.setProperty("file", name);
        m.setProperty("filetype", type);
        peer.sendPacket(m);
    }

    private static byte[] download(String path) throws Exception {
        try (InputStream in = new URL("http://file.chat.example/upload/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Full image round trip: pick, upload and send, then receive the same file back, download it
     * and open it full screen.
     */
    @Test
    public void anImageIsUploadedSentReceivedDownloadedAndShownFullScreen() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peerWithInbox(bob);
        File pic = File.createTempFile("cat", ".png");
        // A real 8x6 RGB PNG, so the full-screen viewer later has bytes it can decode into a
        // bitmap.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", pic);
        ActivityChatDetails chat = openChat(bob);

        pick(chat, R.id.chat_image, pic);
        // Before anything is sent, the row's send control carries the Send label.
        assertEquals(chat.getString(R.string.Send), ((TextView) row(chat, 0).findViewById(R.id.send)).getText().toString());
        row(chat, 0).findViewById(R.id.send).performClick();
        // received returns the last inbox message that passes the test, here the app's file
        // message with filetype img.
        Message got = received(m -> "img".equals(m.getProperty("filetype")));
        // The app puts the uploaded file's name in both the body and the file property.
        assertEquals(got.getBody(), got.getProperty("file"));
        // The bytes on the file server must equal the picked file, so the upload kept the content
        // unchanged.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), download("upload/" + got.getBody()));
        // The send control is hidden once the upload and send have finished.
        assertTrue(until(() -> row(chat, 0).findViewById(R.id.send).getVisibility() == View.GONE));

        // The peer sends back the name just uploaded under a new id, so the file the app must
        // download already exists on the file server.
        sendFile(peer, me, "5151", got.getBody(), "img");
        assertTrue(until(() -> rows(chat) == 2));
        // An incoming file row offers Download instead of Send.
        assertEquals(chat.getString(R.string.Download), ((TextView) row(chat, 1).findViewById(R.id.send)).getText().toString());
        row(chat, 1).findViewById(R.id.send).performClick();
        assertTrue(until(() -> row(chat, 1).findViewById(R.id.send).getVisibility() == View.GONE));
        // Clicking the downloaded image starts the full-screen viewer, which AppDriver.next then
        // returns.
        row(chat, 1).findViewById(R.id.image_content).performClick();
        Activity full = AppDriver.next();
        assertEquals(FullScreenViewActivity.class, full.getClass());
        // A non-null bitmap shows that the downloaded bytes were decoded and displayed.
        assertNotNull(((BitmapDrawable) ((ImageView) full.findViewById(R.id.fullscreen_image)).getDrawable()).getBitmap());
    }

    @Test
    public void anAudioFileIsUploadedSentReceivedDownloadedAndPlayed() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peerWithInbox(bob);
        File song = File.createTempFile("song", ".mp3");
        // The 5000 zero bytes only have to round-trip through the file server; playback below
        // relies on the media info given to ShadowMediaPlayer.
        Files.write(song.toPath(), new byte[5000]);
        ActivityChatDetails chat = openChat(bob);

        pick(chat, R.id.chat_audio, song);
        // fabIcon gives the resource the play button's drawable came from; an unsent audio row
        // shows ic_up.
        assertEquals(R.drawable.ic_up, fabIcon(row(chat, 0)));
        row(chat, 0).findViewById(R.id.playaudio).performClick();
        Message got = received(m -> "audio".equals(m.getProperty("filetype")));
        // Audio files go to the uploadaudio folder, not upload as images do.
        assertArrayEquals(Files.readAllBytes(song.toPath()), download("uploadaudio/" + got.getBody()));

        sendFile(peer, me, "6161", got.getBody(), "audio");
        assertTrue(until(() -> rows(chat) == 2));
        // An incoming audio not yet downloaded shows ic_dwon.
        assertEquals(R.drawable.ic_dwon, fabIcon(row(chat, 1)));
        row(chat, 1).findViewById(R.id.playaudio).performClick();
        // After the download the same button turns to the play icon.
        assertTrue(until(() -> fabIcon(row(chat, 1)) == R.drawable.ic_fab_play));
        // Robolectric's MediaPlayer plays what it is told of: a 4 s sound at the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaFiles.DownloadPaths.audioDir + "0" + got.getBody()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        row(chat, 1).findViewById(R.id.playaudio).performClick();
        // Playback is seen through playbackPositions gaining an entry under the message id 6161.
        assertTrue(until(() -> ChatAdapter.playbackPositions.containsKey("6161")));
        assertEquals(R.drawable.ic_fab_paus, fabIcon(row(chat, 1)));
    }

    /**
     * A failed upload and a failed download both offer their button again, and two messages naming
     * one file share a single local copy.
     */
    @Test
    public void failedTransfersOfferTheirButtonAgainAndAFileAlreadyDownloadedIsShown() throws Exception {
        String me = signIn();
        String bob = newUser("b");
        XMPPConnection peer = peerWithInbox(bob);
        File pic = File.createTempFile("dog", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", pic);
        ActivityChatDetails chat = openChat(bob);
        pick(chat, R.id.chat_image, pic);
        List<ChatInfo> messages = MelodyService.getInstance().getMessages(me, bob);
        // The draft of the first stored message is the app's local copy of the picked image;
        // deleting it makes the upload fail.
        File copy = new File(messages.get(0).getDraft());
        assertTrue(copy.delete());
        row(chat, 0).findViewById(R.id.send).performClick();
        // The failure is recorded as an unread count of -1 on the stored ChatInfo, and the button
        // then reads Resend.
        assertTrue(until(() -> messages.get(0).getUnreadCount() == -1));
        assertEquals(chat.getString(R.string.Resend), ((TextView) row(chat, 0).findViewById(R.id.send)).getText().toString());
        // Putting the copy back lets the second click upload and send.
        Files.copy(pic.toPath(), copy.toPath());
        row(chat, 0).findViewById(R.id.send).performClick();
        String name = received(m -> "img".equals(m.getProperty("filetype"))).getBody();

        // missing.png was never uploaded, so its download fails, while 7272 and 7373 both name the
        // file just uploaded.
        sendFile(peer, me, "7171", "missing.png", "img");
        sendFile(peer, me, "7272", name, "img");
        sendFile(peer, me, "7373", name, "img");
        // Four rows: the app's image and the peer's three messages.
        assertTrue(until(() -> rows(chat) == 4));
        for (int i = 1; i < 4; i++) {
            row(chat, i).findViewById(R.id.send).performClick();
            // The loop variable is copied because the lambda below needs an effectively final
            // value.
            int position = i;
            // The transfer has ended when transferProgress holds no entry under the key getJid
            // gives for that message.
            assertTrue(until(() -> !ChatAdapter.transferProgress.containsKey(messages.get(position).getJid())));
        }
        // The failed download is marked -1 and its button stays visible for another try.
        assertEquals(-1, messages.get(1).getUnreadCount());
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.send).getVisibility());
        assertEquals(100, messages.get(2).getUnreadCount());
        assertEquals(100, messages.get(3).getUnreadCount());
        // Both successful downloads reached 100 and point at the same local file.
        assertEquals(messages.get(2).getDraft(), messages.get(3).getDraft());
    }

    /**
     * The playaudio view may hold its icon inside a container, so find takes the first ImageView
     * under it.
     */
    private static int fabIcon(View row) {
        return shadowOf(find(row.findViewById(R.id.playaudio), ImageView.class).getDrawable()).getCreatedFromResId();
    }
}
