/*
 * Receives stitching progress and the count of recognized panoramas from the native stitcher.
 */
package com.facebook.rethinkvision.Bimostitch;

public interface BimostitchCallBacks {

    public void on_progress(int panorama_index, int image_index, int message_id, int object_id);
    public void panoramas_recognized(int total_images, int total_panorama);
}
