/*
 * Checks that loading BimostitchSettings depends on the preference defaults that the launcher's
 * onCreate writes, and that those defaults give the expected values.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BimostitchSettingsTest {

    /**
     * On a fresh application no defaults have been written, and the load fails with
     * NumberFormatException.
     */
    @Test(expected = NumberFormatException.class)
    public void loadBeforeTheDefaultsAreSetThrows() {
        new BimostitchSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadAfterTheLauncherSetTheDefaultsGivesThePreferencesXml() {
        // Starting the launcher runs its onCreate, which writes the defaults from the preferences
        // XML.
        Context context = Robolectric.setupActivity(BimostitchActivity.class);
        BimostitchSettings settings = new BimostitchSettings(context);

        assertEquals(0, settings.linear_blending_);
        assertEquals(0, settings.projection_surface);
        assertEquals(4000, settings.pano_maximum_dimension_);
        assertEquals("Bimostitch", settings.album_name_);
        assertTrue(settings.save_preview_states && settings.auto_crop && settings.notification_on);
        assertEquals(-1, settings.preview_id);
        // The temp path is the temp folder under the files dir, ending in a slash.
        assertEquals(context.getFilesDir() + "/temp/", settings.temp_directory_path_);
        assertTrue(BimostitchActivity.getPrivateStorageDir(context, "temp").isDirectory());
    }
}
