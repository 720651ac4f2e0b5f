/*
 * Renders one conversation's ChatInfo items as rows of a list. Each row uses either a one-to-one
 * layout (bindMessage) or a room layout with sender names, avatars and affiliation colours
 * (bindMessageAt), chosen by the item's isEncrypted flag. Message bodies get tappable address
 * links and styled hashtags. Tapping a room address reopens a joined room or starts JoinRoomTask.
 * Image and audio rows start AsyncTasks that download or upload files over HTTP; the tasks report
 * percent progress into the static transferProgress table and the item's unread count, save the
 * outcome through ChatStore.updateMessage, and call notifyDataSetChanged so getView redraws the
 * row. Clicks and long clicks toggle a per-item selection flag and dispatch an event through
 * AppState.listeners.
 */
package info.selvitia.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.dd.CircularProgressButton;
import info.selvitia.R;
import info.selvitia.android.AppPaths;
import info.selvitia.android.ChatStore;
import info.selvitia.android.ConferenceEntry;
import info.selvitia.android.MemberAdapter.profail.PageProfailShow;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.emoji.EmojiTextViewz;
import info.selvitia.android.format.TextLoader;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.roster.RosterFragment;
import info.selvitia.android.incoming.MucParticipantListener;
import info.selvitia.android.mymenu.CircleTransform;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.MeloDyTalkApp;
import info.selvitia.imageslider.FullScreenViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbanje.kurt.fabbutton.FabButton;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Adapter over ChatInfo items. getView reuses row views through ViewHolder but sets every view and
 * listener again on each call, because a recycled row still carries the previous item's state. For
 * media rows the item's unread count doubles as transfer state: 100 after a finished transfer, -1
 * after a failed one, and the running percent while a task works. Both 0 and -1 leave the row
 * ready for the user to start a transfer.
 */
public class ChatAdapter extends ArrayAdapter<ChatInfo> {
    private Activity activity;
    /**
     * Shared by every adapter instance. It maps a message jid to that message's last progress
     * text. A present key means a transfer for that message is running, so the click handlers
     * start no second one. Each task puts the key in onPreExecute, updates it in onProgressUpdate
     * and removes it in onPostExecute, all on the UI thread.
     */
    public static Hashtable<String, String> transferProgress = new Hashtable<String, String>();
    private SharedPreferences preferences;
    /**
     * Set to the room jid each time a join attempt finishes, whether or not the join worked.
     */
    private String currentRoomJid;
    /**
     * Static and reassigned by every constructor call, so all instances and the nested tasks use
     * the service instance taken by the latest construction.
     */
    private static MelodyService melodyService;
    /**
     * Text size read from the FontSize preference. It stays 0 when that preference does not parse
     * as an integer. Bodies use it as is, sender names use it minus 1 and room status lines minus
     * 3.
     */
    private int fontSize;
    private TextLoader textLoader;
    /**
     * Playback progress per message jid. bindMessage reads it for finished audio rows to restore
     * the progress ring and the pause icon.
     */
    public static Hashtable<String, Integer> playbackPositions = new Hashtable<String, Integer>();
    /**
     * Single shared player. bindMessageAt checks isPlaying when it binds audio rows.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initialises
     * this class.
     */
    static final Handler handler = new Handler();
    /**
     * Room session for the contact given to the constructor, or null when that jid has no entry in
     * the service's room chats. bindMessageAt uses it to look up occupant presence.
     */
    MultiUserChat chat;

    /**
     * Passes a view id where ArrayAdapter expects a row resource, which the lint suppression
     * permits. getView inflates its own layout, so that value never builds a row. The contact's
     * jid selects the room session kept in chat, and the text size comes from the default shared
     * preferences.
     */
    @SuppressLint("ResourceType")
    public ChatAdapter(Activity activity, Contact contact) {
        super(activity, R.id.chat1);
        // The text decorator is taken before any binding, because bindMessage and bindMessageAt
        // call decorate on every row.
        textLoader = MelodyService.getTextLoader(activity);
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // A non-numeric preference is swallowed here, which leaves fontSize at 0.
            fontSize = Integer.parseInt(preferences.getString("FontSize", activity.getResources().getString(R.string.DefaultFontSize)));
        } catch (NumberFormatException e) {
        }
        // The service singleton must already exist. Its methods are called on the next lines and
        // later without null checks.
        melodyService = MelodyService.getInstance();
        MelodyService.getInstance().getMessages(MelodyService.currentAccount, contact.jid);

        // A contact that is not a joined room simply yields null here. Binding still works, and
        // the sender names fall back to black.
        chat = melodyService.getRoomChats(MelodyService.currentAccount).get(contact.jid);

    }

    /**
     * Opens the add-user dialog for a non-room address tapped in a message body.
     */
    private void openContact(String jid) {
        RosterFragment.showAddUserDialog(activity, jid);
    }

    /**
     * Returns true when filename, after resolving ".." and links, lies under the directory that
     * dirPrefix names. Example: with dirPrefix "/data/audio/", the name "/data/audio/0clip.amr"
     * passes. "/data/audio/0/../../x" resolves to "/data/x" and fails. The download tasks call it
     * before writing a file whose name is built from message data.
     */
    private static boolean isInsideDir(String dirPrefix, String filename) {
        try {
            // Appending "0" and then taking the parent turns a prefix that ends in a separator
            // into that directory itself. "/data/audio/" becomes "/data/audio/0", whose canonical
            // parent is "/data/audio". A null parent means there is no directory to compare
            // against, so the answer is false.
            File base = new File(dirPrefix + "0").getCanonicalFile().getParentFile();
            if (base == null)
                return false;
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as "/data/audio2/x" from passing the
            // prefix test against "/data/audio".
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return new File(filename).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void openRoom(String nameRoom) {
        Toast.makeText(activity, nameRoom + "mmm", Toast.LENGTH_LONG).show();
        if (!nameRoom.contains("@conference.chat.example"))
            nameRoom += "@conference.chat.example";

        String password = "";
        // The joined-rooms map is keyed by the full room jid, so the domain must be appended
        // before this lookup.
        if (melodyService.getJoinedRooms(MelodyService.currentAccount).containsKey(nameRoom)) {
            try {
                Intent intent = new Intent(activity, ActivityChatDetails.class);
                intent.putExtra("jid", nameRoom);
                intent.putExtra("account", MelodyService.currentAccount);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            // The join runs on a background thread. JoinRoomTask opens the room itself once the
            // join succeeds.
            JoinRoomTask joinTask = new JoinRoomTask(nameRoom, password);
            joinTask.execute();

        }
    }

    public SpannableStringBuilder formatText(String text, TextView textView) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String[] splited = text.split(" ");
        final Pattern ipPattern = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        Matcher matcher = ipPattern.matcher(text);
        while (matcher.find()) {
            // A ClickableSpan reacts to touches only when the TextView uses LinkMovementMethod, so
            // it is installed as soon as one address is found. Text with no match leaves the
            // view's movement method as it was.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            int s = text.indexOf(matcher.group());
            int e = s + matcher.group().length();
            final String jid = matcher.group();
            ClickableSpan myClickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Addresses in the conference domain open a room. All other addresses open the
                    // add-contact dialog.
                    if (!jid.contains("@conference.chat.example"))
                        openContact(jid);
                    else if (jid.contains("@conference.chat.example"))
                        openRoom(jid);
                }
            };
            ssb.setSpan(myClickableSpan, s, e, 33);
            // AbsoluteSizeSpan with one argument takes pixels, so in a view with 42 px text the
            // address is drawn at 47 px.
            ssb.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Words come from splitting on single spaces, so "#news," keeps its comma inside the span,
        // and a lone "#" fails the length check. Hashtags look like addresses but have no tap
        // action.
        for (String word : splited) {
            if (word.startsWith("#") && word.length() >= 2) {
                int s = text.indexOf(word);
                int e = s + word.length();
                ssb.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * Same link styling as formatText, but the hashtag words come from the second argument (named
     * jid). Each of those words is then located in text by indexOf. The address pattern still runs
     * over all of text. bindMessageAt passes the message body as that argument.
     */
    public SpannableStringBuilder formatTextWithSender(String text, String jid, TextView textView) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String[] splitedText = text.split(" ");
        String[] splitedSender = jid.split(" ");
        final Pattern ipPattern = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        Matcher matcher = ipPattern.matcher(text);
        while (matcher.find()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            int s = text.indexOf(matcher.group());
            int e = s + matcher.group().length();
            final String j = matcher.group();
            ClickableSpan myClickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (!j.contains("@conference.chat.example"))
                        openContact(j);
                    else if (j.contains("@conference.chat.example"))
                        openRoom(j);
                }
            };
            ssb.setSpan(myClickableSpan, s, e, 33);
            ssb.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // bindMessageAt passes the body that text starts with, so every word split from the second
        // argument is present in text and indexOf gives a valid start.
        for (String word : splitedSender) {
            if (word.startsWith("#") && word.length() >= 2) {
                int s = text.indexOf(word);
                int e = s + word.length();
                ssb.setSpan(new AbsoluteSizeSpan((int) (textView.getTextSize() + 5)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new TextAppearanceSpan(activity, R.style.MyTextAppearance), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * Appends the contact's stored messages to the service's in-memory list and stores that list
     * back. Rows come from MelodyProvider ordered by _id. When flag is false and there are more
     * than 10 rows, only the last 10 are read: with 25 rows the cursor starts at position 15 and
     * reads rows 15 to 24. With flag true every row is read. Nothing checks whether the list
     * already holds these messages, so each call appends again.
     */
    public void loadHistory(Context contextty, Contact contact, boolean flag) {
        List<ChatInfo> Chat = MelodyService.getInstance().getMessages(MelodyService.currentAccount, contact.jid);

        // The selection uses a "?" placeholder, so the jid travels as a query argument and is not
        // spliced into the SQL text.
        Cursor cr = contextty.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid" + " = ?", new String[]{contact.jid}, "_id");
        if (cr != null && cr.getCount() > 0) {
            // moveToPosition takes zero-based positions, so count - 10 is the first of the last
            // ten rows.
            if (cr.getCount() > 10 && flag == false)
                cr.moveToPosition(cr.getCount() - 10);
            else
                cr.moveToFirst();
            do {
                String id = cr.getString(cr.getColumnIndex("id"));
                String type = cr.getString(cr.getColumnIndex("type"));
                String body = cr.getString(cr.getColumnIndex("body"));
                String stamp = cr.getString(cr.getColumnIndex("stamp"));
                // The received column must hold the exact name of a MessageState constant.
                // Enum.valueOf throws for any other text, which ends the load before setMessages
                // runs.
                String state = cr.getString(cr.getColumnIndex("received"));
                // Boolean.valueOf returns true only for the text "true" in any case. Null or any
                // other text gives false.
                boolean all = Boolean.valueOf(cr.getString(cr.getColumnIndex("me")));
                boolean ooo = Boolean.valueOf(cr.getString(cr.getColumnIndex("ismuc")));
                int o = cr.getInt(cr.getColumnIndex("progres"));
                String url = cr.getString(cr.getColumnIndex("uri"));
                ChatInfo info = new ChatInfo(id, stamp, contact, body, all, type, ChatInfo.MessageState.valueOf(state), false, ooo, null, null, url, o);
                Chat.add(info);
            }
            while (cr.moveToNext());
            cr.close();
        } else if (cr != null) {
            cr.close();
        }

        // The list is written back even when no row was read.
        melodyService.setMessages(MelodyService.currentAccount, contact.jid, Chat);
    }

    /**
     * Binds a one-to-one message. The body from getRoomName is linkified, followed by a relative
     * time built from getNickname in small gray text. Items whose isArchived is true are laid out
     * as sent messages on the right with a delivery icon; the others sit on the left. Media
     * handling is chosen by the type text from getLastMessage: "img" rows show a picture and a
     * transfer button, "audio" rows a round play or transfer button, and any other row hides both.
     */
    public void bindMessage(ViewHolder holder, ChatInfo info) {
        holder.avatar.setVisibility(View.GONE);
        holder.avatarMe.setVisibility(View.GONE);
        // The time text starts with a space, which separates it from the body. The same string is
        // used below to find where its span begins.
        String timeAgo = " " + TimeFormatter.relativeDate(info.getNickname());
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String xml = info.getRoomName() + timeAgo;
        ssb.append(formatText(xml, holder.contentText));
        // s is where the time suffix starts in xml. formatText leaves the characters unchanged, so
        // the offset is valid in ssb as well. The spans draw the time at 70% size in gray. If a
        // span range is out of bounds, the exception is swallowed and the row still shows its
        // text.
        int s = xml.toString().indexOf(timeAgo);
        try {
            ssb.setSpan(new RelativeSizeSpan(0.7f), s, s + timeAgo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.GRAY), s, s + timeAgo.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (IndexOutOfBoundsException e) {

        }

        // decorate runs before setText, so whatever it changes in ssb is part of the displayed
        // text.
        textLoader.decorate(holder.contentText, ssb, 0, MelodyService.currentAccount, info.getAccount().jid);
        holder.contentText.setText(ssb);

        // Sent-message layout: right gravity, wide left padding, yellow bubble, and the delivery
        // icon made visible.
        if (info.isArchived()) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
            params.setMargins(0, 0, 10, 1);
            holder.threadCard.setLayoutParams(params);
            holder.contentText.setGravity(Gravity.RIGHT);
            holder.parentLayout.setPadding(100, 0, 15, 0);
            holder.parentLayout.setGravity(Gravity.RIGHT);
            holder.threadCard.setBackgroundResource(R.drawable.bubble_yellow);
            holder.statusIcon.setVisibility(View.VISIBLE);

            // Each of the four MessageState values checked here has its own icon: none, send,
            // stlam and red map to the waiting, server-received, client-received and read-receipt
            // images.
            if (info.getState() == ChatInfo.MessageState.none)
                holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
            if (info.getState() == ChatInfo.MessageState.send)
                holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
            if (info.getState() == ChatInfo.MessageState.stlam)
                holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);
            if (info.getState() == ChatInfo.MessageState.red)
                holder.statusIcon.setImageResource(R.drawable.message_got_read_receipt_from_target);
        } else {
            // The received-message layout mirrors the sent one: left gravity, wide right padding,
            // the room background, and no delivery icon.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
            params.setMargins(10, 0, 0, 1);
            holder.threadCard.setLayoutParams(params);
            holder.contentText.setGravity(Gravity.LEFT);
            holder.parentLayout.setPadding(15, 0, 100, 0);
            holder.parentLayout.setGravity(Gravity.LEFT);
            holder.threadCard.setBackgroundResource(R.drawable.room_message_bg);
            holder.statusIcon.setVisibility(View.GONE);
        }
        // Image row. Every media view's visibility is set here, because a recycled row may last
        // have shown audio or plain text.
        if (info.getLastMessage().contains("img")) {
            holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));

            holder.audioButton.setVisibility(View.GONE);
            holder.sendButton.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.VISIBLE);
            holder.sendButton.setIndeterminateProgressMode(true);

            // For sent images the unread count chooses the button. 100 hides it because the upload
            // is done, -1 shows Resend, and 0 shows Send. Any other value is an upload in
            // progress: its percent is shown from transferProgress, or from the count itself when
            // the table has no entry.
            if (info.isArchived()) {
                if (info.getUnreadCount() == 100)
                    holder.sendButton.setVisibility(View.GONE);
                else if (info.getUnreadCount() == -1)
                    holder.sendButton.setText(R.string.Resend);
                else if (info.getUnreadCount() == 0)
                    holder.sendButton.setText(R.string.Send);
                else if (transferProgress.containsKey(info.getJid())) {
                    int progress1 = 0;
                    try {
                        progress1 = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                    } catch (NumberFormatException e) {
                        progress1 = (int) System.currentTimeMillis();
                    }
                    holder.sendButton.setText("" + progress1);
                    holder.sendButton.setProgress(progress1);
                } else {
                    holder.sendButton.setText("" + info.getUnreadCount());
                    holder.sendButton.setProgress(info.getUnreadCount());
                }

            } else {
                // For received images, 100 hides the button and falls through to load the
                // downloaded file. -1 or 0 shows the gallery placeholder and returns, leaving the
                // Download label for the user to tap. Any other value shows the placeholder with
                // the running percent and returns.
                holder.sendButton.setText(R.string.Download);
                if (info.getUnreadCount() == 100) {
                    holder.sendButton.setVisibility(View.GONE);
                } else if (info.getUnreadCount() == -1 || info.getUnreadCount() == 0) {
                    // Picasso is not started for an activity that is finishing. The early return
                    // also skips loading the real file.
                    if (activity.isFinishing())
                        return;
                    RequestCreator request = Picasso.with(activity).load(R.drawable.attach_gallery);
                    {
                        request.resize(400, 400);
                        request.into(holder.contentImage);
                    }
                    return;
                } else {
                    if (!activity.isFinishing()) {
                        RequestCreator request = Picasso.with(activity).load(R.drawable.attach_gallery);
                        {
                            request.resize(400, 400);
                            request.into(holder.contentImage);
                        }

                    }
                    if (transferProgress.containsKey(info.getJid())) {
                        int progress1 = 0;
                        try {
                            progress1 = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                        } catch (NumberFormatException e) {
                            progress1 = (int) System.currentTimeMillis();
                        }
                        holder.sendButton.setText("" + progress1);
                        holder.sendButton.setProgress(progress1);
                    } else {
                        holder.sendButton.setText("" + info.getUnreadCount());
                        holder.sendButton.setProgress(info.getUnreadCount());
                    }
                    return;
                }
            }
            // Reached by sent images with any count and by received images with count 100.
            // getDraft is then used as a local file path and loaded at 400 by 400.
            if (activity.isFinishing())
                return;
            File file = new File(info.getDraft());
            RequestCreator request = Picasso.with(activity).load(file);
            {
                request.resize(400, 400);
                request.into(holder.contentImage);
            }
        } else if (info.getLastMessage().contains("audio")) {
            holder.sendButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.VISIBLE);

            // Before a transfer (count -1 or 0), sent clips show the ic_up icon and received clips
            // the ic_dwon icon.
            if (info.getUnreadCount() == -1 || info.getUnreadCount() == 0)
                if (info.isArchived())
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));
                else
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));

            // A running transfer shows its stored percent on the ring. Otherwise the ring is
            // hidden and reset to 0, so a recycled row shows no old progress.
            if (transferProgress.containsKey(info.getJid())) {
                int proGRess = 0;
                try {
                    proGRess = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                } catch (NumberFormatException e) {
                    proGRess = (int) System.currentTimeMillis();
                }
                holder.audioButton.setProgress(proGRess);
            } else {
                holder.audioButton.showProgress(false);
                holder.audioButton.setProgress(0);
            }
            // A finished clip (count 100) shows the pause icon and its saved position when
            // playbackPositions holds its jid. Otherwise it shows the play icon with the ring
            // hidden.
            if (info.getUnreadCount() == 100) {
                if (playbackPositions.containsKey(info.getJid())) {
                    holder.audioButton.showProgress(true);
                    holder.audioButton.setProgress(playbackPositions.get(info.getJid()));
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));
                } else {
                    holder.audioButton.showProgress(false);
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));
                }
            }
            // Tapping a finished clip plays it through ActivityChatDetails. Otherwise, when no
            // transfer is running, a sent clip is uploaded and a received clip is downloaded. A
            // tap while a transfer runs does nothing.
            holder.audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.getUnreadCount() == 100) {
                        ActivityChatDetails.playAudio(info);
                    } else if (!transferProgress.containsKey(info.getJid())) {
                        if (info.isArchived()) {
                            AudioUploadTask uploadTask = new AudioUploadTask(holder, info);
                            uploadTask.execute();
                        } else {
                            AudioDownloadTask downloadTask = new AudioDownloadTask(holder, info);
                            downloadTask.execute();
                        }
                    }
                }
            });
        } else {
            // Text-only row: all media views are hidden so a recycled row shows none of them.
            holder.audioButton.setVisibility(View.GONE);
            holder.sendButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a room message. "status" items become one centered line of room status text. Other
     * items show the body with a timestamp, an optional sender header (the name from getStatusText
     * plus an avatar), and the same media handling as bindMessage. The header appears only on the
     * first of consecutive own messages, or of consecutive messages with the same sender name;
     * later rows in such a run are indented by 50 dp instead. The previous item is read through
     * getItem(position - 1), so position must be the item's index in this adapter.
     */
    public void bindMessageAt(final ViewHolder holder, final ChatInfo info, int position) {
        holder.avatar.setVisibility(View.GONE);
        holder.avatarMe.setVisibility(View.GONE);
        holder.jidText.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        // 50dp in pixels
        final int size = (int) (activity.getResources().getDisplayMetrics().density * 50);
        // Status rows show "(body status)" centered in a smaller font. The colour depends on which
        // marker word the text contains.
        if (info.getLastMessage().contains("status")) {
            String from = info.getStatusText();
            String time = " " + TimeFormatter.relativeDate(info.getNickname());
            String text = "(" + info.getRoomName() + " " + info.getStatusText() + ")";
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(text);
            // decorate runs before the colour spans are added.
            textLoader.decorate(holder.contentText, ssb, 0, MelodyService.currentAccount, info.getAccount().jid);
            // from is part of text by construction, so this holds whenever getStatusText is not
            // null. A null status gets no colour spans.
            if (from != null && text.contains(from)) {
                ssb.setSpan(new RelativeSizeSpan(1.1f), 0, text.length(), 0);
                ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // The space is appended after the EXCLUSIVE_INCLUSIVE spans, so those spans grow
                // to cover it.
                ssb.append(" ");
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                int color;
                // The marker words are tested in order, and the first one found picks the colour.
                // That span is added after the red one over the same range, so it decides the
                // colour drawn. Text with none of the words gets near-black.
                if (text.contains("انضم")) {
                    color = 0xff00b300;
                } else if (text.contains("غادر")) {
                    color = 0xe9423d0e;
                } else if (text.contains("طرد")) {
                    color = 0xffff0000;
                } else if (text.contains("فصل")) {
                    color = 0xffff0000;
                } else if (text.contains("اصبح")) {
                    color = 0xffe45327;
                } else {
                    color = 0xff0f0f0f;
                }
                ssb.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            holder.contentText.setText(ssb);
            holder.contentText.setGravity(Gravity.CENTER);
            holder.parentLayout.setPadding(30, 0, 30, 0);
            holder.parentLayout.setGravity(Gravity.CENTER);
            holder.threadCard.setBackgroundResource(R.drawable.sign_in_button);
            holder.statusIcon.setVisibility(View.GONE);
            // Status lines are drawn three units smaller than bodies. The other branch sets the
            // size back, because rows are recycled.
            holder.contentText.setTextSize(fontSize - 3);
            holder.sendButton.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.GONE);
            // Narrow equal side margins keep the centered status card apart from message bubbles.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
            params.setMargins(20, 0, 20, 0);
            holder.threadCard.setLayoutParams(params);
        } else {
            // An occupant jid is the room jid, "/" and the nickname. With no room session, chat is
            // null: the NullPointerException is caught, pr stays null, and the sender name falls
            // back to black.
            Presence pr = null;
            try {
                pr = chat.getOccupantPresence(info.getAccount().jid + "/" + info.getStatusText());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            holder.contentText.setTextSize(fontSize);
            // An empty or missing sender becomes ":". That value marks the row as a system line:
            // no timestamp, no sender header, and a centered layout.
            String from = info.getStatusText();
            if (from == null || from.length() < 1)
                from = ":";
            else
                from = info.getStatusText();
            String time = " ";
            if (!from.equals(":")) {
                time = " " + TimeFormatter.relativeDate(info.getNickname());
            }
            // Body followed by the timestamp, or by a single space for a system line.
            String text = info.getRoomName() + time;
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpannableStringBuilder strPressTime = new SpannableStringBuilder();
            strPressTime.append(from);
            // The hashtag words are taken from the body; see formatTextWithSender.
            ssb.append(formatTextWithSender(text, info.getRoomName(), holder.contentText));
            textLoader.decorate(holder.contentText, ssb, 0, MelodyService.currentAccount, info.getAccount().jid);
            // Marks the timestamp at 70% size in dark gray. For a system line the marked text is
            // the first space in text, which is the appended one when the body has no space.
            int s = text.toString().indexOf(time);
            ssb.setSpan(new RelativeSizeSpan(0.7f), s, s + time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.DKGRAY), s, s + time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            if (!from.equals(":")) {
                // A received body that mentions the user's current room nick is shown bold and
                // blue. Example: with currentNick "sam", the body "hi sam" is coloured over its
                // whole length, because indexOf finds the body at offset 0.
                if (ActivityChatDetails.currentNick != null && text.toString().contains(ActivityChatDetails.currentNick) && !info.isArchived()) {
                    s = text.toString().indexOf(info.getRoomName());
                    ssb.setSpan(new ForegroundColorSpan(Color.BLUE), s, s + info.getRoomName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), s, s + info.getRoomName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                holder.contentText.setText(ssb);
                // A string is always found at index 0 of itself, so n is 0 and the spans cover the
                // whole sender name.
                int n = from.toString().indexOf(from);
                strPressTime.setSpan(new StyleSpan(Typeface.BOLD), n, n + from.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // Sender name colour: a named colour if the message carries one, else the occupant's affiliation
                ForegroundColorSpan nameColor;
                // The keywords are tested in order with case-sensitive contains, so "Deep_purple"
                // matches its own entry and not "PURPLE". A name with none of the keywords is
                // shown red. A value containing "@" skips the named colours and uses the sender's
                // room affiliation instead.
                if (info.getColorName() != null && !info.getColorName().contains("@")) {
                    if (info.getColorName().contains("GREY"))
                        nameColor = new ForegroundColorSpan(0xffc7c7c7);
                    else if (info.getColorName().contains("Deep_purple"))
                        nameColor = new ForegroundColorSpan(0xff7e1691);
                    else if (info.getColorName().contains("BLUE"))
                        nameColor = new ForegroundColorSpan(0xff0099cc);
                    else if (info.getColorName().contains("GREEN"))
                        nameColor = new ForegroundColorSpan(0xff4caf50);
                    else if (info.getColorName().contains("PURPLE"))
                        nameColor = new ForegroundColorSpan(0xff9933cc);
                    else if (info.getColorName().contains("Pink"))
                        nameColor = new ForegroundColorSpan(0xffe91e63);
                    else if (info.getColorName().contains("Golden"))
                        nameColor = new ForegroundColorSpan(0xffff8800);
                    else if (info.getColorName().contains("Dark_Red"))
                        nameColor = new ForegroundColorSpan(0xffaf1414);
                    else if (info.getColorName().contains("Amber"))
                        nameColor = new ForegroundColorSpan(0xffda5c2e);
                    else if (info.getColorName().contains("Black"))
                        nameColor = new ForegroundColorSpan(0xff0f0f0f);
                    else if (info.getColorName().contains("Star"))
                        nameColor = new ForegroundColorSpan(0xff009688);
                    else
                        nameColor = new ForegroundColorSpan(Color.RED);
                } else if (pr != null && pr.isAvailable()) {
                    // The affiliation comes from the muc#user extension of the occupant's current
                    // presence: owner is red, admin blue, and everyone else black. A missing
                    // extension or an unavailable presence is black too.
                    Log.e("ppp", pr.toXML());
                    MUCUser mucUser = (MUCUser) pr.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        Log.e("mucUser", mucUser.toXML());
                        String affiliation = mucUser.getItem().getAffiliation();
                        Log.e("aff", affiliation);
                        if (affiliation != null && affiliation.equals("owner"))
                            nameColor = new ForegroundColorSpan(Color.RED);
                        else if (affiliation != null && affiliation.equals("admin"))
                            nameColor = new ForegroundColorSpan(Color.BLUE);
                        else
                            nameColor = new ForegroundColorSpan(Color.BLACK);
                    } else {
                        Log.e("mucUser", "null");
                        nameColor = new ForegroundColorSpan(Color.BLACK);
                    }
                } else {
                    nameColor = new ForegroundColorSpan(Color.BLACK);
                }
                // The chosen colour covers the whole name. strPressTime is shown only when this
                // row gets a sender header below.
                strPressTime.setSpan(nameColor, n, n + from.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                holder.contentText.setText(ssb);
            }
            // Own room message: right side, yellow bubble and delivery icon, with the icon picked
            // from the state as in bindMessage.
            if (info.isArchived()) {
                holder.contentText.setGravity(Gravity.RIGHT);
                holder.parentLayout.setPadding(100, 10, 15, 0);
                holder.parentLayout.setGravity(Gravity.RIGHT);
                holder.threadCard.setBackgroundResource(R.drawable.bubble_yellow);
                holder.statusIcon.setVisibility(View.VISIBLE);
                if (info.getState() == ChatInfo.MessageState.none)
                    holder.statusIcon.setImageResource(R.drawable.msg_status_gray_waiting);
                if (info.getState() == ChatInfo.MessageState.send)
                    holder.statusIcon.setImageResource(R.drawable.msg_status_server_receive);
                if (info.getState() == ChatInfo.MessageState.stlam)
                    holder.statusIcon.setImageResource(R.drawable.msg_status_client_received);

                // A run of own messages shows the header and avatar only on its first row. Later
                // rows keep the avatar hidden and get a right margin of size, for example 150 px
                // at density 3.0.
                if (position > 0 && getItem(position - 1).isArchived()) {
                    holder.avatarMe.setVisibility(View.GONE);
                    final ViewGroup.MarginLayoutParams paramez = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                    paramez.setMargins(0, 0, size, 0);
                    holder.threadCard.setLayoutParams(paramez);
                } else {
                    holder.jidText.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    // The layout weight and right gravity place the own-name header at the right
                    // end of its line.
                    LinearLayout.LayoutParams paramsn = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 5);
                    paramsn.setMargins(4, 2, 4, 2);
                    paramsn.gravity = Gravity.RIGHT;
                    holder.jidText.setLayoutParams(paramsn);
                    holder.jidText.setText(strPressTime);
                    holder.avatarMe.setVisibility(View.VISIBLE);
                    // The own avatar file is named after the account jid under avatarDir. When it
                    // is missing, the default contact picture is used. Both are resized to 100 by
                    // 100 and cropped to a circle.
                    String path = AppPaths.avatarDir + "/" + MelodyService.currentAccount;
                    final File imgFile = new File(path);

                    if (imgFile.exists()) {
                        if (!activity.isFinishing()) {
                            RequestCreator request = Picasso.with(activity).load(imgFile);
                            {
                                request.resize(100, 100);
                                CircleTransform transformation = new CircleTransform();
                                request.transform(transformation);
                                request.into(holder.avatarMe);
                            }

                        }
                    } else if (!activity.isFinishing()) {
                        RequestCreator request = Picasso.with(activity).load(R.drawable.avatar_contact);
                        {
                            request.resize(100, 100);
                            CircleTransform transformation = new CircleTransform();
                            request.transform(transformation);
                            request.into(holder.avatarMe);
                        }

                    }
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                    params.setMargins(10, 0, 10, 0);
                    holder.threadCard.setLayoutParams(params);
                }
            } else {
                // Received system line: no avatar, centered text and the button-style background.
                if (from.equals(":")) {
                    holder.divider.setVisibility(View.GONE);
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    holder.threadCard.setLayoutParams(params);
                    holder.avatar.setVisibility(View.GONE);
                    holder.contentText.setGravity(Gravity.CENTER);
                    holder.parentLayout.setPadding(30, 0, 30, 0);
                    holder.parentLayout.setGravity(Gravity.CENTER);
                    holder.threadCard.setBackgroundResource(R.drawable.sign_in_button);
                    holder.statusIcon.setVisibility(View.GONE);
                } else {
                    try {
                        // A received message with the same nickname as the previous row gets no
                        // header and a left margin of size. Position 0, or a null nickname, always
                        // shows the header.
                        if (getItem(position).getStatusText() != null && position > 0 && getItem(position).getStatusText().equals(getItem(position - 1).getStatusText())) {
                            holder.avatar.setVisibility(View.GONE);
                            final ViewGroup.MarginLayoutParams paramez = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                            paramez.setMargins(size, 0, 10, 0);
                        } else {
                            holder.jidText.setVisibility(View.VISIBLE);
                            holder.divider.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams paramsn = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 3);
                            paramsn.setMargins(4, 2, 4, 2);
                            paramsn.gravity = Gravity.LEFT;
                            holder.jidText.setLayoutParams(paramsn);
                            holder.jidText.setText(strPressTime);
                            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.threadCard.getLayoutParams();
                            params.setMargins(10, 0, 0, 0);
                            holder.threadCard.setLayoutParams(params);
                            holder.avatar.setVisibility(View.VISIBLE);
                            // Sender avatars are stored per occupant as "<room jid>%<nickname>"
                            // under avatarDir.
                            String path = AppPaths.avatarDir + "/" + info.getAccount().jid + "%" + info.getStatusText();
                            final File imgFile = new File(path);
                            if (imgFile.exists()) {
                                if (!activity.isFinishing()) {
                                    RequestCreator request = Picasso.with(activity).load(imgFile);
                                    {
                                        request.resize(100, 100);
                                        CircleTransform transformation = new CircleTransform();
                                        request.transform(transformation);
                                        request.into(holder.avatar);
                                    }

                                }
                            } else if (!activity.isFinishing()) {
                                RequestCreator request = Picasso.with(activity).load(R.drawable.avatar_contact);
                                {
                                    request.resize(100, 100);
                                    CircleTransform transformation = new CircleTransform();
                                    request.transform(transformation);
                                    request.into(holder.avatar);
                                }

                            }
                        }
                        holder.contentText.setGravity(Gravity.LEFT);
                        holder.parentLayout.setPadding(15, 10, 100, 0);
                        holder.parentLayout.setGravity(Gravity.LEFT);
                        holder.threadCard.setBackgroundResource(R.drawable.room_message_bg);
                        holder.statusIcon.setVisibility(View.GONE);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Image handling follows the same count rules as in bindMessage.
            if (info.getLastMessage().contains("img")) {
                holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));

                holder.audioButton.setVisibility(View.GONE);
                holder.sendButton.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.sendButton.setIndeterminateProgressMode(true);

                if (info.isArchived()) {
                    if (info.getUnreadCount() == 100)
                        holder.sendButton.setVisibility(View.GONE);
                    else if (info.getUnreadCount() == -1)
                        holder.sendButton.setText(R.string.Resend);
                    else if (info.getUnreadCount() == 0)
                        holder.sendButton.setText(R.string.Send);
                    else if (transferProgress.containsKey(info.getJid())) {
                        int progress1 = 0;
                        try {
                            progress1 = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                        } catch (NumberFormatException e) {
                            progress1 = (int) System.currentTimeMillis();
                        }
                        holder.sendButton.setText("" + progress1);
                        holder.sendButton.setProgress(progress1);
                    } else {
                        holder.sendButton.setText("" + info.getUnreadCount());
                        holder.sendButton.setProgress(info.getUnreadCount());
                    }

                } else {
                    holder.sendButton.setText(MeloDyTalkApp.getString2(R.string.Download));
                    if (info.getUnreadCount() == 100) {
                        holder.sendButton.setVisibility(View.GONE);

                    } else if (info.getUnreadCount() == -1 || info.getUnreadCount() == 0) {
                        if (activity.isFinishing())
                            return;
                        RequestCreator request = Picasso.with(activity).load(R.drawable.attach_gallery);
                        {
                            request.resize(400, 400);
                            request.into(holder.contentImage);
                        }

                        return;
                    } else {
                        if (!activity.isFinishing()) {
                            RequestCreator request = Picasso.with(activity).load(R.drawable.attach_gallery);
                            {
                                request.resize(400, 400);
                                request.into(holder.contentImage);
                            }

                        }
                        if (transferProgress.containsKey(info.getJid())) {
                            int progress1 = 0;
                            try {
                                progress1 = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                            } catch (NumberFormatException e) {
                                progress1 = (int) System.currentTimeMillis();
                            }
                            holder.sendButton.setText("" + progress1);
                            holder.sendButton.setProgress(progress1);
                        } else {
                            holder.sendButton.setText("" + info.getUnreadCount());
                            holder.sendButton.setProgress(info.getUnreadCount());
                        }
                        return;
                    }
                }
                if (activity.isFinishing())
                    return;
                File file = new File(info.getDraft());
                RequestCreator request = Picasso.with(activity).load(file);
                {
                    request.resize(400, 400);
                    request.into(holder.contentImage);
                }

            } else if (info.getLastMessage().contains("audio")) {
                holder.sendButton.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.GONE);
                holder.audioButton.setVisibility(View.VISIBLE);

                // A finished clip (count 100) shows the play icon. A count of -1 or 0 shows ic_up
                // for sent clips and ic_dwon for received ones.
                if (info.getUnreadCount() == 100)
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_play), activity.getResources().getDrawable(R.drawable.ic_fab_play));
                else if (info.getUnreadCount() == -1 || info.getUnreadCount() == 0)
                    if (info.isArchived())
                        holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_up), activity.getResources().getDrawable(R.drawable.ic_up));
                    else
                        holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_dwon), activity.getResources().getDrawable(R.drawable.ic_dwon));


                // A running transfer shows its stored percent. Otherwise the ring is hidden and
                // reset, so a recycled row shows no old progress.
                if (transferProgress.containsKey(info.getJid())) {
                    int proGRess = 0;
                    try {
                        proGRess = Integer.parseInt(transferProgress.get(info.getJid().replaceAll("[\\D]", "")));
                    } catch (NumberFormatException e) {
                        proGRess = (int) System.currentTimeMillis();
                    }
                    holder.audioButton.setProgress(proGRess);
                } else {
                    holder.audioButton.showProgress(false);
                    holder.audioButton.setProgress(0);
                }

                // While the shared player is playing, each audio row bound here shows the pause
                // icon and the progress held in its holder's audioPosition.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    holder.audioButton.showProgress(true);
                    holder.audioButton.setProgress((float) holder.audioPosition);
                    holder.audioButton.setIcon(activity.getResources().getDrawable(R.drawable.ic_fab_paus), activity.getResources().getDrawable(R.drawable.ic_fab_paus));

                }
                // Same tap behaviour as in bindMessage: play a finished clip, otherwise start an
                // upload or a download unless one is already running.
                holder.audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (info.getUnreadCount() == 100) {
                            ActivityChatDetails.playAudio(info);
                        } else if (!transferProgress.containsKey(info.getJid())) {
                            if (info.isArchived()) {
                                AudioUploadTask uploadTask = new AudioUploadTask(holder, info);
                                uploadTask.execute();
                            } else {
                                AudioDownloadTask downloadTask = new AudioDownloadTask(holder, info);
                                downloadTask.execute();
                            }
                        }
                    }
                });
            } else {
                holder.audioButton.setVisibility(View.GONE);
                holder.sendButton.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the adapter's items with the service's message list stored under the given key for
     * the current account. ArrayAdapter notifies the list after clear and after each add unless
     * notifyOnChange has been turned off.
     */
    public void loadRoom(String account) {
        clear();
        List<ChatInfo> mainChat = MelodyService.getInstance().getMessages(MelodyService.currentAccount, account);
        for (int data = 0; data < mainChat.size(); data++) {
            add(mainChat.get(data));
        }
    }

    /**
     * Standard view-holder reuse. A new row inflates row_chat_details and caches its views in the
     * tag; a recycled row reads them back. Every view and listener is set again on each call, and
     * the listeners capture info and position from this call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.row_chat_details, parent, false);
            holder.contentImage = (ImageView) convertView.findViewById(R.id.image_content);
            holder.jidText = (TextView) convertView.findViewById(R.id.room_message_jid);
            holder.divider = convertView.findViewById(R.id.username_message_divider);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avater);
            holder.avatarMe = (ImageView) convertView.findViewById(R.id.avaterme);
            holder.contentText = (EmojiTextViewz) convertView.findViewById(R.id.text_content);
            holder.threadCard = (CardView) convertView.findViewById(R.id.lyt_thread);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.lyt_parent);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.image_status);
            holder.viewMark = convertView.findViewById(R.id.viow);
            holder.audioButton = (FabButton) convertView.findViewById(R.id.playaudio);
            holder.sendButton = (CircularProgressButton) convertView.findViewById(R.id.send);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ChatInfo info = getItem(position);
        // Sizes are set again on each bind, because bindMessageAt may have shrunk the text for a
        // status line.
        holder.jidText.setTextSize(fontSize - 1);
        holder.contentText.setTextSize(fontSize);
        if (info.isEncrypted()) {
            bindMessageAt(holder, info, position);
        } else {
            // bindMessage never touches the header views, so they are hidden here for rows
            // recycled from the room layout.
            holder.jidText.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            bindMessage(holder, info);
        }
        // isMuted serves as the multi-selection mark. A selected row shows the mark view and a
        // highlighted background.
        if (info.isMuted())
            holder.viewMark.setVisibility(View.VISIBLE);
        else
            holder.viewMark.setVisibility(View.GONE);

        if (info.isMuted())
            holder.parentLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryvioe));
        else
            holder.parentLayout.setBackgroundColor(0xfffcf2f2);

        // The final copy lets the click listeners below reach this row's views.
        final ViewHolder boundHolder = holder;
        // Starts an image upload for a sent item or a download for a received one, unless
        // transferProgress shows a transfer already running for this message.
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!transferProgress.containsKey(info.getJid())) {
                    if (info.isArchived()) {
                        ImageUploadTask fileUploadTask = new ImageUploadTask(boundHolder, info);
                        fileUploadTask.execute();
                    } else {
                        ImageDownloadTask downloadTask = new ImageDownloadTask(boundHolder, info);
                        downloadTask.execute();
                    }
                }
            }
        });

        // In multi-selection mode, a tap on a "msg" or "status" row flips its selection flag,
        // redraws, and dispatches event 16 carrying the account jid. Outside that mode it opens
        // the message menu with the body, or the status menu with the body joined to the status
        // text. Both isEncrypted branches behave the same here. Rows of other types ignore the
        // tap.
        holder.threadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.isEncrypted()) {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);

                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }
                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                } else {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);

                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }
                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                }
            }
        });
        // The text view gets the same tap handling as the card.
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.isEncrypted()) {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);

                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }
                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                } else {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);

                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }
                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                }
            }
        });
        // A long press on a "msg" or "status" row switches the screen to multi-selection and
        // toggles this row. Returning true consumes the press, so no click follows it.
        holder.threadCard.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (info.getLastMessage().contains("msg") || info.getLastMessage().contains("status")) {

                    ActivityChatDetails.selectionMode = ActivityChatDetails.SelectionMode.multi;
                    if (info.isMuted())
                        info.setMuted(false);
                    else
                        info.setMuted(true);
                    notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", info.getAccount().jid);
                    AppState.listeners.dispatch(16, "", bundle, null);
                }
                return true;
            }
        });
        // The row background gets the same tap handling as the card.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.isEncrypted()) {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }

                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                } else {
                    if (info.getLastMessage().contains("msg")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showMessageOptions(boundHolder.threadCard, getItem(position).getRoomName(), getItem(position));
                        }

                    } else if (info.getLastMessage().contains("status")) {
                        if (ActivityChatDetails.selectionMode == ActivityChatDetails.SelectionMode.multi) {
                            if (info.isMuted())
                                info.setMuted(false);
                            else
                                info.setMuted(true);
                            notifyDataSetChanged();
                            Bundle bundle = new Bundle();
                            bundle.putString("jid", info.getAccount().jid);
                            AppState.listeners.dispatch(16, "", bundle, null);
                        } else {
                            ActivityChatDetails.showStatusOptions(boundHolder.threadCard, getItem(position).getRoomName() + getItem(position).getStatusText(), getItem(position));
                        }

                    }
                }
            }
        });
        // A long press on the row background behaves as it does on the card.
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (info.getLastMessage().contains("msg") || info.getLastMessage().contains("status")) {

                    ActivityChatDetails.selectionMode = ActivityChatDetails.SelectionMode.multi;
                    if (info.isMuted())
                        info.setMuted(false);
                    else
                        info.setMuted(true);
                    notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", info.getAccount().jid);
                    AppState.listeners.dispatch(16, "", bundle, null);
                }
                return true;
            }
        });
        // Opens the full-screen viewer, passing the image file's name (taken from getDraft) in the
        // "position" extra.
        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(info.getDraft());
                Intent i = new Intent(activity, FullScreenViewActivity.class);
                i.putExtra("position", file.getName().toString());
                activity.startActivity(i);
            }
        });
        // Opens the profile of the room occupant "<room jid>/<nickname>". A nickname of one
        // character or less is ignored.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.getStatusText() != null)
                    if (info.getStatusText().length() > 1) {
                        Intent intent = new Intent(activity, PageProfailShow.class);
                        intent.putExtra("jid", info.getAccount().jid + "/" + info.getStatusText());
                        activity.startActivity(intent);
                    }
            }
        });
        // The same profile action for the user's own avatar, built from the item's nickname.
        holder.avatarMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.getStatusText() != null)
                    if (info.getStatusText().length() > 1) {
                        Intent intent = new Intent(activity, PageProfailShow.class);
                        intent.putExtra("jid", info.getAccount().jid + "/" + info.getStatusText());
                        activity.startActivity(intent);
                    }
            }
        });
        return convertView;
    }

    /**
     * Downloads an audio clip named by getDraft into the audio directory as "0" followed by that
     * name. It passes the local path, or "error", to onPostExecute. A file that already exists is
     * reused without any network request.
     */
    public class AudioDownloadTask extends AsyncTask<String, Integer, String> {
        private ViewHolder holder;
        private ChatInfo info;

        public AudioDownloadTask(ViewHolder holder, ChatInfo info) {
            this.holder = holder;
            this.info = info;
        }


        @Override
        protected String doInBackground(String... params) {
            // The remote name is appended to the upload path as is, without URL encoding.
            String urlString = "http://file.chat.example/upload/uploadaudio/" + info.getDraft();
            {
                File file = new File(MediaFiles.DownloadPaths.audioDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The "0" prefix matches the extra character isInsideDir appends to find the base
                // directory.
                String fname = "0" + info.getDraft();
                try {
                    MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                    mdEnc.reset();
                    mdEnc.update(urlString.getBytes(Charset.forName("UTF8")));
                    mdEnc.digest();
                } catch (NoSuchAlgorithmException e) {
                }
                String filename = MediaFiles.DownloadPaths.audioDir + fname;
                // Rejects names that would resolve outside the audio directory; see isInsideDir.
                if (!isInsideDir(MediaFiles.DownloadPaths.audioDir, filename))
                    return "error";
                File file1 = new File(filename);
                if (!file1.exists()) {
                    try {
                        URL url = new URL(urlString);
                        URLConnection ucon = url.openConnection();
                        // The length comes from one connection and the bytes from a second one
                        // opened on the same URL. A server that sends no length gives -1, and then
                        // no progress is published.
                        int lenghtOfFile = ucon.getContentLength();
                        BufferedInputStream inputt = new BufferedInputStream(new URL(urlString).openStream());
                        try {
                            OutputStream output = new FileOutputStream(filename);
                            try {
                                byte data[] = new byte[1024];
                                long total = 0;
                                int count;
                                while ((count = inputt.read(data, 0, 1024)) != -1) {
                                    total += count;
                                    // The percent is total * 100 / length in long arithmetic; for
                                    // example, 5120 of 20480 bytes gives 25.
                                    if (lenghtOfFile > 0)
                                        publishProgress(Integer.valueOf("" + (int) ((total * 100) / lenghtOfFile)));
                                    output.write(data, 0, count);
                                }
                            } finally {
                                // The nested finally blocks close the file and then the network
                                // stream even when a read or a write fails.
                                output.close();
                            }
                        } finally {
                            inputt.close();
                        }


                    } catch (Exception e) {
                        // Any failure returns "error", which onPostExecute treats as a failed
                        // download.
                        return "error";
                    }
                    return filename;
                } else return filename;
            }
        }

        /**
         * Runs on the UI thread. On success the local path is stored in the item, and ChatStore
         * records state send with count 100 and the path. On failure the count becomes -1 with
         * state none, so the row offers the transfer again. The transferProgress entry is removed
         * first so the row can start a new transfer.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            transferProgress.remove(info.getJid());
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                holder.audioButton.setProgress(100);
                info.setDraft(result);
                ChatStore.updateMessage(info.getAccount().jid, info.getJid(), ChatInfo.MessageState.send, 100, result);
            } else {
                holder.audioButton.setProgress(0);
                info.setUnreadCount(-1);
                ChatStore.updateMessage(info.getAccount().jid, info.getJid(), ChatInfo.MessageState.none, -1, null);
            }
            notifyDataSetChanged();
        }

        /**
         * Called on the UI thread with each published percent. It also keeps the count and the
         * table in step, so a rebind shows the same value.
         */
        protected void onProgressUpdate(Integer... valiesa) {
            super.onProgressUpdate(valiesa);
            holder.audioButton.setProgress(Integer.parseInt("" + valiesa[0]));
            info.setUnreadCount(Integer.parseInt("" + valiesa[0]));
            transferProgress.put(info.getJid(), "" + valiesa[0]);
        }

        @Override
        protected void onPreExecute() {
            // The empty entry marks the transfer as running before any byte arrives, so repeated
            // taps start nothing.
            if (!transferProgress.containsKey(info.getJid()))
                transferProgress.put(info.getJid(), "");
            holder.audioButton.resetIcon();
            holder.audioButton.showProgress(true);
            holder.audioButton.setProgress(1);
            super.onPreExecute();
        }
    }

    /**
     * Image counterpart of AudioDownloadTask. It saves into the image directory and returns an
     * already present file without a request.
     */
    public class ImageDownloadTask extends AsyncTask<String, Integer, String> {
        private ViewHolder holder;
        private ChatInfo info;

        public ImageDownloadTask(ViewHolder holder, ChatInfo info) {
            this.holder = holder;
            this.info = info;
        }


        @Override
        protected String doInBackground(String... params) {
            String urlString = "http://file.chat.example/upload/upload/" + info.getDraft();
            String fname = "0" + info.getDraft();
            try {
                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.reset();
                mdEnc.update(urlString.getBytes(Charset.forName("UTF8")));
                mdEnc.digest();
            } catch (NoSuchAlgorithmException e) {
            }
            File file = new File(AppPaths.imageDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String filename = AppPaths.imageDir + fname;
            // Rejects names that would resolve outside the image directory.
            if (!isInsideDir(AppPaths.imageDir, filename))
                return "error";
            File file1 = new File(filename);
            if (!file1.exists()) {
                try {
                    URL url = new URL(urlString);
                    URLConnection ucon = url.openConnection();
                    int lenghtOfFile = ucon.getContentLength();

                    BufferedInputStream inputt = new BufferedInputStream(new URL(urlString).openStream());
                    try {
                        OutputStream output = new FileOutputStream(filename);
                        try {
                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            while ((count = inputt.read(data, 0, 1024)) != -1) {
                                total += count;
                                if (lenghtOfFile > 0)
                                    publishProgress(Integer.valueOf("" + (int) ((total * 100) / lenghtOfFile)));
                                output.write(data, 0, count);
                            }
                        } finally {
                            output.close();
                        }
                    } finally {
                        inputt.close();
                    }


                } catch (Exception e) {
                    return "error";
                }
                return filename;
            } else return filename;

        }

        /**
         * Success sets count 100 and the local path, so the next bind hides the button and loads
         * the file. Failure sets -1, and the row shows Download over the placeholder.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            transferProgress.remove(info.getJid());
            holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                holder.sendButton.setProgress(0);
                info.setUnreadCount(100);
                info.setDraft(result);
                ChatStore.updateMessage(info.getAccount().jid, info.getJid(), ChatInfo.MessageState.send, 100, result);
            } else {
                holder.sendButton.setProgress(0);
                info.setUnreadCount(-1);
                ChatStore.updateMessage(info.getAccount().jid, info.getJid(), ChatInfo.MessageState.none, -1, null);
            }
            notifyDataSetChanged();

        }

        /**
         * Shows "<percent> %" on the button and mirrors the value into the count and the table.
         */
        protected void onProgressUpdate(Integer... valiesa) {
            super.onProgressUpdate(valiesa);
            holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
            holder.sendButton.setText(valiesa[0] + " %");
            info.setUnreadCount(Integer.parseInt("" + valiesa[0]));
            holder.sendButton.setProgress(Integer.parseInt("" + valiesa[0]));
            transferProgress.put(info.getJid(), "" + Integer.parseInt("" + valiesa[0]));
        }

        @Override
        protected void onPreExecute() {
            // Marks the download as running. A count of 2 keeps a rebind away from the Download
            // state, which uses -1 and 0.
            if (!transferProgress.containsKey(info.getJid()))
                transferProgress.put(info.getJid(), "1");
            holder.sendButton.setProgress(2);
            info.setUnreadCount(2);
            super.onPreExecute();
        }
    }

    /**
     * Views of one row, found once in getView and kept in the row's tag. audioPosition is read
     * when an audio row is bound during playback.
     */
    private static class ViewHolder {
        TextView jidText;
        View divider;
        ImageView statusIcon;
        LinearLayout parentLayout;
        CardView threadCard;
        EmojiTextViewz contentText;
        ImageView contentImage, avatar, avatarMe;
        View viewMark;
        CircularProgressButton sendButton;
        FabButton audioButton;
        double audioPosition = 0;

    }

    /**
     * Joins a room on a background thread and opens it on success. doInBackground returns null
     * when the join worked, or a message to show otherwise.
     */
    private class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String nickname;
        private String roomJid;
        private String password;

        public JoinRoomTask(String roomJid, String password) {
            this.nickname = "";
            this.roomJid = roomJid;
            String[] userr = MelodyService.currentAccount.split("\\@");
            this.nickname = preferences.getString("some_key", userr[0]) + "-";
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            // An unknown room is added to the shared contact list as a room contact named after
            // its local part, so onPostExecute can find it there.
            Contact contact = AppState.contacts.get(roomJid);
            String[] jj = roomJid.split("\\@");
            if (contact == null) {
                contact = new Contact();
                contact.jid = roomJid;
                contact.type = Contact.ChatType.room;
                contact.name = jj[0];
                AppState.contacts.add(contact);
            }

            String accountJid = MelodyService.currentAccount;
            XMPPConnection xmppConnection = melodyService.getConnection(accountJid);
            // Each failure returns a user-facing string. Only a successful join returns null.
            if (xmppConnection == null) {
                return activity.getString(R.string.Noconnectioncurrentlyavailable);
            }

            // A connection that exists but is not connected or not authenticated gets the restart
            // message. onPostExecute shows that message as is.
            if (!xmppConnection.isConnected() || !xmppConnection.isAuthenticated()) {
                return activity.getString(R.string.Restartthe_program);
            }

            // Drops any old session for the room before a new one is stored under the same key.
            while (melodyService.getRoomChats(accountJid).containsKey(roomJid))
                melodyService.getRoomChats(accountJid).remove(roomJid);
            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room to send no earlier messages on join.
            history.setMaxStanzas(0);


            try {
                MultiUserChat muc;
                muc = new MultiUserChat(xmppConnection, roomJid);
                // The listener and the registry entry are set before join, so occupant events
                // during the join are handled and the session can already be found.
                muc.addParticipantStatusListener(new MucParticipantListener(accountJid, roomJid));
                melodyService.getRoomChats(accountJid).put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(preferences.getString("currentStatus", ""));
                presence.setMode(Presence.Mode.valueOf(preferences.getString("currentMode", "available")));
                try {
                    // Waits up to 10000 ms for the room to answer. Then it broadcasts the saved
                    // status text and mode to the room.
                    muc.join(nickname, password, history, 10000);
                    muc.changeAvailabilityStatus(presence.getStatus(), presence.getMode());
                    // The room is recorded in joined rooms only once, with nick and password, so
                    // openRoom reopens it next time instead of joining again.
                    if (!melodyService.getJoinedRooms(accountJid).containsKey(roomJid)) {
                        ConferenceEntry info = new ConferenceEntry(roomJid, nickname, password);
                        melodyService.getJoinedRooms(accountJid).put(roomJid, info);
                    }
                    return null;
                } catch (Exception e) {
                    // Errors are classified by text in the exception message. "400" maps to
                    // Yournameisnotvalidforlogin, "999" to Thisnameisintheroom, and "Not connected
                    // to" to Noconnectioncurrentlyavailable. Any other message is returned as is.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
                        return activity.getString(R.string.Yournameisnotvalidforlogin);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999"))
                        return activity.getString(R.string.Thisnameisintheroom);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to"))
                        return activity.getString(R.string.Noconnectioncurrentlyavailable);
                    else {
                        return e.getLocalizedMessage();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Reached only when creating the session throws IllegalStateException.
            return activity.getString(R.string.Noconnectioncurrentlyavailable);
        }

        @Override
        protected void onPostExecute(String error) {
            try {
                currentRoomJid = roomJid;
                if (error != null) {
                    if (error.contains(activity.getString(R.string.Restartthe_program)))
                        Toast.makeText(activity, activity.getString(R.string.Restartthe_program), Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(activity, "حاول الدخول لاحقا", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent i = new Intent(activity, ActivityChatDetails.class);
                    i.putExtra("jid", roomJid);
                    Contact co = AppState.contacts.get(roomJid);
                    i.putExtra(ActivityChatDetails.EXTRA_CONTACT, co);
                    activity.startActivity(i);
                }
            }catch (NullPointerException e) {
               e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Shows the joining notice before the background work starts.
                Toast.makeText(activity, activity.getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            } catch (NullPointerException e) {
                Toast.makeText(activity, activity.getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads the local file named by getDraft as a multipart POST and returns the server's
     * response text, or null on failure. On success that response is sent as the file message.
     */
    private class ImageUploadTask extends AsyncTask<String, String, String> {
        private int totalBytes = 0;
        private ChatInfo message;
        private File file;
        private ViewHolder holder;

        public ImageUploadTask(ViewHolder holder, ChatInfo message) {
            this.holder = holder;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection connection = null;
            // setFollowRedirects is static, so this turns off redirects for every
            // HttpURLConnection created afterwards in the process.
            HttpURLConnection.setFollowRedirects(false);
            String filename = file.getName();
            String accountJid = MelodyService.currentAccount;
            String[] jiddd = accountJid.split("\\@");
            // The millisecond clock value is put in front of the uploaded name, so repeated
            // uploads of one file get different names.
            String tiYM = "" + System.currentTimeMillis();
            String crlf = "\r\n";
            String twoHypens = "--";
            String boundary = "---------------------------boundary";
            try {
                URL url1 = new URL("http://file.chat.example/upload/uploadimage.php");
                connection = (HttpURLConnection) url1.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);
                // Multipart body: an empty metadata part, then the file part carrying its own length header
                String l2 = crlf + twoHypens + boundary + twoHypens + crlf;
                String prefix = twoHypens + boundary + crlf + "Content-Disposition: form-data; name=\"metadata\"" + crlf + crlf + crlf;
                String l1 = twoHypens + boundary + crlf + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + tiYM + filename + "\"" + crlf +
                        "Content-Type: application/octet-stream" + crlf + "Content-Transfer-Encoding: binary" + crlf;
                // The file part declares its own length: the file bytes plus the closing boundary.
                String part2 = "Content-length: " + (file.length() + l2.length()) + crlf;
                part2 += crlf;
                // The declared total must equal the bytes written: the three header strings, the
                // file and the closing boundary. writeBytes keeps only the low byte of each char,
                // so string length equals byte count only while the name is plain ASCII. Example:
                // a 1000-byte file with 380 bytes of headers and boundary is declared as 1380.
                long contentlength = file.length() + l2.length() + prefix.length() + l1.length()
                        + part2.length();
                connection.setRequestProperty("Content-length", contentlength + "");
                // Fixed-length streaming sends the body without buffering it. Writing more or
                // fewer bytes than declared makes the request fail.
                connection.setFixedLengthStreamingMode((int) contentlength);
                connection.connect();
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                // All part headers go out before the file bytes; the closing boundary follows
                // after the loop.
                request.writeBytes(prefix + l1 + part2);
                request.flush();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                int r, sum = 0;
                try {
                    while ((r = bis.read(buffer)) != -1) {
                        request.write(buffer, 0, r);
                        request.flush();
                        sum += r;
                        // The percent of the file sent so far: 512 of 2048 bytes gives 25. An
                        // empty file makes this divide by zero, and the catch turns that into
                        // null.
                        int filesize = totalBytes;
                        int total2 = sum * 100 / filesize;
                        publishProgress("" + total2);
                    }
                } finally {
                    bis.close();
                }
                request.writeBytes(l2);
                request.flush();
                request.close();
                // The response lines are joined without separators, and the joined text is the
                // result.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                return String.valueOf(stringBuilder);

            } catch (final Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * A non-empty result without "error" counts as success. The response text is sent as an
         * "img" file message: directly for items whose isEncrypted is false, otherwise through
         * ActivityChatDetails.sendRoomFile to the item's jid. ChatStore then records state send
         * with count 100. On failure the count becomes -1, so the button offers Resend.
         */
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            transferProgress.remove(message.getJid());
            holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
            if (result != null && !result.isEmpty() && !result.contains("error")) {
                holder.sendButton.setProgress(0);
                // Posting to the main looper runs the send after this callback has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!message.isEncrypted())
                            MelodyService.getInstance().sendFileMessage(message, "" + result, "img");
                        else
                            ActivityChatDetails.sendRoomFile("" + result, "img", message.getJid());
                    }
                });

                ChatStore.updateMessage(message.getAccount().jid, message.getJid(), ChatInfo.MessageState.send, 100, null);

            } else {
                holder.sendButton.setProgress(0);
                message.setUnreadCount(-1);
                ChatStore.updateMessage(message.getAccount().jid, message.getJid(), ChatInfo.MessageState.none, -1, null);
            }
            notifyDataSetChanged();

        }

        /**
         * Shows the percent on the button and stores it in the count and the table, so a rebind
         * shows the same figure.
         */
        protected void onProgressUpdate(String... progress) {
            holder.sendButton.setTextColor(activity.getResources().getColor(R.color.white));
            holder.sendButton.setText("" + progress[0]);
            message.setUnreadCount(Integer.parseInt(progress[0]));
            transferProgress.put(message.getJid(), progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so file and totalBytes are
            // set when the upload reads them. A count of 50 keeps the row out of the Send and
            // Resend states while it waits.
            String xxx = message.getDraft();
            file = new File(xxx);
            totalBytes = (int) file.length();
            holder.sendButton.setProgress(50);
            message.setUnreadCount(50);
            if (!transferProgress.containsKey(message.getJid()))
                transferProgress.put(message.getJid(), "");
            super.onPreExecute();
        }
    }

    /**
     * Audio counterpart of ImageUploadTask. It posts to the audio upload script and sends the
     * response as an "audio" message.
     */
    private class AudioUploadTask extends AsyncTask<String, String, String> {
        private int totalBytes = 0;
        private ChatInfo message;
        private File file;
        private ViewHolder holder;

        public AudioUploadTask(ViewHolder holder, ChatInfo message) {
            this.holder = holder;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection connection = null;
            HttpURLConnection.setFollowRedirects(false);
            String filename = file.getName();
            String accountJid = MelodyService.currentAccount;
            String[] jiddd = accountJid.split("\\@");
            String tiYM = "" + System.currentTimeMillis();
            String crlf = "\r\n";
            String twoHypens = "--";
            String boundary = "---------------------------boundary";
            try {
                URL url1 = new URL("http://file.chat.example/upload/uploadaudio.php");
                connection = (HttpURLConnection) url1.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);
                // Multipart body: an empty metadata part, then the file part carrying its own length header
                String l2 = crlf + twoHypens + boundary + twoHypens + crlf;
                String prefix = twoHypens + boundary + crlf + "Content-Disposition: form-data; name=\"metadata\"" + crlf + crlf + crlf;
                String l1 = twoHypens + boundary + crlf + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + tiYM + filename + "\"" + crlf +
                        "Content-Type: application/octet-stream" + crlf + "Content-Transfer-Encoding: binary" + crlf;
                String part2 = "Content-length: " + (file.length() + l2.length()) + crlf;
                part2 += crlf;
                long contentlength = file.length() + l2.length() + prefix.length() + l1.length()
                        + part2.length();
                connection.setRequestProperty("Content-length", contentlength + "");
                connection.setFixedLengthStreamingMode((int) contentlength);
                connection.connect();
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.writeBytes(prefix + l1 + part2);
                request.flush();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                int r, sum = 0;
                try {
                    while ((r = bis.read(buffer)) != -1) {
                        request.write(buffer, 0, r);
                        request.flush();
                        sum += r;
                        int filesize = totalBytes;
                        // The same percent calculation; 3072 of 12288 bytes gives 25.
                        int total2 = sum * 100 / filesize;
                        publishProgress("" + total2);
                    }
                } finally {
                    bis.close();
                }
                request.writeBytes(l2);
                request.flush();
                request.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                return String.valueOf(stringBuilder);

            } catch (final Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Three outcomes. A non-empty result without "error" sends the audio message and records
         * state send with count 100. A result containing "error", and a null or empty one, both
         * set count -1 with state none. Each path redraws before it returns.
         */
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            transferProgress.remove(message.getJid());
            if (result != null && !result.isEmpty()) {
                if (!result.contains("error")) {
                    holder.audioButton.setProgress(100);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (!message.isEncrypted())
                                MelodyService.getInstance().sendFileMessage(message, "" + result, "audio");
                            else
                                ActivityChatDetails.sendRoomFile("" + result, "audio", message.getJid());
                        }
                    });
                    ChatStore.updateMessage(message.getAccount().jid, message.getJid(), ChatInfo.MessageState.send, 100, null);
                    notifyDataSetChanged();
                    return;
                }
                holder.audioButton.setProgress(0);
                message.setUnreadCount(-1);
                ChatStore.updateMessage(message.getAccount().jid, message.getJid(), ChatInfo.MessageState.none, -1, null);
                notifyDataSetChanged();
                return;
            }
            holder.audioButton.setProgress(0);
            message.setUnreadCount(-1);
            ChatStore.updateMessage(message.getAccount().jid, message.getJid(), ChatInfo.MessageState.none, -1, null);
            notifyDataSetChanged();

        }

        /**
         * Moves the progress ring and mirrors the percent into the count and the table.
         */
        protected void onProgressUpdate(String... progress) {
            holder.audioButton.setProgress(Integer.parseInt(progress[0]));
            message.setUnreadCount(Integer.parseInt(progress[0]));
            transferProgress.put(message.getJid(), progress[0]);
        }

        @Override
        protected void onPreExecute() {
            String xxx = message.getDraft();
            file = new File(xxx);
            totalBytes = (int) file.length();
            // Resets the icon and shows the ring at 1, so the row looks busy before the first
            // chunk is sent.
            holder.audioButton.resetIcon();
            holder.audioButton.showProgress(true);
            holder.audioButton.setProgress(1);
            if (!transferProgress.containsKey(message.getJid()))
                transferProgress.put(message.getJid(), "");
            super.onPreExecute();
        }
    }

}
