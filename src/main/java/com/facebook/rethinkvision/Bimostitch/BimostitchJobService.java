/*
 * Runs panorama stitching as queued background work and reports on it through local broadcasts.
 * enqueueWork packs the image paths, settings and a delete flag into an intent. onHandleWork
 * unpacks them, resets the progress weights, sends a start broadcast, then blocks in the native
 * stitch call, which reports back through on_progress and panoramas_recognized. Those callbacks
 * add stage weights to a running percentage and post it, and a final broadcast carries the result
 * strings and the done flag. Every broadcast uses stitchMode as its action, so foreground and
 * background listeners receive separate streams.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

public class BimostitchJobService extends JobIntentService implements BimostitchCallBacks
{
    public static final String ACTION_STITCH = "com.facebook.rethinkvision.Bimostitch.action.STITCH";
    public static final String FOREGROUND_STITCH = "com.facebook.rethinkvision.Bimostitch.action.FOREGROUND_STITCH";
    public static final String BACKGROUND_STITCH = "com.facebook.rethinkvision.Bimostitch.action.BACKGROUND_STITCH";
    public static final String STITCH_START_FLAG = "com.facebook.rethinkvision.Bimostitch.stitch_start";
    public static final String STITCH_DONE_FLAG = "com.facebook.rethinkvision.Bimostitch.stitch_done";
    public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";
    /**
     * Ids of the reporting stage, passed as object_id; PANORAMA_RECOGNIZER is 0.
     */
    static final int BUNDLE_ADJUSTER = 1;
    static final int RENDERER = 2;
    static final int STITCHER_ENGINE = 3;
    /**
     * Message ids, passed as message_id; ON_IMAGE_LOADED is used by both the recognizer and the
     * renderer, so on_progress checks object_id first.
     */
    static final int ON_IMAGE_LOADED = 0;
    static final int ON_FEATURES_DETECTED = 1;
    static final int ON_FEATURES_MATCHED = 3;
    static final int ON_IMAGE_MATCHED = 4;
    static final int ON_IMAGE_RENDERED = 5;
    static final int ON_PARAMETERS_ESTIMATED = 6;
    static final int ON_PANORAMA_CROPPING = 7;
    static final int ON_IMAGE_WARPED = 8;
    public static String CHANNEL_ID = "Bimostitch";
    public static int JOB_ID = 100;
    static final int PANORAMA_RECOGNIZER = 0;
    /**
     * Percentage points each callback adds to progressVal; recognizer weights are set in init, and
     * calibration and renderer weights in panoramas_recognized.
     */
    double on_image_loaded_contribution_;
    double on_features_detected_contribution_;
    double on_features_matched_contribution_;
    double on_image_matched_contribution_;
    double on_image_rendered_contribution_;
    double on_renderer_image_loaded_contribution_;
    double on_cropping_panorama_contribution;
    double on_image_warped_contribution_;
    double on_calibration_contribution_;
    boolean notification_on = true;
    protected int total_cameras_;
    /**
     * Running percentage across the whole job, reset to 0 in init and capped at 100 only when
     * posted.
     */
    double progressVal;
    protected int total_panoramas_ = 0;
    boolean auto_crop;
    boolean stitchingFromSavedState = false;
    int blending;
    /**
     * Action name used for every broadcast of the current job; it is FOREGROUND_STITCH when
     * preview states are saved.
     */
    String stitchMode = BACKGROUND_STITCH;

    public static void enqueueWork(Context context, BimostitchSettings settings,
                                   String[] all_images, boolean delete_temp_files) {

        Intent intent = new Intent(context, BimostitchJobService.class);
        intent.setAction(ACTION_STITCH);
        Bundle b = new Bundle();
        b.putBoolean(DELETE_TEMP_FILES, delete_temp_files);
        b.putStringArray("SELECTED_IMAGES", all_images);
        b.putSerializable(BimostitchSettings.SETTINGS, settings);
        intent.putExtras(b);
        // Queues under JOB_ID, so all stitch requests share one work queue and onHandleWork
        // handles them one at a time.
        enqueueWork(context, BimostitchJobService.class, JOB_ID, intent);
    }


    /**
     * Progress 37.8 with index 1 and total 5 posts "37" and "title 2 of 5". Values above 100 are
     * clamped.
     */
    public  void post(String title, int index, double progress, int total){

        if(progress > 100){
            progress = 100;
        }
        // The action is the current mode, so only receivers registered for that mode get the
        // update.
        Intent intent = new Intent(stitchMode);

        int percentageProgress = (int)progress;
        String strProgress = percentageProgress+"";
        // index is zero-based, hence the +1 in the shown position.
        String strTitle = title + " " + (index+1) + " " + getResources().getString(R.string.of) + " " + total;

        String[] progressMessageEntries = {strProgress, strTitle};
        Bundle b = new Bundle();
        b.putStringArray("progress message", progressMessageEntries);
        intent.putExtras(b);

        LocalBroadcastManager.getInstance(BimostitchJobService.this).sendBroadcast(intent);

    }

    @Override public void onCreate() {

        super.onCreate();

    }

    @Override protected void onHandleWork(@NonNull Intent intent) {
        // Runs on the service's worker thread, so the native call below may block for the whole
        // stitch.
        if (ACTION_STITCH.equals(intent.getAction())) {

            Bundle b = intent.getExtras();

            if(b != null) {

                BimostitchSettings settings = (BimostitchSettings)b.getSerializable(BimostitchSettings.SETTINGS);

                // A preview_id above the default -1 marks a restart from a saved preview, which
                // keeps the temp images and switches panoramas_recognized to render-only weights.
                stitchingFromSavedState = settings.preview_id > -1;

                String[] all_images = b.getStringArray("SELECTED_IMAGES");

                if(!stitchingFromSavedState) {
                    // Clears the temp_img directory before a fresh stitch, passing the selected
                    // images along to the helper.
                    BimostitchActivity.clearDir(this, "temp_img", all_images);
                }

                // Must run before the native call, because recognizer messages start arriving from
                // inside it.
                init(all_images.length);

                boolean delete_temp_files = b.getBoolean(DELETE_TEMP_FILES);
                int origin_preview_resolution = settings.pano_maximum_dimension_;

                // Saving preview states caps the maximum dimension at 1000 for this run; the
                // user's value is put back after stitching.
                if(settings.save_preview_states)
                    settings.pano_maximum_dimension_ = 1000;



                // Without an album name the job ends here with no start or done broadcast and the
                // dimension cap left in place.
                if(settings.album_name_ == null)
                    return;

                notification_on = settings.notification_on;
                auto_crop = settings.auto_crop;
                blending = settings.linear_blending_;


                if(settings.save_preview_states) {
                    stitchMode = FOREGROUND_STITCH;
                }
                else {
                    stitchMode = BACKGROUND_STITCH;
                }

                sendStartStitchFlag();

                // Blocks until stitching ends, while progress callbacks arrive on this object. A
                // null result still leads to a done broadcast, just without result extras.
                String[] results = BimostitchJNIWrapper.stitch(all_images, settings, this);

                settings.pano_maximum_dimension_ = origin_preview_resolution;

                Intent stitchResult = new Intent();
                stitchResult.setAction(stitchMode);

                if(results != null){
                    Bundle output = new Bundle();
                    output.putStringArray("progress reports", results);
                    output.putInt("preview_id", settings.preview_id);
                    // Only camera stitches echo the input image paths in the result.
                    if(settings.stitchingFromCamera)
                        output.putStringArray("SELECTED_IMAGES", all_images);
                    stitchResult.putExtras(output);
                }

                // Set in every outcome that reaches this point, so listeners can end their
                // progress state even when results is null.
                stitchResult.putExtra(STITCH_DONE_FLAG, true);

                stitchResult.putExtra(DELETE_TEMP_FILES, delete_temp_files);

                LocalBroadcastManager.getInstance(BimostitchJobService.this).sendBroadcast(stitchResult);
            }

        }
    }

    public void sendStartStitchFlag(){

        Intent startStitchIntent = new Intent(stitchMode);
        startStitchIntent.putExtra(STITCH_START_FLAG, true);

        LocalBroadcastManager.getInstance(BimostitchJobService.this).sendBroadcast(startStitchIntent);
    }

    public void init(int total_cameras){

        total_cameras_ = total_cameras;
        // Recognizer stages total 40 points spread over the images: with 4 images each load adds
        // 1.25, each detection 2.5, each match 2.5 and each feature match 3.75.
        on_image_loaded_contribution_ = 5.0 / total_cameras_; // must be between 0 and 100
        on_features_detected_contribution_ = 10.0 / total_cameras_;
        on_image_matched_contribution_ = 10.0 / total_cameras_;
        on_features_matched_contribution_ = 15.0 / total_cameras_;
        progressVal = 0;
    }

    @Override
    public void on_progress(int panorama_index, int image_index, int message_id, int object_id) {

        // object_id picks the stage first, since message ids overlap between stages; any other
        // pair posts nothing.
        if(object_id == BUNDLE_ADJUSTER){

            if(message_id == ON_PARAMETERS_ESTIMATED){

                // Calibration posts against the panorama count rather than the image count.
                progressVal = progressVal + on_calibration_contribution_;
                post(getResources().getString(R.string.estimating_parameters),
                        panorama_index,
                        progressVal,
                        total_panoramas_);

            }

        }
        else if(object_id == PANORAMA_RECOGNIZER) {

            if (message_id == ON_IMAGE_LOADED) {

                progressVal = progressVal + on_image_loaded_contribution_;
                post(getResources().getString(R.string.on_image_loaded),
                        image_index,
                        progressVal,
                        total_cameras_);
            } else if (message_id == ON_FEATURES_DETECTED) {


                progressVal = progressVal + on_features_detected_contribution_;
                post(getResources().getString(R.string.extracted_features),
                        image_index,
                        progressVal,
                        total_cameras_);

            } else if (message_id == ON_IMAGE_MATCHED) {

                progressVal = progressVal + on_image_matched_contribution_;

                post(getResources().getString(R.string.matched_image),
                        image_index,
                        progressVal,
                        total_cameras_);

            } else if (message_id == ON_FEATURES_MATCHED) {

                progressVal = progressVal + on_features_matched_contribution_;

                post(getResources().getString(R.string.matched_image),
                        image_index,
                        progressVal,
                        total_cameras_);


            }
        }
        else if(object_id == RENDERER){

            if(message_id == ON_IMAGE_WARPED){

                progressVal = progressVal + on_image_warped_contribution_;

                post(getResources().getString(R.string.rendering_panorama),
                        panorama_index,
                        progressVal,
                        total_panoramas_);

            }
            else if (message_id == ON_IMAGE_LOADED) {

                progressVal = progressVal + on_renderer_image_loaded_contribution_;

                post(getResources().getString(R.string.rendering_panorama),
                        panorama_index,
                        progressVal,
                        total_panoramas_);

            } else if(message_id == ON_IMAGE_RENDERED){

                progressVal = progressVal + on_image_rendered_contribution_;

                post(getResources().getString(R.string.rendering_panorama),
                        panorama_index,
                        progressVal,
                        total_panoramas_);

            }
            else if(message_id == ON_PANORAMA_CROPPING){

                progressVal = progressVal + on_cropping_panorama_contribution;
                post(getResources().getString(R.string.cropping_panorama),
                        panorama_index,
                        progressVal,
                        total_panoramas_);


            }
        }


    }

    /**
     * Sets the remaining stage weights from the image and panorama counts; each divisor is at
     * least 1.
     */
    @Override
    public void panoramas_recognized(int total_images, int total_panorama) {

        // A saved-state restart only renders, so renderer stages share the full 100 points: 25 for
        // loading, then 37.5 each for warping and rendering, or 75 for rendering alone.
        if(stitchingFromSavedState) {


            if(auto_crop)
                on_cropping_panorama_contribution = 0;
            else
                on_cropping_panorama_contribution = 0;

            on_renderer_image_loaded_contribution_ = (25 - on_cropping_panorama_contribution) / Math.max(total_images, 1);

            if(blending == 1 || blending == 2){

                on_image_rendered_contribution_ = 37.5 / Math.max(total_images, 1);

                // Blending mode 1 halves the render step: with 4 images it adds 4.6875 instead of
                // 9.375.
                if(blending == 1)
                    on_image_rendered_contribution_ /= 2;

                on_image_warped_contribution_ = 37.5 / Math.max(total_images, 1);

            }
            else{
                on_image_rendered_contribution_ = 75.0 / Math.max(total_images, 1);
            }


            total_panoramas_ = total_panorama;

        }
        else {

            // A fresh stitch leaves 60 points after the 40 used by recognition: 10 for calibration
            // across panoramas, 5 for loading images to render, and 45 for warping plus rendering.
            if(auto_crop)
                on_cropping_panorama_contribution = 0;
            else
                on_cropping_panorama_contribution = 0;



            // With 2 panoramas each calibration message adds 5 points.
            on_calibration_contribution_ = (10.0 / Math.max(total_panorama, 1)) - on_cropping_panorama_contribution;

            on_renderer_image_loaded_contribution_ = 5.0 / Math.max(total_images, 1);

            if(blending == 1 || blending == 2){

                on_image_rendered_contribution_ = 22.5 / Math.max(total_images, 1);

                if(blending == 1)
                    on_image_rendered_contribution_ /= 2;

                on_image_warped_contribution_ = 22.5 / Math.max(total_images, 1);

            }
            else{
                // Outside blending modes 1 and 2 no warp weight is set here, so the full 45 goes
                // to rendering; with 3 images each render adds 15.
                on_image_rendered_contribution_ = 45.0 / Math.max(total_images, 1);
            }

            total_panoramas_ = total_panorama;

        }
    }
}
