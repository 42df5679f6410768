/*
 * Turns a swipe on a record row into FileListAdapter.removeItem for that row, which removes the
 * row and has its file deleted.
 */
package com.dravenex.dubstepdrumpadsguru.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row swiped left or right is removed, and its file deleted.
 */
public class FileSwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final FileListAdapter adapter;

    public FileSwipeCallback(FileListAdapter adapter) {
        // No drag directions are allowed; rows can be swiped both left and right.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means rows are never reordered by dragging.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeItem(viewHolder.getAdapterPosition());
    }
}
