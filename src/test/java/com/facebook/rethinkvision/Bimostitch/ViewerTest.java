/*
 * Checks ViewerActivity, which shows a stitched JPEG flat or, when its XMP carries panorama
 * properties, inside the full panorama, together with the helpers it uses. The image helper writes
 * a red JPEG and splices an XMP APP1 segment with the given properties into it, and open starts
 * the viewer on that file. toggle switches views through the menu and then runs pending
 * main-thread work. SIZES describe an 800x400 panorama in which the 400x200 image is the crop at
 * left 200 and top 100, so only that middle part of the panorama is red.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import static com.facebook.rethinkvision.Bimostitch.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Property names and values in turn; the crop spans x 200 to 600 and y 100 to 300 of the full
     * 800x400.
     */
    private static final String[] SIZES = {Constants.PROPERTY_WIDTH, "800", Constants.PROPERTY_HEIGHT, "400",
            Constants.PROPERTY_CROPPED_WIDTH, "400", Constants.PROPERTY_CROPPED_HEIGHT, "200",
            Constants.PROPERTY_CROPPED_LEFT, "200", Constants.PROPERTY_CROPPED_TOP, "100"};
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ViewerActivity> controller;
    private ViewerActivity viewer;

    @Before
    public void setUp() {
        // The loads run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A red JPEG whose APP1 segment carries these panorama properties, name and value in turn. */
    private String image(String name, int width, int height, String... properties) throws Exception {
        String path = Fixtures.image(context.getCacheDir(), name, width, height, Color.RED);
        if (properties.length > 0) {
            // Registers the GPano prefix so the namespace is written under that prefix.
            XMPMetaFactory.getSchemaRegistry().registerNamespace(Constants.GOOGLE_PANO_NAMESPACE, "GPano");
            XMPMeta meta = XMPMetaFactory.create();
            // The use-viewer flag is set to true on each image that gets properties; the given
            // pairs follow.
            meta.setPropertyBoolean(Constants.GOOGLE_PANO_NAMESPACE, Constants.PROPERTY_USE_VIEWER, true);
            for (int i = 0; i < properties.length; i += 2) {
                meta.setProperty(Constants.GOOGLE_PANO_NAMESPACE, properties[i], properties[i + 1]);
            }
            // Without the packet wrapper the buffer holds just the XMP, which goes straight after
            // the header.
            byte[] packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true));
            // The standard XMP identifier, ending in a zero byte, that marks an APP1 segment as
            // XMP.
            byte[] header = "http://ns.adobe.com/xap/1.0/\0".getBytes("US-ASCII");
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                // The whole file is read first because the writes below overwrite it from offset
                // 2.
                byte[] jpeg = new byte[(int) file.length()];
                file.readFully(jpeg);
                // A JPEG segment length counts its own two bytes plus the payload, here the header
                // and the packet, and must fit in 16 bits.
                int length = 2 + header.length + packet.length;
                // Offset 2 is right after the start-of-image marker, where the new segment goes.
                file.seek(2);
                // APP1 marker, then the length big-endian, high byte first.
                file.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
                file.write(header);
                file.write(packet);
                // The rest of the original file follows, so the file grows by the size of the
                // segment.
                file.write(jpeg, 2, jpeg.length - 2);
            }
        }
        return path;
    }

    private void open(String path) {
        // The viewer takes a single path as a string extra under BIMOSTITCH_PANORAMA_PATHS.
        controller = Robolectric.buildActivity(ViewerActivity.class,
                new Intent().putExtra(Constants.BIMOSTITCH_PANORAMA_PATHS, path)).setup();
        viewer = controller.get();
    }

    private int visibility(int id) {
        return viewer.findViewById(id).getVisibility();
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) viewer.findViewById(id)).getDrawable()).getBitmap();
    }

    private void toggle() {
        shadowOf(viewer).clickMenuItem(R.id.toggle_view);
        // The spinner is visible as soon as the toggle starts a load, before its result is
        // delivered.
        assertEquals(View.VISIBLE, visibility(R.id.viewer_circular_progressbar));
        idle();
    }

    @Test
    public void showsTheImageFlatThenAsAPanoramaAndBack() throws Exception {
        open(image("pano.jpg", 400, 200, SIZES));
        // The flat view comes first, showing the 400-wide file itself.
        assertEquals(View.GONE, visibility(R.id.viewer_circular_progressbar));
        assertEquals(View.VISIBLE, visibility(R.id.image_view));
        assertEquals(View.GONE, visibility(R.id.pano_view));
        assertEquals(400, shown(R.id.image_view).getWidth());

        toggle();
        assertEquals(View.GONE, visibility(R.id.image_view));
        assertEquals(View.VISIBLE, visibility(R.id.pano_view));
        Bitmap pano = shown(R.id.pano_view);
        // The panorama bitmap has the full 800x400 size; (100, 50) lies outside the crop and is
        // black, (400, 200) lies inside it and is red.
        assertEquals(800, pano.getWidth());
        assertEquals(400, pano.getHeight());
        assertEquals(Color.BLACK, pano.getPixel(100, 50));
        assertTrue(Color.red(pano.getPixel(400, 200)) > 200);

        toggle();
        assertEquals(View.VISIBLE, visibility(R.id.image_view));
        assertEquals(View.GONE, visibility(R.id.pano_view));
    }

    @Test
    public void aLoadEndingWhilePausedKeepsTheShownImageAndARecreatedViewerLoadsAgain() throws Exception {
        open(image("pano.jpg", 400, 200, SIZES));
        // A load that finishes while paused leaves the flat bitmap unrecycled, and the panorama
        // view shows once the viewer resumes.
        controller.pause();
        toggle();
        assertFalse(shown(R.id.image_view).isRecycled());
        controller.resume();
        assertEquals(View.VISIBLE, visibility(R.id.pano_view));

        // The recreated viewer starts flat again and reloads the 400-wide image.
        viewer = controller.recreate().get();
        idle();
        assertEquals(400, shown(R.id.image_view).getWidth());
    }

    @Test
    public void withoutPanoramaMetadataTheToggleShowsTheErrorAndKeepsTheFlatView() throws Exception {
        open(image("flat.jpg", 400, 200));
        idle();
        // Each toggle shows the error toast again, two in all, and the flat view stays with no
        // spinner.
        for (int i = 1; i <= 2; i++) {
            toggle();
            assertEquals(i, ShadowToast.shownToastCount());
            assertEquals(context.getString(R.string.vr_viewer_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, visibility(R.id.image_view));
            assertEquals(View.GONE, visibility(R.id.viewer_circular_progressbar));
        }
    }

    @Test
    public void panoramaRules() throws Exception {
        open(image("small.jpg", 1200, 800));
        idle();
        // Dropping the last pair, the crop top, leaves the metadata incomplete, so the panorama
        // viewer is not used.
        String[] partial = java.util.Arrays.copyOf(SIZES, SIZES.length - 2);
        assertFalse(viewer.new PanoMetaData(XmpUtil.extractXMPMeta(image("partial.jpg", 400, 200, partial))).usePanoramaViewer);
        ViewerActivity.PanoMetaData meta = viewer.new PanoMetaData(XmpUtil.extractXMPMeta(image("crop.jpg", 400, 200, SIZES)));
        assertTrue(meta.usePanoramaViewer);
        // A limit of 800 loads the 800-wide panorama; a limit of 200 gives null.
        assertTrue(viewer.loadPano(meta, context.getCacheDir() + "/crop.jpg", 800) != null);
        assertNull(viewer.loadPano(meta, context.getCacheDir() + "/crop.jpg", 200));

        // The 1200x800 file asked for at 500x300 comes back at half size, 600 wide, which still
        // covers the request, and in the requested config.
        Bitmap sampled = BitmapHelper.decodeSampledBitmap(context.getCacheDir() + "/small.jpg", 500, 300, Bitmap.Config.RGB_565);
        assertEquals(600, sampled.getWidth());
        assertEquals(Bitmap.Config.RGB_565, sampled.getConfig());
        // A missing file gives null.
        assertNull(BitmapHelper.decodeSampledBitmap(context.getCacheDir() + "/none.jpg", 10, 10, Bitmap.Config.RGB_565));
    }

    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x, y pair, with ids 0, 1 and so on, each a finger on the touchscreen.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aTouchShowsTheToolbarForFiveSecondsAndTheImagePinchesAndPans() throws Exception {
        open(image("flat.jpg", 400, 200));
        idle();
        // After the first five seconds the toolbar has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(viewer.getSupportActionBar().isShowing());

        View image = viewer.findViewById(R.id.image_view);
        // A touch on the content holder shows the toolbar again, and five more seconds hide it.
        viewer.findViewById(R.id.content_holder).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue(viewer.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(viewer.getSupportActionBar().isShowing());

        float[] before = new float[9];
        ((ImageView) image).getImageMatrix().getValues(before);
        // Moving one finger to (150, 130), 50 right of and 30 below the down at (100, 100), pans
        // the image by the same amounts.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
        float[] after = new float[9];
        ((ImageView) image).getImageMatrix().getValues(after);
        assertEquals(before[Matrix.MTRANS_X] + 50, after[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 30, after[Matrix.MTRANS_Y], 0.01);

        // A second finger goes down at pointer index 1, 200 pixels from the first; moving it out
        // to 320 widens the gap to 300, so the scale grows by more than 1.2.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 220, 200));
        for (int x = 260; x <= 320; x += 20) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 200, x, 200));
        }
        ((ImageView) image).getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.2);
    }
}
