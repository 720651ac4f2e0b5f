/*
 * Shows a chat contact's or room occupant's profile from the jid passed in the launching intent,
 * filling text views from a loaded vCard, a software-version reply, and presence and roster data,
 * and showing a cached avatar image. onCreate picks the path. For a jid outside the conference
 * domain it sends a probe message and starts VCardTask, VersionPresenceTask and
 * PresenceStatusTask. For a conference jid with a resource it sends a resource probe and starts
 * MucInfoTask, which then starts VCardTask and VersionRequestTask. All tasks write into the view
 * and spinner fields that onCreate wires up first. Event 77 from AppState.listeners plays a timed
 * sparkle overlay with a blinking message.
 */
package info.selvitia.android.MemberAdapter.profail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.Wave;

import com.daasuu.library.FPSTextureView;
import com.daasuu.library.util.UIUtil;
import info.selvitia.R;
import info.selvitia.android.AppPaths;
import info.selvitia.android.StatusIconProvider;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.incoming.IncomingMessageListener;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;
import info.selvitia.android.vrvbnm.CustomTextView;
import info.selvitia.android.vrvbnm.img;
import info.selvitia.imageslider.FullScreenViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;

public class PageProfailShow extends AppCompatActivity
        implements EventListener
{

	private TextView nameView;
	private TextView addressView;
	private TextView phoneView;
	private TextView birthdayView;
	private TextView emailView;
	private TextView versionView;
	private TextView webView;
	private TextView descriptionView;
	private TextView resourceView;
    private TextView roleView;
	private TextView affiliationView;
	private TextView jidView;
	/**
	 * Public and static, so it is reachable without an instance; each new activity replaces the
	 * reference. It carries loadingDrawable until VCardTask or PresenceStatusTask clears its
	 * compound drawables.
	 */
	public static TextView friendNumberView;
	private TextView statusTitleView;
	private ImageView statusImageView;
    private img photoView;

	/**
	 * Starts hidden and disabled in onCreate; its click handler adds pendingJid to the roster and
	 * then disables it again.
	 */
	public static LinearLayout addFriendButton;

	private ProgressBar progressBar;
	/**
	 * Replaced with a fresh VCard by every VCardTask run and read back on the main thread in its
	 * delayed onPostExecute callback.
	 */
	private VCard vCard;
	/**
	 * Avatar bytes from the last successful vCard load; null means the contact has no avatar, and
	 * the cached file is then deleted.
	 */
	private byte[] avatarBytes = null;
	private String jid;


    /**
     * Static texture view that hosts the sparkle sprites; playSparkleAnimation starts its ticking
     * and a background thread stops it four seconds later.
     */
    private static FPSTextureView animationView;
    /**
     * Holds one sprite per grid cell during a sparkle run; emptied when the run ends so the next
     * run starts from an empty grid.
     */
    private com.daasuu.library.Container particleSystem = new com.daasuu.library.Container();
    private com.daasuu.library.Container emitParticleSystem = new com.daasuu.library.Container();
    private com.daasuu.library.Container emitParticleSystem2 = new com.daasuu.library.Container();


	private ThreeBounce nameDrawable;
	private ThreeBounce addressDrawable;
	private ThreeBounce phoneDrawable;
	private ThreeBounce birthdayDrawable;
	private ThreeBounce emailDrawable;
	private ThreeBounce webDrawable;
	private ThreeBounce descriptionDrawable;
	/**
	 * Shared by VersionPresenceTask and VersionRequestTask: each onPreExecute installs a new
	 * spinner here and its onPostExecute stops whatever this field holds at that time.
	 */
	private ThreeBounce taskSpinner;

    private MelodyService melodyService;

	/**
	 * Wave spinner shown on friendNumberView; PresenceStatusTask starts it, and it is stopped only
	 * when the presence is described as offline.
	 */
	public static Wave loadingDrawable;
	/**
	 * Jid that the add-friend click handler acts on; while it is null a click does nothing.
	 */
	public static String pendingJid;
    private TextView statusIconView;

	/**
	 * Set only inside the add-friend runnable, from a roster lookup of pendingJid.
	 */
	private RosterEntry rosterEntry = null;

	private com.github.johnpersano.supertoasts.library.SuperActivityToast messageBar;

	/**
	 * Static message view that playSparkleAnimation fills with the received text and blinks.
	 */
	public static CustomTextView altMessageView;


	/**
	 * Maps a presence to a string resource. Available presences are split by mode: away, xa, dnd
	 * and chat each have their own text, and any other mode (including none) gives the online
	 * text. An error type gives the no-information text. Unavailable and other types, and a null
	 * presence, give the offline text. Example: type available with mode dnd returns
	 * R.string.do_not_disturb.
	 */
	private String describePresence(Presence presence) {
		if (presence != null) {
			Presence.Type presenceType = presence.getType();
			if (presenceType == Presence.Type.available) {
				Presence.Mode mode = presence.getMode();
				if (mode == Presence.Mode.away) {
					return getString(R.string.away);


				} else if (mode == Presence.Mode.xa) {
					return getString(R.string.not_available);

				} else if (mode == Presence.Mode.dnd) {
					return getString(R.string.do_not_disturb);
				} else if (mode == Presence.Mode.chat) {
					return getString(R.string.Available);

				} else {
					return getString(R.string.online);
				}
			} else if (presenceType == Presence.Type.error) {
				return getString(R.string.Noinformationavailable);
			} else {
				return getString(R.string.ofline);
			}
		}

		return getString(R.string.ofline);
	}





	/**
	 * Joins client name and version with a newline and appends the OS on a third line only when it
	 * is present. Example: name "Client", version "2.1", os null gives "Client\n2.1".
	 */
	private String describeVersion(Version version) {
		String os = version.getOs();
		String nem = version.getName();
		String ver = version.getVersion();
		String info = nem + "\n" + ver;

		if (os != null) {
			info += "\n" + os;

		}

		return info;
	}



	private void sendProbeMessage() {

		String[] parts = jid.split("\\@");

		Message probeMessage = null;
		XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
		probeMessage = new Message("chat.example",
                Message.Type.chat);
		if (connection != null) {
			probeMessage.setBody("tmez");

			Log.e("cccvb", parts[0]);
			probeMessage.setSubject(parts[0]);
			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(probeMessage);
			}
		}
	}

	private void sendResourceProbe() {
		XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
		Message probeMessage = null;
		probeMessage = new Message("chat.example", Message.Type.chat);

		if (connection != null) {

			probeMessage.setBody("tmez");
			Log.e("cccvb", StringUtils.parseResource(jid));
			probeMessage.setSubject(StringUtils.parseResource(jid));
			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(probeMessage);
			}
		}
	}

	/**
	 * Reacts only to event code 77, and plays the animation only on API level 16 (JELLY_BEAN) and
	 * above; all other events are logged and ignored.
	 */
	@Override
	public void onEvent(int event, final String name, final Bundle info, final ChatInfo chat) {
        Log.e("fffg",event+name);
		switch (event) {
			case 77:
			{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    playSparkleAnimation();
                }
			}
                break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Glide's clearDiskCache must run off the main thread, so it gets its own thread. It skips
		// the work if the activity is already finishing.
		Thread  threading=new Thread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					return;
				}
				com.bumptech.glide.Glide.get(PageProfailShow.this).clearDiskCache();


			}
		});
		threading.start();
		setContentView(R.layout.page_fragment_avater);

		melodyService = MelodyService.getInstance();
		// Registers for AppState.listeners dispatches so onEvent is called; onPause removes the
		// registration and onResume adds it again.
		AppState.listeners.addListener(this,1500);
        animationView = (FPSTextureView) findViewById(R.id.animation_texture_view);
		PreferenceManager.getDefaultSharedPreferences(this);
		progressBar = (ProgressBar) findViewById(R.id.progresso);
		altMessageView =(CustomTextView) findViewById(R.id.altmez);
		// A DoubleBounce sprite drives the page-level progress bar, which stays visible until
		// VCardTask's delayed callback hides it.
		com.github.ybq.android.spinkit.sprite.SpriteContainer serverSpinner = new com.github.ybq.android.spinkit.style.DoubleBounce();
		progressBar.setIndeterminateDrawable(serverSpinner);
		serverSpinner.setColor(getResources().getColor(R.color.colorPrimary) );
        Intent intent = getIntent();
		// Precondition: the intent must carry a "jid" extra, since later steps call length, split
		// and replace on it directly.
		jid = intent.getStringExtra("jid");
		photoView = (img) findViewById(R.id.myphoto);
        friendNumberView = (TextView) findViewById(R.id.frindnumber);
		statusImageView = (ImageView) findViewById(R.id.statusivonx);
		addFriendButton = (LinearLayout) findViewById(R.id.addfrind);
		// The add-friend button is hidden and disabled from the start.
		addFriendButton.setVisibility(View.GONE);
		addFriendButton.setEnabled(false);
        loadingDrawable = new Wave();

        // setCompoundDrawables uses the drawable's existing bounds, so bounds are set before the
        // spinner is attached; without them it would draw at zero size.
        loadingDrawable.setBounds(0, 0, 100, 100);

		loadingDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
        friendNumberView.setCompoundDrawables(null,null,loadingDrawable,null);

		// Gives the header layout the shared-element transition name used when animating into this
		// screen.
		ViewCompat.setTransitionName((LinearLayout) findViewById(R.id.linearlayout), "detail:header:title");
		jidView = (TextView) findViewById(R.id.email);
		jidView.setText(jid);

		mailNameView=(TextView) findViewById(R.id.mailname);
		resourceView = (TextView) findViewById(R.id.resource);
		resNameView = (TextView) findViewById(R.id.resname);
        affiliationView = (TextView) findViewById(R.id.bouth);
        roleView = (TextView) findViewById(R.id.rtba);
        versionView = (TextView) findViewById(R.id.version);
        nameView = (TextView) findViewById(R.id.myname);
        addressView = (TextView) findViewById(R.id.addres);
        phoneView = (TextView) findViewById(R.id.phone);
        birthdayView = (TextView) findViewById(R.id.mylad);

        emailView = (TextView) findViewById(R.id.mail);
        descriptionView = (TextView) findViewById(R.id.frommy);
		webView = (TextView) findViewById(R.id.wep);
		statusTitleView = (TextView) findViewById(R.id.status_title);

        statusIconView = (TextView) findViewById(R.id.status_icon);
		// Seven identical 50x100 ThreeBounce spinners mark the vCard fields as loading: name and
		// address show them on the right, the rest on the left. VCardTask's delayed callback stops
		// and removes all seven, on success and on failure.
		nameDrawable = new ThreeBounce();
		nameDrawable.setBounds(0, 0, 50, 100);
		nameDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
		addressDrawable = new ThreeBounce();
		addressDrawable.setBounds(0, 0, 50, 100);
		addressDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
		phoneDrawable = new ThreeBounce();
		phoneDrawable.setBounds(0, 0, 50, 100);
		phoneDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
		birthdayDrawable = new ThreeBounce();
        birthdayDrawable.setBounds(0, 0, 50, 100);
        birthdayDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
        emailDrawable = new ThreeBounce();
		emailDrawable.setBounds(0, 0, 50, 100);
		emailDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
		webDrawable = new ThreeBounce();
        webDrawable.setBounds(0, 0, 50, 100);
        webDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
        descriptionDrawable = new ThreeBounce();
		descriptionDrawable.setBounds(0, 0, 50, 100);
		descriptionDrawable.setColor(getResources().getColor(R.color.colorPrimary) );
		nameView.setCompoundDrawables(null,null,nameDrawable,null);
		addressView.setCompoundDrawables(null,null,addressDrawable,null);
		phoneView.setCompoundDrawables(phoneDrawable,null,null,null);
        birthdayView.setCompoundDrawables(birthdayDrawable,null,null,null);
        emailView.setCompoundDrawables(emailDrawable,null,null,null);
        webView.setCompoundDrawables(webDrawable,null,null,null);
        descriptionView.setCompoundDrawables(descriptionDrawable,null,null,null);
		nameDrawable.start();
		addressDrawable.start();
		phoneDrawable.start();
        birthdayDrawable.start();
        emailDrawable.start();
        webDrawable.start();
        descriptionDrawable.start();

		progressBar.setVisibility(View.VISIBLE);
        // Network work starts only when the service is connected and the jid has more than one
        // character. Otherwise nothing stops the spinners or hides the progress bar, and only the
        // cached or placeholder avatar appears.
        if (melodyService.isConnected()) {
            if (jid.length() > 1) {
                // A jid containing the conference domain is treated as a room occupant; any other
                // jid is treated as a direct contact.
                if(!this.jid.contains("@conference.chat.example")) {
                    sendProbeMessage();
                    // Each execute sits in its own try, so a failure to start one task is logged
                    // and the next task is still started.
                    try {
                        new VCardTask().execute();
                    } catch (RuntimeException s) {
                        s.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        new VersionPresenceTask().execute();
                    } catch (RuntimeException s) {
                        s.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        new PresenceStatusTask().execute();
                    } catch (RuntimeException s) {
                        s.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    sendResourceProbe();
                    if(this.jid.contains("@conference.chat.example")) {
                        if(!StringUtils.parseResource(jid).isEmpty()) {
                            try {
                                new MucInfoTask().execute(null, null, null);
                            } catch (RuntimeException s) {
                                s.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }



		final String avatarPath = AppPaths.avatarDir+"/"+jid.replace("/", "%");


		final File imgFile = new File(avatarPath);

		boolean exists = imgFile.exists();
		try {
			if (exists) {
				// Glide rejects loads for a destroyed activity with IllegalArgumentException, so
				// loads are skipped once finishing, and the catch below logs any that still throw.
				if(!isFinishing()){
					RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(this).load(imgFile);
					// A timestamp signature gives every load a new cache key, and skipMemoryCache
					// bypasses the memory cache, so a freshly rewritten avatar file is decoded
					// again instead of served from an earlier entry.
					request.apply(new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)}).signature(new com.bumptech.glide.signature.ObjectKey(Long.valueOf(System.currentTimeMillis()))).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true));
					request.into(photoView);
				}
			}else{
				if(!isFinishing()){
					// No cached file: the bundled contact placeholder is shown with the same crop
					// and rounded corners.
					RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.avatar_contact));
					request.apply(new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)}).signature(new com.bumptech.glide.signature.ObjectKey(Long.valueOf(System.currentTimeMillis()))));
					request.into(photoView);
				}
			}
		}catch (java.lang.IllegalArgumentException e){

			e.printStackTrace();
		}
		// Opens the full-screen viewer on the cached avatar path; the "jidrr" extra uses the same
		// "/" to "%" mapping as the file name.
		photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
				intent.putExtra("position", "null");
				intent.putExtra("image", avatarPath);
				intent.putExtra("jidrr", jid.replace("/",""+"%"));
				startActivity(intent);
			}
		});

		addFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override

			public void onClick(View view) {

				if(jid.length()>0) {
                    if(melodyService.isConnected()) {
                        final String contactJid = pendingJid;
                        if (contactJid != null) {
                            // The roster work runs through melodyService.post. It first checks the
                            // server roster, then the local contact list, so a jid already in
                            // either place is not added twice.
                            melodyService.post(new Runnable() {
									   @Override
									   public void run() {
										   rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(contactJid);
										   if (rosterEntry == null) {
											   Contact contact = AppState.contacts.get(contactJid);
											   if (contact == null) {
												   // Adds the jid to the roster with the jid also used
												   // as the display name, then mirrors it in
												   // AppState.contacts with subscription "none" until
												   // the server reports otherwise.
												   melodyService.setRosterEntry(MelodyService.currentAccount, contactJid, contactJid, "");
												   contact = new Contact();
												   contact.jid = contactJid;
												   contact.subscription = "none";
												   contact.name = contact.jid;
												   contact.status = 6;
												   contact.statusText = "اضافة جديدة";
												   AppState.contacts.add(contact);
												   Bundle data = new Bundle();
												   data.putString("jid", contactJid);
												   // Dispatches event 2 "CONTACT_UPDATED" with the jid
												   // so other listeners refresh their contact views.
												   AppState.listeners.dispatch(2, "CONTACT_UPDATED", data, null);
												   messageBar = com.github.johnpersano.supertoasts.library.SuperActivityToast.create(PageProfailShow.this, new com.github.johnpersano.supertoasts.library.Style(), 1);
												   messageBar.setText("تم ارسال الطلب");
												   messageBar.setDuration(2000);
												   messageBar.setColor(Color.DKGRAY);
												   messageBar.setFrame(1);
												   messageBar.setAnimations(2);
												   messageBar.show();
											   } else {

												   // The jid is already in the local contact list but
												   // not in the roster; the same red toast is shown as
												   // for an existing roster entry.
												   messageBar = com.github.johnpersano.supertoasts.library.SuperActivityToast.create(PageProfailShow.this, new com.github.johnpersano.supertoasts.library.Style(), 1);
												   messageBar.setText("الشخص مضاف لديك سابقا");
												   messageBar.setDuration(2000);
												   messageBar.setColor(Color.RED);
												   messageBar.setFrame(1);
												   messageBar.setAnimations(2);
												   messageBar.show();


											   }
										   } else {

											   messageBar = com.github.johnpersano.supertoasts.library.SuperActivityToast.create(PageProfailShow.this, new com.github.johnpersano.supertoasts.library.Style(), 1);
											   messageBar.setText("الشخص مضاف لديك سابقا");
											   messageBar.setDuration(2000);
											   messageBar.setColor(Color.RED);
											   messageBar.setFrame(1);
											   messageBar.setAnimations(2);
											   messageBar.show();


										   }
										   // Runs after every branch, so the button is disabled
										   // after one attempt whatever the outcome.
										   addFriendButton.setEnabled(false);
									   }
								   }
                            );
                        }
                    }
                }
			}
		});
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops events from reaching the activity while it is paused; onResume registers it again.
		AppState.listeners.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.listeners.addListener(this,1500);
	}


	/**
	 * Copies only non-empty text. Below API 11 it uses the legacy android.text.ClipboardManager;
	 * from API 11 it uses a ClipData with a fixed label. A toast then names the copied item using
	 * the disc text.
	 */
	public void  copyToClipboard(String ditnii,String disc){
        String sexMessage = ditnii;
        if(sexMessage!=null && sexMessage.length()>=1){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(sexMessage);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Your OTP", sexMessage);
                clipboard.setPrimaryClip(clip);
            }
            Toast toast = Toast.makeText(getApplicationContext(),
                    "تم نسخ "+disc, Toast.LENGTH_SHORT);
            toast.show();
        }
	}

    /**
     * Chooses the source view by the clicked view's id; each id matches at most one branch, and
     * other ids do nothing.
     */
    public void actionClick(View v) {
        if(v.getId()==R.id.copystatus){
            copyToClipboard( statusTitleView.getText().toString(),"الحالة");
        }
        if(v.getId()==R.id.copyemail){
            copyToClipboard( jidView.getText().toString(),"الحساب");
        }
        if(v.getId()==R.id.copyver){
            copyToClipboard( versionView.getText().toString(),"الجهاز");
        }
        if(v.getId()==R.id.copyres){
            copyToClipboard( resourceView.getText().toString(),"الريسورس");
        }

    }

    public void  playSparkleAnimation(){
// Runs only when the message view exists and the stored incoming text is longer than two
// characters; a run clears that text, so the next event does nothing until new text arrives.
if (altMessageView != null && IncomingMessageListener.tmezValue.length()>2) {

    melodyService.post(new Runnable() {
        @Override
        public void run() {

            // The text is read once before the grid loop, so clearing it inside the loop does not
            // change what is shown.
            final String mez = IncomingMessageListener.tmezValue;
            Log.e("fffgff", mez);
            altMessageView.setText(mez);
            // Blinks the message by fading alpha from 0.2 to 1.0 every second, repeating without
            // end; fillAfter keeps the last alpha applied.
            Animation anim = new AlphaAnimation(0.2f, 1.0f);
            anim.setDuration(1000); //You can manage the blinking time with this parameter
            anim.setRepeatCount(Animation.INFINITE);
            anim.setFillAfter(true);
            altMessageView.startAnimation(anim);


            animationView.addChild(particleSystem);



            Bitmap sheet = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);





            // The grid covers the window minus the status bar in 60dp cells. Example: a 1080x1920
            // px window with a 75 px status bar at density 3 uses 180 px cells, so countX = 6 and
            // countY = 1845/180 = 10. The inclusive loops below then place 7 x 11 = 77 sprites,
            // and the last row and column may extend past the edge.
            float photoWidth = UIUtil.getWindowWidth(PageProfailShow.this);
            float  photoHeight = UIUtil.getWindowHeight(PageProfailShow.this) - UIUtil.getStatusBarHeight(PageProfailShow.this);

            int cellSize = (int) com.daasuu.library.util.Util.convertDpToPixel(60.0F, PageProfailShow.this);
            int countX = (int) (photoWidth / cellSize);
            int countY = (int) (photoHeight / cellSize);

            // one looping sparkle sprite per grid cell
            for (int x = 0; x <= countX; x++) {
                for (int y = 0; y <= countY; y++) {

                    int row = 13;
                    int column = 13;

                    // Each frame is one thirteenth of the sheet's width and the sheet's full
                    // height, with 13 passed as both row and column count.
                    com.daasuu.library.drawer.SpriteSheetDrawer sprite = new com.daasuu.library.drawer.SpriteSheetDrawer(sheet, sheet.getWidth() / column, sheet.getHeight(), row, column);
                    sprite.spriteLoop(true);
                    // Math.random()*3+1 truncated to int gives a frame frequency of 1, 2 or 3, so
                    // neighbouring sparkles animate out of step.
                    int renderTime = (int) (Math.random() * 3 + 1);
                    sprite.frequency(renderTime);

                    com.daasuu.library.DisplayObject Particlein = new com.daasuu.library.DisplayObject();
                    com.daasuu.library.animator.TweenAnimator.Composer drawer = Particlein.with(sprite).tween();
                    // Places the sprite at the top-left corner of its grid cell, for example x=2,
                    // y=3 with 180 px cells gives (360, 540).
                    drawer.transform(x * cellSize, y * cellSize);

                    drawer.end();

                    particleSystem.addChild(Particlein);

                }
                IncomingMessageListener.tmezValue = "";
            }

            animationView.tickStart();

            // After four seconds a background thread stops ticking and empties the container,
            // ending the overlay; the blinking message keeps animating.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    animationView.tickStop();
                    particleSystem.removeAllChildren();
                }
            };

            thread.start();


        }
    });
}

    }
	/**
	 * Label views that MucInfoTask retitles when the occupant's real jid is hidden.
	 */
	private TextView resNameView;
	private TextView mailNameView;

	/**
	 * Loads the contact's vCard off the main thread. A failed load stops the spinners and shows an
	 * error; the fields and the cached avatar stay as they are.
	 */
	private class VCardTask extends AsyncTask<Integer,Integer,Integer> {



		/**
		 * Returns 1 after a successful load and 0 on any exception. The fresh VCard is stored in
		 * the field before loading, so after a failure the field holds an empty card.
		 */
		@Override protected Integer doInBackground(Integer... s) {

			vCard = new VCard();
			try {
				vCard.load(melodyService.getConnection(MelodyService.currentAccount), jid);
			} catch (Exception e) { return 0; }

			return 1;
		}

		@Override protected void onPostExecute(Integer i) {
			// The Handler is created in onPostExecute, which runs on the main thread, so the
			// callback also runs there, 1200 ms later. Spinners and the progress bar are cleared
			// first, so they go away even when the load failed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					nameDrawable.stop();
					addressDrawable.stop();
					phoneDrawable.stop();
                    birthdayDrawable.stop();
                    emailDrawable.stop();
                    webDrawable.stop();
                    descriptionDrawable.stop();



					nameView.setCompoundDrawables(null,null,null,null);
					addressView.setCompoundDrawables(null,null,null,null);
					phoneView.setCompoundDrawables(null,null,null,null);
                    birthdayView.setCompoundDrawables(null,null,null,null);
                    emailView.setCompoundDrawables(null,null,null,null);
                    webView.setCompoundDrawables(null,null,null,null);
                    descriptionView.setCompoundDrawables(null,null,null,null);
					// Removes the Wave drawable from the friend-number view without stopping it;
					// only PresenceStatusTask stops it.
					friendNumberView.setCompoundDrawables(null,null,null,null);
					if (i == 0) {
						Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
						return;
					}
					// Read on the main thread before posting, so the posted runnable sees the
					// bytes from this load.
					avatarBytes = vCard.getAvatar();

					try {
						melodyService.post(new Runnable() {
							   @Override
							   public void run() {


								  if (avatarBytes != null) {


									  // Rewrites the cached avatar: it deletes the old file,
									  // creates the avatar directory when missing, writes the
									  // bytes under the "/" to "%" name, and then loads the
									  // result.
									  String jidxx = jid.replaceAll("/", "%");

									  File imgPathd = new File(AppPaths.avatarDir);
									  File imgPath = new File(AppPaths.avatarDir + "/" + jidxx);
									  if (imgPath.exists()) {
										  imgPath.delete();

									  }
									  if (!imgPathd.exists()) {
										  imgPathd.mkdirs();
									  }


									  FileOutputStream fos = null;
									  try {
										  fos = new FileOutputStream(AppPaths.avatarDir + "/" + jidxx);

									  } catch (FileNotFoundException e) {
										  e.printStackTrace();
									  }
									  try {

										  if (fos != null) {
											  fos.write(avatarBytes);
											  fos.close();
										  }
									  } catch (IOException e) {
										  e.printStackTrace();
									  } finally {

										  // The load sits in finally, so it runs even after a
										  // failed write, as long as a file exists at that path.
										  if (imgPath.exists()) {
											  try {
												  	if(!isFinishing()){
												  		RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(PageProfailShow.this).load(imgPath);
												  		request.apply(new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)}).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true));
												  		request.into(photoView);
													}
											  }catch (java.lang.IllegalArgumentException e){
												e.printStackTrace();
											  }
										  }
									  }
								  } else {
									  // The vCard has no avatar, so any cached file for this jid
									  // is deleted and the placeholder is shown.
									  String jidxx = jid.replaceAll("/","%");
									  final File imgPath = new File(AppPaths.avatarDir + "/" + jidxx);
									  if (imgPath.exists()) {
										  imgPath.delete();
									  }
									  try{
										  if(!isFinishing()){
											  RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(PageProfailShow.this).load(Integer.valueOf(R.drawable.avatar_contact));
											  request.apply(new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)}).signature(new com.bumptech.glide.signature.ObjectKey(Long.valueOf(System.currentTimeMillis()))));
											  request.into(photoView);
										  }
									  }catch (java.lang.IllegalArgumentException e){
										  e.printStackTrace();
									  }
								  }

								   // Each vCard value replaces the view text only when present;
								   // missing fields keep the layout's text. STREET and VOICE are
								   // read from the home address and phone, and BDAY, URL and DESC
								   // as plain vCard fields.
								   if (vCard.getNickName() != null) {
									   nameView.setText(vCard.getNickName());
								   }


								   if (vCard.getAddressFieldHome("STREET") != null) {
									   addressView.setText(vCard.getAddressFieldHome("STREET"));
								   }

								   if (vCard.getPhoneHome("VOICE") != null) {
									   phoneView.setText(vCard.getPhoneHome("VOICE"));
								   }

                                   if (vCard.getField("BDAY") != null) {
                                       birthdayView.setText(vCard.getField("BDAY"));
                                   }

                                   if (vCard.getEmailHome() != null) {
									   emailView.setText(vCard.getEmailHome());
								   }
								   if (vCard.getField("URL") != null) {
									   webView.setText(vCard.getField("URL"));
								   }
								   if (vCard.getField("DESC") != null) {
									   descriptionView.setText(vCard.getField("DESC"));
								   }
							   }
						   }
						);
					} catch (NullPointerException s){
						Toast x=	Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
						x.show();
						s.printStackTrace();
					}
				}
			},1200);

		}

		@Override
		protected void onPreExecute() {

		}
	}





    /**
     * Asks the contact's client for its software version (jabber:iq:version) through the roster's
     * presences for the jid.
     */
    private class VersionPresenceTask extends AsyncTask<Void, Void, IQ> {

        protected IQ doInBackground(Void ... params) {

            // The collector is created before the request is sent, so a fast reply with the
            // matching packet id is not missed, and it waits up to 5 seconds. The return inside
            // the try ends the loop at the first presence whether a reply or null (timeout) came
            // back; only a reply that is not an IQ moves on to the next presence.
            Iterator done = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            while (done.hasNext()) {
                Presence iq = (Presence) done.next();
                Version versionRequest = new Version();
                versionRequest.setPacketID("" + System.currentTimeMillis());
                versionRequest.setType(IQ.Type.GET);
                versionRequest.setTo(iq.getFrom());
                PacketCollector collector = melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(
                        new PacketIDFilter(versionRequest.getPacketID()));
                melodyService.getConnection(MelodyService.currentAccount).sendPacket(versionRequest);

                try {
                    IQ response = (IQ) collector.nextResult(5 * 1000);
                    return response;

                } catch (ClassCastException e) {
                    e.printStackTrace();
                } finally {
                    // Cancelling in finally unregisters the collector on every path, including the
                    // early return.
                    collector.cancel();
                }
            }
            return null;


        }

        protected void onPostExecute(IQ iq) {
            taskSpinner.stop();
            try {
                String status = null;
                // Only a RESULT reply is described; a timeout (null) or an error reply shows a
                // fixed fallback text.
                if (iq != null && iq.getType() == IQ.Type.RESULT) {
                    Version version = (Version) iq;

                    status = describeVersion(version);
                } else {
                    status = "غير معروف";
                }
                versionView.setText(status);



            } catch (NullPointerException s) {

                Toast x = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                x.show();
                s.printStackTrace();

            }


        }



        @Override
        protected void onPreExecute() {
            taskSpinner = new ThreeBounce();
            taskSpinner.setBounds(0, 0, 100, 100);
            taskSpinner.setColor(getResources().getColor(R.color.colorPrimary) );
            versionView.setCompoundDrawables(null, null, taskSpinner, null);
            taskSpinner.start();
        }
    }




	/**
	 * Room variant of the version query: it sends one request to the full occupant jid and waits
	 * up to 9 seconds. MucInfoTask starts it after its own results are shown.
	 */
	private class VersionRequestTask extends AsyncTask<String, Void, IQ> {

		protected IQ doInBackground(String... params) {

			Version versionRequest = new Version();
			versionRequest.setPacketID("" + System.currentTimeMillis());
			versionRequest.setType(IQ.Type.GET);
			versionRequest.setTo(jid);
			PacketCollector collector = melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(
					new PacketIDFilter(versionRequest.getPacketID()));
			melodyService.getConnection(MelodyService.currentAccount).sendPacket(versionRequest);



			IQ reply = (IQ) collector.nextResult(9 * 1000);
			collector.cancel();
			return reply;


		}

		protected void onPostExecute(IQ iq) {
			taskSpinner.stop();
			try {
                String status = null;
                if (iq != null && iq.getType() == IQ.Type.RESULT) {
                    Version version = (Version) iq;

                    status = describeVersion(version);
                } else {
                    status = "غير معروف";
                }
                versionView.setText(status);

			} catch (NullPointerException s) {
				Toast x = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
				x.show();
                s.printStackTrace();


			}


		}



		@Override
		protected void onPreExecute() {
			taskSpinner = new ThreeBounce();
			taskSpinner.setBounds(0, 0, 100, 100);
			taskSpinner.setColor(getResources().getColor(R.color.colorPrimary) );
			versionView.setCompoundDrawables(null, null, taskSpinner, null);
			taskSpinner.start();
		}
	}

	/**
	 * Reads an occupant's presence, status text and MUC affiliation and role, and resolves the jid
	 * to display; onPostExecute shows them and then starts the vCard and version tasks.
	 */
	private class MucInfoTask extends AsyncTask<String, Void, Void> {
		private StatusIconProvider avatarProvider;
		private Presence presence;
		private String statusText;
		private String targetJid;
		/**
		 * Stays empty unless the presence carries a MUC user item.
		 */
		private String affiliation="";

		@Override
		protected void onPreExecute() {
		}

		protected Void doInBackground(String... params) {

			avatarProvider = melodyService.getStatusIconProvider();

			String capability = melodyService.getCapsNode(MelodyService.currentAccount, jid);
			String roleut = "";
			if (capability != null && capability.toLowerCase().contains("http://chat.example/caps")) {
				final Message probeMessage = new Message(jid, Message.Type.normal);
				final   String packetID = "" + System.currentTimeMillis();
				probeMessage.setProperty("test", 5);
				probeMessage.setPacketID(packetID);


				Thread  sendThing=new Thread(){
					public void run() {
						// Send the message
						XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
						if (connection != null && connection.getUser() != null) {
							connection.sendPacket(probeMessage);

						}
					}
				};
				sendThing.start();


			}
			melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);

			try {
				melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
			}catch (java.lang.NullPointerException s){
				s.printStackTrace();

			}catch (java.lang.RuntimeException r){
				r.printStackTrace();
			}
			String bareJid =StringUtils.parseName(jid)+ "@" + StringUtils.parseServer(jid);

			presence = melodyService.getPresence(MelodyService.currentAccount, jid);
			statusText = melodyService.getStatusText(MelodyService.currentAccount, jid);
			MUCUser mucUser = (MUCUser)melodyService.getPresence(MelodyService.currentAccount, jid).getExtension("x", "http://jabber.org/protocol/muc#user");
			if (mucUser != null)
			{
				MUCUser.Item item = mucUser.getItem();
				String down = item.getAffiliation();
                String tccc = "";
                // Maps owner, admin, member and none to display labels; any other affiliation
                // leaves the label empty.
                if(down.equals("owner")){
                    tccc = "اونر";
				}
                if(down.equals("admin")){
					tccc = "ادمن";
				}if(down.equals("member")){
					tccc = "عضو";
				}
				if(down.equals("none"))
				{
					tccc = "زائر";
				}
				String role = item.getRole();



				// Maps participant, moderator and visitor to labels; other roles leave roleut
				// empty.
				if(role.equals("participant")){
					roleut = "مشارك";

				}
				if(role.equals("moderator")){

					roleut = "مشرف";
				}
				if(role.equals("visitor")){
					roleut = "صامت";

				}
				if((down!=null) && (role!=null)) {
                    // Produces " <affiliation>/<role>", with a leading space. Example: owner with
                    // role moderator gives " " + owner label + "/" + moderator label.
                    affiliation = " " +tccc + "/" + roleut;
				}


				// Uses the occupant's real jid when the room exposes one longer than three
				// characters, and otherwise the room jid itself. Without a MUC item, targetJid
				// stays null.
				String setJid = item.getJid();
				if((setJid!=null) &&(setJid.length()>3)){
					targetJid = item.getJid();
				}else{
					targetJid = jid;
				}
			}

			return  null;
		}


		@Override
		protected void onPostExecute(Void aVoid) {

try {
	// onPostExecute already runs on the main thread, so runOnUiThread runs this block at once, and
	// a NullPointerException from it reaches the catch below.
	runOnUiThread(new Runnable() {
		public void run() {
			if (StringUtils.parseServer(targetJid).contains("conference")) {
				jidView.setText(StringUtils.parseName(targetJid));
				mailNameView.setText("الغرفة");
				resNameView.setText("الاسم");
			} else {
				jidView.setText(StringUtils.parseBareAddress(targetJid));
			}
			roleView.setText("الرتبة");

			resourceView.setText(StringUtils.parseResource(targetJid));

			affiliationView.setText(affiliation);

			statusTitleView.setText("نص الحالة: " + statusText);
			statusImageView.setImageBitmap(avatarProvider.getIcon(presence));
			statusIconView.setText(describePresence(presence));
		}
	});
}catch (java.lang.NullPointerException e){

	Toast x =Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
	x.show();
	e.printStackTrace();
}
			// The vCard and version lookups start only after the occupant details are on screen,
			// and both use the full occupant jid.
			try {
				new VCardTask().execute();
				new VersionRequestTask().execute();
			} catch (java.lang.RuntimeException r) {
				r.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Loads presence, status text, available resources and roster subscription for a direct
     * contact and shows them on the main thread.
     */
    private class PresenceStatusTask extends AsyncTask<String, Void, Void> {
        private String occupantsText;
        private Presence presence;
        private String statusText;
        private StatusIconProvider avatarProvider;
        /**
         * A separate field from the activity's rosterEntry, which only the add-friend handler
         * sets.
         */
        private RosterEntry rosterEntry = null;
		private String rosterType = null;

        @Override
        protected Void doInBackground(String... params) {

            String capability = melodyService.getCapsNode(MelodyService.currentAccount, jid);
            if (capability != null && capability.toLowerCase().contains("http://chat.example/caps")) {
                final Message probeMessage = new Message(jid, Message.Type.normal);
                final  String packetID = "" + System.currentTimeMillis();
                probeMessage.setProperty("test", 5);
                probeMessage.setPacketID(packetID);



                Thread  sendThing=new Thread(){
                    public void run() {
                        // Send the message
                        XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
                        if (connection != null && connection.getUser() != null) {
                            connection.sendPacket(probeMessage);

                        }
                    }
                };

                    sendThing.start();

            }

            statusText = melodyService.getStatusText(MelodyService.currentAccount,jid);
            // A missing status text becomes a single space, so the status line reads as a label
            // followed by a blank.
            if (statusText == null) {
                statusText = " ";
            }

            avatarProvider = melodyService.getStatusIconProvider();


            presence = melodyService.getPresence(MelodyService.currentAccount,jid);
            // Lists the resource of each available presence, one per line. Example: available
            // "phone" and "pc" give "phone\npc\n"; unavailable presences are skipped.
            Iterator presences = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            occupantsText = "";
            if (presences != null) {
                while (presences.hasNext()) {
                    Presence current = (Presence)presences.next();
                    if (current.isAvailable()) {
                        occupantsText = (occupantsText + StringUtils.parseResource(current.getFrom())) + "\n";
                    }
                }
            }

			try {
				rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
			}catch (java.lang.RuntimeException r){
				r.printStackTrace();
			}catch (Exception e){
					e.printStackTrace();
			}
			// Shows the subscription type name, such as "both" or "to", or a fixed not-in-roster
			// text when there is no entry.
			if(rosterEntry != null){
				rosterType = rosterEntry.getType().name();
			}else{
				rosterType="ليس مضاف لديك";
			}


            return null;
        }

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				// UI updates go through melodyService.post because onPostExecute only reads fields filled in
				// doInBackground.
				melodyService.post(new Runnable() {
					@Override
					public void run() {
                        statusTitleView.setText("نص الحالة: " + statusText);
                        statusImageView.setImageBitmap(avatarProvider.getIcon(presence));

                        statusIconView.setText(describePresence(presence));

						resourceView.setText(occupantsText);
						try {
							affiliationView.setText(rosterType);
						}catch (java.lang.Exception e){

						}
						// Only an offline description stops the Wave spinner and removes it from
						// the friend-number view.
						if(describePresence(presence).contains("غير متصل")){
                                loadingDrawable.stop();
                            // remove the loading indicator
                            friendNumberView.setCompoundDrawables(null,null,null,null);


                        }

                    }
				});

			} catch (NullPointerException s) {

				Toast x = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
				x.show();
				s.printStackTrace();


			}



		}

		@Override
        protected void onPreExecute() {
            // Starts the Wave spinner that onCreate attached to the friend-number view.
            loadingDrawable.start();
        }
	}

}
