/*
 * Handles a tap on a room's upload icon by showing a confirm dialog; confirming hands this
 * listener to UploadConfirmListener, which reads adapter and roomJid from it.
 */
package info.selvitia.android.room;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import info.selvitia.R;

class UploadClickListener
implements View.OnClickListener{
    final String roomJid;
    final RoomListAdapter adapter;

    UploadClickListener(RoomListAdapter adapter, String roomJid) {
        this.adapter = adapter;
        this.roomJid = roomJid;
    }

    @Override
    public void onClick(View view) {
        // Each button is set twice; the later call replaces the earlier null listener, so confirm
        // goes to UploadConfirmListener and cancel to a handler that does nothing.
        AlertDialog dialog = new AlertDialog.Builder(RoomListAdapter.context)
                .setIcon(R.drawable.ic_boost_colored)
                .setTitle(RoomListAdapter.context.getString(R.string.Raisechatroom))
                .setMessage(R.string.Pictureszxc)
                .setPositiveButton(RoomListAdapter.context.getString(R.string.Confirmupload), null)
                .setNegativeButton(RoomListAdapter.context.getString(R.string.cancel_a), null)
                .setPositiveButton(RoomListAdapter.context.getString(R.string.Confirmupload), new UploadConfirmListener(this))
                .setNegativeButton(RoomListAdapter.context.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
