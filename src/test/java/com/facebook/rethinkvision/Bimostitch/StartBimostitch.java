/*
 * Runs the launcher once over a folder of photos named on the command line and records what it
 * shows. It prints the title, the album count and the name and count of each visible cell, then
 * draws the window into a bitmap and writes that bitmap as a PNG.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): the launcher over the photos of -Dimages, its window written to
 * -Dscreenshot as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBimostitch {

    @Test
    public void start() throws Exception {
        // Without -Dimages the property is null, and the File constructor throws
        // NullPointerException.
        MediaStoreStandIn.register(new File(System.getProperty("images")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        BimostitchActivity activity = Robolectric.setupActivity(BimostitchActivity.class);
        // Runs the launcher's pending main-thread work before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.grid);
        System.out.println(activity.getTitle() + ": " + grid.getAdapter().getItemCount() + " albums");
        // getChildCount counts only the cells laid out in the window, which can be fewer than the
        // adapter's album count printed above.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.name)).getText()
                    + ", " + ((TextView) cell.findViewById(R.id.count)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size, and drawing into a Canvas over that
        // bitmap renders the window.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + System.getProperty("screenshot"));
    }
}
