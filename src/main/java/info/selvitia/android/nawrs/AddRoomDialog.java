/*
 * Shows a dialog that asks for a room name and, on confirm, registers that room locally. The name
 * is checked in the Add button's handler. A valid name gets the fixed conference domain appended
 * to form the room jid. If the room store has no room under that jid, the handler adds a RoomInfo
 * to AppState.roomStore, adds a room Contact to AppState.contacts if none exists, and dispatches
 * an event carrying the jid to AppState.listeners. A name that is already stored only produces a
 * toast.
 */
package info.selvitia.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.roster.Contact;
import info.selvitia.android.room.RoomInfo;
import info.selvitia.android.talk.AppState;

public class AddRoomDialog {
    // Obtains the service instance as soon as the class is loaded
    static {
        MelodyService.getInstance();
    }

    public static void showAddRoomDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        // The buttons live inside this inflated layout rather than being builder buttons, so the
        // dialog closes only where the handlers call cancel.
        View dialogView = layoutInflaterAndroid.inflate(
                R.layout.add_room_dialog,
                (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText roomNameInput = (EditText) dialogView
                .findViewById(R.id.room_name);
        // Caps typed names at 100 characters, so the jid is at most 100 characters plus the domain
        // suffix.
        roomNameInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)});
        roomNameInput.setLineSpacing(2.0f, 1.0f);


        builder.setView(dialogView);
        Button positiveButton = (Button) dialogView
                .findViewById(R.id.positive_button);
        Button closeButton = (Button) dialogView
                .findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();
        // Set on the window's attributes before show(), so the custom animation applies when the
        // dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name leaves the dialog open with an error on the field. Nothing is
                // trimmed, so a name of spaces passes this check.
                if (roomNameInput.getText().toString().length() < 1) {
                    roomNameInput.setError("رجاء اضف اسم الغرفة");
                    roomNameInput.setHintTextColor(Color.parseColor("#110F10"));

                } else if (roomNameInput.getText().toString().contains("@")) {
                    roomNameInput.setError("اسم غرفة خاطئ");
                    roomNameInput.setHintTextColor(Color.parseColor("#110F10"));
                } else {

                    // The dialog is closed before the stores are touched, so a duplicate name is
                    // reported by a toast after the dialog has gone.
                    dialog.cancel();
                    String roomName = roomNameInput.getText().toString();


                    if (roomName.length() > 0) {

                        // Duplicates are found by the full jid: typing lobby looks up lobby plus
                        // the conference suffix.
                        if (AppState.roomStore.getRoom(roomName + "@conference.chat.example") == null) {
                            RoomInfo roomInfo = new RoomInfo();
                            roomInfo.jid = roomName + "@conference.chat.example";
                            roomInfo.localName = roomName;
                            AppState.roomStore.addRoom(roomInfo);

                            // An existing contact for the same jid is kept as it is and not
                            // replaced.
                            if (AppState.contacts.get(roomName + "@conference.chat.example") == null) {
                                Contact c = new Contact();
                                c.jid = roomName + "@conference.chat.example";
                                c.type = Contact.ChatType.room;
                                c.name = roomName + "@conference.chat.example";
                                AppState.contacts.add(c);
                            }

                            Bundle b = new Bundle();
                            b.putString("jid", roomName + "@conference.chat.example");
                            // Listeners receive the new room's jid under the key jid, with event
                            // id 924.
                            AppState.listeners.dispatch(924, "CONTACT_REMOVED", b, null);


                        } else {
                            Toast.makeText(activity,
                                    "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }


        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

    }

}
