package com.facebook.rethinkvision.Bimostitch;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

/** Hosts the dialogs in the tests and keeps the last answer. */
public class DialogHost extends AppCompatActivity implements OnDialogClickListener {
    DialogFragment dialog;
    int requestCode;
    int which = Integer.MIN_VALUE;

    @Override
    public void onDialogButtonClicked(DialogFragment dialogFragment, int requestCode, int which) {
        this.dialog = dialogFragment;
        this.requestCode = requestCode;
        this.which = which;
    }
}
