/*
 * Lists product options, each with a text input prefilled from a count map keyed by option id, and
 * sends every edit to the listener as the option id plus the raw text. Recycled holders keep their
 * text watchers, so the adapter stores the watcher it attached to each holder and removes it
 * before setting the field's text. This keeps a rebind from stacking watchers or firing callbacks
 * for text the code itself set. updateItems replaces the list and counts and rebinds.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.ProductOption2;
import com.talsatra.app.talsatra.ui.holder.TextFieldViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextFieldAdapter extends RecyclerView.Adapter<TextFieldViewHolder> {

    private List<ProductOption2> items;
    private OnTextChangeListener listener;
    /**
     * Keyed by optionId; an id missing from the array reads as 0 because SparseIntArray.get
     * defaults to 0.
     */
    private SparseIntArray counts = new SparseIntArray();
    /**
     * Holds the watcher currently attached to each holder, so the next bind of that holder can
     * detach it.
     */
    private final Map<TextFieldViewHolder, TextWatcher> watchers = new HashMap<>();

    public TextFieldAdapter(Context context, List<ProductOption2> items, OnTextChangeListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final TextFieldViewHolder holder, int position) {
        final ProductOption2 option = items.get(position);
        holder.title.setText(option.optionName);

        // A zero count is shown as an empty field
        String count = String.valueOf(counts.get(option.optionId));
        // Detaching before setText matters: otherwise the prefilled value would reach the listener
        // as if the user had typed it.
        TextWatcher previous = watchers.remove(holder);
        if (previous != null) {
            holder.input.removeTextChangedListener(previous);
        }
        holder.input.setText(count.equals("0") ? "" : count);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // The position is read at edit time, so the id matches the row shown; the full
                    // text is sent, including an empty string when the field is cleared.
                    listener.onTextChanged2(items.get(holder.getAdapterPosition()).optionId, s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Attached only after setText, so only later edits trigger it.
        holder.input.addTextChangedListener(watcher);
        watchers.put(holder, watcher);
    }

    /**
     * Replaces the list and the count map wholesale; the map is held by reference and read again
     * on each bind.
     */
    public void updateItems(List<ProductOption2> items, SparseIntArray counts){
        this.items = items;
        this.counts = counts;
        notifyDataSetChanged();
    }

    @Override
    public TextFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_field_item, parent, false);

        return new TextFieldViewHolder(itemView);
    }


    public interface OnTextChangeListener {
        void onTextChanged2(int optionId, String text);
    }
}
