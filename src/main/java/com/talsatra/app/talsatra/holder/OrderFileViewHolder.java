/*
 * Holds the image and card of one order file, resolved once at construction.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;

public class OrderFileViewHolder extends AskPriceViewHolder {
    public ImageView image;
    public CardView card;

    public OrderFileViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.holder_order_file_img);
        card = view.findViewById(R.id.holder_order_file_cv);
    }

    @Override
    public void resetViews() {
        // Only the click listeners on both views are removed here. The image keeps its picture
        // until it is rebound.
        image.setOnClickListener(null);
        card.setOnClickListener(null);
    }
}
