/*
 * Holds the single title view of one price-request category row, which the binder fills and makes
 * tappable.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for one price request category: its tappable title.
 */
public class SpecialCategoryHolder extends RecyclerView.ViewHolder {
    public PersianTextView title;

    public SpecialCategoryHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.holder_special_category_item_txt_title);
    }
}
