/*
 * Shows each dialog through DialogHost's fragment manager, clicks its buttons or list, and checks
 * what reaches the host's onDialogButtonClicked. The host keeps only the last call, so each test
 * reads it right after one click.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.facebook.rethinkvision.Bimostitch.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private DialogHost host;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(DialogHost.class);
    }

    /**
     * Arguments must be set before show; idling runs the fragment transaction, so the AlertDialog
     * exists when it is fetched.
     */
    private AlertDialog show(DialogFragment dialog, Bundle args) {
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "dialog");
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameReportsOkAndTheTypedName() {
        Bundle args = new Bundle();
        args.putString(RenameDialog.CURRENT_NAME, "old");
        RenameDialog dialog = new RenameDialog();
        AlertDialog alert = show(dialog, args);
        // The text field is the first child of the dialog's custom view container, and it starts
        // out holding CURRENT_NAME.
        EditText input = (EditText) ((ViewGroup) alert.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("old", input.getText().toString());

        input.setText("new name");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertSame(dialog, host.dialog);
        assertEquals(DialogInterface.BUTTON_POSITIVE, host.which);
        // The typed name is read back from the dialog after the click.
        assertEquals("new name", dialog.getNewName());
    }

    @Test
    public void discardReportsCancel() {
        DiscardDialog dialog = new DiscardDialog();
        // DiscardDialog is shown with no arguments at all.
        show(dialog, null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertSame(dialog, host.dialog);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, host.which);
    }

    @Test
    public void radioButtonReportsTheChoiceAndCancelAsMinusOne() {
        Bundle args = new Bundle();
        args.putCharSequenceArray(RadioButtonDialog.ITEMS, new CharSequence[]{"a", "b", "c"});
        args.putInt(RadioButtonDialog.REQUEST_CODE, 7);
        args.putInt(RadioButtonDialog.SELECTED_ITEM, 0);
        AlertDialog alert = show(new RadioButtonDialog(), args);
        // Clicking the third item reports its index, 2, with the REQUEST_CODE from the arguments;
        // the preselected 0 plays no part.
        alert.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(7, host.requestCode);
        assertEquals(2, host.which);

        show(new RadioButtonDialog(), args).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel reports -1 both as which and as request code, not the 7 that was passed in.
        assertEquals(-1, host.requestCode);
        assertEquals(-1, host.which);
    }
}
