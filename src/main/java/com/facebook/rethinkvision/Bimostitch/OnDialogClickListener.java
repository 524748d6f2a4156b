package com.facebook.rethinkvision.Bimostitch;

import android.support.v4.app.DialogFragment;

/**
 * Implemented by the activity or target fragment that hosts RenameDialog, DiscardDialog or
 * RadioButtonDialog. which is the clicked button, or the chosen item of a RadioButtonDialog.
 */
public interface OnDialogClickListener {
    void onDialogButtonClicked(DialogFragment dialogFragment, int requestCode, int which);
}
