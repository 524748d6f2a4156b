package com.facebook.rethinkvision.Bimostitch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that is kept across configuration changes, so the preview callbacks
 * that arrive while PreviewActivity is being recreated wait in its list.
 */
public class RetainFragment extends Fragment {
    private static final String TAG = "RetainFragment";

    public List<Runnable> mPendingPreviewCallbacks = new ArrayList<Runnable>();

    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
