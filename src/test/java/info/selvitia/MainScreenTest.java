/*
 * Drives the signed-in main screen end to end under Robolectric. It registers a launcher that
 * accepts badge counts, stores two colour preferences and has a second user send two chat
 * messages. It then builds MainActivity and checks the tabs, the toolbar title and colours, the
 * copied emoticon files, the launcher badge and the search filter. The launcher entry and the
 * preferences must exist before the activity is built. The search steps assume the single chat row
 * those messages produce.
 */
package info.selvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import info.selvitia.android.AppPaths;
import info.selvitia.android.chatlist.ChatsFragment;
import info.selvitia.android.nawrs.MainActivity;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen with its tabs, title, colours, badge, search and emoticons. */
public class MainScreenTest extends AppTest {

    /** The last launcher-badge count the app announced (ShortcutBadger's default broadcast). */
    private static int badge() {
        // -1 remains the result when no badge broadcast was sent, so a wait on a positive count
        // keeps polling.
        int count = -1;
        // Broadcasts are recorded in send order and count is overwritten on each match, so the
        // latest update wins: updates of 1 then 2 give 2.
        for (Intent i : shadowOf(AppDriver.app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void theMainScreenShowsTabsTitleColoursBadgeAndFiltersAsYouType() throws Exception {
        // a launcher that takes badge counts
        ResolveInfo launcher = new ResolveInfo();
        // Registers a receiver for the badge action, so a package-manager query for that intent
        // finds one match.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.Badges";
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        // apply() stores both colours before the activity is built; the test later reads these
        // exact values back from the toolbar and tab backgrounds.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putInt("tollb_arcolorxcgg", 0xFF3F51B5).putInt("taplyot_arcolorcvtr", 0xFF303F9F).apply();
        String alice = signIn();
        String bob = newUser("b");
        // Bob's own connection sends messages addressed to alice, so they reach the app as
        // incoming chats.
        XMPPConnection bobClient = peer(bob);
        // Two messages from one sender: the chat list should show one row while the badge counts
        // both, giving 2.
        for (int i = 0; i < 2; i++) {
            Message m = new Message(alice, Message.Type.chat);
            m.setBody("hello " + i);
            bobClient.sendPacket(m);
        }
        // setup() runs create, start and resume, after the messages were already sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Messages arrive asynchronously, so this polls for up to 10 seconds; adapter is a static
        // field and is null until the chat list has loaded.
        assertTrue("messages listed", AppDriver.waitFor(() -> ChatsFragment.adapter != null
                && ChatsFragment.adapter.getCount() == 1 && badge() == 2, 10000));

        ViewPager pager = main.findViewById(R.id.viewpagerx);
        TabLayout tabs = main.findViewById(R.id.tabsx);
        // Item 1 is the chats tab, so the screen opens there rather than on the first tab.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.friends_a), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.Chats_a), tabs.getTabAt(1).getText().toString());
        assertEquals(main.getString(R.string.rooms_a), tabs.getTabAt(2).getText().toString());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The title is the local part of the signed-in JID, the text before '@'.
        assertEquals(alice.substring(0, alice.indexOf('@')), toolbar.getTitle().toString());
        assertEquals(0xFF3F51B5, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFF303F9F, ((ColorDrawable) tabs.getBackground()).getColor());
        // Both emoticon files must exist under the default folder of the app's root directory.
        assertTrue("emoticons copied", new File(AppPaths.rootDir + "/default/icondef.xml").exists()
                && new File(AppPaths.rootDir + "/default/smile.png").exists());

        MenuItem search = toolbar.getMenu().findItem(R.id.action_searchv);
        // The query is set with submit false, so filtering follows text changes alone.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("nobody-here", false);
        // Gives the filter 200 ms to apply before the rows are counted.
        AppDriver.run(200);
        assertEquals(0, ChatsFragment.adapter.getCount());
        ((SearchView) search.getActionView()).setQuery(bob.substring(0, 4), false);
        AppDriver.run(200);
        assertEquals(1, ChatsFragment.adapter.getCount());

        // back closes the search first (the lists show everything again), then the screen
        ((SearchView) search.getActionView()).setQuery("nobody-here", false);
        AppDriver.run(200);
        // The first back collapses the search view and clears the filter, leaving the activity
        // open.
        back(main);
        assertFalse(search.isActionViewExpanded());
        assertEquals(1, ChatsFragment.adapter.getCount());
        assertFalse(main.isFinishing());
        // With no search open, the second back finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        // through the window, as a key press comes (AppCompat sees it before the activity)
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets work posted by the key press run before the caller asserts.
        AppDriver.run(200);
    }
}
