/*
 * Shows an order's details as read-only rows, with each KeyValue's key in the title view and its
 * value in the value view. The rows have no click handling. The list changes only through
 * setOptions, which rebinds everything.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.KeyValue;
import com.talsatra.app.talsatra.holder.DetailsViewHolder;

import java.util.List;

public class OrderDetailsAdapter extends RecyclerView.Adapter<DetailsViewHolder> {

    /**
     * Held by reference, so outside edits to this list appear only after a notify call such as the
     * one in setOptions.
     */
    private List<KeyValue> options;

    public OrderDetailsAdapter(Context context, List<KeyValue> options) {
        this.options = options;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(final DetailsViewHolder holder, int position) {
        final KeyValue item = options.get(position);
        holder.value.setText(item.value);
        holder.title.setText(item.key);
    }

    public void setOptions(List<KeyValue> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_details_option_item, parent, false);

        return new DetailsViewHolder(itemView);
    }
}
