/*
 * Lists record file names from a list held by reference. Row taps, share presses and removals go
 * to one FileActionListener. Removal goes through removeItem, which FileSwipeCallback calls on a
 * swipe: the name leaves the list and the row animates out, and only then is the listener asked to
 * delete the file. The listener is called without a null check, so it must be set before any row
 * can be tapped, shared or swiped.
 */
package com.dravenex.dubstepdrumpadsguru.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenex.dubstepdrumpadsguru.R;

import java.util.ArrayList;

/**
 * Rows of the records list: the file name and a share button.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    public interface FileActionListener {
        void deleteFile(int position, String fileName);

        void onItemClick(View view, int position);

        void shareFile(int position, String fileName);
    }

    private final ArrayList<String> fileNames;
    private FileActionListener listener;

    public FileListAdapter(ArrayList<String> fileNames) {
        this.fileNames = fileNames;
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    /** Takes the row away and has the listener delete its file. */
    public void removeItem(int position) {
        // Removing the name first means the list already matches the display when the listener
        // runs; the listener receives the old position and the removed name.
        String fileName = fileNames.remove(position);
        notifyItemRemoved(position);
        listener.deleteFile(position, fileName);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.name.setText(fileNames.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at press time. Example: after a, b, c loses a, the row
                // showing b reports 0, and fileNames.get(0) is b.
                int row = holder.getAdapterPosition();
                listener.shareFile(row, fileNames.get(row));
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final Button share;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.text_view_record_name);
            share = view.findViewById(R.id.button_record_share);
        }
    }
}
