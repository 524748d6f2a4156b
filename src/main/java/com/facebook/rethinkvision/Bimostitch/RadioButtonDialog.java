/*
 * Builds a single-choice list dialog entirely from its arguments bundle (items, title, preselected
 * index, request code). It reports the choice to a listener resolved in onAttach: the target
 * fragment if one is set, otherwise the host activity. Picking an item reports the request code
 * and item index, then dismisses. Cancel reports -1 for both.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class RadioButtonDialog extends DialogFragment
{
	public static final String ITEMS = "items";
	public static final String REQUEST_CODE = "request_code";
	public static final String SELECTED_ITEM = "selected_items";
	public static final String TITLE = "title";
	public static final String TAG = "com.facebook.rethinkvision.Bimostitch.RadioButtonDialog";

	/**
	 * Set in onAttach, which runs before onCreateDialog, so the click handlers can call it.
	 */
	public OnDialogClickListener mListener = null;
	public int requestCode = -1;

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle args = getArguments();
		CharSequence items[] = args.getCharSequenceArray(ITEMS);
		// Kept in a field so the item click handler can report which dialog the choice came from.
		requestCode = args.getInt(REQUEST_CODE);
		// The preselected index; if the argument is absent, the first item is selected.
		int selected_item = args.getInt(SELECTED_ITEM);

		builder.setTitle(args.getString(TITLE));
		builder.setSingleChoiceItems(items, selected_item, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// Notify the caller activity (or fragment) if the user made a selection.
				mListener.onDialogButtonClicked(null, requestCode, which);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				// Report the cancellation with an invalid request code.
				mListener.onDialogButtonClicked(RadioButtonDialog.this, -1, -1);
			}
		});

		return builder.create();
	}

	@Override
	public void onAttach (Context context)
	{
		super.onAttach(context);
		Fragment fragment = getTargetFragment();

		try
		{
			// A failed cast is rethrown with a message naming the fragment or context that lacks
			// OnDialogClickListener.
			if (fragment != null)
				mListener = (OnDialogClickListener) fragment;
			else
				mListener = (OnDialogClickListener) context;
		} catch (ClassCastException e)
		{
			if (fragment != null)
				throw new ClassCastException(fragment.toString() + " must implement OnDialogClickListener");
			else
				throw new ClassCastException(context.toString() + " must implement OnDialogClickListener");
		}
	}
}
