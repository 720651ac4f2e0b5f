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

public class MucOutcastsFragment extends Fragment {

	private MultiUserChat muc;
	private BroadcastReceiver updateReceiver;

	private ListView listView;

	/**
	 * Refreshes the list with the room's outcasts. It does nothing while no room was found in onCreateView().
	 * The query runs on the worker thread; the list and the toast are updated on the UI thread of
	 * the activity the load began in.
	 */
	private void loadOutcasts() {
		final Activity activity = getActivity();
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (MucOutcastsFragment.this.muc != null) {
					try {
						Collection<Affiliate> affiliates = MucOutcastsFragment.this.muc.getOutcasts();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// The cast requires the list to keep the AffiliateAdapter set in
								// onCreateView().
								((AffiliateAdapter) MucOutcastsFragment.this.listView.getAdapter()).setAffiliates(affiliates);
							}
						});
					} catch (XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// On failure the list keeps its previous entries, and a short
								// toast reports the error.
								Toast.makeText(activity, "Outcasts: " + e.getLocalizedMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

			}
		};
		thread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Needs a prior onResume(). Unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		updateReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Broadcasts without this extra default to false and are ignored.
				boolean update = intent.getBooleanExtra("updatex", false);
				if (update)
					loadOutcasts();

			}

		};
		getActivity().registerReceiver(updateReceiver,
				new IntentFilter("info.selvitia.android.UPDATE"));

		loadOutcasts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MelodyService.getInstance();
		// Null when no chat is stored under Owner.roomJid. Loading then skips the fetch.
		muc = MelodyService.getInstance().getRoomChats(Owner.account).get(Owner.roomJid);
		
		View view = inflater.inflate(R.layout.listmuc_none, null);
		final ListView listview = (ListView) view.findViewById(R.id.muc);
		listView = listview;
		listview.setDividerHeight(3);
		listview.setAdapter(new AffiliateAdapter(getActivity(), muc));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}
}
