/*
 * Drives BimostitchActivity end to end under Robolectric. Images are written as JPEGs into folders
 * under photos, and each folder is listed as one album. The tests check permission handling, album
 * and image listing, selection, back navigation, a full background stitch and the done broadcast.
 * Fixtures.reset in setUp drops receivers and queued work left by earlier tests.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mediastore.MediaStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static com.facebook.rethinkvision.Bimostitch.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File photos = new File(context.getCacheDir(), "photos");
    private BimostitchActivity launcher;
    private RecyclerView grid;

    @Before
    public void setUp() {
        Fixtures.reset();
        // The folders under photos are what the launcher lists as albums here.
        MediaStoreStandIn.register(photos);
        // Granted by default; the first test denies it again to reach the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private void start() {
        launcher = Robolectric.setupActivity(BimostitchActivity.class);
        grid = launcher.findViewById(R.id.grid);
        idle();
    }

    private CursorAdapter adapter() {
        return (CursorAdapter) grid.getAdapter();
    }

    private String text(int cell, int id) {
        return ((TextView) grid.getChildAt(cell).findViewById(id)).getText().toString();
    }

    private void click(int cell) {
        grid.getChildAt(cell).performClick();
        idle();
    }

    @Test
    public void listsTheAlbumsWithTheirCountsOnceItMayReadThem() throws Exception {
        start();
        // With no images yet, the album list is empty.
        assertEquals(0, adapter().getItemCount());

        Fixtures.image(new File(photos, "Beach"), "a.jpg", 30, 20, Color.RED);
        Fixtures.image(new File(photos, "Beach"), "b.jpg", 30, 20, Color.RED);
        Fixtures.image(new File(photos, "Beach"), "c.jpg", 30, 20, Color.RED);
        Fixtures.image(new File(photos, "Hills"), "d.jpg", 30, 20, Color.GREEN);
        // With the permission denied, the launcher asks for it with
        // PERMISSIONS_REQUEST_READ_STORAGE and lists nothing until the granted result is handed in
        // by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        start();
        assertEquals(0, adapter().getItemCount());
        assertEquals(Constants.PERMISSIONS_REQUEST_READ_STORAGE, shadowOf(launcher).getLastRequestedPermission().requestCode);
        launcher.onRequestPermissionsResult(Constants.PERMISSIONS_REQUEST_READ_STORAGE,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Four images in two folders give two albums: Beach with 3 and Hills with 1, the count of
        // 1 using the singular form.
        assertEquals(2, grid.getChildCount());
        assertEquals("Beach", text(0, R.id.name));
        assertEquals("3 photos", text(0, R.id.count));
        assertEquals("Hills", text(1, R.id.name));
        assertEquals("1 photo", text(1, R.id.count));
    }

    @Test
    public void anAlbumListsItsImagesToSelectAndBackReturnsToTheAlbums() throws Exception {
        File beach = new File(photos, "Beach");
        String a = Fixtures.image(beach, "a.jpg", 30, 20, Color.RED);
        String b = Fixtures.image(beach, "b.jpg", 30, 20, Color.RED);
        String c = Fixtures.image(beach, "c.jpg", 30, 20, Color.RED);
        Fixtures.image(new File(photos, "Hills"), "d.jpg", 30, 20, Color.GREEN);
        start();

        // Cell 0 is Beach, the album whose images the next clicks select.
        click(0);
        assertEquals("Beach", launcher.getTitle().toString());
        assertEquals(3, adapter().getItemCount());
        // The album lists c, b, a, so cell 2 is a and cell 0 is c; selections come back in
        // position order, giving {c, a}.
        click(2);
        click(0);
        assertTrue(grid.getChildAt(0).isActivated());
        assertArrayEquals(new String[]{c, a}, adapter().getSelectedImagePaths());
        // Clicking c again deselects it, leaving only a.
        click(0);
        assertArrayEquals(new String[]{a}, adapter().getSelectedImagePaths());
        // Select-all marks every image, giving c, b, a.
        shadowOf(launcher).clickMenuItem(R.id.select_all);
        assertArrayEquals(new String[]{c, b, a}, adapter().getSelectedImagePaths());

        // Back returns to the two albums and the image selections are gone, so
        // getSelectedImagePaths gives null.
        launcher.onBackPressed();
        idle();
        assertEquals(2, adapter().getItemCount());
        assertEquals("Hills", text(1, R.id.name));
        assertNull(adapter().getSelectedImagePaths());
    }

    @Test
    public void stitchingWithoutPreviewOpensTheSavedPanorama() throws Exception {
        Fixtures.image(new File(photos, "Beach"), "a.jpg", 300, 200, Color.RED);
        Fixtures.image(new File(photos, "Beach"), "b.jpg", 300, 200, Color.BLUE);
        start();
        // Preview is turned off after start, since stitch reads the setting only when Stitch is
        // clicked; the job is then queued directly.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Constants.KEY_PREVIEW_PREFERENCE, false).commit();
        click(0);
        // With nothing selected yet, Stitch only shows select_images and queues no work.
        shadowOf(launcher).clickMenuItem(R.id.stitch);
        assertEquals(context.getString(R.string.select_images), ShadowToast.getTextOfLatestToast());
        assertTrue(Fixtures.queued().isEmpty());

        // An array, so the anonymous receiver can count.
        final int[] messages = {0};
        // Registered after the launcher's receiver, it checks that each progress message has
        // already reached the bar and the label.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String[] message = intent.getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE);
                ProgressBar bar = launcher.findViewById(R.id.stitch_progress_bar);
                if (message != null) {
                    assertEquals(View.VISIBLE, bar.getVisibility());
                    assertEquals(Integer.parseInt(message[0]), bar.getProgress());
                    assertEquals(message[1], ((TextView) launcher.findViewById(R.id.stitch_progress_text)).getText().toString());
                    messages[0]++;
                }
            }
        }, new IntentFilter(BimostitchJobService.BACKGROUND_STITCH));
        shadowOf(launcher).clickMenuItem(R.id.select_all);
        shadowOf(launcher).clickMenuItem(R.id.stitch);
        // runQueued runs the one queued job on this thread and delivers its broadcasts. At least
        // one progress message must arrive, and the done broadcast hides the bar.
        assertEquals(1, Fixtures.runQueued().size());
        assertTrue(messages[0] > 0);
        assertEquals(View.GONE, launcher.findViewById(R.id.stitch_progress_bar).getVisibility());

        // The done broadcast opens a viewer for the saved panorama, which lies in the Bimostitch
        // folder under the files dir, the default album name.
        Intent viewer = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File panorama = new File(viewer.getStringExtra(Constants.BIMOSTITCH_PANORAMA_PATHS));
        assertEquals(new File(context.getFilesDir(), "Bimostitch"), panorama.getParentFile());
        assertTrue(panorama.exists());
    }

    @Test
    public void aDoneBroadcastWithDeleteTempFilesClearsTheTempFolder() throws Exception {
        start();
        File temp = BimostitchActivity.getPrivateStorageDir(context, Constants.TEMP_DIR);
        Fixtures.image(temp, "preview_0.jpg", 10, 10, Color.RED);
        // A done broadcast with DELETE_TEMP_FILES and no panorama paths empties the temp folder
        // and shows no_match.
        Intent done = new Intent(BimostitchJobService.BACKGROUND_STITCH);
        done.putExtra(BimostitchJobService.STITCH_DONE_FLAG, true);
        done.putExtra(BimostitchJobService.DELETE_TEMP_FILES, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        idle();

        assertEquals(0, temp.list().length);
        assertEquals(context.getString(R.string.no_match), ShadowToast.getTextOfLatestToast());
    }
}
