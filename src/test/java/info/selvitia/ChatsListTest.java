package info.selvitia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.chatlist.ChatsFragment;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the chats list on the main screen. */
public class ChatsListTest extends ChatTest {

    private static int rowsOf(String jid) {
        Cursor c = AppDriver.app().getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[] {jid}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Long-presses the chat's row and picks the option at position in the bottom sheet. */
    private static void option(ListView list, int row, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppDriver.run(200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), GridView.class).performItemClick(null, position, position);
        AppDriver.run(300);
    }

    @Test
    public void recentChatsAreListedOpenedDeletedAndArchivedWithUndo() throws Exception {
        signIn();
        String bob = newUser("b");
        String carol = newUser("c");
        storeRow(bob, "1", "are you there?", true, "red", 0);
        storeRow(bob, "2", "see you", false, "none", 2);
        storeRow(carol, "3", "hey", false, "none", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.run(300);
        ChatsFragment chats = (ChatsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatsFragment).findFirst().get();
        ListView list = chats.getView().findViewById(R.id.users_chats);
        chats.onRefresh();
        assertTrue(until(() -> list.getAdapter().getCount() == 2));
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        assertEquals(asList(bob, "see you", "07/03 10:15", "2", carol, "hey", "07/03 10:15", "1"), AppDriver.texts(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityChatDetails chat = (ActivityChatDetails) AppDriver.next();
        assertEquals(bob, chat.getIntent().getStringExtra("jid"));
        assertEquals(2, rows(chat));
        assertEquals(0, AppState.account.get(bob).unreadCount);

        option(list, 1, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(AppState.account.get(carol));
        assertTrue(MelodyService.getInstance().getMessages(MelodyService.currentAccount, carol).isEmpty());
        assertTrue(until(() -> rowsOf(carol) == 0));

        option(list, 0, 1);
        File archive = new File(AppPaths.archiveDir + new SimpleDateFormat("dd_MM/").format(new Date())
                + bob.split("@")[0] + ".txt");
        assertTrue(until(archive::exists));
        assertTrue(new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains("see you"));
        assertTrue(until(() -> chats.getView().findViewById(R.id.snackbar_action) != null));
        chats.getView().findViewById(R.id.snackbar_action).performClick();
        assertFalse(archive.exists());
    }
}
