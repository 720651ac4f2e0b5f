/*
 * Shows the member list of the current room, fetching members from the server on a background
 * thread. onCreateView resolves the room's chat from the running MelodyService and attaches the
 * list adapter; onResume then registers an update receiver and loads once, so the view and chat
 * exist before any load. While the fragment is resumed, an update broadcast whose updatex extra is
 * true triggers another load, and onPause unregisters the receiver.
 */
package info.selvitia.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.nawrs.MelodyService;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MucMembersFragment extends Fragment {

	private ListView membersList;

	private MultiUserChat mucChat;
	private BroadcastReceiver updateReceiver;

	/**
	 * getMembers runs on the worker thread, and only the list update and the error toast are
	 * posted to the UI thread of the activity the load began in.
	 */
	private void loadMembers() {
		// Captured before the thread starts, because getActivity returns null once the fragment is
		// detached.
		final Activity activity = getActivity();
		Thread th = new Thread() {
			public void run() {

				// With no chat for this room nothing is fetched and the list keeps its previous
				// contents.
				if (mucChat != null) {
					try {
						Collection<Affiliate> members = mucChat.getMembers();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MemberListAdapter adapter = (MemberListAdapter) membersList.getAdapter();

								adapter.setMembers(members);
							}
						});
					} catch (XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		};

		th.start();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, which registers a new receiver each time, so exactly one is
		// registered while the fragment is resumed.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if (intent.getBooleanExtra("updatex", false)) {
					loadMembers();
				}
			}
		};

		getActivity().registerReceiver(updateReceiver, new IntentFilter("info.selvitia.android.UPDATE"));
		loadMembers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MelodyService service = MelodyService.getInstance();
        // Picks the chat of Owner.roomJid from the chats of Owner.account; a null result makes
        // every later loadMembers do nothing.
        mucChat=service.getRoomChats(Owner.account).get(Owner.roomJid);
        View view = inflater.inflate(R.layout.listmuc_admin, null);

		membersList = (ListView) view.findViewById(R.id.muc);
		membersList.setDividerHeight(3);
		membersList.setAdapter(new MemberListAdapter(getActivity(), mucChat));

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
