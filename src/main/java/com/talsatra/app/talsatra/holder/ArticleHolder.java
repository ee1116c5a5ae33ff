/*
 * Finds its four views once when created and exposes them as public fields for the adapter to
 * fill; it has no reset step, so whatever a bind leaves unset keeps the previous item's value.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for an article card (article_item): title, plain-text content, date and image.
 */
public class ArticleHolder extends RecyclerView.ViewHolder {
    public PersianTextView titleText;
    public PersianTextView contentText;
    public PersianTextView dateText;
    public ImageView image;

    public ArticleHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.article_item_txt_title);
        contentText = itemView.findViewById(R.id.article_item_txt_content);
        dateText = itemView.findViewById(R.id.article_item_txt_date);
        image = itemView.findViewById(R.id.article_item_img);
    }
}
