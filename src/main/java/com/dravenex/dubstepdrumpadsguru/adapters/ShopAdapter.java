/*
 * Builds the coin shop list from six parallel arrays indexed by row position. The row count comes
 * from amounts, so every other array needs at least that many entries, or binding that row throws.
 * Each RowHolder finds its six views and attaches its click listener once, when it is created;
 * binding only sets the icon and texts. Clicks go to whichever ItemClickListener is set at click
 * time.
 */
package com.dravenex.dubstepdrumpadsguru.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravenex.dubstepdrumpadsguru.R;

/**
 * The coin shop's rows: each row shows an icon, an amount, a sign, a bonus, a price and a free label,
 * taken from parallel arrays at the same index.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * setImageResource unboxes these Integer values, so a null entry throws when its row binds.
     */
    private final Integer[] icons;
    private final String[] amounts;
    private final String[] signs;
    private final String[] bonuses;
    private final String[] prices;
    private final String[] freeLabels;
    private ItemClickListener itemClickListener;

    public ShopAdapter(Integer[] icons, String[] amounts, String[] signs, String[] bonuses, String[] prices,
                       String[] freeLabels) {
        this.icons = icons;
        this.amounts = amounts;
        this.signs = signs;
        this.bonuses = bonuses;
        this.prices = prices;
        this.freeLabels = freeLabels;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The class is not static, so the click handler reads the adapter's current itemClickListener;
     * setting the listener after rows exist still works.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView amount, sign, bonus, price, free;

        RowHolder(View row) {
            super(row);
            icon = row.findViewById(R.id.shop_item_icon);
            amount = row.findViewById(R.id.shop_item_amount);
            sign = row.findViewById(R.id.shop_item_sign);
            bonus = row.findViewById(R.id.shop_item_bonus);
            price = row.findViewById(R.id.shop_item_price);
            free = row.findViewById(R.id.shop_item_free);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition gives NO_POSITION while a row is being removed or before
                    // the layout updates. Such taps are dropped, as are all taps while no listener
                    // is set.
                    if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Example: row 2 shows icons[2], amounts[2], signs[2], bonuses[2], prices[2] and
        // freeLabels[2].
        holder.icon.setImageResource(icons[position]);
        holder.amount.setText(amounts[position]);
        holder.sign.setText(signs[position]);
        holder.bonus.setText(bonuses[position]);
        holder.price.setText(prices[position]);
        holder.free.setText(freeLabels[position]);
    }

    @Override
    public int getItemCount() {
        return amounts.length;
    }
}
