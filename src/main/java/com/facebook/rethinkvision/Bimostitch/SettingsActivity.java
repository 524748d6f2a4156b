/*
 * Hosts the settings screen: a toolbar, a menu with analytics and ad-consent entries, and a
 * preference fragment whose summaries show the current value of four stored settings. The
 * analytics dialog switches Firebase analytics collection on or off. The ad entry builds and loads
 * a consent form, which shows itself once loaded and asks for an app restart when closed. The
 * fragment fills its summaries on resume and keeps them current through a shared-preference
 * listener that is registered only between onResume and onPause.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the form built by showAdsConsentForm; the form's loaded callback shows it through this
     * field rather than through a local variable.
     */
    public ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                BimostitchActivity.navigateUpToHome(this);
                return true;
            case R.id.settings_analytics:
                showAnalyticsConsentForm(this);
                return true;
            case R.id.settings_ads:
                showAdsConsentForm();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Offers both personalized and non-personalized options and starts loading before it returns;
     * the form is shown later, in onConsentFormLoaded, not here.
     */
    public ConsentForm build_consent_form(Context context) {

        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy-policy.example/home");
        } catch (MalformedURLException e) {
        }
        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The chosen status and ad-free flag are not used here; the user is only
                        // told by toast to restart the app.
                        Toast.makeText(SettingsActivity.this, "Restart app for changes to take effect.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
        return form;
    }

    /**
     * Nothing is shown at this point; display waits for the asynchronous load started inside
     * build_consent_form.
     */
    public void showAdsConsentForm() {
        consentForm = build_consent_form(this);
    }

    /**
     * Static, so any context can open it; Yes enables collection, No (the neutral button) disables
     * it, and Cancel closes the dialog and leaves the setting unchanged.
     */
    public static void showAnalyticsConsentForm(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Analytics:")
                .setMessage("We need your consent to collect performance information of the app via Google Firebase analytics and crash reporting. The information is necessary for improving app stability.\n\nDo you agree?\n\n")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
                    }
                });

        builder.show();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Each of the four preferences is looked up once by key in onCreate; those keys must match
         * the preferences resource and the keys tested in onSharedPreferenceChanged.
         */
        private ListPreference mListPreferenceBlending;
        private ListPreference mListPreferenceOutput;
        private ListPreference mListPreferenceProjection;
        private EditTextPreference mEditTextPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            mListPreferenceBlending = (ListPreference) findPreference("blendingPreferences");
            mListPreferenceOutput = (ListPreference) findPreference("outputPreferences");
            mEditTextPreference = (EditTextPreference) findPreference("outputAlbumPreferences");
            mListPreferenceProjection = (ListPreference) findPreference("pref_key_projection_surface");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black_translucent_2));

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // A list summary shows the selected entry's label; getEntry is null when the stored
            // value matches no entry, and then a fixed default string is shown instead.
            if (mListPreferenceBlending != null) {
                CharSequence entry = mListPreferenceBlending.getEntry();
                if (entry != null) {
                    mListPreferenceBlending.setSummary(entry.toString());
                } else {
                    mListPreferenceBlending.setSummary(getString(R.string.linear_blending_summary));
                }
            }

            // The text preference shows the stored text itself, or the default directory string
            // when nothing is stored yet.
            if (mEditTextPreference != null) {
                String text = mEditTextPreference.getText();
                if (text != null) {
                    mEditTextPreference.setSummary(text);
                } else {
                    mEditTextPreference.setSummary(getString(R.string.default_directory));
                }
            }

            if (mListPreferenceOutput != null) {
                CharSequence entry = mListPreferenceOutput.getEntry();
                if (entry != null) {
                    mListPreferenceOutput.setSummary(entry.toString());
                } else {
                    mListPreferenceOutput.setSummary(getString(R.string.prefs_summ_output_size));
                }
            }

            if (mListPreferenceProjection != null) {
                CharSequence entry = mListPreferenceProjection.getEntry();
                if (entry != null) {
                    mListPreferenceProjection.setSummary(entry.toString());
                } else {
                    mListPreferenceProjection.setSummary(getString(R.string.spherical_proj_summary));
                }
            }

            // Registered here and unregistered in onPause, so live updates happen only while the
            // fragment is in the foreground. The refresh above covers any change made while it was
            // paused.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Runs after a stored value changes; each branch rereads its preference so the summary
         * shows the new value, and any other key is ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("blendingPreferences")) {
                mListPreferenceBlending.setSummary(mListPreferenceBlending.getEntry().toString());
            } else if (key.equals("outputPreferences")) {
                mListPreferenceOutput.setSummary(mListPreferenceOutput.getEntry().toString());
            } else if (key.equals("outputAlbumPreferences")) {
                mEditTextPreference.setSummary(mEditTextPreference.getText());
            } else if (key.equals("pref_key_projection_surface")) {
                mListPreferenceProjection.setSummary(mListPreferenceProjection.getEntry().toString());
            }
        }
    }
}
