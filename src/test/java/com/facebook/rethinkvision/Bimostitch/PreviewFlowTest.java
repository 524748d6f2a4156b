/*
 * Drives the preview flow end to end under Robolectric. The launcher selects a photo album and
 * starts a stitch, the preview activity shows progress while the queued job runs, and the user
 * then steps through, re-stitches or accepts each preview. Each test builds the album in setUp,
 * calls startPreview to reach the preview screen, then runs queued work with Fixtures.runQueued
 * and checks the screen, the queued intents and their BimostitchSettings. A receiver added in
 * startPreview records into seen what the screen showed at each job broadcast, so tests can check
 * the order of events as well as the end state. Any helper that reads preview needs startPreview
 * to have run first.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.facebook.rethinkvision.Bimostitch.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Album folder inside the cache dir; setUp registers its parent folder, so the launcher lists
     * the images written here.
     */
    private final File album = new File(context.getCacheDir(), "photos/Beach");
    /**
     * Events recorded by the progress receiver, as "progress N" or "start, spinner V" where V is
     * the spinner's visibility constant; tests clear it before a job whose events they check.
     */
    private final List<String> seen = new ArrayList<>();
    private BimostitchActivity launcher;
    /**
     * Kept so tests can recreate the preview activity or take it through pause, stop and destroy.
     */
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity preview;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        // Registers the folder that holds the album, so the images written below are what the
        // launcher finds.
        mediastore.MediaStoreStandIn.register(album.getParentFile());
        // Granted so the launcher can read the images without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Three 300x200 images in distinct colours; stitched side by side they give the
        // 900-pixel-wide panorama the tests expect.
        Fixtures.image(album, "a.jpg", 300, 200, Color.RED);
        Fixtures.image(album, "b.jpg", 300, 200, Color.GREEN);
        Fixtures.image(album, "c.jpg", 300, 200, Color.BLUE);
    }

    /** Selects the whole album in the launcher and stitches it, with the preview preference on. */
    private void startPreview() {
        launcher = Robolectric.setupActivity(BimostitchActivity.class);
        idle();
        RecyclerView grid = launcher.findViewById(R.id.grid);
        grid.getChildAt(0).performClick();
        shadowOf(launcher).clickMenuItem(R.id.select_all);
        shadowOf(launcher).clickMenuItem(R.id.stitch);
        // The stitch menu item starts PreviewActivity; that intent is taken from the launcher and
        // replayed into a controller so the tests can drive the preview's lifecycle.
        controller = Robolectric.buildActivity(PreviewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        preview = controller.get();
        // Lets pending main-thread work from the setup finish before the receiver is added and the
        // tests look at the screen.
        idle();

        // Registered after the activity's receiver, so it sees what each broadcast did to the screen.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String[] message = intent.getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE);
                ProgressBar bar = preview.findViewById(R.id.preview_progress_bar);
                // A broadcast with a progress message is checked only while the bar is visible;
                // index 0 is the percent as text, index 1 the status text, and both must already
                // be on screen.
                if (message != null && bar.getVisibility() == View.VISIBLE) {
                    assertEquals(Integer.parseInt(message[0]), bar.getProgress());
                    assertEquals(message[1], ((TextView) preview.findViewById(R.id.preview_progress_text)).getText().toString());
                    seen.add("progress " + message[0]);
                } else if (intent.getBooleanExtra(BimostitchJobService.STITCH_START_FLAG, false)) {
                    seen.add("start, spinner " + preview.findViewById(R.id.circular_progressBar).getVisibility());
                }
            }
        }, new IntentFilter(BimostitchJobService.FOREGROUND_STITCH));
    }

    /**
     * Title of the preview's action bar, such as "Preview 1/2" for the first of two panoramas.
     */
    private String title() {
        return preview.getSupportActionBar().getTitle().toString();
    }

    /**
     * Width in pixels of the bitmap in the preview image view; 900 means the three 300-pixel
     * images, 400 the two 200-pixel ones.
     */
    private int shownWidth() {
        return ((BitmapDrawable) ((MultiTouchImageView) preview.findViewById(R.id.preview)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Clicks and then idles, so work the click posted has run before the next assertion.
     */
    private void click(int id) {
        preview.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the BimostitchSettings carried as a serializable extra under
     * BimostitchSettings.SETTINGS in a queued job intent.
     */
    private BimostitchSettings queuedSettings(Intent work) {
        return (BimostitchSettings) work.getSerializableExtra(BimostitchSettings.SETTINGS);
    }

    @Test
    public void thePreviewJobShowsItsProgressThenThePreviewsToStepThrough() throws Exception {
        // Two 200x400 images added to the three 300x200 ones give a second panorama, 400 pixels
        // wide.
        Fixtures.image(album, "d.jpg", 200, 400, Color.YELLOW);
        Fixtures.image(album, "e.jpg", 200, 400, Color.CYAN);
        startPreview();
        // Done stays hidden until the job has produced the previews.
        assertTrue(preview.findViewById(R.id.doneButton).getVisibility() == View.GONE);
        // A single job covers the whole album and asks to save preview states.
        List<Intent> jobs = Fixtures.runQueued();
        assertEquals(1, jobs.size());
        assertTrue(queuedSettings(jobs.get(0)).save_preview_states);
        assertTrue(seen.contains("progress 100"));

        assertEquals(View.GONE, preview.findViewById(R.id.preview_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.doneButton).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.backButton).getVisibility());
        // The 400-wide panorama is shown first, the 900-wide one second.
        assertEquals("Preview 1/2", title());
        assertEquals(400, shownWidth());

        // Done on a preview before the last moves to the next one and reveals Back.
        click(R.id.doneButton);
        assertEquals("Preview 2/2", title());
        assertEquals(900, shownWidth());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.backButton).getVisibility());
        click(R.id.backButton);
        assertEquals("Preview 1/2", title());

        // Back from the first preview closes the activity.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aRecreatedPreviewShowsTheSamePreviewWithoutANewJob() {
        startPreview();
        Fixtures.runQueued();
        // After recreation the screen shows what the finished job left, without queuing a job;
        // with only a, b and c there is one panorama, 900 wide.
        controller.recreate();
        preview = controller.get();
        assertEquals("Preview 1/1", title());
        assertEquals(900, shownWidth());
        assertTrue(Fixtures.queued().isEmpty());
    }

    @Test
    public void noPanoramaShowsNoMatchAndLeavesTheTitle() throws Exception {
        // Once b and c are deleted, a (300x200), d (200x400) and e (200x300) remain, and the job
        // finds no panorama among them.
        Fixtures.image(album, "d.jpg", 200, 400, Color.YELLOW);
        Fixtures.image(album, "e.jpg", 200, 300, Color.CYAN);
        new File(album, "b.jpg").delete();
        new File(album, "c.jpg").delete();
        startPreview();
        // Read before the job, so the test can check that a no-match result leaves the title as it
        // was.
        String title = title();
        Fixtures.runQueued();
        assertEquals(context.getString(R.string.no_match), ShadowToast.getTextOfLatestToast());
        assertEquals(title, title());
    }

    @Test
    public void quickSettingsApplyReStitchesThatPreviewAndCancelChangesNothing() {
        startPreview();
        Fixtures.runQueued();
        shadowOf(preview).clickMenuItem(R.id.Settings);
        // The Settings item opens QuickSettingsActivity for a result; the same request intent is
        // used to build that activity.
        Intent request = shadowOf(preview).getNextStartedActivityForResult().intent;
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, request).setup().get();
        quick.findViewById(R.id.element_blending).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Toggles auto crop, which the queued settings show as false afterwards.
        quick.findViewById(R.id.element_auto_crop).performClick();
        assertEquals(context.getString(R.string.voronoi_blending_summary),
                ((TextView) quick.findViewById(R.id.element_blending).findViewById(R.id.subtitle)).getText().toString());
        quick.findViewById(R.id.apply).performClick();
        assertTrue(quick.isFinishing());
        // The result is handed back with receiveResult, since the two activities are built
        // separately here.
        shadowOf(preview).receiveResult(request, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        idle();

        // Cleared so the first recorded event belongs to the re-stitch job.
        seen.clear();
        List<Intent> jobs = Fixtures.runQueued();
        assertEquals(1, jobs.size());
        BimostitchSettings settings = queuedSettings(jobs.get(0));
        // The re-stitch targets preview 0, the one on screen, and still saves preview states.
        assertEquals(0, settings.preview_id);
        assertEquals(2, settings.linear_blending_);
        assertFalse(settings.auto_crop);
        assertTrue(settings.save_preview_states);
        // The spinner was already visible when the start broadcast arrived, and is gone once the
        // job has ended.
        assertEquals("start, spinner " + View.VISIBLE, seen.get(0));
        assertEquals(View.GONE, preview.findViewById(R.id.circular_progressBar).getVisibility());

        shadowOf(preview).clickMenuItem(R.id.Settings);
        request = shadowOf(preview).getNextStartedActivityForResult().intent;
        quick = Robolectric.buildActivity(QuickSettingsActivity.class, request).setup().get();
        // The next request carries the applied blending, so the change persisted in the preview's
        // settings.
        assertEquals(2, ((BimostitchSettings) request.getSerializableExtra("settings")).linear_blending_);
        // Cancel returns a result that queues no job.
        quick.findViewById(R.id.cancel).performClick();
        shadowOf(preview).receiveResult(request, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        idle();
        assertTrue(Fixtures.queued().isEmpty());
    }

    @Test
    public void doneOnTheLastPreviewQueuesTheFinalJobsThatTheLauncherOpens() throws Exception {
        Fixtures.image(album, "d.jpg", 200, 400, Color.YELLOW);
        Fixtures.image(album, "e.jpg", 200, 400, Color.CYAN);
        startPreview();
        Fixtures.runQueued();
        // With two previews the first Done moves to the second, and the second Done finishes the
        // activity.
        click(R.id.doneButton);
        click(R.id.doneButton);
        assertTrue(preview.isFinishing());
        controller.pause().stop().destroy();
        // After teardown the temp folder holds two files, matching the two previews.
        File temp = BimostitchActivity.getPrivateStorageDir(context, Constants.TEMP_DIR);
        assertEquals(2, temp.list().length);

        // One final job per preview, both without preview states.
        List<Intent> jobs = Fixtures.runQueued();
        assertEquals(2, jobs.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, queuedSettings(jobs.get(i)).preview_id);
            assertFalse(queuedSettings(jobs.get(i)).save_preview_states);
            // Only the last job carries DELETE_TEMP_FILES, and after both have run the folder is
            // expected to be empty.
            assertEquals(i == 1, jobs.get(i).getBooleanExtra(BimostitchJobService.DELETE_TEMP_FILES, false));
            // The launcher opens ViewerActivity once per finished job, in job order, with the
            // panorama saved under files/Bimostitch.
            Intent viewer = shadowOf(launcher).getNextStartedActivity();
            assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
            File panorama = new File(viewer.getStringExtra(Constants.BIMOSTITCH_PANORAMA_PATHS));
            assertEquals(new File(context.getFilesDir(), "Bimostitch"), panorama.getParentFile());
        }
        assertEquals(0, temp.list().length);
    }

    @Test
    public void theBannerFollowsTheConsentAnswer() {
        startPreview();
        // Before any consent answer the banner has made no ad request.
        assertNull(((AdView) preview.findViewById(R.id.adView)).getLastRequest());

        // A non-personalised answer makes the next preview's banner request carry npa "1", the
        // AdMob adapter's non-personalised flag.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        startPreview();
        assertEquals("1", ((AdView) preview.findViewById(R.id.adView)).getLastRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
