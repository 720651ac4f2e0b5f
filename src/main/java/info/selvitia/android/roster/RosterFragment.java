/*
 * Shows the current account's roster in a RecyclerView through a RosterAdapter built over the
 * shared list AppState.contacts.contacts. Roster data reaches that list in two ways. The add and
 * edit dialogs write single entries and dispatch event 266 "CONTACT_UPDATED". RosterLoadTask reads
 * the whole roster from MelodyService on a background thread and posts a merge back to the
 * service. Incoming events and swipe-to-refresh both end in a reload and a re-filter of the
 * adapter. Static fields carry the service, adapter and refresh layout into the static task and
 * dialogs, so onCreateView must have run before onResume, onEvent or onPostExecute use them.
 */
package info.selvitia.android.roster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.selvitia.R;
import info.selvitia.android.AppExitHelper;
import info.selvitia.android.AppPaths;
import info.selvitia.android.AvatarLoader;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.ChatRecord;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.scroll.ScrollPager;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;
import info.selvitia.android.talk.MeloDyTalkApp;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class RosterFragment extends Fragment implements EventListener, android.widget.AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{

    /**
     * Set in onCreateView and set again by RosterLoadTask.doInBackground, so the static task can
     * post work without holding a fragment reference.
     */
    private static MelodyService service;
    /**
     * Replaced on every onCreateView; onEvent, onResume and RosterLoadTask.onPostExecute always
     * act on the most recently created adapter.
     */
    public static RosterAdapter adapter;
    /**
     * Static so RosterLoadTask can stop the refresh spinner; it is null-checked there because the
     * task may finish after the view is gone.
     */
    private static SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ScrollPager scrollListener;
    /**
     * Preferences file "com.MeloDyTalk.block", whose keys take the form "jid_<local part>";
     * written by the block menu action.
     */
    public static SharedPreferences blockPrefs;

    /**
     * Static so any activity can open it; a non-empty jid pre-fills the address field. On the add
     * button, an empty address does nothing and leaves the dialog open. Otherwise the dialog
     * closes, and the roster write and the local contact upsert happen only while the service is
     * connected.
     */
    public static void showAddUserDialog(final Activity activity, String jid)
    {
        final MelodyService melody = MelodyService.getInstance();

        LayoutInflater li = activity.getLayoutInflater();

        final View view = li.inflate(R.layout.add_user_dialog,
                (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText jid_edittext = view.findViewById(R.id.userjid);
        jid_edittext.setVisibility(View.VISIBLE);

        if (jid != null && jid.length() > 0)
        {
            jid_edittext.setText(jid);
        }

        TextView title = view.findViewById(R.id.title);
        final EditText name_edittext = view.findViewById(R.id.username);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        final Button add_button = view.findViewById(R.id.positive_button);
        Button cancel_button = view.findViewById(R.id.close_button);

        final AlertDialog dialog = builder.create();
        // The animation style is set on the window after create() and before show(), so it applies
        // when the dialog first appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        title.setText(R.string.add_friend);

        add_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String new_name = name_edittext.getText().toString();
                final String new_jid = jid_edittext.getText().toString();

                if (new_jid.length() > 0)
                {
                    String _jid;
                    if (new_jid.contains("@"))
                    {
                        _jid = new_jid;
                    }
                    else
                    {
                        _jid = new_jid + "@chat.example";
                    }

                    if (new_name.length() <= 0)
                    {
                        new_name = _jid;
                    }
                    // The dialog closes before the connection check, so when the service is
                    // offline the input is dropped without any message.
                    dialog.cancel();

                    if (melody.isConnected())
                    {
                        final String finalJid = _jid;
                        final String finalName = new_name;
                        // The roster write and contact update run as one posted runnable on the
                        // service, so the local list changes only after setRosterEntry has been
                        // called.
                        melody.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                melody.setRosterEntry(MelodyService.currentAccount, finalJid, finalName, "");
                                // Upsert by address. An existing contact keeps its name but gets
                                // status 6 and the "new addition" text; a new one gets
                                // subscription "none" and its address as its name.
                                Contact contact = AppState.contacts.get(finalJid);
                                if (contact != null)
                                {
                                    contact.jid = finalJid;
                                    contact.status = 6;
                                    contact.statusText = MeloDyTalkApp.getString2(R.string.Newaddition);
                                    contact.type = Contact.ChatType.user;
                                    AppState.contacts.update(contact);
                                }
                                else
                                {
                                    contact = new Contact();
                                    contact.jid = finalJid;
                                    contact.subscription = "none";
                                    contact.name = finalJid;
                                    contact.status = 6;
                                    contact.type = Contact.ChatType.user;
                                    contact.statusText = MeloDyTalkApp.getString2(R.string.Newaddition);
                                    AppState.contacts.add(contact);
                                }
                                Bundle extras = new Bundle();
                                extras.putString("jid", finalJid);
                                // Event 266 reaches onEvent, which re-filters the adapter so the
                                // new or changed row shows.
                                AppState.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                            }
                        });
                    }

                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Renames an existing roster entry. The address field is hidden, so only the nickname can
     * change, and the group sent to the server is always the empty string.
     */
    private static void showEditUserDialog(Activity activity, final String account,final String jid,final String nickname, String grp)
    {
        final MelodyService melody = MelodyService.getInstance();

        LayoutInflater li = activity.getLayoutInflater();

        final View view = li.inflate(R.layout.edit_user_dialog,
                (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText name_edittext = view.findViewById(R.id.username);


        name_edittext.setText(nickname);

        final EditText jid_edittext = view.findViewById(R.id.userjid);

        jid_edittext.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        final Button add_button = view.findViewById(R.id.positive_button);
        Button cancel_button = view.findViewById(R.id.close_button);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        add_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String new_name = name_edittext.getText().toString();
                final String new_jid = jid;

                // A cleared name falls back to the address, the same rule the add dialog uses.
                if (new_name.length() <= 0)
                {
                    new_name = jid;
                }

                // The server and local updates run only while the given account is online; the
                // dialog closes either way.
                if (melody.isAccountOnline(account))
                {
                    String grpstr = "";

                    // Called directly on the click thread here, unlike the add dialog, which posts
                    // its roster write to the service.
                    MelodyService.getInstance().setRosterEntry(account, jid, new_name, grpstr);


                    Contact contact = AppState.contacts.get(jid);
                    contact.name = new_name;
                    AppState.contacts.update(contact);

                    Bundle extras = new Bundle();
                    extras.putString("jid", new_jid);
                    AppState.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                }

                dialog.cancel();
            }
        });
        // Runs once while the dialog is being built, not when a button is pressed.
        AppExitHelper.update();
        cancel_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });

        dialog.show();
    }






    /**
     * Unregisters the listener that onCreateView and onResume register.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        AppState.listeners.removeListener(this);
    }

    /**
     * Queues adapter.notifyDataSetChanged() on the service and registers this fragment again with
     * the same value 1230 used in onCreateView.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        service.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
        AppState.listeners.addListener(this, 1230);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Fills the static fields that onResume, onEvent and RosterLoadTask read, which is why
        // this must run first.
        service = MelodyService.getInstance();
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        blockPrefs = getActivity().getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        // The adapter gets the same shared list that RosterLoadTask appends to, so merges become
        // visible after a filter pass.
        adapter = new RosterAdapter(getActivity(), AppState.contacts.contacts);

        View view = inflater.inflate(R.layout.roster, null);
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Row changes do not change the RecyclerView's own size, so layout can skip re-measuring
        // the list on data changes.
        recyclerView.setHasFixedSize(true);

        ItemDividerDecoration itemDecoration = new ItemDividerDecoration(recyclerView.getContext(), 1);

        recyclerView.addItemDecoration(itemDecoration);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.primary);

        ProgressBar mLeftProgressView = view.findViewById(R.id.secondBar);

        recyclerView.setAdapter(adapter);

        scrollListener = new ScrollPager();

        recyclerView.setOnScrollListener(scrollListener);
        // Paging starts from the first page each time the view is created.
        scrollListener.setCurrentPage(0);

        // listen for roster, presence and connection events
        AppState.listeners.addListener(this, 1230);
        // Handles the per-contact menu: block toggles a ChatRecord, edit opens the rename dialog,
        // and remove deletes the entry from the server and then from the local list.
        adapter.setOnContactMenuListener(new RosterAdapter.OnContactMenuListener()
        {
            @Override
            public void onMenuItemClick(View v, Contact contact_onclick, int itemId)
            {
                switch (itemId)
                {
                    case R.id.block:

                        ChatRecord chatRecord;
                        // Block state is keyed on the local part of the address, so "bob@host" is
                        // tracked as "bob". A missing record creates one and stores "jid_bob" ->
                        // "bob" in the block preferences.
                        if (AppState.chatStore.find(StringUtils.parseName(contact_onclick.jid)) == null)
                        {
                            chatRecord = new ChatRecord();
                            chatRecord.name = StringUtils.parseName(contact_onclick.jid);
                            AppState.chatStore.add(chatRecord);
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE).edit();
                            editor.putString("jid_" + StringUtils.parseName(contact_onclick.jid), StringUtils.parseName(contact_onclick.jid));
                            editor.apply();
                        }
                        else
                        {
                            SharedPreferences.Editor editor = blockPrefs.edit();
                            editor.remove("jid_" + AppState.chatStore.find(StringUtils.parseName(contact_onclick.jid)));
                            editor.apply();
                            chatRecord = AppState.chatStore.find(StringUtils.parseName(contact_onclick.jid));
                            AppState.chatStore.remove(chatRecord);
                        }
                        break;
                    case R.id.action_edit:

                        showEditUserDialog(getActivity(), MelodyService.currentAccount, contact_onclick.jid,contact_onclick.name, "");
                        break;
                    case R.id.action_remove:

                        // The server roster entry is removed first. The local contact is dropped
                        // only when it is found and has a non-null address.
                        service.removeRosterEntry(MelodyService.currentAccount, contact_onclick.jid);

                        Contact c = AppState.contacts.get(contact_onclick.jid);
                        if (c != null)
                        {
                            if (c.jid != null)
                            {
                                AppState.contacts.remove(c);
                            }
                        }
                        AppExitHelper.update();
                        Bundle extras = new Bundle();
                        // Dispatched with empty extras, so listeners get no address for a removal.
                        AppState.listeners.dispatch(266, "CONTACT_UPDATED", extras, null);
                        break;
                }
            }
        });

        // Tapping a row opens the details screen, passing the Contact object and its address as
        // separate extras.
        adapter.setOnContactClickListener(new RosterAdapter.OnContactClickListener()
        {
            @Override
            public void onContactClick(View v, Contact contact, int _pos)
            {
                Intent details = new Intent(getActivity(), ActivityChatDetails.class);
                details.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);
                details.putExtra("jid", contact.jid);
                startActivity(details);
            }
        });


        return view;
    }


    /**
     * Does nothing; row taps are handled by the adapter's OnContactClickListener set above.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }


    /**
     * Cases fall through on purpose. Types 7 and 32 post a filter, a refresh and another filter.
     * Type 128 posts a refresh and a filter. Type 266 posts only a filter. Any other type is
     * logged and ignored. All work is posted to the service rather than run on the caller's
     * thread.
     */
    @Override
    public void onEvent(int type, String name, Bundle data, ChatInfo chatInfo)
    {
        Log.e("yuio", name);
        switch (type)
        {
            case 7:
            case 32:
                service.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RosterFragment.adapter.getFilter().filter("");
                    }
                });
                // intentional fall-through

            case 128:
                service.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The refresh path ends in a full RosterLoadTask reload after onRefresh's
                        // one-second delay.
                        RosterFragment.this.onRefresh();
                    }
                });
                // intentional fall-through

            case 266:
                service.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RosterFragment.adapter.getFilter().filter("");
                    }
                });
                break;
        }
    }


    /**
     * Called by the swipe gesture and by onEvent. After 1000 ms it hides the spinner and starts a
     * new RosterLoadTask; the spinner is hidden again when the task completes.
     */
    @Override
    public void onRefresh()
    {

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (refreshLayout != null)
                {
                    refreshLayout.setRefreshing(false);
                }
                // A new task is created each time because an AsyncTask instance can run only once.
                // Repeated refreshes within the delay each start their own load.
                RosterLoadTask task = new RosterLoadTask();
                task.execute();
            }

        }, 1000);
    }

    /**
     * Static nested class, so it holds no reference to the fragment and reaches shared state only
     * through the static fields.
     */
    public static class RosterLoadTask extends AsyncTask<String, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... params)
        {
            service = MelodyService.getInstance();

            final List<Contact> contacts = new ArrayList<>();

            // With no roster for the current account, nothing is merged, but onPostExecute still
            // stops the spinner and re-filters.
            Roster roster = service.getRoster(MelodyService.currentAccount);
            if (roster != null)
            {
                for (RosterEntry entry : roster.getEntries())
                {
                    // Builds a fresh Contact per roster entry. Presence, status code and status
                    // text come from the service for the current account.
                    String fullJid = service.getFullJid(MelodyService.currentAccount, entry.getUser());
                    Contact contact = new Contact();
                    contact.jid = entry.getUser();

                    // A "/" in the address becomes "%" in the file name, so "bob@host/res" maps to
                    // avatarDir + "/bob@host%res".
                    String path = AppPaths.avatarDir + "/" + entry.getUser().replace("/","%");

                    if (new File(path).exists())
                    {
                        contact.avatarPath = path;
                    }
                    else
                    {
                        // A missing avatar file leaves the path empty and asks AvatarLoader to
                        // fetch it; the file is found on a later load once it exists.
                        contact.avatarPath = "";
                        AvatarLoader.requestAvatar(entry.getUser());
                    }

                    Presence presence = service.getPresence(MelodyService.currentAccount, contact.jid);
                    contact.fullJid = fullJid;
                    // The Smack item-type enum name, such as "both" or "none", is stored as the
                    // subscription string.
                    contact.subscription = entry.getType().name();
                    contact.name = entry.getName();
                    contact.status = MelodyService.getStatusCode(presence);
                    contact.type = Contact.ChatType.user;
                    contact.statusText = service.getStatusText(MelodyService.currentAccount, contact.jid);

                    contacts.add(contact);
                }

                // merge the loaded entries into the shared contact list
                service.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Existing contacts get only their name and subscription refreshed from
                        // the roster; their status, presence and avatar fields are left as they
                        // were. New addresses are added to both the list and the by-address map,
                        // which keeps the two in step.
                        for (Contact contact : contacts)
                        {
                            if (AppState.contacts.contactsByJid.containsKey(contact.jid))
                            {
                                Contact old_contact = AppState.contacts.contactsByJid.get(contact.jid);
                                old_contact.name = contact.name;
                                old_contact.subscription = contact.subscription;
                            }
                            else
                            {
                                AppState.contacts.contacts.add(contact);
                                AppState.contacts.contactsByJid.put(contact.jid, contact);
                            }
                        }
                        // A failed sort is printed and swallowed, so the merged contacts stay in
                        // the list, possibly unsorted.
                        try
                        {
                            AppState.contacts.sort(false);
                        }
                        catch (ConcurrentModificationException | NullPointerException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns. The filter pass here is not ordered
         * against the merge that doInBackground posted to the service.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            if (refreshLayout != null)
            {
                refreshLayout.setRefreshing(false);
            }
            try
            {
                if (adapter != null)
                    adapter.getFilter().filter("");
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
