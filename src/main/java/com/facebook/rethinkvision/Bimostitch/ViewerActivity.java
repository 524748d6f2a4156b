/*
 * Shows one image file either as a flat zoomable image or, when its XMP metadata describes a
 * panorama, in a VR panorama view, and a menu item switches between the two. Each switch runs a
 * BitmapLoader: its constructor reads the panorama metadata, the background step decodes either
 * the flat image or a full-size panorama canvas with the cropped area drawn at its recorded
 * offset, and the result step swaps the visible view. That swap is deferred through runWhenReady
 * until fragments have resumed. The action bar hides five seconds after the last touch.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

public class ViewerActivity extends AppCompatActivity {

    /**
     * XMP namespace whose properties PanoMetaData reads.
     */
    private static final String PANORAMA_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";

    /**
     * Saved in onSaveInstanceState, so a recreated activity reloads the same file.
     */
    private String path;
    /**
     * Bitmap shown in whichever view is visible; replaced and recycled only in the loader's result
     * step.
     */
    private Bitmap mImage;

    private MultiTouchImageView mImageView;
    private VrPanoramaView mPanoramaView;

    private final Handler mHideHandler = new Handler();
    private ProgressBar circular_bar;
    /**
     * Posted by delayedHide; the handler was created on the main thread, so the action bar is
     * changed there.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionBar();
        }
    };

    /**
     * True from onResumeFragments until onPause; while it is false, runWhenReady holds work back.
     */
    protected Boolean mReady = false;
    /**
     * Only one deferred task is kept, so a later runWhenReady call made while not ready replaces
     * an earlier one.
     */
    private Runnable mPendingRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_viewer);
        Toolbar viewer_toolbar = findViewById(R.id.viewer_toolbar);
        setSupportActionBar(viewer_toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        CustomLayout mContentHolder = findViewById(R.id.content_holder);
        mImageView = findViewById(R.id.image_view);
        mPanoramaView = findViewById(R.id.pano_view);
        circular_bar = findViewById(R.id.viewer_circular_progressbar);

        // Any touch inside the content holder shows the action bar and restarts its five-second
        // hide timer.
        mContentHolder.setOnTouchIntercepted(new CustomLayout.OnTouchIntercepted() {
            @Override
            public void onTouchIntercepted() {
                delayedHide(5000);
            }
        });

        Intent intent = getIntent();

        // On first creation the path comes from the intent, on recreation from saved state; either
        // way the first load starts here. The key must match the one in onSaveInstanceState.
        if (savedInstanceState == null) {
            path = intent.getStringExtra("progress reports");
        } else {
            path = savedInstanceState.getString("progress reports");
        }
        // Starts the first load; whether a flat image or a panorama is decoded depends on which
        // view the layout shows at this point.
        toggleViewer();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("progress reports", this.path);
        super.onSaveInstanceState(savedInstanceState);
    }

    // this is being called by background thread
    public Bitmap loadFlatImage(String flatPath, int size) {
        // If decoding at the requested size runs out of memory, it retries once at a fifth of that
        // size, so 2000 becomes 400; an OutOfMemoryError from the retry is not caught here.
        try {
            return BitmapHelper.decodeSampledBitmap(flatPath, size, size,
                    Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError out_of_memory) {
            int smallerSize = size / 5;
            return BitmapHelper.decodeSampledBitmap(flatPath, smallerSize,
                    smallerSize, Bitmap.Config.RGB_565);
        }
    }

    // this is being called by background thread
    public Bitmap loadPano(final PanoMetaData panoMetaData, String pano_path,
                           int size) {

        // Null here, and every other null below, makes onPostExecute report a load error instead
        // of switching views.
        if (!panoMetaData.usePanoramaViewer) {
            return null;
        }

        try {
            // Shrinks the full panorama so its longer side fits in size, and never goes below 1,
            // so small images are not enlarged; an 8000 by 4000 panorama with size 5000 gives
            // scale 1.6, so a 6000 by 3000 crop is requested at 3750 by 1875.
            float scale = Math
                    .max(Math.max(panoMetaData.panorama_full_width,
                            panoMetaData.panorama_full_height) / ((float) size),
                            1f);

            int cropped_image_height = (int) (panoMetaData.cropped_height / scale);
            int cropped_image_width = (int) (panoMetaData.cropped_width / scale);

            // A crop that would shrink below 150 pixels on either side is rejected.
            if (cropped_image_width < 150 || cropped_image_height < 150)
                return null;

            Bitmap cropped_image = BitmapHelper.decodeSampledBitmap(pano_path,
                    cropped_image_width, cropped_image_height,
                    Bitmap.Config.RGB_565);

            // The scale is recomputed from the width actually decoded, which can differ from the
            // one requested; if the crop above comes back 3000 wide, final_scale is 2, a left
            // offset of 1000 becomes 500, and the canvas is 4000 by 2000.
            float final_scale = panoMetaData.cropped_width
                    / (float) cropped_image.getWidth();

            int croppedLeft = (int) (panoMetaData.croppedLeft / final_scale);
            int croppedTop = (int) (panoMetaData.croppedTop / final_scale);

            // image inserted at the rectangle
            final Bitmap exported_image = Bitmap.createBitmap(
                    (int) (panoMetaData.panorama_full_width / final_scale),
                    (int) (panoMetaData.panorama_full_height / final_scale),
                    Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(exported_image);
            // Drawing the crop at its scaled offset on the full-size canvas restores its place
            // within the whole panorama; the rest of the canvas stays as created.
            canvas.drawBitmap(cropped_image, croppedLeft, croppedTop, null);

            // The crop's pixels now live on the canvas, so its memory is freed before returning.
            cropped_image.recycle();

            return exported_image;
        } catch (OutOfMemoryError | NullPointerException e) {
            return null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(5000);
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }
    }

    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
    }


    /**
     * Removes any pending hide before reposting, so only the most recent call's timer can hide the
     * bar.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        showActionBar();
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.toggle_view) {
            toggleViewer();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void toggleViewer() {
        // A visible progress bar means a load is running, so taps during a load start nothing.
        if (circular_bar.getVisibility() != View.VISIBLE) {
            new BitmapLoader(path).execute();
        }
    }

    @Override
    public void onPause() {
        // While mReady is false after a pause, results that arrive wait in mPendingRunnable until
        // fragments resume.
        mPanoramaView.pauseRendering();
        super.onPause();
        mReady = false;
    }

    @Override
    public void onResume() {
        mPanoramaView.resumeRendering();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mPanoramaView.shutdown();
        super.onDestroy();
    }

    /**
     * onPostExecute already runs on the main thread, so runOnUiThread runs the task at once; while
     * not ready, the task is stored and run from onResumeFragments.
     */
    public void runWhenReady(Runnable runnable) {
        if (mReady) {
            runOnUiThread(runnable);
        } else {
            mPendingRunnable = runnable;
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Readiness is set first, so later tasks run directly; the deferred task is then cleared
        // so it runs only once.
        mReady = true;
        if (mPendingRunnable != null) {
            runOnUiThread(mPendingRunnable);
            mPendingRunnable = null;
        }
    }

    /**
     * Panorama geometry read from XMP: every number starts at -1, and usePanoramaViewer stays true
     * only if the UsePanoramaViewer flag is true and all six size and offset properties exist.
     */
    public class PanoMetaData {

        public int panorama_full_width;
        public int panorama_full_height;
        public int cropped_width;
        public int cropped_height;
        public int croppedLeft;
        public int croppedTop;
        public boolean usePanoramaViewer;

        public PanoMetaData(final XMPMeta xmpMeta) {

            this.panorama_full_width = -1;
            this.panorama_full_height = -1;
            this.cropped_width = -1;
            this.cropped_height = -1;
            this.croppedLeft = -1;
            this.croppedTop = -1;
            this.usePanoramaViewer = false;

            if (xmpMeta == null) return;

            try {
                // check availability of parameters
                if (xmpMeta.doesPropertyExist(
                        PANORAMA_NAMESPACE, "UsePanoramaViewer")) {
                    usePanoramaViewer = xmpMeta.getPropertyBoolean(
                            PANORAMA_NAMESPACE,
                            "UsePanoramaViewer");
                } else {
                    this.usePanoramaViewer = false;
                }

                // A missing property clears the flag, but the remaining lookups still run, so some
                // fields can hold read values even when the panorama view will not be used.
                if (usePanoramaViewer) {
                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE, "FullPanoWidthPixels")) {
                        this.panorama_full_width = xmpMeta.getPropertyInteger(
                                PANORAMA_NAMESPACE, "FullPanoWidthPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }

                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE,
                            "FullPanoHeightPixels")) {
                        this.panorama_full_height = xmpMeta
                                .getPropertyInteger(
                                        PANORAMA_NAMESPACE,
                                        "FullPanoHeightPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }

                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE,
                            "CroppedAreaImageWidthPixels")) {
                        this.cropped_width = xmpMeta.getPropertyInteger(
                                PANORAMA_NAMESPACE,
                                "CroppedAreaImageWidthPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }

                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE,
                            "CroppedAreaImageHeightPixels")) {
                        this.cropped_height = xmpMeta.getPropertyInteger(
                                PANORAMA_NAMESPACE,
                                "CroppedAreaImageHeightPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }

                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE,
                            "CroppedAreaLeftPixels")) {
                        this.croppedLeft = xmpMeta.getPropertyInteger(
                                PANORAMA_NAMESPACE,
                                "CroppedAreaLeftPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }

                    if (xmpMeta.doesPropertyExist(
                            PANORAMA_NAMESPACE,
                            "CroppedAreaTopPixels")) {
                        this.croppedTop = xmpMeta.getPropertyInteger(
                                PANORAMA_NAMESPACE,
                                "CroppedAreaTopPixels");
                    } else {
                        this.usePanoramaViewer = false;
                    }
                }
            } catch (final XMPException e) {
                // A read error or null during lookup turns the panorama path off; values read
                // before it stay set.
                usePanoramaViewer = false;
            } catch (final NullPointerException e) {
                usePanoramaViewer = false;
            }
        }
    }

    private class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {

        private String image_path;
        private PanoMetaData metaData;
        /**
         * Set in onPreExecute, which runs on the main thread before doInBackground, so the
         * background step reads a settled value.
         */
        private boolean flat = true;

        public BitmapLoader(String path) {
            this.image_path = path;

            // The metadata is read in the constructor, so on the thread that creates the task,
            // before any background work starts.
            XMPMeta meta = XmpUtil.extractXMPMeta(path);
            this.metaData = new PanoMetaData(meta);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (flat) {
                // Flat images are requested at 2000 by 2000; panoramas are scaled to fit 5000.
                return loadFlatImage(image_path, 2000);
            } else {
                return loadPano(metaData, image_path, 5000);
            }
        }

        @Override
        protected void onPreExecute() {
            circular_bar.setVisibility(View.VISIBLE);

            // if the pano view is displayed currently, the flat image is loaded
            // so that the view can switch back to the flat view
            flat = (mImageView.getVisibility() != View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // On failure the current view and bitmap are left as they are; only the progress bar
            // is hidden.
            if (image == null) {
                // failed to load the image, so just report in popup
                Toast.makeText(ViewerActivity.this,
                        getResources().getString(R.string.vr_viewer_error),
                        Toast.LENGTH_LONG).show();

                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        circular_bar.setVisibility(View.GONE);
                    }
                });
            } else {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        // The shown bitmap is recycled only now, when the views swap, since a
                        // paused activity still draws it.
                        if (mImage != null) { // existing image
                            mImage.recycle();
                        }
                        mImage = image;

                        circular_bar.setVisibility(View.GONE);

                        // if the flat image view is display (thus user has pressed Pano View menu)
                        // then the flat view has to be hidden and the pano view has to be displayed
                        if (mImageView.getVisibility() == View.VISIBLE) {
                            mImageView.setVisibility(View.GONE);
                            mPanoramaView.setVisibility(View.VISIBLE);

                            // render it
                            VrPanoramaView.Options options = new VrPanoramaView.Options();
                            // Mono input means the bitmap holds one image used for both eyes, not
                            // a stereo pair.
                            options.inputType = VrPanoramaView.Options.TYPE_MONO;

                            mPanoramaView.loadImageFromBitmap(mImage, options);
                        } else {
                            mPanoramaView.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);
                            mImageView.setImageBitmap(mImage);
                        }
                    }
                });
            }
        }
    }
}
