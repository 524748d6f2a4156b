/*
 * Holds the stitching options read from the app's default preferences. It is Serializable so the
 * job service can carry it in an intent bundle, and the native stitcher receives it as an
 * argument.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;

public class BimostitchSettings implements Serializable {

    public String temp_directory_path_;
    public boolean anti_aliasing;
    public boolean auto_straighten_;
    public int linear_blending_;
    public int pano_maximum_dimension_;
    public String album_name_;
    public boolean auto_crop;
    public boolean auto_exposure;
    public int projection_surface;
    public boolean notification_on;
    /**
     * -1 means a fresh stitch; the job service treats any larger value as a restart from a saved
     * preview.
     */
    public int preview_id = -1;
    public boolean save_preview_states;
    public boolean auto_delete = false;
    public boolean stitchingFromCamera;

    static final public String SETTINGS = "settings";

    /**
     * Leaves every field at its Java default apart from preview_id and auto_delete.
     */
    public BimostitchSettings(){

    }
    public BimostitchSettings(Context context)
    {
        load(context);
    }

    public void load(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String blending_string = sharedPref.getString("blendingPreferences", null);
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, so the
        // blending, output and projection preferences must already hold integer strings.
        linear_blending_ = Integer.parseInt(blending_string);

        auto_straighten_ = sharedPref.getBoolean("pref_key_autostraighten", true);
        anti_aliasing = sharedPref.getBoolean("pref_key_antialiasing", true);
        auto_crop = sharedPref.getBoolean("pref_key_auto_crop", true);
        String preview_quality_string = sharedPref.getString("outputPreferences", null);

        pano_maximum_dimension_ = Integer.parseInt(preview_quality_string);
        // Ends with the separator so file names can be appended directly.
        temp_directory_path_ = BimostitchActivity.getPrivateStorageDir(context, "temp").toString()+ File.separator;
        album_name_ = sharedPref.getString("outputAlbumPreferences", null);
        auto_exposure = sharedPref.getBoolean("pref_key_auto_exposure", true);
        String projection_surface_string = sharedPref.getString("pref_key_projection_surface", null);
        projection_surface = Integer.parseInt(projection_surface_string);

        notification_on = sharedPref.getBoolean("pref_key_notification_settings", true);
        save_preview_states = sharedPref.getBoolean("pref_key_preview_settings", false);
        auto_delete = sharedPref.getBoolean("pref_key_auto_delete_settings", false);

        // Cleared on every load, so a camera-driven caller must set it after loading.
        stitchingFromCamera = false;
    }
}
