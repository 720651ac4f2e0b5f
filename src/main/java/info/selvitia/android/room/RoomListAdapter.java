/*
 * Fills the chat-room list: it asks the conference service for its rooms, turns each discovered
 * item into a RoomInfo, sorts highest participant count first and binds each to a row. The rooms
 * list is the caller's own list and also the source for filtering, so loadRooms clears and refills
 * it in place. Context and service are static so the upload and buy-points listeners can build
 * dialogs and call back through sendUploadRequest, which messages the service, then pings and
 * reloads.
 */
package info.selvitia.android.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lib.toast.ToastHelper;
import com.squareup.picasso.Picasso;

import info.selvitia.R;
import info.selvitia.android.AppPaths;
import info.selvitia.android.mymenu.CircleTransform;
import info.selvitia.android.nawrs.MelodyService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

@SuppressLint("ResourceType")
public class RoomListAdapter extends ArrayAdapter<RoomInfo> {

	List<RoomInfo> rooms = new ArrayList<RoomInfo>();
	/**
	 * Static and overwritten by each new adapter; UploadClickListener, UploadConfirmListener and
	 * BuyPointsListener read it to build their dialogs.
	 */
	static Context context;

	private boolean filtering;

	private static MelodyService service;
	ServiceDiscoveryManager discoveryManager;
	private String filterText = "";

	/**
	 * Shared by all adapters; tapping a row's icon removes that room's jid before its info opens.
	 */
	public static Hashtable<String, String> dismissedRooms = new Hashtable<String, String>();

	public RoomListAdapter(Context ct, List<RoomInfo> rooms) {
		super(ct, R.id.name);
		context = ct;
		service = MelodyService.getInstance();

		this.rooms = rooms;
		applyFilter();

	}

	/**
	 * Sends a fixed chat message to the fixed service address, only when a connection exists and
	 * has a logged-in user.
	 */
	private void sendPing() {
		XMPPConnection connection = service.getConnection(MelodyService.currentAccount);

		Message message1 = new Message("chat.example", Message.Type.chat);
		if (connection != null) {
			message1.setBody("nkats");

			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(message1);
			}
		}
	}

	final void sendUploadRequest(String roomJid) {

		XMPPConnection connection = service.getConnection(MelodyService.currentAccount);

		Message message1 = new Message("chat.example", Message.Type.chat);

		if (connection != null) {
			message1.setBody("uploadesasf");
			// The subject carries only the local part of the room jid, so lobby@host gives lobby.
			message1.setSubject(StringUtils.parseName(roomJid));

			// On success the list reloads from the server; a connection with no logged-in user
			// gets an error toast, and no connection at all does nothing.
			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(message1);
				ToastHelper.showSuccess(context, context.getString(R.string.UPLOADROOMMSG));
				sendPing();
				loadRooms();

			} else {
				ToastHelper.showError(context, context.getString(R.string.Tryagainlater));
			}

		}

	}

	/**
	 * Rebuilds the shown rows from rooms; with two or fewer stored rooms it fetches from the
	 * server instead, so a list of 2 is reloaded rather than filtered.
	 */
	public void applyFilter() {
		clear();
		if (!rooms.isEmpty() && rooms.size() > 2) {
			for (int i = 0; i < rooms.size(); i++) {
				if (!filtering || matchesFilter(rooms.get(i).localName)) {
					add(rooms.get(i));
				}
			}
		} else {
			loadRooms();
		}
	}

	public boolean matchesFilter(String query) {
		// Strips the conference domain and tests for filterText as a substring, so the filter ob
		// matches a room named lobby.
		String RoomName = query.replaceAll("@conference.chat.example", "");

		boolean match = RoomName.indexOf(filterText) != -1 && RoomName.contains(filterText);

		if (match)
			return match;

		else
			return false;

	}

	/**
	 * Runs discovery on the calling thread; an account shorter than 2 characters, no connection or
	 * a discovery error leaves both lists empty.
	 */
	public void loadRooms() {
		String account = MelodyService.currentAccount;

		this.clear();
		// rooms is the same list object passed to the constructor, so the caller's list is emptied
		// and refilled as well.
		rooms.clear();
		if (account.length() >= 2) {

			final XMPPConnection connection = service.getConnection(account);

			if (connection != null) {
				discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
				DiscoverItems items = new DiscoverItems();

				try {
					items = discoveryManager.discoverItems("conference.chat.example");
				} catch (XMPPException e) {
					e.printStackTrace();
					return;
				}

				Iterator<DiscoverItems.Item> iterItems = items.getItems();
				try {
					for (; iterItems.hasNext();) {
						DiscoverItems.Item item = iterItems.next();
						String roomJidFull = item.getEntityID();

						String node = item.getNode();
						String name = item.getName();
						// An item without a name falls back to its full jid, which holds no " ("
						// and so gets occupancy ?.
						if (name == null || name.length() <= 0) {
							name = roomJidFull;
						}
						String[] separated = roomJidFull.split("\\@");
						// Splits the display name at " (", so "Lobby (12)" gives ["Lobby", "12)"]
						// and occupancy becomes 12 once the bracket is removed.
						String[] namee = name.split("\\ \\(");
						String roomName = separated[0];

						RoomInfo roomInfo = new RoomInfo();
						roomInfo.jid = roomJidFull;
						roomInfo.localName = roomName;
						roomInfo.nickname = roomName;

						try {
							roomInfo.occupancy = namee[1].replaceAll("\\)", "");
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
							roomInfo.occupancy = "?";
						}
						// participantCount starts as an empty string, not null, so it always takes
						// the occupancy with spaces removed, e.g. "1 2" becomes "12".
						roomInfo.participantCount = roomInfo.participantCount == null && roomInfo.participantCount.length() <= 1
								? "1" : roomInfo.occupancy.replaceAll(" ", "");

						rooms.add(roomInfo);

					}
					// Ascending sort by parsed count, then reverse, puts the highest count first.
					Collections.sort(rooms, new ParticipantCountComparator());
					Collections.reverse(rooms);

					for (int i = 0; i < rooms.size(); i++) {
						add(rooms.get(i));
					}

				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Sort room list by participant count
	public class ParticipantCountComparator implements Comparator<RoomInfo> {
		/**
		 * Parses both counts as integers and orders ascending; loadRooms reverses the result.
		 */
		@Override
		public int compare(RoomInfo room1, RoomInfo room2) {
			Integer u1 = Integer.valueOf(room1.participantCount);
			Integer u2 = Integer.valueOf(room2.participantCount);

			return u1.compareTo(u2);
		}
	}

	/**
	 * Lowercases the text and re-filters only when it differs from the current filter; null is
	 * ignored.
	 */
	public void setFilter(String filterText) {
		if (filterText != null) {
			String normalized = filterText.toLowerCase();
			if (!this.filterText.equals(normalized)) {
				if (normalized.length() > 0) {
					this.filterText = normalized;
					filtering = true;
					applyFilter();
				} else {
					// Called with an empty string amounts to no filter.
					this.filterText = "";
					filtering = false;
					applyFilter();
				}
			}
		}
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		protected ImageView roomIcon;
		protected ImageView statusIcon;
		protected ImageView uploadIcon;
		protected TextView nickView;
		protected TextView roomNameView;
		protected TextView occupantCountView;
		protected TextView rankView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View rowView = convertView;

		RoomInfo room = getItem(position);
		final String jid = room.jid;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.room_list_item_layout, null);
			// configure view holder
			holder = new ViewHolder();

			holder.roomIcon = (ImageView) rowView.findViewById(R.id.room_icon);
			holder.uploadIcon = (ImageView) rowView.findViewById(R.id.upload);
			holder.roomNameView = (TextView) rowView.findViewById(R.id.room_list_roomname);
			holder.occupantCountView = (TextView) rowView.findViewById(R.id.room_list_occupantcount);
			holder.nickView = (TextView) rowView.findViewById(R.id.wsf);
			holder.rankView = (TextView) rowView.findViewById(R.id.room_item_rank_tv);

			ProgressBar pDialog = (ProgressBar) rowView.findViewById(R.id.progresso);
			holder.statusIcon = (ImageView) rowView.findViewById(R.id.statusicon);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Rank is the 1-based position in the current order, so the top row shows 1.
		holder.rankView.setText(position + 1 + "");
		holder.roomNameView.setText(room.localName);
		// Shown against a fixed capacity of 200, e.g. 12/200.
		holder.occupantCountView.setText(room.occupancy + "/200");
		holder.nickView.setText(room.nickname);

		// A cached avatar file named after the room jid is used when present, otherwise the
		// default group picture.
		String imgPath = AppPaths.avatarDir + "/" + jid;
		File imgFile = new File(imgPath);
		if (imgFile.exists()) {
            try{

                Picasso.with(context)
                        .load(imgFile)
                        .resize(100,100)
                        .transform(new CircleTransform())
                        .into(holder.roomIcon);

            }catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();

            }

		} else {

            Picasso.with(context)
                    .load(R.drawable.avatar_group)
                    .resize(100, 100).transform(new CircleTransform())
                    .into(holder.roomIcon);

		}
		// Online status depends only on whether this account's online-rooms table has the jid as a
		// key.
		Hashtable<String, String> onlineRooms = service.getOnlineRooms(MelodyService.currentAccount);

		if (!onlineRooms.containsKey(jid)) {
			holder.statusIcon.setImageResource(R.drawable.status_ofline);
		} else {
			holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.status_online));
		}

		holder.roomIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismissedRooms.remove(jid);
				RoomListFragment.showContactInfo(room, context);

			}
		});

		// A new listener per bind carries this adapter and the row's jid into the upload dialog.
		holder.uploadIcon.setOnClickListener(new UploadClickListener(this, jid));

		return rowView;
	}

}
