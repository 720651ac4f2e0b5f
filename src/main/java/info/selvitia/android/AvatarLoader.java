/*
 * Puts contact and group avatars into image views, looking first in the service's in-memory bitmap
 * table and then in a file under AppPaths.avatarDir named after the JID with each "/" turned into
 * "%". When that file is missing and the contact's presence is available, an AvatarDownloadTask
 * loads the vCard over the XMPP connection in the background. It writes the avatar bytes to that
 * file, records the path on the Contact and broadcasts update intents. pendingRequests keeps one
 * queued download per escaped JID per account. The thread classes only hand their work to the UI
 * thread.
 */
package info.selvitia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import info.selvitia.R;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

@SuppressWarnings("deprecation")

public class AvatarLoader {
	
	/**
	 * Avatar size in dp; multiplied by display density for the view width and, in the fetch path,
	 * for the decode target.
	 */
	static int avatarWidth = 52;
	static int avatarHeight = 52;
	
	/**
	 * Assigned only by requestAvatar and read by AvatarRequest.run, so an AvatarRequest needs
	 * requestAvatar to have run first.
	 */
	private static MelodyService service;
	
	/**
	 * Does nothing; every field and method of the class is static.
	 */
	public AvatarLoader(Context context){
		
	}

	/**
	 * Always loads as a non-group, so a missing avatar falls back to the contact image unless the
	 * conference rule below applies.
	 */
	public static void loadAvatar(Activity activity, final String jid,
			ImageView accountAvatar) {
		loadAvatarAsync(activity, jid, accountAvatar, false);
	}
	
	public static void loadAvatarAsync(Activity activity, final String jid,
			ImageView accountAvatar, boolean isGroup) {
		AvatarLoadThread thread = new AvatarLoadThread(activity, jid, accountAvatar, isGroup);
		thread.start();
	}

	/**
	 * The lookup is posted to the service rather than run here. AvatarRequest looks up the presence
	 * by the JID as given and escapes it only for the queue and the download.
	 */
	public static void requestAvatar(String jid) {
		service = MelodyService.getInstance();
		service.post(new AvatarRequest(jid));
	}

	/**
	 * run only posts an AvatarLoadRunnable to the UI thread, so the cache lookup, file check and
	 * decode all run there.
	 */
	static final class AvatarLoadThread extends Thread {

		final String jid;
		final boolean isGroup;
		final ImageView view;
		final Activity activity;

		AvatarLoadThread(Activity activity, String jid, ImageView view,
				boolean isGroup) {
			this.activity = activity;
			this.jid = jid;
			this.view = view;
			this.isGroup = isGroup;
		}

		public void run() {
			activity.runOnUiThread(new AvatarLoadRunnable(this));
		}

		static class AvatarLoadRunnable implements Runnable {

			final AvatarLoadThread thread;

			AvatarLoadRunnable(AvatarLoadThread thread) {
				this.thread = thread;
			}

			public void run() {

				String avatarPath = null;
				Bitmap bitmap = null;

				MelodyService service = MelodyService.getInstance();
				Hashtable<String, Bitmap> bitmaps = service.getAvatarCache();
				
				// Keys in this path are escaped JIDs; for example, room@host/nick is stored as
				// room@host%nick.
				if (bitmaps.containsKey(thread.jid.replace("/", "%"))){
					bitmap = bitmaps.get(thread.jid.replace("/", "%"));
				} else {
					try {

						avatarPath = AppPaths.avatarDir + "/" + thread.jid.replace("/", "%");
						// With no file, a download starts only if the presence is available. Any
						// exception here, such as one from getPresence, is swallowed, and the view
						// gets the default image.
						if (!(new File(avatarPath)).exists()) {
							
							if (service
									.getPresence(MelodyService.currentAccount, thread.jid)
									.isAvailable()) {
								// The per-account list blocks a second download of the same
								// escaped JID; this class adds to the lists but never removes from
								// them.
								if (pendingRequests
										.containsKey(MelodyService.currentAccount)) {
									List<String> pendingAccountRequests = pendingRequests
											.get(MelodyService.currentAccount);
									if (!pendingAccountRequests
											.contains(thread.jid.replace("/", "%"))) {
										pendingAccountRequests
												.add(thread.jid.replace("/", "%"));
										// The task runs in the background, so bitmap stays null
										// for now and the default image is shown; its
										// onPostExecute broadcasts so receivers can reload.
										AvatarDownloadTask task = new AvatarDownloadTask(
												MelodyService.getInstance().getConnection(MelodyService.currentAccount),
												thread.jid.replace("/", "%"));
										task.execute();

									}
								} else {
									List<String> pendingAccountRequests = new ArrayList<String>();
									pendingAccountRequests.add(thread.jid.replace(
											"/", "%"));
									pendingRequests.put(MelodyService.currentAccount,
											pendingAccountRequests);

									AvatarDownloadTask task = new AvatarDownloadTask(
											MelodyService.getInstance().getConnection(MelodyService.currentAccount),
											thread.jid.replace("/", "%"));
									task.execute();

								}
							}
							
						} else {

							// The decode target is 200 dp square, for example 400 by 400 px at
							// density 2.
							final int width = (int) (200 * thread.activity
									.getResources().getDisplayMetrics().density);
							final int height = (int) (200 * thread.activity
									.getResources().getDisplayMetrics().density);

							BitmapFactory.Options options = new BitmapFactory.Options();
							// The bounds-only pass reads the image size without allocating pixels,
							// so BitmapUtils can pick a sample size before the real decode.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(avatarPath, options);
							options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width,
									height);
							options.inJustDecodeBounds = false;
							bitmap = BitmapFactory.decodeFile(avatarPath, options);

							// Hashtable rejects null values, and decodeFile returns null when the
							// file cannot be decoded; the catch then leaves the cache unchanged.
							try{
								bitmaps.put(thread.jid.replace("/", "%"), bitmap);
							} catch (Exception e){
							}

						}
					} catch (Exception e) {
					}

				}

				// Nothing is done to the view when it is null, though the decoded bitmap may
				// already have been cached.
				if (thread.view != null) {
					int width = (int) (avatarWidth * thread.activity
							.getResources().getDisplayMetrics().density);
					ViewGroup.LayoutParams layout = thread.view.getLayoutParams();
					// Only the width is forced to the avatar size; the height keeps its layout
					// value.
					layout.width = width;

					thread.view.setLayoutParams(layout);

					if (bitmap != null) {
						thread.view.setImageBitmap(bitmap);
					} else {

						// The early return skips setVisibility, so a group view keeps its previous
						// visibility.
						if (thread.isGroup) {
							thread.view
									.setImageResource(R.drawable.avatar_group);
							return;
						} else {
							// A room JID on the conference domain with no resource gets the group
							// image; a participant with a resource gets the contact image.
							if (thread.jid
									.contains("@conference.chat.example")
									&& StringUtils.parseResource(thread.jid)
											.length() < 1) {
								thread.view
										.setImageResource(R.drawable.avatar_group);
							} else {
								thread.view
										.setImageResource(R.drawable.avatar_contact);
							}
						}

					}

					thread.view.setVisibility(View.VISIBLE);
				}

			}

		}

	}
	
	/**
	 * Runs on the UI thread like the loaders. If the JID's presence is available, it starts an
	 * AvatarRefreshTask for the escaped form; a failed presence lookup is swallowed.
	 */
	public static void downloadIfAvailable(final Activity activity, final String jid,
			final ImageView accountAvatar) {

		Thread thread = new Thread() {

			public void run() {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						MelodyService service = MelodyService.getInstance();
						try {
							if (service
									.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
								AvatarRefreshTask task = new AvatarRefreshTask(
										MelodyService.getInstance().getConnection(MelodyService.currentAccount),
										jid.replace("/", "%"));
								task.execute();
							}
						} catch (Exception e) {
						}
					}
				});

			}

		};

		thread.start();

	}

	/**
	 * Unlike loadAvatarAsync, this path uses the unescaped JID as cache key, decodes
	 * at 52 dp, never starts a download, and records the file path on the contact.
	 */
	public static void loadInBackground(Activity activity,
			final String jid, final ImageView view, boolean isGroup) {
		AvatarFetchThread thread = new AvatarFetchThread(activity,
				jid, view, isGroup);
		thread.start();
	}

	static final class AvatarFetchThread extends Thread {

		final String jid;
		final boolean isGroup;
		final ImageView view;
		final Activity activity;

		AvatarFetchThread(Activity activity, String jid, ImageView view,
				boolean isGroup) {
			this.activity = activity;
			this.jid = jid;
			this.view = view;
			this.isGroup = isGroup;
		}

		public void run() {
			activity.runOnUiThread(new AvatarFetchRunnable(this));
		}

		static class AvatarFetchRunnable implements Runnable {

			final AvatarFetchThread thread;

			AvatarFetchRunnable(AvatarFetchThread thread) {
				this.thread = thread;
			}

			public void run() {
				
				String avatarPath = null;
				Bitmap bitmap = null;

				MelodyService service = MelodyService.getInstance();
				Hashtable<String, Bitmap> bitmaps = service.getAvatarCache();
				service.refreshAvatarCache();

				// Looked up by the JID as given, not its escaped form, though the file name below
				// is escaped.
				if (bitmaps.containsKey(thread.jid))
					bitmap = bitmaps.get(thread.jid);
				else {
					try {

						avatarPath = AppPaths.avatarDir + "/" + thread.jid.replace("/", "%");
						if ((new File(avatarPath)).exists()) {
							final int width = (int) (avatarWidth * thread.activity
									.getResources().getDisplayMetrics().density);
							final int height = (int) (avatarHeight * thread.activity
									.getResources().getDisplayMetrics().density);

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(avatarPath, options);
							options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width,
									height);
							options.inJustDecodeBounds = false;
							bitmap = BitmapFactory.decodeFile(avatarPath, options);

							// If decodeFile returned null, this put throws and the outer catch
							// skips the contact update.
							bitmaps.put(thread.jid, bitmap);

							Contact contact = null;
							// A conference JID without a resource becomes a room, one with a
							// resource becomes a chatroom, and anything else a user; a new contact
							// stores the escaped JID.
							if (AppState.contacts.get(thread.jid) == null) {
								contact = new Contact();
								contact.type = (thread.jid.contains("conference") && StringUtils.parseResource(thread.jid) == "") ? Contact.ChatType.room
										: (thread.jid.contains("conference") && StringUtils.parseResource(thread.jid) != "") ? Contact.ChatType.chatroom
												: Contact.ChatType.user;
								contact.jid = thread.jid.replace("/", "%");
								AppState.contacts.add(contact);
							} else
								contact = AppState.contacts.get(thread.jid);
							contact.avatarPath = avatarPath;
							AppState.contacts.update(contact);
						}

					} catch (Exception e) {
					}

				}

				if (thread.view != null) {
					int width = (int) (avatarWidth * thread.activity
							.getResources().getDisplayMetrics().density);
					ViewGroup.LayoutParams layout = thread.view.getLayoutParams();
					layout.width = width;

					thread.view.setLayoutParams(layout);

					if (bitmap != null)
						thread.view.setImageBitmap(bitmap);
					else {

						// Same early return as the load path: a group view's visibility is left as
						// it was.
						if (thread.isGroup) {
							thread.view
									.setImageResource(R.drawable.avatar_group);
							return;
						} else
							thread.view
									.setImageResource(R.drawable.avatar_contact);
					}

					thread.view.setVisibility(View.VISIBLE);
				}

			}

		}

	}
	
	/**
	 * Contact avatars always go through the fetch path as non-groups, so no download is started
	 * from here.
	 */
	public static void loadContactAvatar(Activity activity,
			final String jid, final ImageView view) {

		loadInBackground(activity, jid, view, false);
	}

	/**
	 * Repeats the download decision of AvatarLoadRunnable using the static service; any exception
	 * is swallowed.
	 */
	static class AvatarRequest implements Runnable {
		private final String jid;

		AvatarRequest(String jid) {
			this.jid = jid;
		}

		@Override
		public void run() {
			try {
				if (service
						.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
					if (pendingRequests
							.containsKey(MelodyService.currentAccount)) {
						List<String> pendingAccountRequests = pendingRequests
								.get(MelodyService.currentAccount);
						if (!pendingAccountRequests
								.contains(jid.replace("/", "%"))) {
							pendingAccountRequests.add(jid
									.replace("/", "%"));
							AvatarDownloadTask task = new AvatarDownloadTask(
									MelodyService.getInstance()
											.getConnection(MelodyService.currentAccount),
									jid.replace("/", "%"));
							task.execute();

						}
					} else {
						List<String> pendingAccountRequests = new ArrayList<String>();
						pendingAccountRequests.add(jid.replace(
								"/", "%"));
						pendingRequests.put(MelodyService.currentAccount,
								pendingAccountRequests);

						AvatarDownloadTask task = new AvatarDownloadTask(
								MelodyService.getInstance()
										.getConnection(MelodyService.currentAccount),
								jid.replace("/", "%"));
						task.execute();

					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Maps an account to the escaped JIDs whose download has been queued.
	 */
	static Hashtable<String, List<String>> pendingRequests = new Hashtable<String, List<String>>();
	static class AvatarDownloadTask extends AsyncTask<Void, Void, Void>{

		private XMPPConnection connection;
		private String jid;

		public AvatarDownloadTask ( XMPPConnection connection, String jid) {
			this.connection = connection;
			this.jid = jid;
		}

		/**
		 * Skips the fetch when a file named exactly after the escaped JID already exists.
		 * Otherwise it loads the vCard, writes any avatar bytes to that file and points the
		 * contact at it. If the directory can't be listed, list returns null and the resulting
		 * exception is caught with the rest.
		 */
		@Override
		protected Void doInBackground ( Void... v ) {

			File dir = new File(AppPaths.avatarDir);
			dir.mkdir();

			try {

				// A file named after the JID counts as already downloaded.
				String[] originalFiles = dir.list(new NameContainsFilter(jid));
				if (originalFiles.length > 0) {
					// already downloaded
				} else {

					VCard vCard = new VCard();
					// Turns the first "%" back into "/", so room@host%nick is loaded as
					// room@host/nick.
					vCard.load(connection, jid.replaceFirst("%", "/"));

					byte[] bytes = vCard.getAvatar();
					if (bytes != null) {

						FileOutputStream os = new FileOutputStream(
								AppPaths.avatarDir + "/"
										+ jid.replace("/",
												"%"));
						// The finally closes the stream even when write throws.
						try {
							os.write(bytes);
						} finally {
							os.close();
						}

						String newFileName = AppPaths.avatarDir
								+ "/" + jid.replace("/", "%");
						File newFile = new File(newFileName);
						if (newFile.exists()) {
							Contact contact = null;
							// Same type rule as AvatarFetchRunnable; the lookup uses jid as passed
							// in, which is already escaped.
							if (AppState.contacts.get(jid) == null) {
								contact = new Contact();
								contact.type = (jid.contains("conference") && StringUtils
										.parseResource(jid) == "") ? Contact.ChatType.room
										: (jid.contains("conference") && StringUtils
												.parseResource(jid) != "") ? Contact.ChatType.chatroom
												: Contact.ChatType.user;
								contact.jid = jid.replace("/", "%");
								AppState.contacts.add(contact);
							} else
								contact = AppState.contacts.get(jid);
							contact.avatarPath = newFileName;
							AppState.contacts.update(contact);
						}

					}
				}
			} catch (Exception ex) {

			}

			return null;

		}

		/**
		 * Runs on the UI thread after doInBackground and sends both broadcasts whether or not a
		 * file was written.
		 */
		protected void onPostExecute ( Void result ) {
			MelodyService.getInstance().sendBroadcast(new Intent("info.selvitia.android.UPDATE"));
			MelodyService.getInstance().sendBroadcast(new Intent("info.selvitia.android.PRESENCE_CHANGED"));
		}

	}
	
	/**
	 * Matches only the name that equals the substring (the escaped JID).
	 */
	private static class NameContainsFilter implements FilenameFilter {

        private String substring;

        public NameContainsFilter(String substring) {
                this.substring = substring;
        }

        public boolean accept(File dir, String name) {
                return name.equals(substring);
        }

	}

	/**
	 * Same fetch as AvatarDownloadTask, but it leaves Contact records alone and instead dispatches
	 * CONTACT_UPDATED with the escaped JID in a bundle.
	 */
	private static class AvatarRefreshTask extends AsyncTask<Void, Void, Void> {

		private XMPPConnection connection;
		private String jid;
	
		public AvatarRefreshTask ( XMPPConnection connection, String jid) {
			this.connection = connection;
			this.jid = jid;
		}
	
		@Override
		protected Void doInBackground ( Void... v ) {
	
			File dir = new File(AppPaths.avatarDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
	
			try {
				String[] oldFiles = dir.list(new NameContainsFilter(jid));
				if (oldFiles.length > 0) {
					// already downloaded
				} else {
					VCard vCard = new VCard();
					vCard.load(connection, jid.replaceFirst("%", "/"));
					// Errors from reading or writing the avatar are swallowed here, so the outer
					// catch only sees listing and vCard loading failures.
					try {
						byte[] bytes = vCard.getAvatar();
						if (bytes != null) {
	
							FileOutputStream os = new FileOutputStream(
									AppPaths.avatarDir + "/"
											+ jid.replace("/", "%"));
							try {
								os.write(bytes);
							} finally {
								os.close();
							}
	
							Bundle vcardBundle = new Bundle();
							vcardBundle.putString("jid", jid);
	
							AppState.listeners
									.dispatch(266, "CONTACT_UPDATED",
											vcardBundle, null);
	
						}
	
					} catch (Exception ex) {
	
					}
				}
			} catch (Exception ex) {
			}
	
			return null;
	
		}
	
		protected void onPostExecute(Void result) {
			
			MelodyService service = MelodyService.getInstance();
			service.sendBroadcast(new Intent("info.selvitia.android.UPDATE"));
			MelodyService.getInstance().sendBroadcast(new Intent("info.selvitia.android.PRESENCE_CHANGED"));
		}
	
	}

}
