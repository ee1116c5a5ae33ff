/*
 * Holds the image, the card and two name labels of one order-detail gallery item, all found once
 * in the constructor. resetViews empties the image and both labels and removes the card's click
 * listener before the holder shows another item.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class OrderDetailGalleryViewHolder extends AskPriceViewHolder {
    public ImageView image;
    public CardView card;
    public PersianTextView productGalleryName;
    public PersianTextView galleryName;

    public OrderDetailGalleryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.holder_order_detail_gallery_img);
        card = view.findViewById(R.id.holder_order_detail_gallery_cv);
        productGalleryName = view.findViewById(R.id.holder_order_detail_gallery_txt_product_gallery_name);
        galleryName = view.findViewById(R.id.holder_order_detail_gallery_txt_gallery_name);
    }

    @Override
    public void resetViews() {
        // A null bitmap removes the picture, so a reused holder shows no image from its previous
        // item.
        image.setImageBitmap(null);
        card.setOnClickListener(null);
        galleryName.setText("");
        productGalleryName.setText("");
    }
}
