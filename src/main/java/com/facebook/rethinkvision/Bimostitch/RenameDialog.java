/*
 * Shows a dialog with one text field, prefilled from the CURRENT_NAME argument, and reports either
 * button press to a listener chosen in onAttach. The receiver then reads the typed text through
 * getNewName, so calls run in this order: onAttach, onCreateDialog, a button callback, getNewName.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

public class RenameDialog extends DialogFragment {

    public static final String CURRENT_NAME = "CURRENT_NAME";

    public static final String TAG = "com.facebook.rethinkvision.Bimostitch.RenameDialog";

    /**
     * Set in onAttach before any dialog exists, so both button callbacks can call it without a
     * null check.
     */
    private OnDialogClickListener mListener;

    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        input = new EditText(getActivity());

        int padding = (int) getActivity().getResources().getDimension(R.dimen.padding);

        Bundle arguments = getArguments();
        if (arguments != null) {
            input.setText(arguments.getString(CURRENT_NAME));
        }

        // Both buttons call the same listener method, and the id is the platform's positive or
        // negative button constant, which is how the receiver tells OK from Cancel.
        builder.setTitle(R.string.rename)
                .setMessage(R.string.dialog_rename)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogButtonClicked(RenameDialog.this, getTargetRequestCode(), id);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogButtonClicked(RenameDialog.this, getTargetRequestCode(), id);
                    }
                });

        AlertDialog dialog = builder.create();
        // The view is set on the built dialog because this overload also takes padding for all
        // four sides.
        dialog.setView(input, padding, padding, padding, padding);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment targetFragment = getTargetFragment();

        // The target fragment wins over the host context; a failed cast is rethrown naming
        // whichever object lacks the interface, so the error shows at attach time.
        try {
            if (targetFragment != null) {
                mListener = (OnDialogClickListener) targetFragment;
            } else {
                mListener = (OnDialogClickListener) context;
            }
        } catch (ClassCastException e1) {
            if (targetFragment != null) {
                throw new ClassCastException(targetFragment.toString() +
                        " must implement OnDialogClickListener");
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement OnDialogClickListener");
            }
        }
    }

    /**
     * Returns null before onCreateDialog has built the field.
     */
    public String getNewName() {
        if (input != null) {
            return input.getText().toString();
        }
        return null;
    }

}
