/*
 * Runs the main screen of the chat client: a toolbar with a presence status menu, three swipeable
 * tabs for roster, chats and rooms, and a snackbar area for errors. onCreate starts MelodyService
 * and stores the progress bar, toolbar and snackbar layout in static fields, so other classes can
 * call the static helpers showError, showProgress and updateStatusIcon. Those helpers do nothing
 * until onCreate, and for the icon also onCreateOptionsMenu, have filled the fields. onResume
 * registers broadcast receivers and onPause unregisters them, so the two must stay paired. Menu
 * items drive presence changes, logout, exit and support contacts. Room joins go through
 * JoinRoomTask, whose failure notice has a button that calls back into actionListener.
 */
package info.selvitia.android.nawrs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import info.selvitia.R;
import info.selvitia.android.AppExitHelper;
import info.selvitia.android.AppPaths;
import info.selvitia.android.CrashHandler;
import info.selvitia.android.ConferenceEntry;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.MemberAdapter.profail.ProfailActivitynew;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.incoming.MucParticipantListener;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.roster.RosterFragment;
import info.selvitia.android.roster.chatlist.ChatItem;
import info.selvitia.android.chatlist.ChatsFragment;
import info.selvitia.android.chatlist.ContactListAdapter;
import info.selvitia.android.room.RoomListFragment;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static so the static helpers can reach it. Each onCreate overwrites it, so it always holds
     * the view of the most recently created instance.
     */
    private static Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu and null until the menu is first built, which is why
     * updateStatusIcon and showError check it before use.
     */
    private static MenuItem statusMenuItem;
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver connectionClosedReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver incomingCallReceiver;
    /**
     * Last presence mode read from default preferences. Its values come from modeFromIndex, and
     * the icon logic matches on them.
     */
    private static String currentMode;
    /**
     * Fetched from MelodyService.getInstance() right after startService in onCreate, and fetched
     * again in onResume and in updateReceiver.
     */
    private MelodyService melodyService;
    private SharedPreferences preferences;
    /**
     * Progress notice shown while JoinRoomTask runs. onPreExecute replaces it and onPostExecute
     * dismisses it before showing the result.
     */
    private SuperActivityToast notifier;
    /**
     * When true, the back key closes the shared search layout of ContactListAdapter instead of
     * leaving the screen.
     */
    public static boolean searchVisible;
    private static CoordinatorLayout snackbarLayout;
    private static ProgressBar progressBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Room of the last JoinRoomTask, copied in its onPostExecute. Action 2 of the notice bar
     * rejoins this room with a new nick.
     */
    private String roomJid = "";
    /**
     * Action 1 of the notice bar uses this as the room to join. It also forms the suffix of the
     * nick_ and password_ keys looked up in the chat preferences.
     */
    private String accountJid = "";
    /**
     * Last roster entry looked up by the support dialog's handlers. A non-null value means that
     * support account is already in the server roster.
     */
    private RosterEntry rosterEntry = null;

    // Actions of the notice bar: 1 rejoins the room, 2 asks for a new nick, 3 reconnects
    private final SuperActivityToast.OnButtonClickListener actionListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View view, int action) {
            // Action 1 starts from the current account's key as the nick and an empty password. It
            // then scans every key of the chat preferences: a key containing nick_ or password_
            // followed by accountJid replaces the default with the value stored under that exact
            // key. The join itself is handed to JoinRoomTask, which reports back through
            // onPostExecute.
            if (action == 1) {
                SharedPreferences prefs1 = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                String nick = jidToKey(MelodyService.currentAccount);
                String password = "";
                for (String key : prefs1.getAll().keySet()) {
                    if (key.contains("nick_" + accountJid)) {
                        nick = prefs1.getString("nick_" + accountJid, "");
                    }
                    if (key.contains("password_" + accountJid)) {
                        password = prefs1.getString("password_" + accountJid, "");
                    }
                }
                new JoinRoomTask(accountJid, nick, password).execute();
            } else if (action == 2) {
                // Reuses the add-room layout as a nick-only dialog. The password, room name and
                // auto-join fields are hidden below, and the title is swapped for the re-enter
                // text.
                AlertDialog.Builder a = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater oxji = getLayoutInflater();
                View room = oxji.inflate(
                        R.layout.add_room_dialog,
                        (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));

                final EditText pass = (EditText) room.findViewById(R.id.pass);
                final EditText roomjid = (EditText) room.findViewById(R.id.room_name);
                final EditText nick = (EditText) room.findViewById(R.id.nick_name);
                final TextView title = (TextView) room.findViewById(R.id.title);
                final CheckBox chek = (CheckBox) room.findViewById(R.id.auto_join);
                title.setText(getString(R.string.Reentertheroom));
                // Input past 100 characters is rejected as the user types, so the nick sent to the
                // room never exceeds that length.
                nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                Button poz = (Button) room.findViewById(R.id.positive_button);
                Button neg = (Button) room.findViewById(R.id.close_button);
                a.setView(room);

                final AlertDialog dialog = a.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                pass.setVisibility(View.GONE);
                chek.setVisibility(View.GONE);
                roomjid.setVisibility(View.GONE);

                poz.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // An empty nick keeps the dialog open and flags the field with an error.
                        // Any non-empty nick closes the dialog and rejoins roomJid, the room of
                        // the last join attempt, with no password.
                        if (nick.getText().toString().length() < 1) {
                            nick.setError("ادخلت اسم خاطئ");
                            nick.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            new JoinRoomTask(roomJid, nick.getText().toString(), "").execute();
                            SharedPreferences prefs1 = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                            // The new nick is saved under nick_ plus roomJid only when some saved
                            // key contains room_ plus roomJid. Rooms without such an entry do not
                            // remember the nick, and each matching key repeats the same write.
                            for (String key : prefs1.getAll().keySet()) {
                                if (key.contains("room_" + roomJid)) {
                                    SharedPreferences.Editor edit = prefs1.edit();
                                    edit.putString("nick_" + roomJid, nick.getText().toString());
                                    edit.apply();
                                }
                            }
                        }
                    }
                });

                neg.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            } else if (action == 3) {
                // This button belongs to the notice shown when JoinRoomTask found no connection,
                // so it only asks the service to reconnect.
                melodyService.reconnect();
            }
        }
    };

    /**
     * Turns a JID into a short key used for nicks and lookups. A JID without conference yields the
     * text before its first @, so alice@host gives alice. Conference JIDs that reach the last
     * branch have the fixed conference domain and its slash replaced by an underscore, so room at
     * that domain with resource bob gives room_bob. A conference JID on another domain matches
     * nothing and comes back unchanged. A null jid throws.
     */
    public static String jidToKey(String jid) {
        String result;
        if (!jid.contains("conference")) {
            result = jid.split("\\@")[0];
        } else {
            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                result = jid.split("\\@")[0];
            } else {
                result = jid.replaceAll("@conference.chat.example/", "_");
            }
        }
        return result;
    }

    /**
     * The call order fixes the tab order: 0 roster, 1 chats, 2 rooms. onCreate selects index 1,
     * and TabLayout reads the labels through getPageTitle.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RosterFragment(), getString(R.string.friends_a));
        adapter.addFragment(new ChatsFragment(), getString(R.string.Chats_a));
        adapter.addFragment(new RoomListFragment(), getString(R.string.rooms_a));

        viewPager.setAdapter(adapter);
    }

    /**
     * Static so broadcast handlers and other classes can report an error on the visible screen. It
     * does nothing until onCreate has set progressBar. After that it sets the offline icon if the
     * menu exists, hides the spinner, and shows a snackbar that stays until its OK action is
     * pressed. That action only shows a short second snackbar, and a null message shows empty
     * text.
     */
    public static void showError(String text) {
        if (text == null) text = "";
        if (progressBar != null) {
            if (statusMenuItem != null)
                statusMenuItem.setIcon(R.drawable.status_ofline);
            progressBar.setVisibility(View.GONE);
            Snackbar snackbar = Snackbar
                    .make(snackbarLayout, text, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok_a, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar snackbar = Snackbar.make(snackbarLayout, "TalkApp", Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
            View snackbarView = snackbar.getView();
            // Reaches the snackbar's built-in message view by its support-library id to recolor
            // the text; the action color is set separately above.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Maps a position in the status dialog, also stored as the currentSelection preference, to a
     * presence mode string. Indices outside 0 to 5 return null. The strings for 0 to 4 are also
     * Presence.Mode constant names, which JoinRoomTask relies on when it calls valueOf on the
     * saved mode.
     */
    private static String modeFromIndex(int index) {
        String mode = null;
        switch (index) {
            case 0:
                mode = "available";
                break;
            case 1:
                mode = "away";
                break;
            case 2:
                mode = "xa";
                break;
            case 3:
                mode = "dnd";
                break;
            case 4:
                mode = "chat";
                break;
            case 5:
                mode = "unavailable";
                break;
        }
        return mode;
    }

    /**
     * Sums unread counts across the current account's chat items; items with 3, 0 and 2 unread
     * give 5. A null account or item list surfaces as a NullPointerException, is caught and
     * logged, and yields 0, so the badge code never sees that exception.
     */
    public static int unreadCount() {
        try {
            int count = 0;
            for (ChatItem chat : AppState.account.items) {
                if (chat.unreadCount > 0) count += chat.unreadCount;
            }
            return count;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Static hook that shows the toolbar spinner. It is a no-op before onCreate has stored the
     * progress bar; updateStatusIcon and showError hide it again.
     */
    public static void showProgress() {
        if (progressBar != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the toolbar status icon from saved presence. It returns early until both the menu
     * item and the progress bar exist, so calls made before the menu is built are dropped. When
     * connected it reapplies the saved status text and broadcasts UPDATE, which reaches
     * updateReceiver if it is registered. It then picks the icon from currentMode, and a mode
     * outside the five handled ones leaves the icon as it was. When disconnected it shows the
     * offline icon. The spinner is hidden in both cases.
     */
    public static void updateStatusIcon() {
        MelodyService melodyIN = null;
        melodyIN = MelodyService.getInstance();
        if (MainActivity.statusMenuItem == null) {
            return;
        }
        if (MainActivity.progressBar == null) {
            return;
        }
        if (melodyIN.isConnected()) {
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(melodyIN);
            // The status dialog's handlers write the same currentMode and currentStatus keys
            // through savePreference, and JoinRoomTask reads them for room presence; available is
            // the fallback mode.
            currentMode = pref.getString("currentMode", "available");
            String currentStatus = pref.getString("currentStatus", null);
            melodyIN.applyStatus(currentStatus);
            Intent upintent = new Intent("info.selvitia.android.UPDATE");
            melodyIN.sendBroadcast(upintent);
            {
                if (currentMode.equals("available")) {
                    statusMenuItem.setIcon(R.drawable.status_online);
                } else if (currentMode.equals("chat")) {
                    statusMenuItem.setIcon(R.drawable.status_chat);
                } else if (currentMode.equals("away")) {
                    MainActivity.statusMenuItem.setIcon(R.drawable.status_away);
                } else if (currentMode.equals("xa")) {
                    MainActivity.statusMenuItem.setIcon(R.drawable.status_xa);
                } else if (currentMode.equals("dnd")) {
                    MainActivity.statusMenuItem.setIcon(R.drawable.status_dnd);
                }
            }
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            MainActivity.statusMenuItem.setIcon(R.drawable.status_ofline);
        }
    }

    @Override
    public void onBackPressed() {
        // While the search panel is open, the first back press only closes it. Otherwise the
        // default back handling runs, and finish is called as well.
        if (searchVisible) {
            searchVisible = false;
            ContactListAdapter.sharedLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeloDyTalkApp app = (MeloDyTalkApp) getApplication();
        // Sets CrashHandler as the default handler for uncaught exceptions in threads of this
        // process that have no handler of their own, replacing any earlier default.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        SharedPreferences sharedPreferences = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
        if (savedInstanceState != null) {
            SublimeMenu mMenuFragment = null;
            if (savedInstanceState.containsKey("ss.key.menu.1"))
                mMenuFragment = (SublimeMenu) savedInstanceState.getParcelable("ss.key.menu.1");
            if (savedInstanceState.containsKey("ss.key.menu.2"))
                mMenuFragment = (SublimeMenu) savedInstanceState.getParcelable("ss.key.menu.2");
        }
        // The service is started before getInstance is read into melodyService. onResume and
        // updateReceiver fetch the instance again later.
        Intent in = new Intent(MainActivity.this, MelodyService.class);
        startService(in);
        melodyService = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);
        // These views go into static fields for the static helpers, so they must be assigned after
        // setContentView. The spinner starts hidden until showProgress is called.
        progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        viewPager = (ViewPager) findViewById(R.id.viewpagerx);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabsx);
        // Opens on index 1, the chats tab in the order setupViewPager added them.
        // setupWithViewPager below builds the tab strip from the adapter's titles.
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3); // in pixels
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xfffffcfa);

        // The emotion assets are copied into rootDir/default only when neither table.xml nor
        // icondef.xml exists there. If just one of the two is present, no copy runs.
        final File tableFile = new File(AppPaths.rootDir + "/default/table.xml");
        final File iconDefFile = new File(AppPaths.rootDir + "/default/icondef.xml");
        if (!tableFile.exists() && !iconDefFile.exists())
            new CopyAssetsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        // Builds the toolbar menu and keeps the status item in the static statusMenuItem, so
        // updateStatusIcon and showError can change its icon later. While connected, it sets the
        // icon from saved presence the same way updateStatusIcon does.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        final MenuItem statusXml = menu.findItem(R.id.statuszx);
        statusMenuItem = statusXml;
        final MenuItem menux = menu.findItem(R.id.admin);
        String jid = MelodyService.currentAccount;
        // parts[0] is the account's local part, everything before the first @. A JID without @
        // gives the whole string.
        String[] parts = jid.split("\\@");
        menux.setVisible(true);
        if (melodyService.isConnected()) {
            // Written only while the key is still empty, so a name saved earlier is kept.
            // updateReceiver shows this value as the toolbar title.
            if (preferences.getString("some_key", "").equals(""))
                preferences.edit().putString("some_key", parts[0]).apply();
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(melodyService);
            currentMode = pref.getString("currentMode", "available");
            String currentStatus = pref.getString("currentStatus", null);
            melodyService.applyStatus(currentStatus);
            Intent upintent = new Intent("info.selvitia.android.UPDATE");
            melodyService.sendBroadcast(upintent);
            {
                if (currentMode.equals("available")) {
                    statusXml.setIcon(R.drawable.status_online);
                } else if (currentMode.equals("chat")) {
                    statusXml.setIcon(R.drawable.status_chat);
                } else if (currentMode.equals("away")) {
                    statusXml.setIcon(R.drawable.status_away);
                } else if (currentMode.equals("xa")) {
                    statusXml.setIcon(R.drawable.status_xa);
                } else if (currentMode.equals("dnd")) {
                    statusXml.setIcon(R.drawable.status_dnd);
                }
            }
            // progressBar is static and is set in onCreate, which runs before the options menu is
            // created, so it is available here.
            progressBar.setVisibility(View.GONE);
        } else {
            statusXml.setIcon(R.drawable.status_ofline);
        }

        // Add listener for searchView
        if (searchView != null) {
            // Each change of the text filters through melodyService.post; submitting does nothing more.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String query) {
                    melodyService.post(new Runnable() {
                        @Override
                        public void run() {
                            // Roster filtering always runs. Rooms use their own filter only when
                            // the room adapter exists and the query is non-null; otherwise event 7
                            // with an empty tag and an empty bundle goes to AppState.listeners.
                            RosterFragment.adapter.getFilter().filter(query);
                            if (RoomListFragment.roomAdapter != null && query != null) RoomListFragment.roomAdapter.setFilter(query);
                            else {
                                Bundle b = new Bundle();
                                AppState.listeners.dispatch(7, "", b, null);
                            }
                            ChatsFragment.adapter.setFilter(query);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Returning false lets SearchView apply its default submit handling, since
                    // filtering already happened on each text change.
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled id returns true. Unknown ids return false so the framework can pass the
        // event on.
        switch (item.getItemId()) {

            case R.id.accounts:
                // The positive and negative buttons are each set twice. AlertDialog.Builder keeps
                // only the last call, so the listeners below are the ones that run.
                new AlertDialog.Builder(this)
                        .setTitle("تسجيل الخروج")
                        .setMessage(" هل انت متاكد من تسجيل الخروج")
                        .setPositiveButton("خروج", null)
                        .setNegativeButton(getString(R.string.cancel_a), null) // dismisses by default
                        .setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming logout disconnects, deletes every row of the accounts
                                // table, and opens rxsem with a slide transition. If this screen
                                // later resumes, the empty account table makes onResume end the
                                // app.
                                melodyService.disconnect();
                                getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
                                Intent intent = new Intent(MainActivity.this, rxsem.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return true;

            case R.id.mtgr:
                Intent servc = new Intent(this, service.class);
                startActivityForResult(servc, 10);
                return true;

            case R.id.exit:
                // Message history is wiped only when the DeleteHistory preference is true; by
                // default it is kept.
                if (preferences.getBoolean("DeleteHistory", false)) {
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                }
                // prepareExit and stopService are requested before finish and System.exit end the
                // process. The return after System.exit is never reached.
                AppExitHelper.prepareExit(MainActivity.this);
                Intent stopIntent = new Intent(MainActivity.this,
                        MelodyService.class);
                stopService(stopIntent);
                finish();
                System.exit(0);
                return true;

            case R.id.add:
                RosterFragment.showAddUserDialog(this, null);
                return true;

            case R.id.frinds_search:
                Toast.makeText(MainActivity.this, "قريباً", Toast.LENGTH_LONG).show();
                return true;

            case R.id.msgsendz:
                // Admin form for a message to all users
                Intent msgIntent = new Intent(this, DataFormActivity.class);
                // The form receives the current account, the server domain as the target jid, a
                // display name and the admin node for messaging users; comndx is passed as true.
                msgIntent.putExtra("account", MelodyService.currentAccount);
                msgIntent.putExtra("comndx", true);
                msgIntent.putExtra("jid", "chat.example");
                msgIntent.putExtra("name", "اعلان خاص");
                msgIntent.putExtra("node", "http://jabber.org/protocol/admin#msg-users");
                startActivity(msgIntent);
                return true;

            case R.id.statuszx:
                // Builds the presence dialog with six choices. Each of the five online choices
                // sends presence with the current status text, saves its index and mode, and
                // closes the dialog. The offline choice asks for confirmation and then
                // disconnects.
                final AlertDialog.Builder buildercjj = new AlertDialog.Builder(this);
                LayoutInflater inflatercjj = getLayoutInflater();
                View dialogLayoutcjj = inflatercjj.inflate(R.layout.changecolor, (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
                buildercjj.setView(dialogLayoutcjj);
                final AlertDialog dialog5l = buildercjj.create();

                final RadioButton onlene = (RadioButton) dialogLayoutcjj.findViewById(R.id.onlene);
                final RadioButton dnd = (RadioButton) dialogLayoutcjj.findViewById(R.id.dnd);
                final RadioButton chat = (RadioButton) dialogLayoutcjj.findViewById(R.id.chat);
                final RadioButton nutav = (RadioButton) dialogLayoutcjj.findViewById(R.id.nutav);
                final RadioButton away = (RadioButton) dialogLayoutcjj.findViewById(R.id.away);
                final RadioButton ofline = (RadioButton) dialogLayoutcjj.findViewById(R.id.ofline);
                // currentSelection picks the checked choice on open: 0 online, 1 away, 2 xa, 3
                // dnd, 4 chat, and any other value the offline choice.
                int x = preferences.getInt("currentSelection", 0);
                Log.e("cc", String.valueOf(x));
                // Each branch sets all six buttons explicitly, so exactly one is checked whenever
                // the dialog opens.
                if (x == 0) {
                    onlene.setChecked(true);
                    dnd.setChecked(false);
                    chat.setChecked(false);
                    nutav.setChecked(false);
                    away.setChecked(false);
                    ofline.setChecked(false);
                } else if (x == 1) {
                    onlene.setChecked(false);
                    dnd.setChecked(false);
                    chat.setChecked(false);
                    nutav.setChecked(false);
                    away.setChecked(true);
                    ofline.setChecked(false);
                } else if (x == 2) {
                    onlene.setChecked(false);
                    dnd.setChecked(false);
                    chat.setChecked(false);
                    nutav.setChecked(true);
                    away.setChecked(false);
                    ofline.setChecked(false);
                } else if (x == 3) {
                    onlene.setChecked(false);
                    dnd.setChecked(true);
                    chat.setChecked(false);
                    nutav.setChecked(false);
                    away.setChecked(false);
                    ofline.setChecked(false);
                } else if (x == 4) {
                    onlene.setChecked(false);
                    dnd.setChecked(false);
                    chat.setChecked(true);
                    nutav.setChecked(false);
                    away.setChecked(false);
                    ofline.setChecked(false);
                } else {
                    onlene.setChecked(false);
                    dnd.setChecked(false);
                    chat.setChecked(false);
                    nutav.setChecked(false);
                    away.setChecked(false);
                    ofline.setChecked(true);
                }

                onlene.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  // Changes only the mode and keeps the saved status
                                                  // text. The presence is sent and the preferences
                                                  // saved before the connection check, so a
                                                  // disconnected client still stores the new choice.
                                                  // lastStatus plus the mode keeps text per mode:
                                                  // choosing online with status hello writes
                                                  // lastStatusavailable as hello.
                                                  String mode = modeFromIndex(0);

                                                  String status = preferences
                                                          .getString("currentStatus", "");
                                                  melodyService.sendPresence(ProfailActivitynew.getAccountJid(),
                                                          status, mode, 0);
                                                  melodyService.savePreference("currentSelection", 0);
                                                  melodyService.savePreference("currentMode", mode);
                                                  melodyService.savePreference("currentStatus", status);
                                                  melodyService.savePreference("lastStatus" + mode, status);
                                                  dialog5l.cancel();
                                                  // Shown only when the service reports no connection.
                                                  // The positive button shows a connecting toast and
                                                  // reconnects, and either button closes both dialogs.
                                                  if (!melodyService.isConnected()) {
                                                      final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                      View customLayout = getLayoutInflater()
                                                              .inflate(R.layout.alertdialog_custom_view, null);
                                                      builder.setView(customLayout);

                                                      Button pos = (Button) customLayout
                                                              .findViewById(R.id.positive_button);
                                                      Button neg = (Button) customLayout
                                                              .findViewById(R.id.close_button);
                                                      final android.support.v7.app.AlertDialog alert = builder.create();
                                                      pos.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                                              alert.cancel();
                                                              melodyService.reconnect();
                                                              dialog5l.cancel();
                                                          }
                                                      });
                                                      neg.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              alert.cancel();
                                                              dialog5l.cancel();

                                                          }
                                                      });
                                                      alert.show();

                                                  }
                                              }
                                          }
                );
                // Same flow as the online choice, with index 1 and mode away. The saved selection
                // reopens the dialog with away checked.
                away.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String mode = modeFromIndex(1);

                        String status = preferences.getString("currentStatus", "");
                        melodyService.sendPresence(ProfailActivitynew.getAccountJid(), status, mode, 0);
                        melodyService.savePreference("currentSelection", 1);
                        melodyService.savePreference("currentMode", mode);
                        melodyService.savePreference("currentStatus", status);
                        melodyService.savePreference("lastStatus" + mode, status);
                        dialog5l.cancel();
                        if (!melodyService.isConnected()) {
                            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                            View customLayout = getLayoutInflater()
                                    .inflate(R.layout.alertdialog_custom_view, null);
                            builder.setView(customLayout);

                            Button pos = (Button) customLayout
                                    .findViewById(R.id.positive_button);
                            Button neg = (Button) customLayout
                                    .findViewById(R.id.close_button);
                            final android.support.v7.app.AlertDialog alert = builder.create();
                            pos.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                    alert.cancel();
                                    dialog5l.cancel();
                                    melodyService.reconnect();
                                }
                            });
                            neg.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    alert.cancel();
                                    dialog5l.cancel();

                                }
                            });
                            alert.show();

                        }
                    }
                });
                // Same flow with index 2 and mode xa. The same reconnect prompt follows when the
                // service is not connected.
                nutav.setOnClickListener(new View.OnClickListener() {

                                             @Override
                                             public void onClick(View v) {
                                                 String mode = modeFromIndex(2);

                                                 String status = preferences.getString(
                                                         "currentStatus", "");
                                                 melodyService.sendPresence(ProfailActivitynew.getAccountJid(),
                                                         status, mode, 0);
                                                 melodyService.savePreference("currentSelection", 2);
                                                 melodyService.savePreference("currentMode", mode);
                                                 melodyService.savePreference("currentStatus", status);
                                                 melodyService.savePreference("lastStatus" + mode, status);
                                                 dialog5l.cancel();
                                                 if (!melodyService.isConnected()) {
                                                     final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                     View customLayout = getLayoutInflater()
                                                             .inflate(R.layout.alertdialog_custom_view, null);
                                                     builder.setView(customLayout);

                                                     Button pos = (Button) customLayout
                                                             .findViewById(R.id.positive_button);
                                                     Button neg = (Button) customLayout
                                                             .findViewById(R.id.close_button);
                                                     final android.support.v7.app.AlertDialog alert = builder.create();
                                                     pos.setOnClickListener(new View.OnClickListener() {

                                                         @Override
                                                         public void onClick(View v) {
                                                             Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                                             alert.cancel();
                                                             melodyService.reconnect();
                                                             dialog5l.cancel();
                                                         }
                                                     });
                                                     neg.setOnClickListener(new View.OnClickListener() {

                                                         @Override
                                                         public void onClick(View v) {
                                                             alert.cancel();
                                                             dialog5l.cancel();

                                                         }
                                                     });
                                                     alert.show();

                                                 }
                                             }
                                         }

                );
                // Same flow with index 3 and mode dnd, saving 3 as currentSelection.
                dnd.setOnClickListener(new View.OnClickListener() {

                                           @Override
                                           public void onClick(View v) {
                                               String mode = modeFromIndex(3);

                                               String status = preferences.getString(
                                                       "currentStatus", "");
                                               melodyService.sendPresence(ProfailActivitynew.getAccountJid(),
                                                       status, mode, 0);
                                               melodyService.savePreference("currentSelection", 3);
                                               melodyService.savePreference("currentMode", mode);
                                               melodyService.savePreference("currentStatus", status);
                                               melodyService.savePreference("lastStatus" + mode, status);
                                               dialog5l.cancel();
                                               if (!melodyService.isConnected()) {
                                                   final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                   View customLayout = getLayoutInflater()
                                                           .inflate(R.layout.alertdialog_custom_view, null);
                                                   builder.setView(customLayout);

                                                   Button pos = (Button) customLayout
                                                           .findViewById(R.id.positive_button);
                                                   Button neg = (Button) customLayout
                                                           .findViewById(R.id.close_button);
                                                   final android.support.v7.app.AlertDialog alert = builder.create();
                                                   pos.setOnClickListener(new View.OnClickListener() {

                                                       @Override
                                                       public void onClick(View v) {
                                                           Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                                           alert.cancel();
                                                           melodyService.reconnect();
                                                           dialog5l.cancel();
                                                       }
                                                   });
                                                   neg.setOnClickListener(new View.OnClickListener() {

                                                       @Override
                                                       public void onClick(View v) {
                                                           alert.cancel();
                                                           dialog5l.cancel();

                                                       }
                                                   });
                                                   alert.show();

                                               }
                                           }
                                       }

                );
                // Same flow with index 4 and mode chat, saving 4 as currentSelection.
                chat.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                String mode = modeFromIndex(4);

                                                String status = preferences.getString(
                                                        "currentStatus", "");
                                                melodyService.sendPresence(ProfailActivitynew.getAccountJid(),
                                                        status, mode, 0);
                                                melodyService.savePreference("currentSelection", 4);
                                                melodyService.savePreference("currentMode", mode);
                                                melodyService.savePreference("currentStatus", status);
                                                melodyService.savePreference("lastStatus" + mode, status);
                                                dialog5l.cancel();
                                                if (!melodyService.isConnected()) {
                                                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                    View customLayout = getLayoutInflater()
                                                            .inflate(R.layout.alertdialog_custom_view, null);
                                                    builder.setView(customLayout);

                                                    Button pos = (Button) customLayout
                                                            .findViewById(R.id.positive_button);
                                                    Button neg = (Button) customLayout
                                                            .findViewById(R.id.close_button);
                                                    final android.support.v7.app.AlertDialog alert = builder.create();
                                                    pos.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            Toast.makeText(MainActivity.this, "جاري الاتصال بالخادم", Toast.LENGTH_LONG).show();
                                                            alert.cancel();
                                                            melodyService.reconnect();
                                                            dialog5l.cancel();
                                                        }
                                                    });
                                                    neg.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            alert.cancel();
                                                            dialog5l.cancel();

                                                        }
                                                    });
                                                    alert.show();

                                                }
                                            }
                                        }

                );
                // The offline choice saves no preference, so currentSelection keeps the last
                // online index and the dialog reopens with that mode checked. When disconnected it
                // offers a reconnect. When connected it asks for confirmation, then disconnects
                // and sets the offline icon.
                ofline.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  if (!melodyService.isConnected()) {
                                                      final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                      View customLayout = getLayoutInflater()
                                                              .inflate(R.layout.alertdialog_custom_view, null);
                                                      builder.setView(customLayout);

                                                      Button pos = (Button) customLayout
                                                              .findViewById(R.id.positive_button);
                                                      Button neg = (Button) customLayout
                                                              .findViewById(R.id.close_button);
                                                      final android.support.v7.app.AlertDialog alert = builder.create();
                                                      pos.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              alert.cancel();
                                                              dialog5l.cancel();
                                                              melodyService.reconnect();
                                                          }
                                                      });
                                                      neg.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              alert.cancel();
                                                              dialog5l.cancel();

                                                          }
                                                      });
                                                      alert.show();

                                                  } else {

                                                      final android.support.v7.app.AlertDialog.Builder buildercc = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                                      View customLayoutcc = getLayoutInflater()
                                                              .inflate(R.layout.alertdialog_custom_cancel, null);
                                                      buildercc.setView(customLayoutcc);

                                                      Button poscc = (Button) customLayoutcc
                                                              .findViewById(R.id.positive_button);
                                                      Button negcc = (Button) customLayoutcc
                                                              .findViewById(R.id.close_button);
                                                      final android.support.v7.app.AlertDialog alert = buildercc.create();
                                                      poscc.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              alert.cancel();
                                                              dialog5l.cancel();
                                                              melodyService.disconnect();
                                                              // statusMenuItem is already set here, because this
                                                              // handler can only run from the menu that created
                                                              // it.
                                                              statusMenuItem.setIcon(R.drawable.status_ofline);
                                                          }
                                                      });
                                                      negcc.setOnClickListener(new View.OnClickListener() {

                                                          @Override
                                                          public void onClick(View v) {
                                                              alert.cancel();
                                                              dialog5l.cancel();

                                                          }
                                                      });
                                                      alert.show();

                                                  }
                                              }
                                          }

                );
                // All listeners are attached before show, so the first tap on any choice is
                // handled.
                dialog5l.show();
                return true;

            case R.id.prefs:
                Intent prefsIntent2 = new Intent(this, Preferences.class);
                startActivityForResult(prefsIntent2, 3);
                return true;

            case R.id.admin:
                Intent adi = new Intent(this, SDiscovery.class);
                startActivity(adi);
                return true;

            case R.id.support:
                // Shows two support accounts as tappable labels. A tap while connected adds that
                // account to the roster; a tap while disconnected does nothing. Both buttons only
                // close the dialog.
                final AlertDialog.Builder builder44 = new AlertDialog.Builder(this);
                LayoutInflater inflate44 = getLayoutInflater();
                View dialogLay44 = inflate44.inflate(R.layout.tmyz_deal, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
                builder44.setView(dialogLay44);
                final TextView admin = (TextView) dialogLay44.findViewById(R.id.jankel);
                final TextView owner = (TextView) dialogLay44.findViewById(R.id.jankel_owner);
                final TextView berty = (TextView) dialogLay44.findViewById(R.id.titlexz);
                final TextView title = (TextView) dialogLay44.findViewById(R.id.title);
                berty.setText("لمراسلة الدعم الفني قم بتواصل مع احد هذه الحسابات");
                title.setText("تنبيه  ");
                Button pos771 = (Button) dialogLay44.findViewById(R.id.positive_button);
                Button neg771 = (Button) dialogLay44.findViewById(R.id.close_button);
                final AlertDialog de = builder44.create();
                de.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                owner.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The lookup runs through melodyService.post. An account already in the
                        // server roster or in AppState.contacts only gets a toast. Otherwise the
                        // service sets a roster entry for the owner support account.
                        if (melodyService.isConnected()) {
                            melodyService.post(new Runnable() {

                                public void run() {
                                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry("owner@chat.example");
                                    if (rosterEntry != null || AppState.contacts.get("owner@chat.example") != null) {
                                        Toast.makeText(MainActivity.this,
                                                "الشخص مضاف لديك سابقا", Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        melodyService
                                                .setRosterEntry(MelodyService.currentAccount, "owner@chat.example", "word", "");
                                        // A placeholder contact with subscription none and status
                                        // 6 is added to AppState.contacts at once. Event 2 with
                                        // CONTACT_UPDATED and the jid then tells listeners which
                                        // contact changed.
                                        Contact contact = new Contact();
                                        contact.jid = "owner@chat.example";
                                        contact.subscription = "none";
                                        contact.name = "owner@chat.example";
                                        contact.status = 6;
                                        contact.statusText = "اضافة جديدة";
                                        AppState.contacts.add(contact);
                                        Bundle b = new Bundle();
                                        b.putString("jid", "owner@chat.example");
                                        AppState.listeners
                                                .dispatch(2,
                                                        "CONTACT_UPDATED", b, null);

                                        Toast.makeText(MainActivity.this,
                                                "تم ارسال طلب الاضافة بنجاح",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
                // Same flow as the owner label, for the admin support account and its own extra
                // roster argument.
                admin.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (melodyService.isConnected()) {
                            melodyService.post(new Runnable() {

                                public void run() {
                                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry("admin@chat.example");
                                    if (rosterEntry != null || AppState.contacts.get("admin@chat.example") != null) {
                                        Toast.makeText(MainActivity.this,
                                                "الشخص مضاف لديك سابقا", Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        melodyService
                                                .setRosterEntry(MelodyService.currentAccount, "admin@chat.example", "admin", "");
                                        Contact contact = new Contact();
                                        contact.jid = "admin@chat.example";
                                        contact.subscription = "none";
                                        contact.name = "admin@chat.example";
                                        contact.status = 6;
                                        contact.statusText = "اضافة جديدة";
                                        AppState.contacts.add(contact);
                                        Bundle b = new Bundle();
                                        b.putString("jid", "admin@chat.example");
                                        AppState.listeners
                                                .dispatch(2,
                                                        "CONTACT_UPDATED", b, null);

                                        Toast.makeText(MainActivity.this,
                                                "تم ارسال طلب الاضافة بنجاح",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
                pos771.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        de.cancel();
                    }
                });
                neg771.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        de.cancel();
                    }
                });
                de.show();
                return true;

            case R.id.mProfile:
                Intent nextIntent = new Intent(this, ProfailActivitynew.class);
                startActivity(nextIntent);
                return true;

            case R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the four receivers that onResume created. onPause only follows onResume, so
        // each receiver is registered when this runs, and a receiver added in onResume needs its
        // unregister here.
        unregisterReceiver(connectionClosedReceiver);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // parts[0], the account's local part, is captured by updateReceiver as the fallback title
        // when some_key is absent.
        String jid = MelodyService.currentAccount;
        String[] parts = jid.split("\\@");
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        // Only rows with enabled = '1' count. With none, or with a null cursor, the service is
        // stopped and the whole process ends.
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI,
                null, "enabled = '1'", null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            AppExitHelper.prepareExit(MainActivity.this);
            Intent stopIntent = new Intent(MainActivity.this,
                    MelodyService.class);
            stopService(stopIntent);
            finish();
            System.exit(0);
        }
        cursor.close();
        // The pending presence on the service is sent once: the flag is cleared before
        // updatePresence, so the next resume does not send it again. Its mode is passed as the
        // enum constant name.
        if (melodyService.presencePending) {
            melodyService.presencePending = false;
            melodyService.updatePresence(melodyService.pendingPresence.getStatus(),
                    melodyService.pendingPresence.getMode().name(), 0);

        }
        // Theme colors come from preferences, with built-in defaults: color for the toolbar,
        // color2 for the tab bar, color3 for the status bar, and color4 for the title and tab
        // text.
        int color = preferences.getInt("tollb_arcolorxcgg", 0xFF00796B);
        int color2 = preferences.getInt("taplyot_arcolorcvtr", 0xFF00796B);
        int color3 = preferences.getInt("tollb_timexd", 0xFF00695C);
        //change toolbar background color
        toolbar.setBackgroundColor(color);

        // change tab layout background color
        tabLayout.setBackgroundColor(color2);

        // change activity title text color
        int color4 = preferences.getInt("tollb_textty", 0xFFFFFFFF);
        toolbar.setTitleTextColor(color4);

        //change tab layout text color
        ColorStateList csl = ColorStateList.valueOf(color4);
        tabLayout.setTabTextColors(csl);

        //change status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color3);

        }
        // Receivers are created again on each resume because onPause unregistered the previous
        // ones. This one shows the text under the error extra in a long snackbar.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Snackbar snackbar = Snackbar
                        .make(snackbarLayout, intent.getExtras().getString(
                                "error"), Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();

            }
        };

        // Sends connection-closed messages through showError, which also sets the offline icon and
        // hides the spinner.
        connectionClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showError(intent.getStringExtra("msg"));
            }
        };

        // Handles UPDATE, NEW_MESSAGE and PRESENCE_CHANGED. It refreshes the service reference,
        // sets the title from some_key, and puts the unread total on the launcher badge, or clears
        // the badge at zero. A ConcurrentModificationException raised while the chat list changes
        // during the count is caught and logged.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                melodyService = MelodyService.getInstance();
                getSupportActionBar().setTitle(preferences.getString("some_key", parts[0]));
                try {
                    if (unreadCount() > 0)
                        me.leolin.shortcutbadger.ShortcutBadger.applyCount(MainActivity.this, unreadCount());
                    else
                        me.leolin.shortcutbadger.ShortcutBadger.removeCount(MainActivity.this);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        };

        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        // The same updateReceiver object is registered once per action, so any of the three
        // broadcasts runs it. The single unregisterReceiver call in onPause removes all of its
        // filters at once.
        registerReceiver(updateReceiver, new IntentFilter(
                "info.selvitia.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter(
                "info.selvitia.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter(
                "info.selvitia.android.PRESENCE_CHANGED"));
        registerReceiver(errorReceiver, new IntentFilter(
                "info.selvitia.android.ERROR"));
        registerReceiver(connectionClosedReceiver, new IntentFilter(
                "info.selvitia.android.CONNECTION_CLOSED"));
        registerReceiver(incomingCallReceiver, new IntentFilter(
                "info.selvitia.android.INCOMING_CALL"));

        melodyService = MelodyService.getInstance();
        melodyService.setActiveChat("me");
        if (melodyService != null) {
            melodyService.refreshState();
        }
        // Runs after the receivers are registered, so the UPDATE broadcast sent by
        // updateStatusIcon while connected reaches updateReceiver and refreshes the title and
        // badge.
        updateStatusIcon();
        Bundle b2 = new Bundle();
        b2.putString("jid", "");
        // Event 266 with CONTACT_UPDATED and an empty jid is dispatched to AppState.listeners on
        // every resume.
        AppState.listeners.dispatch(266, "CONTACT_UPDATED", b2, null);
    }

    /**
     * Joins a multi-user room for the current account off the UI thread. onPreExecute shows a
     * progress notice, doInBackground returns null on success or an error text, and onPostExecute
     * acts on that result. On success it opens the room chat; on failure it shows a notice whose
     * button calls back into actionListener.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid;
        private String password;
        private String nickName = "";

        public JoinRoomTask(String roomJid, String nickName, String password) {
            this.roomJid = roomJid;
            this.nickName = nickName;
            this.password = password;
        }

        protected void onPostExecute(String error) {
            // Stores the room on the activity first, so a later action 2 knows which room to
            // retry. An error containing the not-connected text gets an 8500 notice with action 3,
            // reconnect. Any other error gets a 2750 notice with action 2, re-enter the nick.
            MainActivity.this.roomJid = this.roomJid;

            if (notifier != null) notifier.dismiss();
            if (error != null) {
                if (error.contains(getString(R.string.notconnectedtotheprogram))) {
                    SuperActivityToast errorBar = SuperActivityToast.create(MainActivity.this, new Style(), 2);
                    errorBar.setButtonIconResource(R.drawable.icon_msg);
                    errorBar.setProgressBarColor(Color.WHITE);
                    errorBar.setOnButtonClickListener("good_tag_name", 3, actionListener);
                    errorBar.setButtonText(getString(R.string.Contacttheprogram));
                    errorBar.setButtonIconResource(R.drawable.ic_undo);
                    errorBar.setProgressBarColor(Color.BLUE);
                    errorBar.setText(error);
                    errorBar.setDuration(8500);
                    errorBar.setFrame(2);
                    errorBar.setColor(PaletteUtils.getSolidColor("F44336"));
                    errorBar.setAnimations(3);
                    errorBar.show();
                } else {
                    SuperActivityToast errorBar = SuperActivityToast.create(MainActivity.this, new Style(), 2);
                    errorBar.setButtonIconResource(R.drawable.icon_msg);
                    errorBar.setProgressBarColor(Color.WHITE);
                    errorBar.setOnButtonClickListener("good_tag_name", 2, actionListener);
                    errorBar.setButtonText(getString(R.string.Re_enter));
                    errorBar.setButtonIconResource(R.drawable.ic_undo);
                    errorBar.setProgressBarColor(Color.BLUE);
                    errorBar.setText(error);
                    errorBar.setDuration(2750);
                    errorBar.setFrame(2);
                    errorBar.setColor(PaletteUtils.getSolidColor("F44336"));
                    errorBar.setAnimations(3);
                    errorBar.show();
                }

            } else {
                // A null result means the join succeeded, so the room's chat screen opens for the
                // current account with the room as jid.
                Intent intent = new Intent(MainActivity.this,
                        ActivityChatDetails.class);
                intent.putExtra("account", MelodyService.currentAccount);
                intent.putExtra("jid", roomJid);
                MainActivity.this.startActivity(intent);
            }
        }

        protected void onPreExecute() {
            SuperActivityToast oldNotifier = notifier;
            // Replaces the shared notifier, so onPostExecute dismisses the notice of this run.
            notifier = SuperActivityToast.create(MainActivity.this, new Style(), 3);
            notifier.setButtonIconResource(R.drawable.icon_msg);
            notifier.setProgressBarColor(Color.WHITE);
            notifier.setText(getString(R.string.Joiningtheroom));
            notifier.setDuration(8500);
            notifier.setFrame(2);
            notifier.setColor(PaletteUtils.getSolidColor("9E9E9E"));
            notifier.setAnimations(4);
            notifier.show();
        }

        protected String doInBackground(Void... arg0) {
            String account = MelodyService.currentAccount;
            XMPPConnection connection = melodyService

                    .getConnection(account);
            if (connection != null) {
                // Drops any earlier MultiUserChat for this room from the account's room map before
                // the new one is put, so the map holds only the instance being joined.
                while (melodyService.getRoomChats(account)
                        .containsKey(roomJid)) {
                    melodyService.getRoomChats(account).remove(roomJid);
                }
                DiscussionHistory history = new DiscussionHistory();
                // Asking for zero history stanzas means the server sends no past messages on join.
                history.setMaxStanzas(0);
                MultiUserChat muc = new MultiUserChat(
                        connection, roomJid);
                muc.addParticipantStatusListener(new MucParticipantListener(account,
                        roomJid));
                melodyService.getRoomChats(account)
                        .put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(preferences.getString("currentStatus",
                        ""));
                // valueOf needs currentMode to be a Presence.Mode constant name. The strings saved
                // for indices 0 to 4 of modeFromIndex are such names, and so is the default
                // available.
                presence.setMode(Presence.Mode.valueOf(preferences.getString(
                        "currentMode",
                        "available")));
                try {
                    // join waits up to 10000 for the server. After a successful join, the saved
                    // status and mode are applied to the room. The room is added to the
                    // joined-rooms map only if absent, so an earlier entry keeps its nick and
                    // password.
                    muc.join(nickName, password, history, 10000); muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());
                    if (!melodyService.getJoinedRooms(account)
                            .containsKey(roomJid)) {
                        ConferenceEntry details = new ConferenceEntry(roomJid,
                                nickName, password);
                        melodyService.getJoinedRooms(account)
                                .put(roomJid, details);
                    }
                    return null;
                } catch (Exception e) {
                    // Errors are told apart by their text. A message containing 400 becomes the
                    // invalid-name text, one containing 999 becomes the name-taken text, and any
                    // other message is passed through unchanged.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);
                    } else {
                        return e.getLocalizedMessage();
                    }
                }
            } else {
                // With no connection, nothing is joined and the not-connected text is returned;
                // onPostExecute matches that text to offer a reconnect.
                return getString(R.string.notconnectedtotheprogram);
            }
        }
    }

    /**
     * Pager adapter backed by two parallel lists. addFragment always adds a fragment and its title
     * together, so index i of each list refers to the same tab. setupViewPager creates the
     * fragments up front, and getItem returns them as they are.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        SparseArray<android.support.v4.app.Fragment> registeredFragments = new SparseArray<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return a fragment the FragmentManager already holds rather
            // than calling getItem. registeredFragments therefore records whatever instance the
            // pager actually uses at each position.
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            registeredFragments.append(position, fragment);
            return fragment;
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Copies every file in the emotion asset folder into rootDir/default under the same names,
     * overwriting existing files. onCreate starts it only when both marker files are missing.
     */
    private class CopyAssetsTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            int ret = 0;

            final File f = new File(AppPaths.rootDir + "/default");
            // Creates the target folder and any missing parents, so the file writes below have
            // somewhere to go.
            f.mkdirs();

            // One try covers the whole loop, so an exception on any file stops the remaining
            // copies and is only logged. The task returns 0 either way.
            try {
                final AssetManager assetManager = getAssets();
                for (String fileName : assetManager.list("emotion")) {
                    final InputStream inputStream = assetManager.open("emotion/" + fileName);
                    // Each asset is read whole into a buffer sized by available() and written in a
                    // single call. Each stream is closed in a finally block even when the read or
                    // write fails.
                    final byte[] buffer = new byte[inputStream.available()];
                    try {
                        inputStream.read(buffer);
                    } finally {
                        inputStream.close();
                    }
                    final FileOutputStream fileOutputStream = new FileOutputStream(
                            AppPaths.rootDir + "/default/" + fileName);
                    try {
                        fileOutputStream.write(buffer);
                    } finally {
                        fileOutputStream.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {

        }
    }

}
