/*
 * Shows the account's chat list, opens a chat on tap, offers delete and archive on long press,
 * reloads chats from the message provider on swipe-to-refresh, and joins group rooms in the
 * background. onCreateView sets the static service, prefs and adapter, and the click handlers,
 * nested tasks and getAccountJid all rely on them, so it must run before any of them. While
 * registered with AppState.listeners, events 4, 5 and 266 refresh the adapter through
 * service.post. The join tasks share the static notice and record lastJoinedJid, and a tap on an
 * unjoined room records pendingRoomJid. actionListener reads both fields when a notice button asks
 * for a retry.
 */
package info.selvitia.android.chatlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import info.selvitia.R;
import info.selvitia.android.AppExitHelper;
import info.selvitia.android.AppPaths;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.MessageFormatter;
import info.selvitia.android.ConferenceEntry;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.incoming.MucParticipantListener;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.room.RoomInfo;
import info.selvitia.android.room.RoomListFragment;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.roster.chatlist.ChatItem;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;
import info.selvitia.android.xl.TimestampFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Acts as the list screen and also as the EventListener and refresh listener that it registers on
 * itself.
 */
public class ChatsFragment extends Fragment implements EventListener, SwipeRefreshLayout.OnRefreshListener {
	private ChatItem selectedItem;
	/**
	 * Set in onCreateView. The join tasks read the nickname, status and presence mode from it.
	 */
	private static SharedPreferences prefs;
	/**
	 * Progress notice that a join task creates in onPreExecute and dismisses in onPostExecute. The
	 * error notices appear only while it is non-null.
	 */
	private static SuperActivityToast notice;

	/**
	 * Public and static, and rebuilt over AppState.account.items on each onCreateView. Every
	 * refresh in this class is a notifyDataSetChanged posted through service.
	 */
	public static ContactListAdapter adapter;
	/**
	 * Static, so getAccountJid and the static archive task can reach it. Calling it before
	 * onCreateView has assigned it throws a NullPointerException.
	 */
	private static MelodyService service;

	public ChatsFragment() {
		new ArrayList<>();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener is removed here and in onPause(). onResume() adds it again with the same
		// argument used in onCreateView.
		AppState.listeners.removeListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		AppState.listeners.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Changes made to AppState.account while the fragment was paused reach the list through
		// this posted refresh.
		service.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});

		AppState.listeners.addListener(this, 1230);
	}

	private ListView chatList;
	private SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// service and prefs have to be assigned before the list handlers and join tasks below can
		// run.
		service = MelodyService.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A new adapter over the shared item list replaces the static one each time the view is
		// created.
		adapter= new ContactListAdapter(AppState.account.items, getActivity(), true, true);
		View view = inflater.inflate(R.layout.chatsnew, null);
		chatList = (ListView) view.findViewById(R.id.users_chats);
		adapter.notifyDataSetChanged();
		snackbarLayout = (CoordinatorLayout) view.findViewById(R.id.snackbarCoordinatorLayout);
		chatList.setCacheColorHint(0xFFFF1C1A);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(this);

		refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.blue3

		);
		chatList.setDividerHeight(1);
		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The adapter's item at the tapped position decides what happens. selectedItem
				// keeps it as the last item that was clicked or long-clicked.
				selectedItem = (ChatItem) adapterView.getItemAtPosition(i);
				Intent intent;
				String jid = selectedItem.jid;
				Contact contact;
				// A jid that contains "conference" and whose resource part is reported as empty is
				// handled as a room. Any other jid, such as a room occupant with a resource or a
				// plain user, goes straight to the chat screen.
				if (jid.contains("conference") && StringUtils.parseResource(jid)== "") {
					service = MelodyService.getInstance();

					// rooms that are not joined yet are joined first
					if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(jid)) {
						// Saved so that a tag 1 retry in actionListener rejoins the same room. On
						// success, JoinRoomWithNameTask opens the chat screen itself.
						pendingRoomJid = jid;
						new JoinRoomWithNameTask(pendingRoomJid,"").execute();

					} else {
						// The room is already joined, so the chat screen opens at once with the
						// jid and the stored contact.
						contact = AppState.contacts.get(selectedItem.jid);

						intent = new Intent(getActivity(), ActivityChatDetails.class);
						intent.putExtra("jid", selectedItem.jid);
						intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);

						startActivity(intent);
					}
				} else {
					contact = AppState.contacts.get(selectedItem.jid);

					intent = new Intent(getActivity(), ActivityChatDetails.class);
					intent.putExtra("jid", selectedItem.jid);
					intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);

					startActivity(intent);
				}



			}
		});
		// Returning true consumes the long press, so the plain click handler does not also fire.
		chatList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				service = MelodyService.getInstance();
				selectedItem = (ChatItem) adapterView.getItemAtPosition(i);
				showChatOptions(selectedItem.jid, MelodyService.currentAccount, selectedItem.name);
				return true;
			}
		});
		chatList.setAdapter(adapter);

		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
		// Once registered, dispatched events reach onEvent and refresh the list.
		AppState.listeners.addListener(this, 1230);
		return view;
	}

	/**
	 * The sheet is built from a menu resource, and `which` is the id of the chosen menu item. A
	 * delete removes the item from AppState.account, has the service drop the chat and its
	 * messages, deletes the provider rows for the jid, leaves the room if the jid is a room, and
	 * dispatches event 4. An archive starts ArchiveChatTask, which reports back in snackbarLayout.
	 */
	private void showChatOptions(final String jid, String account, String chatName) {

		BottomSheet.Builder bottomSheet = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog);

		bottomSheet.title(R.string.Chatoptions);
		bottomSheet.sheet(R.menu.menu_dialog_chatnew);
		bottomSheet.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				try {
					switch (which) {
						case R.id.delusers:
							if (jid != null) {
								// The item is looked up by jid and removed from the shared list
								// before the service-side state is cleared.
								ChatItem item = AppState.account.get(jid);

								AppState.account.remove(item);
								service.removeChat(getAccountJid(), jid);

								// An empty message list replaces the cached messages for this
								// chat.
								service.setMessages(getAccountJid(), jid, new ArrayList());

								// The provider delete is handed back to the activity's UI thread
								// through runOnUiThread, so the delete query runs there and not on
								// the new thread.
								new Thread(){
									public void run(){
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												getActivity().getContentResolver().delete(MelodyProvider.MESSAGES_URI, "jid = ?", new String[]{jid});

											}
										});
									}
								}.start();
								// Only a room jid without a resource is also left on the server. A
								// chat with a single occupant is only removed locally.
								if (jid.contains("conference")&& StringUtils.parseResource(jid)== "") {
									service.leaveRoom(getAccountJid(), jid);
								}
								Bundle args = new Bundle();


								// Event 4 reaches every registered listener. Here it falls through
								// to the 266 case of onEvent and refreshes the adapter.
								AppState.listeners.dispatch(4, "", args, null);

							}
							break;
						case R.id.archiv: {
							new ArchiveChatTask(ChatsFragment.this.getActivity(), jid, snackbarLayout).execute();

							break;
						}

					}

				} catch (NullPointerException e) {
					// A NullPointerException anywhere in the chosen action is printed and ends
					// that action. Steps that already ran are not undone.
					e.printStackTrace();
				}
			}
		});
		BottomSheet action = bottomSheet.build();
		action.show();
	}

	/*
	* Return the file safe name of this chat
	*
	* @return	string containing the file safe name of a chat*/
	public static String toFileSafeName(String uname) {
		if (!uname.contains("conference")) {
			uname = uname.split("\\@")[0];
		}else if(uname.contains("conference")&& StringUtils.parseResource(uname)== "") {
			uname = uname.split("\\@")[0];
		}else {
			uname=uname.replaceAll("@conference.chat.example/", "_");
		}
		return uname;
	}

	@Override
	public void onEvent(int event, String name, Bundle args, ChatInfo chat) {
		Log.e("eventevent111", String.valueOf(event));

		// Event 4 has no break and shares the single refresh of 266. Event 5 posts two refreshes,
		// and any other event is ignored.
		switch (event) {
			case 4:

			case 266:

				service.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();

					}
				});
				break;
			case 5:
				service.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();

					}
				});
				service.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();

					}
				});
				break;

		}
	}


	/*
	* Asynchronously archive all messages from a chat to file
	* */
	public static class ArchiveChatTask extends AsyncTask<Void, Void, String> {
		/**
		 * This is a static nested task, so it holds its own activity and layout references and not
		 * the fragment.
		 */
		private String jid;
		private Activity activity;
		private CoordinatorLayout layout;
		// the file written, which the undo deletes
		private String filename;

		public ArchiveChatTask(Activity context, String jid, CoordinatorLayout layout) {
			this.jid = jid;
			this.activity = context;
			this.layout = layout;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Rows for the jid are read in _id order, and each one is formatted by
			// MessageFormatter into one string buffer. Boolean.valueOf counts only "true", in any
			// letter case, as the user's own message. Own messages get an empty sender and a stamp
			// ending "/me". All other messages get the row's jid as sender and a stamp ending "/".
			android.database.Cursor cursor;

			StringBuffer backup = new StringBuffer();

			String order = "_id";
			String where = "jid = ?";

			cursor = activity.getContentResolver().query(MelodyProvider.MESSAGES_URI,
					null, where, new String[]{jid}, order);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// This local jid is the row's value and shadows the field. The formatter below
					// is built with the field through this.jid.
					final String jid = cursor.getString(cursor.getColumnIndex("jid"));
					String timestamp = cursor.getString(cursor.getColumnIndex("stamp"));
					String text = cursor.getString(cursor.getColumnIndex("body"));
					final boolean me =Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));

					Log.e("nnn", "" + text);

					// getAccountJid depends on the static service that onCreateView set.
					MessageFormatter msg = new MessageFormatter(getAccountJid(), this.jid);
					if (me) {
						msg.setSender("");
						msg.setStamp(timestamp+"/me");
					} else {
						msg.setStamp(timestamp+"/");
						msg.setSender(jid);

					}
					msg.setBody(text);
					backup.append(msg.toString());
				} while (cursor.moveToNext());
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
			// The "dd_MM/" pattern gives a six-character folder name, which substring(0, 6) keeps
			// whole. On 5 March the archive for "alice@host" goes to archiveDir +
			// "05_03/alice.txt". FileWriter truncates, so a second archive of the same chat on the
			// same day replaces the first.
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
			final	String timestamp = sdf.format(date)
					.substring(0, 6);
			String path =AppPaths.archiveDir+timestamp;
			filename = path + toFileSafeName(jid) + ".txt";
			File dir = new File(path);
			// The mkdirs result is not checked. If the folder is missing, the FileWriter throws,
			// and its message becomes the task result.
			dir.mkdirs();

			FileWriter writer;
			try {
				// A null result means the file was written. Otherwise the result is the
				// exception's message, and onPostExecute branches on this.
				writer = new FileWriter(filename);
				try {
					writer.write(backup.toString());
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				return e.getLocalizedMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String data) {

			// After a successful write, the snackbar offers an action that deletes the file named
			// in the filename field.
			if (data == null) {

				// The action deletes the archive file just written.
				Snackbar snackbar = Snackbar
						.make(layout, R.string.Successfullysupervised,
								Snackbar.LENGTH_LONG).setAction(R.string.cancel_a, new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("dd_MM/");
						String timestamp = sdf.format(date)
								.substring(0, 6);
						String path =AppPaths.archiveDir+timestamp;
						File dir = new File(filename);
						dir.delete();



							}
						});
				snackbar.setActionTextColor(Color.YELLOW);
				((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
				snackbar.show();

			} else {
				// A failed write shows its message in a long toast.
				Toast.makeText(activity, "Error: " + data, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Before the work starts, the user sees a fixed message followed by the chat's jid.
			Toast.makeText(activity, "\u062c\u0627\u0631\u0631\u064a \u0627\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629: " + jid, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * A current account longer than 3 characters is returned as it is. Otherwise the first enabled
	 * account row from the provider is used, trimmed, and null comes back if there is none. A null
	 * currentAccount throws a NullPointerException.
	 */
	public static String getAccountJid() {
		String account = MelodyService.currentAccount;
		if (account.length() > 3)
			return account;
		android.database.Cursor accountCursor = service.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);

		if (accountCursor != null && accountCursor.getCount() > 0) {
			accountCursor.moveToFirst();
			account = accountCursor.getString(accountCursor.getColumnIndex("jid"));
			account = account.trim();
			accountCursor.close();
			return account;
		}
		if (accountCursor != null)
			accountCursor.close();
		return null;
	}

	@Override
	public void onRefresh() {
		// Each swipe starts a new load, and the load's onPostExecute stops the spinner.
		new LoadChatsTask().execute();
	}

	/**
	 * This is an inner class, so it uses the fragment's activity, refreshLayout and the static
	 * adapter.
	 */
	public class LoadChatsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... strings) {
			try {
				service = MelodyService.getInstance();
				// latest message of every chat
				Cursor cursor = getActivity().getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "_id IN (SELECT MAX(_id)\n" +
						"                 FROM msg\n" +
						"                 GROUP BY jid)", null, "id");

				final List<ChatItem> chatList = new ArrayList<>();

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						final String jid = cursor.getString(cursor.getColumnIndex("jid"));
						String status = cursor.getString(cursor.getColumnIndex("body"));
						String lastSeen = cursor.getString(cursor.getColumnIndex("stamp"));
						// The "cot" column becomes the unread count of the new item.
						int cot = cursor.getInt(cursor.getColumnIndex("cot"));
						cursor.getString(cursor.getColumnIndex("received"));


						// Only jids that AppState.account does not yet hold get an item. Existing
						// items are not updated from the newer row.
						if (AppState.account.get(jid) == null) {
							final ChatItem contact = new ChatItem();

							String name;
							if (jid.contains("conference") && StringUtils.parseResource(jid)== "") {
								name = StringUtils.parseName(jid);
								String logpath = AppPaths.logsDir + "/" + jid.replace("/", "%");
								File msgcheck = new File(logpath);

								msgcheck.exists();

								contact.type = ChatItem.ContactType.room;

							}else if(jid.contains("conference") && StringUtils.parseResource(jid)!= "") {
								name=  StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid));
								contact.type = ChatItem.ContactType.chatroom;

							}else {
								name=jid;
								contact.type = ChatItem.ContactType.user;

							}

							contact.unreadCount = cot;
							contact.jid = jid;
							contact.name = name;
							contact.statusMessage = status;
							// The raw stamp column is turned into display text by
							// TimestampFormatter.
							contact.lastSeen = TimestampFormatter.format(lastSeen);

							chatList.add(contact);
						}

					} while (cursor.moveToNext());

				}
				// With a null cursor this call throws. The catch below then ends the task with
				// nothing merged, and onPostExecute still stops the spinner.
				cursor.close();
				// The merge into the shared list runs in a posted Runnable, away from this
				// background thread. The byJid check there skips jids that were added since the
				// query, which keeps items and byJid free of duplicates.
				service.post(new Runnable() {
					@Override
					public void run() {
						for (ChatItem sc : chatList) {

							if (AppState.account.byJid.containsKey(sc.jid)) {
								continue;

							}
							// items and byJid are updated together so that lookups by jid match
							// the list the adapter shows.
							AppState.account.items.add(sc);
							AppState.account.byJid.put(sc.jid, sc);


						}
						// The refresh is posted only after the merge, so the adapter sees the new
						// items.
						service.post(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});

			} catch (NullPointerException | IllegalStateException e) {
				// A detached fragment (getActivity() returning null) or a provider error ends up
				// here, and the task returns without changes.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The spinner stops once the background step returns, which may be before the posted
			// merge has run.
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		SuperActivityToast.onSaveState(savedInstanceState);

	}

	CoordinatorLayout snackbarLayout;
	/**
	 * Set by each join task's onPostExecute, whatever the result. The tag 2 button retries this
	 * room.
	 */
	private String lastJoinedJid = "";

	/**
	 * Set when a tapped room is not joined yet. The tag 1 button rejoins it.
	 */
	private String pendingRoomJid = "";

	/**
	 * Joins a group room from the background and opens the chat screen only when the result is
	 * null. Any other result is text for an error notice, and the button tag on that notice picks
	 * the retry action in actionListener.
	 */
	public class JoinRoomWithNameTask extends AsyncTask<Void, Void, String> {

		private String roomJid;
		private String nickname;
		private String nickPrefix = "";

		public JoinRoomWithNameTask (String roomJid, String nickname) {

			this.roomJid=roomJid;
			this.nickname = nickname;
			String defaultNick = MelodyService.currentAccount.split("\\@").equals("")?RoomListFragment.findEnabledJid():MelodyService.currentAccount;
			String[] split = defaultNick.split("\\@");
			// The nickname is read from prefs under "some_key". The default is the account's local
			// part, so "alice@host" gives "alice". This needs prefs set by onCreateView.
			nickPrefix = prefs.getString("some_key", split[0]);
		}

		@Override
		protected String doInBackground(Void... params) {
			// A room Contact is created and stored if none exists, named by the jid's local part,
			// so that onPostExecute can pass a contact to the chat screen.
			Contact room = AppState.contacts.get(roomJid);
			String[] split = roomJid.split("\\@");
			if (room == null) {
				room = new Contact();
				room.jid = roomJid;
				room.type =  Contact.ChatType.room;
				room.name=split[0];

				AppState.contacts.add(room);

			}
			String account= MelodyService.currentAccount;
			XMPPConnection jc = service.getConnection(account);

			MultiUserChat muc;
			Presence p;
			if (jc == null) {
				// Reported as not connected (its notice reconnects); only a null result
				// opens the chat screen.
				return getString(R.string.notconnectedtotheprogram);
			}
			// Joining requires a connected and authenticated link. Otherwise the
			// Restartthe_program text comes back, and onPostExecute shows the exit notice (tag 4)
			// for it.
			if (jc.isConnected()&&jc.isAuthenticated()) {
				// Any MultiUserChat already stored for this jid is removed so the new one replaces
				// it.
				if (service.getRoomChats(account).containsKey(roomJid)) {
					while (service.getRoomChats(account).containsKey(roomJid)) {
						service.getRoomChats(account).remove(roomJid);
					}
				}
				DiscussionHistory h = new DiscussionHistory();
				// A history limit of 0 asks the server to send no earlier room messages on join.
				h.setMaxStanzas(0);
				try {
					muc = new MultiUserChat(jc, roomJid);
					MucParticipantListener mucParticipantListener = new MucParticipantListener(account, roomJid);


					muc.addParticipantStatusListener(mucParticipantListener);
					service.getRoomChats(account).put(roomJid, muc);
					p = new Presence(Presence.Type.available);

					p.setStatus(prefs.getString("currentStatus", ""));
					String mode = prefs.getString("currentMode", "available");
					// The stored mode must be the name of a Presence.Mode constant such as
					// "available".
					Presence.Mode value = Presence.Mode.valueOf(mode);

					p.setMode(value);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return null;
				}
				try {
					// MultiUserChat.join takes nickname, password, history and timeout. nickPrefix
					// is the room nickname, the nickname field is passed as the password (every
					// caller here passes ""), and the wait is 10 × 1000 = 10000 ms.
					muc.join(nickPrefix, (nickname), h, 10 * 1000L);
					muc.changeAvailabilityStatus(p.getStatus(), p.getMode());
					// The room is added to the joined rooms only once per jid, with the nick and
					// password used for this join.
					if (!service.getJoinedRooms(account).containsKey(roomJid)) {

						ConferenceEntry roomInfo = new ConferenceEntry(roomJid, nickPrefix, nickname);

						service.getJoinedRooms(account).put(roomJid, roomInfo);

					}

					return null;
				} catch (Exception e) {
					try {
						// The checks run in order and the first match wins. A message with "400"
						// maps to the invalid-name text, "conflict" to the name-taken text, and
						// "Not connected to" to the no-connection text. Any other message is
						// returned as it is.
						if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
							return getString(R.string.Yournameisnotvalidforlogin);
						else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("conflict"))
							return getString(R.string.Thisnameisintheroom);
						else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to"))
							return getString(R.string.Noconnectioncurrentlyavailable);
						else
							return e.getLocalizedMessage();
					} catch (IllegalStateException e1) {
						// getString throws IllegalStateException when the fragment is no longer
						// attached. In that case the task returns null.
						e1.printStackTrace();
						return null;
					}
				}
			} else

				return getString(R.string.Restartthe_program);


		}

		@Override
		protected void onPostExecute(String result) {

			// Recorded before the result is checked, so even a failed join can be retried with the
			// tag 2 button.
			lastJoinedJid = roomJid;
			try {
				if (notice != null) {
					notice.dismiss();
				}

				// The result is matched against the resource strings. The restart text gets an
				// exit button (tag 4), the not-connected text gets a reconnect button (tag 3), and
				// anything else gets a re-enter button (tag 2) on a shorter notice, 2750 ms
				// instead of 8500.
				if (result != null) {
					if (result.contains(getString(R.string.Restartthe_program))) {
						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 4, actionListener);
							errorNotice.setButtonText(getString(R.string.Restart));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(8500);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					} else if (result.contains(getString(R.string.notconnectedtotheprogram))) {

						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 3, actionListener);
							errorNotice.setButtonText(getString(R.string.Contacttheprogram));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(8500);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					} else {
						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 2, actionListener);
							errorNotice.setButtonText(getString(R.string.Re_enter));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(2750);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					}

				} else {
					// A null result means the join worked, so the chat screen opens with the room
					// jid and the room contact.
					Intent chat = new Intent(getActivity(), ActivityChatDetails.class);
					chat.putExtra("jid", roomJid);
					Contact contact = AppState.contacts.get(roomJid);
					chat.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);

					startActivity(chat);


				}
			} catch (NullPointerException e) {
				// A NullPointerException here, for example when the fragment is detached and
				// getActivity() returns null, is only printed.
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Each task replaces the shared notice with its own progress notice, so a later task's
			// onPostExecute dismisses only the newest one.
			notice = SuperActivityToast.create(getActivity(), new Style(), 3);
			if (notice != null) {
				notice.setButtonIconResource(R.drawable.icon_msg);
				notice.setProgressBarColor(Color.WHITE);
				notice.setText(getString(R.string.Joiningtheroom));
				notice.setDuration(8500);
				notice.setFrame(2);
				notice.setColor(PaletteUtils.getSolidColor("9E9E9E"));
				notice.setAnimations(4);
				notice.show();
			}
		}
	}

	/**
	 * Rejoins a room for the tag 2 retry. It differs from JoinRoomWithNameTask in several ways. It
	 * first sends an unavailable presence to the room, skips the authentication check, does not
	 * create a Contact, and uses the local part plus "." as the nick ("alice@host" gives
	 * "alice."). On success it passes an "account" extra to the chat screen instead of a contact.
	 */
	public class JoinRoomTask extends AsyncTask<Void, Void, String> {

		private String roomJid;
		private String nickname;
		private String nickPrefix = "";

		public JoinRoomTask(String roomJid, String nickname) {

			this.roomJid = roomJid;
			String defaultNick = MelodyService.currentAccount.split("\\@").equals("") ? RoomListFragment.findEnabledJid() : MelodyService.currentAccount;
			String[] split = defaultNick.split("\\@");
			nickPrefix = split[0] + ".";

			this.nickname = nickname;

		}

		@Override
		protected String doInBackground(Void... params) {

			// The connection is read directly from the service's connections map for the current
			// account.
			XMPPConnection jc = service.connections.get(MelodyService.currentAccount);
			MultiUserChat muc;
			Presence p;

			if (jc == null) {

				// A missing connection is reported with the Restartthe_program text, which
				// onPostExecute maps to the exit notice.
				return getString(R.string.Restartthe_program);
			} else {

				// leave the room before joining it again
				Presence presence = new Presence(Presence.Type.unavailable);
				presence.setTo(roomJid);
				// The presence is addressed to the room jid itself.
				jc.sendPacket(presence);


				if (service.getRoomChats(MelodyService.currentAccount).containsKey(roomJid)) {
					while (service.getRoomChats(MelodyService.currentAccount).containsKey(roomJid)) {
						service.getRoomChats(MelodyService.currentAccount).remove(roomJid);
					}
				}
			}


			DiscussionHistory h = new DiscussionHistory();

			h.setMaxStanzas(0);

			try {
				// jc is known to be non-null here, because a null connection returned above.
				muc = new MultiUserChat(jc, roomJid);
				muc.addParticipantStatusListener(new MucParticipantListener(MelodyService.currentAccount, roomJid));

				service.getRoomChats(MelodyService.currentAccount).put(roomJid, muc);
				p = new Presence(Presence.Type.available);

				p.setStatus(prefs.getString("currentStatus", ""));
				String mode = prefs.getString("currentMode", "available");
				Presence.Mode value = Presence.Mode.valueOf(mode);

				p.setMode(value);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			}

			try {
				// The same join call is used as in JoinRoomWithNameTask: nickPrefix as the
				// nickname, the nickname field as the password, and a 10000 ms timeout.
				muc.join(nickPrefix, (nickname), h, 10 * 1000L);
				muc.changeAvailabilityStatus(p.getStatus(), p.getMode());
				if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(roomJid)) {

					ConferenceEntry roomInfo = new ConferenceEntry(roomJid, nickPrefix, nickname);
					service.getJoinedRooms(MelodyService.currentAccount).put(roomJid, roomInfo);
				}
				return null;
			} catch (Exception e) {
				try {
					if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
						return getString(R.string.Yournameisnotvalidforlogin);
					else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("conflict"))
						return getString(R.string.Thisnameisintheroom);
					else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to"))
						return getString(R.string.Noconnectioncurrentlyavailable);
					else
						return e.getLocalizedMessage();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
					return null;
				}
			}


		}

		@Override
		protected void onPostExecute(String result) {

			// Recorded whatever the result, so a repeated tag 2 retry targets the same room.
			lastJoinedJid = roomJid;

			try {
				if (notice != null) {
					notice.dismiss();
				}

				if (result != null) {
					if (result.contains(getString(R.string.Restartthe_program))) {
						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 4, actionListener);
							errorNotice.setButtonText(getString(R.string.Restart));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(8500);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					} else if (result.contains(getString(R.string.notconnectedtotheprogram))) {

						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 3, actionListener);
							errorNotice.setButtonText(getString(R.string.Contacttheprogram));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(8500);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					} else {
						if (notice != null) {
							SuperActivityToast errorNotice = SuperActivityToast.create(getActivity(), new Style(), 2);
							errorNotice.setButtonIconResource(R.drawable.icon_msg);
							errorNotice.setProgressBarColor(Color.WHITE);
							errorNotice.setOnButtonClickListener("good_tag_name", 2, actionListener);
							errorNotice.setButtonText(getString(R.string.Re_enter));
							errorNotice.setButtonIconResource(R.drawable.ic_undo);
							errorNotice.setProgressBarColor(Color.BLUE);
							errorNotice.setText(result);
							errorNotice.setDuration(2750);
							errorNotice.setFrame(2);
							errorNotice.setColor(PaletteUtils.getSolidColor("F44336"));
							errorNotice.setAnimations(3);
							errorNotice.show();
						}
					}

				} else {
					Intent chat = new Intent(getActivity(), ActivityChatDetails.class);
					// The chat screen gets the account and room jid, but no contact extra.
					chat.putExtra("account", getAccountJid());
					chat.putExtra("jid", roomJid);

					startActivity(chat);


				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Replaces the shared notice in the same way as JoinRoomWithNameTask.
			notice = SuperActivityToast.create(getActivity(), new Style(), 3);
			if (notice != null) {
				notice.setButtonIconResource(R.drawable.icon_msg);
				notice.setProgressBarColor(Color.WHITE);
				notice.setText(getString(R.string.Joiningtheroom));
				notice.setDuration(8500);
				notice.setFrame(2);
				notice.setColor(PaletteUtils.getSolidColor("9E9E9E"));
				notice.setAnimations(4);
				notice.show();
			}
		}
	}

	// handles the buttons of the error notices by their tag
	private final SuperActivityToast.OnButtonClickListener actionListener = new SuperActivityToast.OnButtonClickListener() {

		@Override
		public void onClick(View view, int mTag) {

			// Tag 1 rejoins pendingRoomJid by name, tag 2 rejoins lastJoinedJid, tag 3 asks the
			// service to reconnect, and tag 4 shuts the app down. Any other tag does nothing.
			if (mTag == 1) {

				RoomInfo ri = AppState.roomStore.getRoom(pendingRoomJid);
				String n;
				if (ri != null) {
					n = ri.localName;
				} else {
					n = toFileSafeName(MelodyService.currentAccount);

				}

				new JoinRoomWithNameTask(pendingRoomJid,"").execute();

			} else if (mTag == 2) {
				new JoinRoomTask(lastJoinedJid, "").execute();
			} else if (mTag == 3) {
				service.reconnect();
			} else if (mTag == 4) {
				// Shutdown runs in this order: exit preparation, stopping the service, finishing
				// the activity, and finally System.exit(0), which ends the process.
				AppExitHelper.prepareExit(getActivity());
				getActivity().stopService(new Intent(getActivity(),MelodyService.class));
				getActivity().finish();
				System.exit(0);


			}
		}
	};


}
