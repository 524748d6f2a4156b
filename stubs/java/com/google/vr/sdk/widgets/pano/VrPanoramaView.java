// Stand-in for the GVR panorama widget (a renderer, not served here): it shows the bitmap it is
// given flat, fitted to the view, while it is not paused or shut down.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {
    private Bitmap bitmap;
    private boolean rendering = true;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        this.bitmap = bitmap;
        setImageBitmap(rendering ? bitmap : null);
    }

    public void pauseRendering() {
        rendering = false;
        setImageBitmap(null);
    }

    public void resumeRendering() {
        rendering = true;
        setImageBitmap(bitmap);
    }

    public void shutdown() {
        pauseRendering();
        bitmap = null;
    }

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }
}
