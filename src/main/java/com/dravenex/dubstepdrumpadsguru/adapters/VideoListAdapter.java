/*
 * Shows the title of each YoutubeVideo in a list held by reference. A tap reports the tapped video
 * object, not its index, to the VideoClickListener. The listener is called without a null check,
 * so it has to be set before the first tap.
 */
package com.dravenex.dubstepdrumpadsguru.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.Youtube.YoutubeVideo;

import java.util.List;

/**
 * Rows of the video list, one per video with its title; a tap reports the video.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    public interface VideoClickListener {
        void onVideoClick(YoutubeVideo video);
    }

    /**
     * This is the caller's list, so changes to it need a notify call to show.
     */
    private final List<YoutubeVideo> videos;
    private VideoClickListener listener;

    public VideoListAdapter(List<YoutubeVideo> videos) {
        this.videos = videos;
    }

    public void setListener(VideoClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.title.setText(videos.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video is looked up by the position at tap time, so the tapped row and the
                // reported video agree even after the list has shifted.
                listener.onVideoClick(videos.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_view_video_title);
        }
    }
}
