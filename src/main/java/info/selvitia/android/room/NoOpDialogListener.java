/*
 * Dialog button handler that does nothing; the low-credit dialog uses it for cancel.
 */
package info.selvitia.android.room;

import android.content.DialogInterface;

class  NoOpDialogListener
implements DialogInterface.OnClickListener{
    NoOpDialogListener(UploadConfirmListener qrlistener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
