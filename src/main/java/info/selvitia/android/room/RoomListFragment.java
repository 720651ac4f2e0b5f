/*
 * Shows the rooms offered by a fixed conference host in a swipe-to-refresh list and lets the user
 * inspect or join them over XMPP. RoomListLoadTask runs service discovery, turns each item into a
 * RoomInfo, sorts the rooms by participant count and installs the result in the static
 * roomAdapter, which every refresh path either notifies or rebuilds. Tapping a room that is not
 * yet joined offers a join through JoinRoomSimpleTask or an occupant listing through
 * DiscoverOccupantsTask; tapping a joined room opens ActivityChatDetails directly. Both join tasks
 * share the notice toast and lastJid, so a failed join can be retried from the toast's button.
 * Events from AppState.listeners trigger reloads, adapter refreshes and joins requested elsewhere,
 * such as from showContactInfo.
 */
package info.selvitia.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.sprite.ShapeSprite;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import info.selvitia.R;
import info.selvitia.android.AppPaths;
import info.selvitia.android.ConferenceEntry;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.Chats.MediaUtils;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.mymenu.CircleTransform;
import info.selvitia.android.nawrs.AddRoomDialog;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;
import info.selvitia.android.talk.MeloDyTalkApp;
import info.selvitia.android.incoming.MucParticipantListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class RoomListFragment extends Fragment implements EventListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, so it is shared by all fragment instances and read by the static showContactInfo. It
	 * is assigned only in onCreateView, so showContactInfo relies on a view having been created
	 * first.
	 */
	private static MelodyService service;
	/**
	 * Shared list adapter. RoomListLoadTask builds it, and onResume, onStop and onEvent notify it.
	 * It stays null until the first load finishes, which is why onResume starts a load when it
	 * finds null.
	 */
	public static RoomListAdapter roomAdapter;
	/**
	 * Static. Pull-to-refresh is enabled only while the list is scrolled to its top; see onScroll.
	 */
	private static SwipeRefreshLayout refreshLayout;
	FloatingActionButton fab,secondaryFab;
	private boolean fabHidden=false;
	/**
	 * The single toast for discovery and join progress or errors. Each task dismisses whatever
	 * notice is current before replacing it, so a newer task's toast supersedes an earlier one.
	 */
	private SuperActivityToast notice;
	private View rootView;
	private ListView roomList;
	private SharedPreferences prefs;
	
	/**
	 * JID of the room from the latest finished join attempt. noticeClick retries that room with an
	 * empty password.
	 */
	private String lastJid="";
	
	/**
	 * Retry handler for the buttons on the join-failure toast. It starts a fresh JoinRoomTask, so
	 * a retry uses the "-" suffixed default nickname even when the first attempt came from
	 * JoinRoomSimpleTask.
	 */
	private final SuperActivityToast.OnButtonClickListener noticeClick =  new SuperActivityToast.OnButtonClickListener() {
	    @Override
	    public void onClick(View view, int tag) {
	    	new JoinRoomTask(lastJid,"").execute();
	    }
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Stored here once; the static members and the tasks reuse this instance later.
		service = MelodyService.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Inflate the layout for this fragment
		AppState.listeners.addListener(this,753);
		rootView = inflater.inflate(R.layout.page_fragment_group, container, false);
		roomList = rootView.findViewById(R.id.recyclerView);
		roomList.setDividerHeight(0);
		refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(RoomListFragment.this);
		
		
		fab = rootView.findViewById(R.id.fab_1);
		fab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AddRoomDialog.showAddRoomDialog(getActivity());
			}
			
		});
		// Attaches whatever adapter an earlier load left in the static field. On a first view this
		// is null, and the load that onResume starts installs one.
		roomList.setAdapter(roomAdapter);
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Any exception in the tap handling is swallowed, so a failing tap does nothing
				// visible.
				try{
					
					final RoomInfo room=(RoomInfo)parent.getItemAtPosition(position);
					
					// Membership is checked against the joined rooms of the current account only,
					// so a room joined under another account counts as not joined.
					if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(room.jid)){
						LayoutInflater inflater = getActivity().getLayoutInflater();
						
						final AlertDialog.Builder ba=new AlertDialog.Builder(RoomListFragment.this.getActivity());
						final View layout=inflater.inflate(R.layout.room_dialog_other,null);
						ba.setView(layout);

						Button positive_button=layout.findViewById(R.id.positive_button);
						Button close=layout.findViewById(R.id.close_button);
						Button positive_buttonx=layout.findViewById(R.id.positive_buttonx);
						
						final AlertDialog dialog=ba.create();
						View.OnClickListener setListeners1=new View.OnClickListener(){

							@Override
							public void onClick(View v)
							{
								dialog.cancel();
								
								String[] parts = MelodyService.currentAccount.split("\\@");
								// Passes the room label in the password slot. The nickname comes
								// from the some_key preference, or by default from the account's
								// local part.
								new JoinRoomSimpleTask(room.jid, room.label).execute();
							}
						};
						positive_button.setOnClickListener(setListeners1);
						positive_buttonx.setOnClickListener(new View.OnClickListener(){
	
								@Override
								public void onClick(View p1)
								{
									try{
										// If starting the task throws a RuntimeException, the
										// dialog stays open and a short "room not available" toast
										// appears instead.
										new DiscoverOccupantsTask(room).execute();
										dialog.cancel();
									}catch(RuntimeException ex){
										Toast.makeText(RoomListFragment.this.getActivity() , getString(R.string.Roomnotavailable), Toast.LENGTH_SHORT).show();
									}
								}
							
						}
						);
						close.setOnClickListener(new View.OnClickListener(){
							
								@Override
								public void onClick(View p1)
								{
									dialog.cancel();
								}
							}
						);
						dialog.show();
					}else{
						// The room is already joined, so the chat opens at once. The contact extra
						// is whatever AppState.contacts holds for the JID, and that may be null.
						Intent intent=new Intent(getActivity(),ActivityChatDetails.class);
						intent.putExtra("jid", room.jid);
						Contact contact=AppState.contacts.get(room.jid);
						intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);
						startActivity(intent);
					}
				}catch(Exception ex){}
			}
		});
		fab.attachToListView(roomList,new ScrollDirectionListener()
		{

			@Override
			public void onScrollDown()
			{
				android.util.Log.d("ListViewFragment", "onScrollDown()");
				if (fabHidden) {
					hideFab();
					fabHidden = false;
				}
			}

			@Override
			public void onScrollUp()
			{
				android.util.Log.d("ListViewFragment", "onScrollUp()");
				if (fabHidden) {
					hideFab();
					fabHidden = false;
				}
			}
		}  ,   new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
						// Pull-to-refresh is allowed only while row 0 is the first visible row.
						// Otherwise a downward swipe inside a scrolled list would start a reload
						// instead of scrolling back up.
						refreshLayout.setEnabled(firstVisibleItem == 0);
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState){
					android.util.Log.d("ListViewFragment", "onScrollStateChanged()");
				}
				
		});

		return rootView;
	}
	private void hideFab() {
		secondaryFab.setVisibility(View.GONE);
	}
	@Override
	public void onStop() {
		try {
			// Refreshes the rows of the shared adapter. The null check covers a stop that happens
			// before the first load has finished.
			if(roomAdapter != null)
				roomAdapter.notifyDataSetChanged();	
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onStop();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		AppState.listeners.removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		
		try {
			// Posted through the service rather than run inline. If the service is null, the
			// resulting NullPointerException is printed and the listener is still registered again
			// below.
			service.post(new Runnable()
					{
						@Override
						public void run()
						{
							
								if(roomAdapter != null){
									roomAdapter.notifyDataSetChanged();	
								}else{
									new RoomListLoadTask().execute("");
								}
						}
					});
		}catch (NullPointerException e) {
					e.printStackTrace();
				}
		// Registers again with the same id as at view creation, after onPause() removed it.
		AppState.listeners.addListener(this,753);
	}


	/**
	 * Downloads a room's avatar over HTTP into AppPaths.avatarDir, then shows it, or the default
	 * group picture, in the given ImageView. It is static so that showContactInfo can start it
	 * without a fragment instance.
	 */
	public static class AvatarDownloadTask extends AsyncTask<String, Integer, String>{

		private ImageView avatar;
		private String roomJid;
		private ProgressBar progress;
		private Context context;


		public AvatarDownloadTask(ImageView avatar, ProgressBar progress, String roomJid, Context context) {
			super();

			this.avatar = avatar;
			this.roomJid = roomJid;
			this.progress = progress;
			this.context = context;
			}

		@Override
		protected String doInBackground(String... params)
		{
			// The remote file name is the room JID passed through MediaUtils.stringToHex, followed
			// by .jpg.
			String url = "http://file.chat.example/upload/avaterRoom/" +MediaUtils.stringToHex(roomJid)+".jpg";
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(url.getBytes(Charset.forName("UTF8")));
				md.digest();
			}
			catch (NoSuchAlgorithmException e)
			{
			}
			// Creates the avatar directory on first use, so the FileOutputStream below does not
			// fail because its parent is missing.
			File file = new File(AppPaths.avatarDir);
			if(!file.exists()){
				file.mkdirs();
			}
			// Each "/" becomes "%", so a full JID like room@host/nick still names one file rather
			// than a subdirectory. A bare room JID keeps its form unchanged.
			String path = AppPaths.avatarDir + "/" + roomJid.replace("/", "%") + "";
			try	{
				new URL(url).openConnection();

				BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());

				// The nested finally blocks close the file even when copying fails, and close the
				// input stream even when opening the file fails.
				try {
					FileOutputStream fos = new FileOutputStream(path);
					try {
						final byte data[] = new byte[1024];
						int count;
						// Copies in 1024-byte chunks. read returns -1 only at the end of the
						// stream, and a chunk can be shorter than 1024 bytes, so only count bytes
						// are written each time.
						while ((count = in.read(data, 0, 1024)) != -1)
						{
							fos.write(data, 0, count);
						}
					} finally {
						fos.close();
					}
				} finally {
					in.close();
				}
				return path;

			}
			catch (Exception e)
			{
				// Any failure, including an HTTP error status or a missing network, yields the
				// marker "error", which onPostExecute maps to the default avatar.
				return "error";
			}
		}

		@Override
		protected void onPostExecute(final String result)
		{
			super.onPostExecute(result);

			// Waits 2500 ms before swapping the image. The Handler is created in onPostExecute,
			// which runs on the main thread, so the runnable runs there too.
			new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							progress.setVisibility(View.GONE);
							// A null or empty result shows the default group avatar, resized to
							// 100x100 and cropped to a circle.
							if (result == null || result.isEmpty()) {
								try	{
									RequestCreator imageLoader = Picasso.with(context).load(R.drawable.avatar_group);
									imageLoader.resize(100, 100);
									imageLoader.transform(new CircleTransform());
									imageLoader.into(avatar);
								}catch (IllegalArgumentException e) {
									e.printStackTrace();
								} return;
							}
							if(!result.contains("error")){
								try	{
									File sentAvatarFile = new File(result);
									// Drops Picasso's cached bitmap for this file. A new download
									// overwrites the same path, and without this the old picture
									// would still be shown.
									Picasso.with(context).invalidate(sentAvatarFile);
									RequestCreator imageLoader = Picasso.with(context).load(sentAvatarFile);
									imageLoader.resize(100, 100);
									imageLoader.transform(new CircleTransform());
									imageLoader.into(avatar); 
								}catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
							}else{
								try	{
									RequestCreator imageLoader = Picasso.with(context).load(R.drawable.avatar_group);
									imageLoader.resize(100, 100);
									imageLoader.transform(new CircleTransform());
									imageLoader.into(avatar);
								}catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
							}


						}
					}, 2500);
		}
		@Override
		protected void onPreExecute()
		{
			// Shows a rotating-circle spinner tinted with colorPrimaryvioe until onPostExecute
			// hides it.
			progress.setVisibility(View.VISIBLE);
			ShapeSprite apulsing = new RotatingCircle();
			progress.setIndeterminateDrawable(apulsing);
			(apulsing).setColor(context.getResources().getColor(R.color.colorPrimaryvioe));
			super.onPreExecute();
		}
		
	}

	/**
	 * Handles three event ids and ignores all others. Id 7 reloads the room list, 923 refreshes
	 * the shared adapter, and 924 refreshes the adapter and then joins the room whose JID is in
	 * the bundle under "jid". Adapter work is posted through the service, while the join task is
	 * started directly from here.
	 */
	@Override
	public void onEvent(int eventId, String key, Bundle bundle, ChatInfo chat)
	{
		if (eventId == 7)	{

			service.post(new Runnable()
					{
						@Override
						public void run()
						{
							new RoomListLoadTask().execute("");
						}
					});
		}
		else if (eventId == 924) {
			try {
				service.post(new Runnable()
						{
							@Override
							public void run()
							{
								android.widget.ArrayAdapter adapter = RoomListFragment.roomAdapter;
								if (adapter != null){
									adapter.notifyDataSetChanged();
								}
							}
						});
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			// For id 924 the bundle must not be null. showContactInfo dispatches 924 with a bundle
			// holding the room JID, and the join then uses an empty password.
			String roomJid=bundle.getString("jid");
			new JoinRoomSimpleTask(roomJid,"").execute();
			return;
		}
		else if (eventId != 923){
			return;
		}
		try
		{
			service.post(new Runnable()
					{
						@Override
						public void run()
						{
							android.widget.ArrayAdapter adapter = RoomListFragment.roomAdapter;
							if (adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					});
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the trimmed jid of the first account row whose enabled column is '1'. It returns
	 * null when the query gives no cursor or no rows, and the cursor is closed on both paths. No
	 * sort order is passed, so with several enabled accounts the choice depends on the provider's
	 * row order.
	 */
	public static String findEnabledJid(){
		Cursor cur = MelodyService.getInstance().getContentResolver().query(MelodyProvider.ACCOUNTS_URI,null,"enabled = '1'",null,null);
		if(cur != null && cur.getCount() > 0){
			cur.moveToFirst();
			String jid = cur.getString(cur.getColumnIndex("jid")).trim();
			cur.close();
			return jid;
		}
		if (cur != null)
			cur.close();
		return null;
	}
	/**
	 * Lists the nicknames in a room with a disco#items query sent to the room JID, then shows them
	 * in a dialog that also offers to join.
	 */
	private class DiscoverOccupantsTask extends AsyncTask<Void, Void, List<String>>{

		private RoomInfo room;

		public DiscoverOccupantsTask(RoomInfo room) {
			super();
			this.room = room;
		}

		@Override
		protected List<String> doInBackground(Void... params)
		{
			MelodyService service = MelodyService.getInstance();
			String to = room.jid;
			String account = MelodyService.currentAccount;
			XMPPConnection connection = service.getConnection(account);
			// With no connection for the current account it returns null, which onPostExecute
			// shows as a try-again-later toast.
			if (connection == null) return null;
			try {
				List<String> result = new ArrayList<>();
				ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(service.getConnection(account));
				DiscoverItems items = discoManager.discoverItems(to);
				java.util.Iterator<DiscoverItems.Item> entries = items.getItems();
				while (entries.hasNext()) {
					DiscoverItems.Item item = entries.next();
					// Room items carry entity IDs like room@host/nick, and the resource part is
					// the nickname. A nickname is added only once, so two items for the same nick
					// give one row.
					String resource = StringUtils.parseResource(item.getEntityID());
					if (!result.contains(resource))
						result.add(resource);
				}
				return result;
			} catch (XMPPException | IllegalStateException e) {
				// Discovery errors and an illegal connection state also end in a null result.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result)
		{
			try{
			// Hides the discovering toast from onPreExecute before showing the result.
			if (notice != null)
				notice.dismiss();
			if (result != null) {
				// The whole body is guarded against NullPointerException, for example when
				// getActivity() returns null because the fragment was detached while the query
				// ran.
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RoomListFragment.this.getActivity(),
					android.R.layout.simple_list_item_1, result);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				
					LayoutInflater inflater = getActivity().getLayoutInflater();
					final View layout = inflater.inflate(R.layout.room_users,null);
					ListView roomOccupants=layout.findViewById(R.id.listisx);
					roomOccupants.setAdapter(arrayAdapter);

					builder.setView(layout);
					
				
				Button positive_button=layout.findViewById(R.id.joine_button);
				Button close=layout.findViewById(R.id.close_button);
				
				final AlertDialog dialog=builder.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.windowAnimations=R.style.DialogAnimation_2; 
				
				View.OnClickListener setListenersposibtn=new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						String[] parts=MelodyService.currentAccount.split("\\@");
						
						new JoinRoomSimpleTask(room.jid,room.label).execute();
						dialog.cancel();
					}
				};
				positive_button.setOnClickListener(setListenersposibtn);

				View.OnClickListener setListeners=new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						dialog.cancel();
					}
				};
				close.setOnClickListener(setListeners);
				dialog.show();
			} else {
				try {
					// A null result shows a 2 s try-again toast. If building that toast throws
					// NullPointerException, a plain long Toast is shown instead.
					notice=SuperActivityToast.create(getActivity(),new Style(),1);
					notice.setButtonIconResource(R.drawable.icon_msg);
					notice.setProgressBarColor(-1);
					notice.setText(getString(R.string.Tryagainlater));
					notice.setDuration(2000);
					notice.setFrame(2);
					notice.setColor(PaletteUtils.getSolidColor("2196F3"));
					notice.setAnimations(4);
					notice.show();
				} catch (NullPointerException npe) {
					Toast.makeText(RoomListFragment.this.getActivity(), R.string.Tryagainlater, Toast.LENGTH_LONG).show();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		}

		@Override
		protected void onPreExecute()
		{
			try{
			// Progress toast shown for up to 8500 ms while discovery runs. It is kept in notice so
			// that onPostExecute can dismiss it early.
			notice=SuperActivityToast.create(RoomListFragment.this.getActivity(),new Style(),4);
			notice.setButtonIconResource(R.drawable.icon_msg);
			notice.setProgressBarColor(-1);
			notice.setText(getString(R.string.Discoveringvisitors));
			notice.setDuration(8500);
			notice.setFrame(2);
			notice.setColor(PaletteUtils.getSolidColor("2196F3"));
			notice.setAnimations(4);
			notice.show();} catch (NullPointerException npe) {
				Toast.makeText(RoomListFragment.this.getActivity(), R.string.Discoveringvisitors, Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	public void onRefresh()
	{
		RoomListAdapter.dismissedRooms.clear();
		new RoomListLoadTask().execute("");
		// The spinner stops at once, not when loading ends. The task runs asynchronously, and new
		// rows appear only when onPostExecute swaps in the adapter.
		refreshLayout.setRefreshing(false);
	}
	/**
	 * Rebuilds roomAdapter from a discovery query and attaches it in onPostExecute. doInBackground
	 * always returns null; the result travels through the static field instead.
	 */
	private class RoomListLoadTask extends AsyncTask<String, Void, List<RoomInfo>>
	{
		/**
		 * Set in onPreExecute. Without a connection it stays null, and the discoverItems call then
		 * throws.
		 */
		ServiceDiscoveryManager discoveryManager;

		@Override
		protected List<RoomInfo> doInBackground(String... params)
		{
			List<RoomInfo> mRoomInfoList=new ArrayList<RoomInfo>();
			// Starts empty, so a failed query still leaves an iterable result with no items, and
			// the list then becomes empty.
			DiscoverItems items=new DiscoverItems();
			try
			{
				items = discoveryManager.discoverItems("conference.chat.example");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			java.util.Iterator<DiscoverItems.Item> it = items.getItems();
			try
			 {
				while (it.hasNext())
				{


					DiscoverItems.Item item = it.next();
					String jid = item.getEntityID();
					String node = item.getNode();
					String name = item.getName();
					// An item without a name uses its JID, so the name parsing below always has
					// text to work on.
					if (name == null || name.length() <= 0) name = jid;
					String[] jid_ = jid.split("\\@");


					// Splits a name such as "lobby (3)" at " (" into "lobby" and "3)". The first
					// part becomes the nickname, and the closing parenthesis is stripped from the
					// second part, giving occupancy "3".
					String[] name_ = name.split("\\ \\(");


					RoomInfo roomInfo = new RoomInfo();


					roomInfo.jid = jid;
					roomInfo.localName = jid_[0];
					roomInfo.nickname = name_[0];

					try
					{
						if (name_[1] != "")
							roomInfo.occupancy = name_[1].replaceAll("\\)", "");
						else roomInfo.occupancy = " ";
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						e.printStackTrace();
						// A name without " (" splits into one part, so name_[1] throws and the
						// occupancy becomes "?".
						roomInfo.occupancy = "?";
					}
					// Spaces are removed so the comparator can parse the count. For example,
					// "lobby ( 3)" gives occupancy " 3", which becomes "3".
					roomInfo.participantCount = ((roomInfo.occupancy != null) ? roomInfo.occupancy.replaceAll(" ", "") : "1");
					mRoomInfoList.add(roomInfo);
					// known rooms: AddRoomDialog refuses their names
					if (AppState.roomStore.getRoom(jid) == null) AppState.roomStore.addRoom(roomInfo);

				}

				// Sorting ascending and then reversing puts the busiest rooms first. Counts 0, 12
				// and 3 sort to 0, 3, 12 and are displayed as 12, 3, 0.
				Collections.sort(mRoomInfoList, new RoomComparator());

				Collections.reverse(mRoomInfoList);

				// Uses getActivity() as the context. The catch below swallows a
				// NullPointerException if the fragment has no activity by then.
				roomAdapter = new RoomListAdapter(getActivity(), mRoomInfoList);
			}
			catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<RoomInfo> rooms)
		{
			super.onPostExecute(rooms);
			// Attaches the adapter that the background step stored. If that step failed before
			// assigning one, the previous adapter stays attached.
			roomList.setAdapter(roomAdapter);


		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
				// Looks up the current account's connection before the background step runs.
				String account = MelodyService.currentAccount;
				XMPPConnection connection = service.getConnection(account);
				if (connection != null) {
					discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
				}
		}
	}
	/**
	 * Orders rooms by participantCount parsed as an integer, so "12" ranks above "3", where a
	 * string comparison would put it below.
	 */
	public class RoomComparator implements Comparator<RoomInfo>
	{
		@Override
		public int compare(final RoomInfo lhs, final RoomInfo rhs)
		{
			return Integer.valueOf(lhs.participantCount).compareTo(Integer.valueOf(rhs.participantCount));
		}
	}
	/**
	 * Joins a room using a nickname from the some_key preference, or by default the account's
	 * local part plus "-" (for example "user@host" gives "user-"). doInBackground returns a
	 * user-facing error message, or null on success. onPostExecute turns an error into a retry
	 * toast and a success into the chat screen.
	 */
	private class JoinRoomTask extends AsyncTask<Void, Void, String>
	{
		private String roomJid;
		private String nickname;
		private String password;

		public JoinRoomTask(String roomJid, String password)
		{
			this.roomJid = roomJid;
			String account=MelodyService.currentAccount;
			String[] parts = account.split("\\@");
			if(parts.equals("")){
				account=findEnabledJid();
			}
			parts = account.split("\\@");
			this.nickname = prefs.getString("some_key",parts[0]+"-");;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			{
				// Makes sure a room Contact exists for this JID, named by its local part, so the
				// chat screen opened afterward can look it up.
				Contact contact=AppState.contacts.get(roomJid);
				String[] parts = roomJid.split("\\@");
				if(contact==null){
					contact=new Contact();
					contact.jid=roomJid;
					contact.type=Contact.ChatType.room;
					contact.name=parts[0];
					AppState.contacts.add(contact);
				}
				
				String account = MelodyService.currentAccount;
				XMPPConnection connection = service.getConnection(account);
				// No connection object for the current account ends the attempt with the
				// no-connection message.
				if (connection == null) return getString(R.string.Noconnectioncurrentlyavailable);

					if (!connection.isConnected() || !connection.isAuthenticated()) {
						// onPostExecute matches this exact string to offer a Restart button
						// instead of Re-enter.
						return getString(R.string.Restartthe_program);
					}

				// Drops any MultiUserChat already kept for this room, so the new instance below
				// replaces it.
				while (service.getRoomChats(account).containsKey(roomJid)) 
					service.getRoomChats(account).remove(roomJid);
				DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas asks the room not to send past messages on join.
				history.setMaxStanzas(0);
				MultiUserChat muc;
				try {
					// The new chat and its participant listener are stored under the room JID
					// before the join is attempted.
					muc = new MultiUserChat(connection, roomJid);
					muc.addParticipantStatusListener(new MucParticipantListener(account,roomJid));
					service.getRoomChats(account).put(roomJid, muc);
					Presence presence = new Presence(Presence.Type.available);
					presence.setStatus(prefs.getString("currentStatus", ""));
					// Presence.Mode.valueOf needs the saved string to match a Smack mode constant
					// name, such as "available" or "away".
					presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
					try {
						// Waits up to 10000 ms for the room to reply. On success, the saved status
						// and mode are sent to the room. The room is then recorded in the
						// joined-rooms map with the nickname and password used, unless an entry
						// already exists.
						muc.join(nickname, password, history, 10000);
						muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());

						if (!service.getJoinedRooms(account).containsKey(roomJid)) {
							ConferenceEntry ri = new ConferenceEntry(roomJid, nickname, password);
							service.getJoinedRooms(account).put(roomJid,ri);
						}

					} catch (Exception ex) {
						try {
							// Known failure texts map to localized messages: "400" means an
							// invalid nickname, "conflict" means the nickname is taken, and a lost
							// connection gives the no-connection text. Any other message is
							// returned as it is.
							if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400")) {
								return getString(R.string.Yournameisnotvalidforlogin);
							} else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("conflict")) {
								return getString(R.string.Thisnameisintheroom);
							} else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to")) {
								return getString(R.string.Noconnectioncurrentlyavailable);
							} else {
								return ex.getLocalizedMessage();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			// null means there is nothing to report, and
			// onPostExecute then opens the chat.
			return null;
		}



		@Override
		protected void onPostExecute(String error)
		{
			try {
				// Recorded whatever the outcome, so that noticeClick retries this room.
				lastJid=roomJid;
				if (notice != null)
					notice.dismiss();
				if (error != null) {
					// A connection that exists but is not connected or authenticated gets a
					// Restart button and 8500 ms. Other errors get Re-enter and 2750 ms. Both
					// buttons run noticeClick.
					if (error.contains(getString(R.string.Restartthe_program))) {
						notice=SuperActivityToast.create(getActivity(),new Style(),2);
						notice.setButtonIconResource(R.drawable.icon_msg);
						notice.setProgressBarColor(-1);
						notice.setOnButtonClickListener("good_tag_name",4,noticeClick);
						notice.setButtonText(getString(R.string.Restart));
						notice.setButtonIconResource(R.drawable.ic_undo);
						notice.setProgressBarColor(Color.parseColor("#0000ff"));
						notice.setText(error);
						notice.setDuration(8500);
						notice.setFrame(2);
						notice.setColor(PaletteUtils.getSolidColor("F44336"));
						notice.setAnimations(3);
						notice.show();
					} else {
						notice=SuperActivityToast.create(getActivity(),new Style(),2);
						notice.setButtonIconResource(R.drawable.icon_msg);
						notice.setProgressBarColor(-1);
						notice.setOnButtonClickListener("good_tag_name",8,noticeClick);
						notice.setButtonText(getString(R.string.Re_enter));
						notice.setButtonIconResource(R.drawable.ic_undo);
						notice.setProgressBarColor(Color.parseColor("#0000ff"));
						notice.setText(error);
						notice.setDuration(2750);
						notice.setFrame(2);
						notice.setColor(PaletteUtils.getSolidColor("F44336"));
						notice.setAnimations(3);
						notice.show();
					}
				} else {
					// Success: the chat opens with the Contact that doInBackground ensured exists.
					Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
					intent.putExtra("jid", roomJid);
					Contact contact=AppState.contacts.get(roomJid);
					intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);
					startActivity(intent);
				
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute()
		{
			try{
			// Progress toast. The following onPostExecute dismisses it through notice.
			notice=SuperActivityToast.create(RoomListFragment.this.getActivity(),new Style(),3);
			notice.setButtonIconResource(R.drawable.icon_msg);
			notice.setProgressBarColor(-1);
			notice.setText(getString(R.string.Joiningtheroom));
			notice.setDuration(8500);
			notice.setFrame(2);
			notice.setColor(PaletteUtils.getSolidColor("9E9E9E"));
			notice.setAnimations(4);
			notice.show();} catch (NullPointerException npe) {
				Toast.makeText(RoomListFragment.this.getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Performs the same join as JoinRoomTask, but the default nickname is the account's local part
	 * alone, so "user@host" gives "user". The tap dialog, the occupant dialog and event 924 start
	 * this task.
	 */
	private class JoinRoomSimpleTask extends AsyncTask<Void, Void, String>
	{
		private String roomJid;
		private String nickname;
		private String password;

		public JoinRoomSimpleTask(String roomJid, String password)
		{
			this.roomJid = roomJid;
			String account=MelodyService.currentAccount;
			String[] parts = account.split("\\@");
			if(parts.equals("")){
				account=findEnabledJid();
			}
			parts = account.split("\\@");				
			// No "-" suffix here, unlike JoinRoomTask; a saved some_key preference overrides both
			// defaults.
			this.nickname = prefs.getString("some_key",parts[0]);
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			{
				Contact contact=AppState.contacts.get(roomJid);
				String[] parts = roomJid.split("\\@");
				if(contact==null){
					contact=new Contact();
					contact.jid=roomJid;
					contact.type=Contact.ChatType.room;
					contact.name=parts[0];
					AppState.contacts.add(contact);
				}
				String account = MelodyService.currentAccount;
				XMPPConnection connection = service.getConnection(account);
				// Same connection checks and messages as JoinRoomTask, so onPostExecute can match
				// the restart text.
				if (connection == null) return getString(R.string.Noconnectioncurrentlyavailable);

					if (!connection.isConnected() || !connection.isAuthenticated()) {
						return getString(R.string.Restartthe_program);
					}

				
				// Any earlier MultiUserChat for this room is dropped before the new one is stored
				// and joined.
				while (service.getRoomChats(account).containsKey(roomJid)) 
					service.getRoomChats(account).remove(roomJid);
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(0);
				MultiUserChat muc;
				try {
					muc = new MultiUserChat(connection, roomJid);
					muc.addParticipantStatusListener(new MucParticipantListener(account,roomJid));
					service.getRoomChats(account).put(roomJid, muc);
					Presence presence = new Presence(Presence.Type.available);
					presence.setStatus(prefs.getString("currentStatus", ""));
					presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
					try {
						muc.join(nickname, password, history, 10000);
						muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());

						if (!service.getJoinedRooms(account).containsKey(roomJid)) {
							ConferenceEntry ri = new ConferenceEntry(roomJid, nickname, password);
							service.getJoinedRooms(account).put(roomJid,ri);
						}

					} catch (Exception ex) {
						try {
							if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400")) {
								return getString(R.string.Yournameisnotvalidforlogin);
							} else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("conflict")) {
								return getString(R.string.Thisnameisintheroom);
							} else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to")) {
								return getString(R.string.Noconnectioncurrentlyavailable);
							} else {
								return ex.getLocalizedMessage();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			return null;
		}



		@Override
		protected void onPostExecute(String error)
		{
			try {
				// Stored for noticeClick, whose retry then goes through JoinRoomTask.
				lastJid=roomJid;
				if (notice != null)
					notice.dismiss();
				if (error != null) {
					if (error.contains(getString(R.string.Restartthe_program))) {
						notice=SuperActivityToast.create(getActivity(),new Style(),2);
						notice.setButtonIconResource(R.drawable.icon_msg);
						notice.setProgressBarColor(-1);
						notice.setOnButtonClickListener("good_tag_name",4,noticeClick);
						notice.setButtonText(getString(R.string.Restart));
						notice.setButtonIconResource(R.drawable.ic_undo);
						notice.setProgressBarColor(Color.parseColor("#0000ff"));
						notice.setText(error);
						notice.setDuration(8500);
						notice.setFrame(2);
						notice.setColor(PaletteUtils.getSolidColor("F44336"));
						notice.setAnimations(3);
						notice.show();
					} else {
						notice=SuperActivityToast.create(getActivity(),new Style(),2);
						notice.setButtonIconResource(R.drawable.icon_msg);
						notice.setProgressBarColor(-1);
						notice.setOnButtonClickListener("good_tag_name",8,noticeClick);
						notice.setButtonText(getString(R.string.Re_enter));
						notice.setButtonIconResource(R.drawable.ic_undo);
						notice.setProgressBarColor(Color.parseColor("#0000ff"));
						notice.setText(error);
						notice.setDuration(2750);
						notice.setFrame(2);
						notice.setColor(PaletteUtils.getSolidColor("F44336"));
						notice.setAnimations(3);
						notice.show();
					}
				} else {
					Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
					intent.putExtra("jid", roomJid);
					Contact contact=AppState.contacts.get(roomJid);
					intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, contact);
					startActivity(intent);
				
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute()
		{
			try{
			notice=SuperActivityToast.create(RoomListFragment.this.getActivity(),new Style(),3);
			notice.setButtonIconResource(R.drawable.icon_msg);
			notice.setProgressBarColor(-1);
			notice.setText(getString(R.string.Joiningtheroom));
			notice.setDuration(8500);
			notice.setFrame(2);
			notice.setColor(PaletteUtils.getSolidColor("9E9E9E"));
			notice.setAnimations(4);
			notice.show();} catch (NullPointerException npe) {
				Toast.makeText(RoomListFragment.this.getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Shows a title-less info dialog for a room, with its local name and avatar and a button that
	 * either opens the room's chat or asks for a join through event 924. A cached avatar file, if
	 * present, appears at once. AvatarDownloadTask then fetches a fresh copy and replaces it after
	 * its 2500 ms delay.
	 */
	public static void showContactInfo(RoomInfo mContact, final Context context) {

		final Dialog dialog = new Dialog(context);

		MeloDyTalkApp.clearCache(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_contact_info);
		int width = WindowManager.LayoutParams.WRAP_CONTENT;
		int height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Width and height go into a fresh copy of the window parameters, which is applied only
		// after dialog.show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = width;
		lp.height = height;
		
		LinearLayout align=dialog.findViewById(R.id.ddf);
		
		TextView nameView=dialog.findViewById(R.id.name);
		nameView.setVisibility(View.GONE);
		
		TextView addressView=dialog.findViewById(R.id.address);
		addressView.setText(mContact.localName);
		
		
		ImageView avatarView = dialog.findViewById(R.id.image);
		// Keeps the raw JID: for a bare room JID this is the same
		// file name AvatarDownloadTask writes.
		String path = AppPaths.avatarDir + "/" + mContact.jid;
		// Without a cached file the image view keeps its layout default until the download
		// finishes.
		File f = new File(path);
		if (f.exists()) {
			try	{
				RequestCreator imageLoader = Picasso.with(context).load(f);
				imageLoader.resize(100, 100);
				imageLoader.transform(new CircleTransform());
				imageLoader.into(avatarView);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		ProgressBar progr=dialog.findViewById(R.id.progresso);
		
		// Runs on every opening of the dialog, so each opening downloads the avatar again and
		// overwrites the cached file.
		AvatarDownloadTask spt=new AvatarDownloadTask((ImageView)dialog.findViewById(R.id.image),progr,mContact.jid,context);
		spt.execute();
		Button sendMessage = dialog.findViewById(R.id.bt_send_message);
		sendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
                    // Not joined: the dialog closes and event 924 is dispatched with the room JID.
                    // onEvent in a registered RoomListFragment answers by starting
                    // JoinRoomSimpleTask.
                    if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(mContact.jid)) {
						dialog.cancel();
						Bundle bundle = new Bundle();
						bundle.putString("jid", mContact.jid);
						//если я не в комнате
						AppState.listeners.dispatch(924, "CONTACT_REMOVED", bundle, null);
					}else {
						dialog.cancel();
						// Joined: ensures a room Contact exists, here named by the full JID, then
						// opens the chat with account and JID extras rather than a contact extra.
						Contact contact=AppState.contacts.get(mContact.jid);
						if(contact==null){
							contact=new Contact();
							contact.jid=mContact.jid;
							contact.type=Contact.ChatType.room;
							contact.name=mContact.jid;
							AppState.contacts.add(contact);
						}
						Intent intent=new Intent(context,ActivityChatDetails.class);
						intent.putExtra("account", MelodyService.currentAccount);
						intent.putExtra("jid",mContact.jid);
						context.startActivity(intent);	

					}
				}
			});
		dialog.show();
		// Applied after show so the wrap-content size replaces the dialog window's defaults.
		dialog.getWindow().setAttributes(lp);
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Lets SuperActivityToast record the toasts currently on screen in the saved state.
		SuperActivityToast.onSaveState(bundle);
	}
}
