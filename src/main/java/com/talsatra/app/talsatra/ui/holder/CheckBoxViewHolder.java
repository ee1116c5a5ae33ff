/*
 * Caches the checkbox and title of one option row in a list of choices, for an adapter to bind.
 */
package com.talsatra.app.talsatra.ui.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;

/**
 * Holder for a checkbox row: the checkbox and the option's title.
 */
public class CheckBoxViewHolder extends RecyclerView.ViewHolder {

    public CheckBox checkBox;
    public TextView title;

    public CheckBoxViewHolder(View itemView) {
        super(itemView);
        // Both ids are generic names, so any layout containing these two ids can be used with this
        // holder.
        checkBox = itemView.findViewById(R.id.checkBox);
        title = itemView.findViewById(R.id.title);
    }
}
