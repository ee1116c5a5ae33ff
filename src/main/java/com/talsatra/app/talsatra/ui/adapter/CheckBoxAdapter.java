/*
 * Shows product options as checkable rows, taking each row's checked state from a map keyed by
 * option id rather than by position. Tapping a row flips its checkbox and sends the option id and
 * new state to the listener. The adapter never writes that change back into its own map, so later
 * rebinds show only the state last passed in through updateItems.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.ProductOption2;
import com.talsatra.app.talsatra.ui.holder.CheckBoxViewHolder;

import java.util.List;

public class CheckBoxAdapter extends RecyclerView.Adapter<CheckBoxViewHolder> {

    private List<ProductOption2> items;
    private OnCheckChangeListener listener;
    /**
     * Keyed by optionId; an id missing from the array reads as unchecked because
     * SparseBooleanArray.get defaults to false.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public CheckBoxAdapter(List<ProductOption2> items, Context context, OnCheckChangeListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final CheckBoxViewHolder holder, int position) {
        final ProductOption2 option = items.get(position);
        // Set on every bind because a recycled holder still carries the previous row's checkbox
        // state.
        holder.checkBox.setChecked(checkedItems.get(option.optionId));

        // Clicking the row toggles the checkbox and reports the new state
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                // The position is read at click time, not taken from the bind, so the reported id
                // matches the row even after the list has shifted.
                listener.onCheckChanged(items.get(holder.getAdapterPosition()).optionId, holder.checkBox.isChecked());
            }
        });

        holder.title.setText(option.optionName);
    }

    /**
     * Replaces both the list and the state map and rebinds every row; the map is held by
     * reference, so the caller's later edits to it show on the next bind.
     */
    public void updateItems(List<ProductOption2> items, SparseBooleanArray checkedItems) {
        this.items = items;
        this.checkedItems = checkedItems;
        notifyDataSetChanged();
    }

    @Override
    public CheckBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkbox_item, parent, false);

        return new CheckBoxViewHolder(itemView);
    }

    public interface OnCheckChangeListener {
        void onCheckChanged(int optionId, boolean isChecked);
    }
}
