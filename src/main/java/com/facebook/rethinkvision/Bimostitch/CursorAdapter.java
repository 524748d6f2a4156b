/*
 * Base RecyclerView adapter that loads MediaStore image rows into parallel lists and tracks which
 * positions are selected. It works either as a flat photo list (newest row first) or as an album
 * list grouped by bucket. Selection state lives in a SparseBooleanArray supplied by the caller, so
 * clearing or toggling here changes the caller's array as well. Subclasses supply view creation
 * and binding.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds only selected positions. Unselected positions are removed rather than stored as false,
     * so size() is the selection count.
     */
    private SparseBooleanArray selectedItems;
    public ArrayList<String> photo_albums;
    public ArrayList<String> cover_id;
    public HashMap<String, Integer> photo_count;
    public ArrayList<String> paths;
    public ArrayList<String> bucket_id;

    /**
     * Drives getItemCount. It is set by the two cursor loaders, not by clear().
     */
    private int item_count = 0;
    RequestOptions requestOptions;

    public CursorAdapter(SparseBooleanArray selections) {
        selectedItems = selections;
        photo_albums = new ArrayList<String>();
        cover_id = new ArrayList<String>();
        photo_count = new HashMap<String, Integer>();
        paths = new ArrayList<String>();
        bucket_id = new ArrayList<String>();
        requestOptions = new RequestOptions();

        requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        requestOptions.skipMemoryCache(false);
    }

    /**
     * Fills paths from the DATA column in reverse row order, so position 0 is the cursor's last
     * row. For example, with 3 rows, positions 0, 1 and 2 hold rows 2, 1 and 0. A null or empty
     * cursor leaves an empty list. Any previous selection is cleared too.
     */
    public static void setCursor(final Cursor cursor, CursorAdapter adapter) {

        if (cursor == null) {
            adapter.item_count = 0;
        } else {
            adapter.item_count = cursor.getCount();
        }
        adapter.clear();

        if (adapter.item_count > 0) {
            for (int index = 0; index < adapter.item_count; index++) {
                cursor.moveToPosition(adapter.item_count - index - 1);
                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                adapter.paths.add(path);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Groups rows by BUCKET_ID. The first row seen for a bucket supplies its display name, cover
     * _ID and path, and later rows only raise its count. For example, rows in buckets A, B, A give
     * albums [A, B] with counts A=2 and B=1, and 2 items. The lists share positions, but
     * photo_count is keyed by bucket id.
     */
    public static void setCursorAlbums(final Cursor cursor, CursorAdapter adapter) {

        int items = 0;
        if (cursor != null) {
            items = cursor.getCount();
        }
        adapter.clear();

        for (int index = 0; index < items; index++) {
            cursor.moveToPosition(index);
            final int name_column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final String bucket_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            if (adapter.photo_count.containsKey(bucket_id) != true) {
                String strFolderName = cursor.getString(name_column);
                adapter.photo_albums.add(strFolderName);
                adapter.cover_id.add(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                adapter.paths.add(path);
                adapter.photo_count.put(bucket_id, 1);
                adapter.bucket_id.add(bucket_id);
            } else {
                adapter.photo_count.put(bucket_id, adapter.photo_count.get(bucket_id) + 1);
            }
        }
        adapter.item_count = adapter.paths.size();
        adapter.notifyDataSetChanged();
    }

    /**
     * Also empties the shared selection array.
     */
    public void clear() {

        photo_albums.clear();
        cover_id.clear();
        photo_count.clear();
        paths.clear();
        bucket_id.clear();
        selectedItems.clear();
    }

    public boolean selected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            // Deleting instead of storing false keeps getSelectedItemCount and keyAt accurate.
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void selectAll() {
        for (int i = this.getItemCount() - 1; i >= 0; --i) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps keys in ascending order, so this is the lowest selected position,
     * or -1 when nothing is selected.
     */
    public int selectedPosition() {
        int selection = -1;
        if (selectedItems.size() > 0) {
            selection = selectedItems.keyAt(0);
        }
        return selection;
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns null, not an empty array, when nothing is selected. Otherwise the paths come out in
     * ascending position order.
     */
    public String[] getSelectedImagePaths() {

        final int count = selectedItems.size();
        String[] paths = null;
        if (count > 0) {
            paths = new String[count];
            for (int item = 0; item < count; ++item) {
                paths[item] = (String) getItem(selectedItems.keyAt(item));
            }
        }
        return paths;
    }

    @Override
    public int getItemCount() {
        return item_count;
    }

    public Object getItem(final int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes when the list is reloaded.
        return i;
    }
}
