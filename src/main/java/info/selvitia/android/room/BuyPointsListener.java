/*
 * Handles the Buy points button of the low-credit dialog by starting the service class as an
 * activity, from the context that RoomListAdapter last stored.
 */
package info.selvitia.android.room;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import info.selvitia.android.nawrs.service;

class BuyPointsListener
implements DialogInterface.OnClickListener{
    BuyPointsListener(UploadConfirmListener qrListener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Static field set by the RoomListAdapter constructor, so an adapter must have been built
        // before this click.
        Context context = RoomListAdapter.context;
        context.startActivity(new Intent(context, service.class));
    }
}
