/*
 * Runs the launcher's flow. Once images may be read, it fills one grid adapter with the media
 * store's albums, refills it with the images of a tapped album, and hands the selected paths to
 * PreviewActivity or BimostitchJobService. The album field is the mode switch that binding,
 * clicks, back and select-all all read: null means albums, and a name means that album's images.
 * Job broadcasts come back through the receiver, which drives the progress views, clears temp
 * files and opens one ViewerActivity per panorama.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: lists the photo albums of the media store, then the images of the chosen album,
 * and stitches the selected images, through PreviewActivity or directly in the background. It
 * shows the progress of background jobs and opens each saved panorama in ViewerActivity.
 */
public class BimostitchActivity extends AppCompatActivity {

    /**
     * From API 33 on, images are read under READ_MEDIA_IMAGES, and before that under
     * READ_EXTERNAL_STORAGE; the same constant is both checked and requested, so the two always
     * agree.
     */
    private static final String READ_IMAGES = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * One adapter serves both modes: showAlbums and showAlbum refill it through the static
     * CursorAdapter setters rather than making a new one.
     */
    private GridAdapter adapter;
    /**
     * The name of the album whose images are listed, or null while the albums are listed.
     */
    private String album = null;
    private ProgressBar progress_bar;
    private TextView progress_text;

    /**
     * Every BACKGROUND_STITCH broadcast lands here and is told apart by its extras in this order:
     * start flag, then done flag, then progress message. An intent that carries both flags is
     * handled as a start.
     */
    private final BroadcastReceiver mStitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(BimostitchJobService.STITCH_START_FLAG, false)) {
                progress_bar.setProgress(0);
                progress_bar.setVisibility(View.VISIBLE);
                progress_text.setVisibility(View.VISIBLE);
            } else if (intent.getBooleanExtra(BimostitchJobService.STITCH_DONE_FLAG, false)) {
                progress_bar.setVisibility(View.GONE);
                progress_text.setVisibility(View.GONE);
                // The sender decides whether the temp folder is wiped, and this happens before the
                // paths are checked, so it runs even when no panorama was made.
                if (intent.getBooleanExtra(BimostitchJobService.DELETE_TEMP_FILES, false)) {
                    clearDir(BimostitchActivity.this, Constants.TEMP_DIR);
                }
                String[] paths = intent.getStringArrayExtra(Constants.BIMOSTITCH_PANORAMA_PATHS);
                // A done broadcast without a path array means nothing was stitched: the user gets
                // no_match and no viewer opens.
                if (paths == null) {
                    Toast.makeText(BimostitchActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
                    return;
                }
                // Each path opens its own ViewerActivity and is passed as a single string under
                // the key that carried the whole array, so two panoramas open two viewers.
                for (String path : paths) {
                    Intent viewer = new Intent(BimostitchActivity.this, ViewerActivity.class);
                    viewer.putExtra(Constants.BIMOSTITCH_PANORAMA_PATHS, path);
                    startActivity(viewer);
                }
            } else {
                // A progress message is a pair of strings: the first is decimal integer text for
                // the bar, so "40" sets it to 40, and the second replaces the label. A broadcast
                // with none of the three extras changes nothing.
                String[] message = intent.getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE);
                if (message != null) {
                    progress_bar.setProgress(Integer.parseInt(message[0]));
                    progress_text.setText(message[1]);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BimostitchSettings.load needs these before anything reads the preferences.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progress_bar = findViewById(R.id.stitch_progress_bar);
        progress_text = findViewById(R.id.stitch_progress_text);

        adapter = new GridAdapter(new SparseBooleanArray());
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        // Registered from here until onDestroy, so broadcasts that arrive while PreviewActivity or
        // another screen is in front still update these progress views and can open viewers.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStitchReceiver,
                new IntentFilter(BimostitchJobService.BACKGROUND_STITCH));

        if (ContextCompat.checkSelfPermission(this, READ_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            showAlbums();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{READ_IMAGES},
                    Constants.PERMISSIONS_REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only one permission is requested; a denial or
        // an empty result leaves the grid empty and makes no new request.
        if (requestCode == Constants.PERMISSIONS_REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showAlbums();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStitchReceiver);
        super.onDestroy();
    }

    private void showAlbums() {
        album = null;
        setTitle(R.string.app_name);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, null);
        // The cursor, which may be null, is closed as soon as this returns, so the adapter must
        // copy what it needs from it.
        CursorAdapter.setCursorAlbums(cursor, adapter);
        if (cursor != null) {
            cursor.close();
        }
    }

    private void showAlbum(int position) {
        // photo_albums and bucket_id are read at the same position, so the adapter must keep the
        // two lists aligned; the title becomes the album name.
        album = adapter.photo_albums.get(position);
        setTitle(album);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{adapter.bucket_id.get(position)}, null);
        CursorAdapter.setCursor(cursor, adapter);
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        if (album != null) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stitch:
                stitch();
                return true;
            case R.id.select_all:
                // Select-all acts only on images; in album mode the cells are albums, so the item
                // is consumed and nothing happens.
                if (album != null) {
                    adapter.selectAll();
                }
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void stitch() {
        // A null result means nothing is selected: the user is asked to select images and no
        // stitch starts.
        String[] paths = adapter.getSelectedImagePaths();
        if (paths == null) {
            Toast.makeText(this, R.string.select_images, Toast.LENGTH_SHORT).show();
            return;
        }
        BimostitchSettings settings = new BimostitchSettings(this);
        // Settings are loaded at each stitch, so changes made in SettingsActivity apply to the
        // next run. With preview off, the job is queued at once and reports back through the
        // receiver.
        if (settings.save_preview_states) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra(Constants.SELECTED_IMAGES, paths);
            startActivity(intent);
        } else {
            BimostitchJobService.enqueueWork(this, settings, paths, true);
        }
    }

    /**
     * The folder of that name in the app's private storage, made if missing.
     */
    public static File getPrivateStorageDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static void clearDir(Context context, String name) {
        clearDir(context, name, null);
    }

    /**
     * Deletes the files of the private folder of that name, but for the paths in keep.
     */
    public static void clearDir(Context context, String name, String[] keep) {
        // Matching is by absolute path, so the entries of keep must be absolute; a null or empty
        // keep deletes every entry it can.
        List<String> kept = keep == null ? Arrays.<String>asList() : Arrays.asList(keep);
        File[] files = getPrivateStorageDir(context, name).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are not walked, and File.delete removes a folder only when it is empty.
            if (!kept.contains(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }

    /**
     * Returns to the launcher, closing what is above it, and finishes the caller.
     */
    public static void navigateUpToHome(Activity activity) {
        Intent intent = new Intent(activity, BimostitchActivity.class);
        // CLEAR_TOP finishes the activities above an existing launcher, and SINGLE_TOP hands the
        // intent to that instance instead of recreating it, so its fields keep their values.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Albums show their cover, name and photo count; images show themselves, tinted while selected.
     */
    private class GridAdapter extends CursorAdapter {

        GridAdapter(SparseBooleanArray selections) {
            super(selections);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            Glide.with(BimostitchActivity.this).load(new File((String) getItem(position)))
                    .apply(requestOptions).into((ImageView) view.findViewById(R.id.thumbnail));

            TextView name = view.findViewById(R.id.name);
            TextView count = view.findViewById(R.id.count);
            ((View) name.getParent()).setVisibility(album == null ? View.VISIBLE : View.GONE);
            if (album == null) {
                name.setText(photo_albums.get(position));
                // Counts are keyed by bucket id, not by position; the plural resource gives "1
                // photo" and "3 photos", as the launcher tests check.
                int photos = photo_count.get(bucket_id.get(position));
                count.setText(getResources().getQuantityString(R.plurals.photo_count, photos, photos));
            }
            // Activation mirrors the selection at this position and is set on every bind, since a
            // recycled view keeps the state of its last item.
            view.setActivated(selected(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position and the album mode are read at click time, not captured at
                    // bind, because the holder may since have been bound to another position.
                    int position = holder.getAdapterPosition();
                    if (album == null) {
                        showAlbum(position);
                    } else {
                        toggleSelection(position);
                    }
                }
            });
        }
    }
}
