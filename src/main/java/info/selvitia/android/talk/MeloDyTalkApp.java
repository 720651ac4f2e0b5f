/*
 * Application subclass that builds the app's shared state at startup and offers static helpers.
 * The constructor records the instance so that getContext and getString2 work from anywhere.
 * onCreate initializes MelodyService, loads the default preferences, clears an expired message
 * color, then fills every AppState field. The other helpers derive display names from XMPP
 * addresses with Smack's StringUtils and delete the cache directory tree.
 */
package info.selvitia.android.talk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class MeloDyTalkApp extends Application
{
    private static MeloDyTalkApp instance;

    private static SharedPreferences prefs;
    public static String applicationTag;
    /**
     * @param rid the resource id to be translated.
     * @return the string for the given resource id.
     */
    public static String getString2 (int rid) {
        return MeloDyTalkApp.getContext().getString(rid);
    }
    public MeloDyTalkApp() {
        // Storing the instance here lets the static getContext work even before onCreate runs.
        instance = this;
    }

    /**
     * A stored name longer than one character wins. Otherwise an address containing "conference"
     * is turned into a name with StringUtils, and any other address is returned unchanged. jid is
     * read whenever the name is unusable, so it must not be null in that case.
     */
    public static String resolveDisplayName(info.selvitia.android.roster.chatlist.ChatItem contact, String jid) {

        if(contact != null) {
            if (contact.name != null && contact.name.length() > 1) {
                return contact.name;
            } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
               return StringUtils.parseName(jid);
            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
            }
            return jid;
        } else {
            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                return StringUtils.parseName(jid);
            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
            }
        }

        return jid;

    }


    /**
     * Follows the same rules as resolveDisplayName, except that when a contact is present the
     * checks read contact.jid, and the jid parameter only supplies the appended local part.
     */
    public static String resolveContactName(Contact contact, String jid) {

        if(contact != null) {
            if (contact.name != null && contact.name.length() > 1) {

                return contact.name;
            } else if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "") {
                return StringUtils.parseName(contact.jid);
            } else if (contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) != "") {
                return StringUtils.parseResource(contact.jid + "/" + StringUtils.parseName(jid));
            }
            return contact.jid;
        } else {

            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                return StringUtils.parseName(jid);
            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                return StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
            }
        }
        return jid;

    }

    /**
     * Deletes the cache directory itself as well as its contents; any failure is printed and
     * ignored.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth-first, deleting children before the directory because File.delete fails on a
     * non-empty directory. The first failed deletion stops the walk and returns false, and a null
     * or nonexistent path also gives false.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static Context getContext() {
        return instance;
    }

    public void resetExpiredColor() {
        // The preference holds "@" when no color is set. Otherwise the second slash-separated part
        // is read as an expiry date in MM:dd:yyyy form.
        String msgcolorval = prefs.getString("msgcolornew", "@");
        if (!msgcolorval.contains("@")) {
            String[] colorvals = msgcolorval.split("\\/");
            String expirydate = colorvals[1];
            Date date = new Date();
            // Formatting today's date and parsing it back drops the time of day. The comparison is
            // therefore by date only, and the color stays set through its expiry day.
            String todaydate = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM:dd:yyyy");
            Date chatdate = new Date();
            Date expdate = new Date();
            try {
                chatdate = dateFormat.parse(todaydate);
                expdate = dateFormat.parse(expirydate);
                if (!chatdate.after(expdate)) {
                    //moving on...
                } else {
                    //1. set color to @
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putString("msgcolornew", "@");
                    edt.apply();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MelodyService.initialize();
        // prefs must be loaded here because resetExpiredColor reads it next.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Check color expire
        resetExpiredColor();
        new HashMap<>();
        // Stuff to initialize:
        AppState.listeners = new ListenerRegistry();
        AppState.contacts = new ContactList();
        AppState.account = new info.selvitia.android.roster.chatlist.ContactList();
        AppState.roomStore = new info.selvitia.android.room.RoomRegistry();
        AppState.chatStore = new info.selvitia.android.Chats.ChatRegistry();
        AppState.chatManager = new info.selvitia.android.Chats.GroupRegistry();
        AppState.contacts.sort(false);
        // Created on the main thread during onCreate, so Runnables posted to it run on the UI
        // thread.
        AppState.mainHandler = new Handler();

        new info.selvitia.android.AvatarLoader(this);
    }
}
