/*
 * Shows one row per preset from four parallel lists read at the same index. The row count comes
 * from keys, so tags, subtitles and images must each hold at least as many entries.
 * onCreateViewHolder inflates row_preset, and ViewHolder looks up its four views once.
 * onBindViewHolder fills those views and shows either the default thumbnail or a Glide load of the
 * image reference. A tap reports the row's current adapter position to the listener, if one is
 * set.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravenex.dubstepdrumpadsguru.R;

import java.util.ArrayList;

/**
 * Rows of the preset list: key, tag, subtitle and image; a tap reports the row.
 */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onPresetRowClick(int position);
    }

    private final Context context;
    /**
     * The caller's list objects are kept by reference, so later changes to them show on screen
     * only after a notify call.
     */
    private final ArrayList<String> keys, tags, images, subtitles;
    private OnItemClickListener listener;

    public PresetAdapter(Context context, ArrayList<String> keys, ArrayList<String> tags, ArrayList<String> images,
                         ArrayList<String> subtitles, ArrayList<Integer> positions) {
        this.context = context;
        this.keys = keys;
        this.tags = tags;
        this.images = images;
        this.subtitles = subtitles;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.key.setText(keys.get(position));
        holder.tag.setText(tags.get(position));
        holder.subtitle.setText(subtitles.get(position));
        // A null or empty image goes straight to the default drawable without Glide; otherwise the
        // default stays as the placeholder until the load finishes.
        if (images.get(position) == null || images.get(position).isEmpty()) {
            holder.image.setImageResource(R.drawable.thumbnail_default);
        } else {
            Glide.with(context).load(images.get(position)).placeholder(R.drawable.thumbnail_default).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, so a row that moved since it was bound
                    // still reports where it is now.
                    listener.onPresetRowClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView key, tag, subtitle;
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            key = view.findViewById(R.id.text_view_preset_key);
            tag = view.findViewById(R.id.text_view_preset_tag);
            subtitle = view.findViewById(R.id.text_view_preset_subtitle);
            image = view.findViewById(R.id.image_view_preset);
        }
    }
}
