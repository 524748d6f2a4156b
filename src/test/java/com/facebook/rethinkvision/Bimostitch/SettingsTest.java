/*
 * Checks the settings screen, its menu and AdsManager. openFromTheLauncher stores an output size
 * preference and then opens SettingsActivity through the launcher's menu, so each screen test
 * starts from the launcher as a user would. The first test checks preference summaries and Up
 * navigation, and the second the analytics and ads consent menu items. The third checks that
 * AdsManager instances share one interstitial while each keeps its own non-personalised flag, and
 * how adRequestCounter answers over a run of calls.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static com.facebook.rethinkvision.Bimostitch.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SettingsActivity openFromTheLauncher() {
        BimostitchActivity launcher = Robolectric.setupActivity(BimostitchActivity.class);
        // commit is synchronous, so the value is stored before SettingsActivity reads it; with an
        // output size set, the test expects the fixed prefs_summ_output_size text as the summary
        // rather than the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.KEY_LIST_PREFERENCE_OUTPUT, "3000").commit();
        shadowOf(launcher).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return settings;
    }

    @Test
    public void summariesShowTheValuesAndFollowChangesAndUpReturnsToTheLauncher() {
        SettingsActivity settings = openFromTheLauncher();
        // The preferences live in a PreferenceFragment placed in fragment_container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListPreference blending = (ListPreference) fragment.findPreference(Constants.KEY_LIST_PREFERENCE_BLENDING);
        EditTextPreference album = (EditTextPreference) fragment.findPreference(Constants.KEY_EDIT_TEXT_PREFERENCE);
        assertEquals("Linear blending", blending.getSummary());
        assertEquals("Spherical", fragment.findPreference(Constants.KEY_LIST_PREFERENCE_PROJECTION).getSummary());
        assertEquals("Bimostitch", album.getSummary());
        assertEquals(context.getString(R.string.prefs_summ_output_size),
                fragment.findPreference(Constants.KEY_LIST_PREFERENCE_OUTPUT).getSummary());

        // Changing values updates the summaries at once: blending value "2" shows as Voronoi.
        blending.setValue("2");
        album.setText("Trips");
        assertEquals("Voronoi", blending.getSummary());
        assertEquals("Trips", album.getSummary());

        // Up starts the launcher with FLAG_ACTIVITY_CLEAR_TOP and finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(settings).getNextStartedActivity();
        assertEquals(BimostitchActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theMenuOpensTheAnalyticsAndAdsConsent() {
        SettingsActivity settings = openFromTheLauncher();
        // Neutral is clicked first and positive second, so the loop shows that neutral leaves
        // collection off and positive turns it on.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int button : buttons) {
            shadowOf(settings).clickMenuItem(R.id.settings_analytics);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE,
                    FirebaseAnalytics.getInstance(context).isAnalyticsCollectionEnabled());
        }

        shadowOf(settings).clickMenuItem(R.id.settings_ads);
        idle();
        // The ads item answers with a toast asking for a restart.
        assertEquals("Restart app for changes to take effect.", ShadowToast.getTextOfLatestToast());
    }

    private static String npa(AdRequest request) {
        // Null when the request has no AdMobAdapter extras bundle, which is how a personalised
        // request looks here.
        return request.getNetworkExtrasBundle(AdMobAdapter.class) == null
                ? null : request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void adsManagerSharesOneInterstitialAndItsPersonalisationFlag() {
        AdsManager first = new AdsManager(context, false);
        AdRequest firstRequest = first.getAd().getLastRequest();
        AdsManager second = new AdsManager(context, true);
        // Both managers hold the same interstitial, yet the second made a request of its own on
        // it.
        assertSame(first.getAd(), second.getAd());
        assertNotSame(firstRequest, second.getAd().getLastRequest());
        // The constructor flag sets npa: false leaves it out, true adds "1".
        assertNull(npa(firstRequest));
        assertEquals("1", npa(second.getAd().getLastRequest()));

        AdView banner = new AdView(context, null);
        AdsManager.requestBannerAds(banner, false);
        assertNull(npa(banner.getLastRequest()));
        // A new interstitial request from the first manager uses its own false flag, even though
        // the second asked for non-personalised ads on the same ad.
        first.requestNewInterstitial();
        assertNull(npa(first.getAd().getLastRequest()));

        boolean[] answers = new boolean[4];
        // The counter keeps its state between calls, so these checks depend on their order.
        for (int i = 0; i < 4; i++) {
            answers[i] = AdsManager.adRequestCounter(context, 3);
        }
        // With 3 it answers true only on the third of these four calls.
        assertArrayEquals(new boolean[]{false, false, true, false}, answers);
        // Limits of 1 and 0 answer true, and the call after them with 2 answers false.
        assertTrue(AdsManager.adRequestCounter(context, 1));
        assertTrue(AdsManager.adRequestCounter(context, 0));
        assertFalse(AdsManager.adRequestCounter(context, 2));
    }
}
