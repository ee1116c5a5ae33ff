/*
 * Holds a checkbox, an image and a card for one selectable order-gallery item, each resolved once
 * from the item view.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianCheckbox;

public class OrderGalleryViewHolder extends AskPriceViewHolder {
    public PersianCheckbox checkbox;
    public ImageView image;
    public CardView card;

    public OrderGalleryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        checkbox = view.findViewById(R.id.holder_order_gallery_cb);
        image = view.findViewById(R.id.holder_order_gallery_img);
        card = view.findViewById(R.id.holder_order_gallery_cv);
    }

    /**
     * Resets nothing, so the checkbox keeps its checked state, and any listener from the item it
     * last showed, until the next bind sets them.
     */
    @Override
    public void resetViews() {}
}
