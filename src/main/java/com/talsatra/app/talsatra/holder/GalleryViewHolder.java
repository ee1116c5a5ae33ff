/*
 * Holds the image and card of one gallery item, looked up once at construction.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;

public class GalleryViewHolder extends AskPriceViewHolder {

    public ImageView image;
    public CardView card;

    public GalleryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.galleryImg);
        card = view.findViewById(R.id.galleryCard);
    }

    /**
     * No reset, so the image, the card state and any listener set on them carry over when the
     * holder is reused.
     */
    @Override
    public void resetViews() {

    }
}
