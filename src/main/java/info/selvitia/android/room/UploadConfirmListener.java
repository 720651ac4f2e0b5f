/*
 * Checks the points balance once the upload is confirmed: enough points send the upload request
 * through the room's adapter, otherwise a low-credit dialog offers to buy points or cancel.
 */
package info.selvitia.android.room;

import android.app.AlertDialog;
import android.content.DialogInterface;

import info.selvitia.R;
import info.selvitia.android.incoming.IncomingMessageListener;

class UploadConfirmListener
implements DialogInterface.OnClickListener{
    final UploadClickListener clickListener;

    UploadConfirmListener(UploadClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Raising a room needs at least 1500 points
        if (Integer.valueOf(IncomingMessageListener.funds).intValue() >= 1500) {
            // funds is parsed as a decimal integer string, so "1500" sends the request while
            // "1499" opens the low-credit dialog.
            clickListener.adapter.sendUploadRequest(clickListener.roomJid);
        } else {
            // As in UploadClickListener, the second button calls replace the null listeners: Buy
            // points goes to BuyPointsListener and cancel to NoOpDialogListener.
            AlertDialog builder = new AlertDialog.Builder(RoomListAdapter.context)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(RoomListAdapter.context.getString(R.string.Lowcredit))
                    .setMessage(RoomListAdapter.context.getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(RoomListAdapter.context.getString(R.string.Buypoints), null)
                    .setNegativeButton(RoomListAdapter.context.getString(R.string.cancel_a), null)
                    .setPositiveButton(RoomListAdapter.context.getString(R.string.Buypoints), new BuyPointsListener(this))
                    .setNegativeButton(RoomListAdapter.context.getString(R.string.cancel_a), new NoOpDialogListener(this))
                    .show();
        }
    }
}
