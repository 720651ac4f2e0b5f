/*
 * Provides three static dialogs for a multi-user chat room. One lists roster entries and invites
 * the chosen one. The other two take a reason and ban or kick a user. The invite is sent directly
 * from the click handler. Ban and kick run on a new thread, and an XMPPException is reported back
 * as a toast on the UI thread.
 */
package info.selvitia.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.RosterItem;
import info.selvitia.android.adapter.RosterAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomDialogs {
    public static void showInviteDialog(final Activity activity, final String account, final String room) {
        // The dialog's list is backed by this adapter, so the which index in the click handler
        // maps straight to adapter.getItem.
        final RosterAdapter adapter = new RosterAdapter(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Inviteafriend);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MelodyService service = MelodyService.getInstance();
                RosterEntry entry = ((RosterItem) adapter.getItem(which)).getEntry();
                // The invite is sent only if the service holds a chat for this room under the
                // given account. Otherwise the click does nothing.
                if (service.getRoomChats(account).containsKey(room)) {
                    MultiUserChat chat = service.getRoomChats(account).get(room);
                    LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
                    View dialogView = layoutInflaterAndroid.inflate(R.layout.set_nick_dialog,
                            (ViewGroup) activity.findViewById(R.id.set_nick_linear));

                    final EditText nickEdit = (EditText) dialogView.findViewById(R.id.nick_edit);

                    // Sends the invitation with an empty reason, and the success toast is shown
                    // right after the call returns.
                    chat.invite(entry.getUser(), "");
                    Toast.makeText(activity,"تم ارسال الدعوة بنجاح",Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.create().show();

    }


    /**
     * The nick layout is reused as a reason prompt, and its text field supplies the ban reason.
     */
    public static void showBanDialog(final Activity activity, final MultiUserChat chat, final String user) {
        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.set_nick_dialog,
                (ViewGroup) activity.findViewById(R.id.set_nick_linear));

        final EditText reasonEdit = (EditText) dialogView.findViewById(R.id.nick_edit);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(dialogView);

        dialog.setTitle(R.string.Reason_a);

        dialog.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The ban waits for the server's reply, so it runs off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            // The reason is read when the thread runs, which is after OK was
                            // pressed, so it is the text typed at that moment.
                            String reason = reasonEdit.getText().toString();
                            chat.banUser(user, reason);
                        } catch (XMPPException e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        dialog.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only dismisses, so no request is sent.
                dialogInterface.dismiss();
            }
        });

        dialog.create().show();
    }

    /**
     * Built the same way as showBanDialog, but OK calls kickParticipant with the same user string
     * and typed reason.
     */
    public static void showKickDialog(final Activity activity, final MultiUserChat chat, final String user) {
        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.set_nick_dialog,
                (ViewGroup) activity.findViewById(R.id.set_nick_linear));

        final EditText reasonEdit = (EditText) dialogView.findViewById(R.id.nick_edit);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(dialogView);

        dialog.setTitle(R.string.Reason_a);

        dialog.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The kick waits for the server's reply, so it runs off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String reason = reasonEdit.getText().toString();
                            chat.kickParticipant(user, reason);
                        } catch (XMPPException e) {
                            // As with ban, the failure toast is posted to the UI thread from the
                            // worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        dialog.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialog.create().show();
    }
}
