/*
 * Shared integer codes and string keys used across the app, all compile-time constants. The
 * integers serve as request codes for activity results, dialogs and permission requests; the
 * strings name directories, intent extras, panorama metadata properties and preference entries.
 */
package com.facebook.rethinkvision.Bimostitch;

public class Constants {
    /**
     * These codes are all different from one another (0, 1, 2 and 12 to 20), so a result handler
     * can tell them apart by value alone; any new code must avoid every value already listed here.
     */
    public static final int CAPTURE_IMAGES_FROM_CAMERA = 2;
    public static final int REQUEST_PICK_IMAGES_SAF = 1;
    public static final int REQUEST_PICK_IMAGES = 0;
    public static final int MESSAGE_DIALOG_REQUEST_CODE = 12;
    public static final int RENAME_DIALOG_REQUEST_CODE = 13;
    public static final int DISCARD_DIALOG_REQUEST_CODE = 14;
    public static final int CROP_PANORAMA = 15;
    public static final int EDIT_PANORAMA = 16;
    public static final int SHARE_PANORAMA = 17;
    public static final int SHARE_APP = 18;
    public static final int PERMISSIONS_REQUEST_READ_STORAGE = 19;
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 20;

    /**
     * Directory names are bare relative names, so the caller chooses the parent directory they are
     * resolved against.
     */
    public static final String TEMP_DIR = "temp";
    public static final String FILES_AUTHORITY = "com.facebook.rethinkvision.Bimostitch.provider";

    /**
     * The string values, not the constant names, are what extras and saved entries are keyed by.
     * Renaming a constant is harmless, but changing a value detaches any data stored under the old
     * value.
     */
    public static final String BIMOSTITCH_PROGRESS_MESSAGE = "progress message";
    public static final String BIMOSTITCH_PANORAMA_PATHS = "progress reports";

    public static final String WORK_LOCK_TAG = "MyWakelockTag";
    public static final String TEMP_IMG_DIR = "temp_img";

    /**
     * Property names in the public Google panorama XMP namespace. Together they give the full
     * panorama size, the cropped area's size and its left and top offsets inside it, and whether a
     * panorama viewer should be used.
     */
    public static final String GOOGLE_PANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
    public static final String PROPERTY_USE_VIEWER = "UsePanoramaViewer";
    public static final String PROPERTY_PROJECTION = "ProjectionType";
    public static final String PROPERTY_STITCHER = "StitchingSoftware";
    public static final String PROPERTY_CROPPED_WIDTH = "CroppedAreaImageWidthPixels";
    public static final String PROPERTY_CROPPED_HEIGHT = "CroppedAreaImageHeightPixels";
    public static final String PROPERTY_CROPPED_LEFT = "CroppedAreaLeftPixels";
    public static final String PROPERTY_CROPPED_TOP = "CroppedAreaTopPixels";
    public static final String PROPERTY_WIDTH = "FullPanoWidthPixels";
    public static final String PROPERTY_HEIGHT = "FullPanoHeightPixels";
    public static final String GOOGLE_PHOTOS = "com.google.android.apps.photos";

    /**
     * Keys for passing the selected images, album and preview between screens, and for counters
     * and "don't show again" flags.
     */
    public static final String SELECTED_IMAGES = "SELECTED_IMAGES";
    public static final String SELECTED_ALBUM = "SELECTED_ALBUM";
    public static final String PREVIEW_ID = "preview_id";
    public static final String ADS_COUNTER = "adscounter";
    public static final String ADS_COUNTER_COUNT = "adscount";
    public static final String APP_RATER = "apprater";
    public static final String APP_RATER_DONT_SHOW = "dontshowagain";
    public static final String ANALYTICS = "analytics";
    public static final String ANALYTICS_DONT_SHOW = "analyticsdontshowagain";

    /**
     * Preference keys must match exactly the keys of the settings entries they read, or lookups
     * fall back to defaults.
     */
    public static final String KEY_NOTIFICATION_PREFERENCE = "pref_key_notification_settings";
    public static final String KEY_AUTO_DELETE_PREFERENCE = "pref_key_auto_delete_settings";
    public static final String KEY_PREVIEW_PREFERENCE = "pref_key_preview_settings";
    public static final String KEY_LIST_PREFERENCE_ORIENTATION = "pref_key_autostraighten";
    public static final String KEY_LIST_PREFERENCE_AUTO_CROP = "pref_key_auto_crop";
    public static final String KEY_LIST_PREFERENCE_AUTO_EXPOSURE = "pref_key_auto_exposure";
    public static final String KEY_LIST_PREFERENCE_ANTI_ALIASING = "pref_key_antialiasing";
    public static final String KEY_LIST_PREFERENCE_PROJECTION = "pref_key_projection_surface";
    public static final String KEY_EDIT_TEXT_PREFERENCE = "outputAlbumPreferences";
    public static final String KEY_LIST_PREFERENCE_BLENDING = "blendingPreferences";
    public static final String KEY_LIST_PREFERENCE_OUTPUT = "outputPreferences";
}
