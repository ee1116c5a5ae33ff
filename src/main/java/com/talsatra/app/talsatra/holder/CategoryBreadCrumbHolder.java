package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for one step of the category breadcrumb (holder_category_bread_crumb): the category name
 * and the separator drawn after it.
 */
public class CategoryBreadCrumbHolder extends RecyclerView.ViewHolder {
    public PersianTextView nameText;
    public View separator;

    public CategoryBreadCrumbHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.holder_category_bread_crumb_txt_name);
        separator = itemView.findViewById(R.id.holder_category_bread_crumb_separator);
    }

    /**
     * Clears the click listener and the name, so a recycled step does not open its previous
     * category.
     */
    public void onRecycled() {
        nameText.setOnClickListener(null);
        nameText.setText("");
    }
}
