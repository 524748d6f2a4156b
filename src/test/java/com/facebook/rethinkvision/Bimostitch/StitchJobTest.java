/*
 * Runs BimostitchJobService over five generated images and checks its broadcasts, its output files
 * and its progress arithmetic. setUp loads the default preferences, records every local broadcast
 * on the background and foreground stitch actions, and writes three 300x200 and two 200x400
 * images, which stitch into a 900x200 and a 400x400 panorama. stitch enqueues a job, runs it,
 * checks the start, done and action of the recorded broadcasts, and returns the panorama paths.
 * lastProgress then checks the progress messages between start and done. Tests clear broadcasts
 * before a second stitch, because both helpers read from the start of the list.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StitchJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private String[] images;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        // false applies the defaults only where no value is stored yet, so settings built in the
        // tests start from the XML defaults.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(BimostitchJobService.BACKGROUND_STITCH);
        filter.addAction(BimostitchJobService.FOREGROUND_STITCH);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        File dir = new File(context.getCacheDir(), "photos");
        images = new String[]{Fixtures.image(dir, "a.jpg", 300, 200, Color.RED),
                Fixtures.image(dir, "b.jpg", 300, 200, Color.GREEN), Fixtures.image(dir, "c.jpg", 300, 200, Color.BLUE),
                Fixtures.image(dir, "d.jpg", 200, 400, Color.YELLOW), Fixtures.image(dir, "e.jpg", 200, 400, Color.CYAN)};
    }

    private String[] stitch(BimostitchSettings settings, String action) {
        BimostitchJobService.enqueueWork(context, settings, images, false);
        // The work runs only here, so all its broadcasts are recorded before the checks below.
        Fixtures.runQueued();
        // The first broadcast must be the start and the last the done, and all of them must use
        // the action the settings select.
        assertTrue(broadcasts.get(0).getBooleanExtra(BimostitchJobService.STITCH_START_FLAG, false));
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertTrue(done.getBooleanExtra(BimostitchJobService.STITCH_DONE_FLAG, false));
        for (Intent intent : broadcasts) {
            assertEquals(action, intent.getAction());
        }
        // Null when the job found no panorama.
        return done.getStringArrayExtra(Constants.BIMOSTITCH_PANORAMA_PATHS);
    }

    private int lastProgress() {
        int last = 0;
        // Skips the start and done broadcasts; each message between them holds the percent as text
        // at index 0, which must not fall. Returns 0 when no progress arrived.
        for (Intent intent : broadcasts.subList(1, broadcasts.size() - 1)) {
            int progress = Integer.parseInt(intent.getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE)[0]);
            assertTrue(progress >= last);
            last = progress;
        }
        return last;
    }

    private static void assertSize(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, so the size is known without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void backgroundJobSavesEachPanoramaInTheAlbumFolder() throws Exception {
        BimostitchSettings settings = new BimostitchSettings(context);
        // Without preview states the job reports on BACKGROUND_STITCH and writes final panoramas.
        settings.save_preview_states = false;
        String[] paths = stitch(settings, BimostitchJobService.BACKGROUND_STITCH);

        assertEquals(100, lastProgress());
        assertEquals("Loading image 1 of 5", broadcasts.get(1).getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE)[1]);
        assertEquals(2, paths.length);
        File album = new File(context.getFilesDir(), "Bimostitch");
        assertEquals(album, new File(paths[0]).getParentFile());
        // Three 300x200 images side by side give 900x200; two 200x400 give 400x400.
        assertSize(paths[0], 900, 200);
        assertSize(paths[1], 400, 400);
        // The panorama's XMP width property matches the file's 900 pixels.
        assertEquals(900, (int) XmpUtil.extractXMPMeta(paths[0]).getPropertyInteger(Constants.GOOGLE_PANO_NAMESPACE, Constants.PROPERTY_WIDTH));

        broadcasts.clear();
        // A second run writes under a new name and leaves the first file in place.
        assertFalse(stitch(settings, BimostitchJobService.BACKGROUND_STITCH)[0].equals(paths[0]));
        assertTrue(new File(paths[0]).exists());
    }

    @Test
    public void previewJobWritesPreviewsAndAResumedOneRendersOnlyItsPanorama() {
        BimostitchSettings settings = new BimostitchSettings(context);
        // Default settings report on FOREGROUND_STITCH and write numbered previews under this temp
        // path.
        String temp = settings.temp_directory_path_;
        assertArrayEquals(new String[]{temp + "preview_0.jpg", temp + "preview_1.jpg"},
                stitch(settings, BimostitchJobService.FOREGROUND_STITCH));
        assertEquals(100, lastProgress());

        broadcasts.clear();
        // A job for preview 1 renders only that panorama, so its first progress message is already
        // "Rendering panorama 2 of 2".
        settings.preview_id = 1;
        settings.pano_maximum_dimension_ = 200;
        assertArrayEquals(new String[]{temp + "preview_1.jpg"}, stitch(settings, BimostitchJobService.FOREGROUND_STITCH));
        assertEquals(100, lastProgress());
        assertEquals("Rendering panorama 2 of 2", broadcasts.get(1).getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE)[1]);
        // The preview cap of 1000 applies during the job only.
        assertSize(temp + "preview_1.jpg", 400, 400);
        assertEquals(200, settings.pano_maximum_dimension_);
    }

    @Test
    public void noPanoramaEndsWithoutReportsAndNoAlbumSendsNothing() throws Exception {
        // a (300x200), d (200x400) and a new 100x100 f give no panorama: the job still sends start
        // and done, but no paths.
        images = new String[]{images[0], images[3], Fixtures.image(context.getCacheDir(), "f.jpg", 100, 100, Color.BLACK)};
        BimostitchSettings settings = new BimostitchSettings(context);
        assertNull(stitch(settings, BimostitchJobService.FOREGROUND_STITCH));

        broadcasts.clear();
        // With no album name the job sends no broadcast at all.
        settings.album_name_ = null;
        BimostitchJobService.enqueueWork(context, settings, images, false);
        Fixtures.runQueued();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void progressSharesFollowBlendingAndIgnoreUnknownIds() {
        // The service is set up without running a job; init(4) and the fields set below feed the
        // share arithmetic directly.
        BimostitchJobService service = Robolectric.setupService(BimostitchJobService.class);
        service.init(4);
        service.blending = 2;
        // With blending 2, three images and two panoramas give render and warp shares of 7.5 and a
        // calibration share of 5.
        service.panoramas_recognized(3, 2);
        assertEquals(7.5, service.on_image_rendered_contribution_, 1e-9);
        assertEquals(7.5, service.on_image_warped_contribution_, 1e-9);
        assertEquals(5, service.on_calibration_contribution_, 1e-9);

        service.blending = 1;
        service.stitchingFromSavedState = true;
        // With blending 1 from saved state the warp share doubles to 12.5 and the render share
        // falls to 6.25.
        service.panoramas_recognized(3, 2);
        assertEquals(6.25, service.on_image_rendered_contribution_, 1e-9);
        assertEquals(12.5, service.on_image_warped_contribution_, 1e-9);

        // A warped-image report from the renderer adds the 12.5 warp share.
        service.on_progress(0, 0, BimostitchJobService.ON_IMAGE_WARPED, BimostitchJobService.RENDERER);
        assertEquals(12.5, service.progressVal, 1e-9);
        // Id 2 from the recognizer and an image-loaded report from the engine add nothing here, so
        // the total stays at 12.5.
        service.on_progress(0, 0, 2, BimostitchJobService.PANORAMA_RECOGNIZER);
        service.on_progress(0, 0, BimostitchJobService.ON_IMAGE_LOADED, BimostitchJobService.STITCHER_ENGINE);
        assertEquals(12.5, service.progressVal, 1e-9);
    }
}
