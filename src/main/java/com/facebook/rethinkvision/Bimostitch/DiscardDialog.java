/*
 * Confirmation dialog with OK and Cancel buttons. Both buttons report to the same listener,
 * passing this dialog, the target request code and the button id. In onAttach the listener is
 * taken from the target fragment when one is set, otherwise from the host context; either one must
 * implement OnDialogClickListener.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DiscardDialog extends DialogFragment {

    public static String TAG = "com.facebook.rethinkvision.Bimostitch.DiscardDialog";

    /**
     * Assigned in onAttach, which runs before the dialog is created, so the click handlers can use
     * it.
     */
    public OnDialogClickListener mListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.discard)
                .setMessage(R.string.dialog_discard)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The id is the DialogInterface button constant (BUTTON_POSITIVE here,
                        // BUTTON_NEGATIVE for Cancel). This is how the listener tells the two
                        // choices apart.
                        mListener.onDialogButtonClicked(DiscardDialog.this, getTargetRequestCode(), id);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        mListener.onDialogButtonClicked(DiscardDialog.this, getTargetRequestCode(), id);
                    }
                });
        return builder.show();
    }

    @Override
    public void onAttach(Context context) {  // Check for the implementation of the control interface listener
        super.onAttach(context);
        // A target fragment takes precedence over the hosting activity as the receiver of clicks.
        Fragment targetFragment = getTargetFragment();
        try {
            if (targetFragment != null) {
                mListener = (OnDialogClickListener) targetFragment;
            } else {
                mListener = (OnDialogClickListener) context;
            }
        } catch (ClassCastException e) {
            // Rethrows naming whichever object was tried, so the message shows which class lacks
            // the interface.
            if (targetFragment != null) {
                throw new ClassCastException(targetFragment.toString() + " must implement OnDialogClickListener");
            } else {
                throw new ClassCastException(context.toString() + " must implement OnDialogClickListener");
            }
        }
    }
}
