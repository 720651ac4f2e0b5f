package info.selvitia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import info.selvitia.R;
import info.selvitia.android.Chats.ActivityChatDetails;
import info.selvitia.android.nawrs.MainActivity;
import info.selvitia.android.nawrs.MelodyService;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.talk.MeloDyTalkApp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Status-bar notifications (incoming messages, friend requests) and the steps before the app exits.
 */
public class AppExitHelper {
    /** Direct: own nick mentioned in a room; Chat: a one-to-one message. */
    public enum NotifyType { Direct, Chat }

    private static final String CHANNEL = "messages";

    /**
     * One notification per chat, opening that chat; none for the chat on screen. The extensions
     * are not shown.
     */
    public static void showNotification(String account, String jid, NotifyType type, String text, PacketExtension img,
                                        PacketExtension ved, PacketExtension file, PacketExtension ply, Contact from) {
        String chat = type == NotifyType.Direct ? StringUtils.parseBareAddress(jid) : jid;
        if (chat.equals(MelodyService.getInstance().getCurrentChat()))
            return;
        Context context = MeloDyTalkApp.getContext();
        Intent intent = new Intent(context, ActivityChatDetails.class);
        intent.putExtra("jid", chat);
        intent.putExtra("account", account);
        notify(context, chat.hashCode(), MeloDyTalkApp.resolveContactName(from, chat), text, intent);
    }

    /** Shows the request; it is answered from the friends list, where the sender is listed. */
    public static void handleSubscriptionRequest(MelodyService service, String account, String from) {
        notify(service, ("subscribe/" + from).hashCode(), service.getString(R.string.friendrequest), from,
                new Intent(service, MainActivity.class));
    }

    private static void notify(Context context, int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.icon_msg)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }

    /** Clears the notifications and closes every connection. */
    public static void prepareExit(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        MelodyService.getInstance().disconnect();
    }

    /** Has the open screens refresh. */
    public static void update() {
        MeloDyTalkApp.getContext().sendBroadcast(new Intent("info.selvitia.android.UPDATE"));
    }
}
