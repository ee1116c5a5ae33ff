/*
 * Collects six views of a display-only cart row when constructed and keeps them in public fields
 * for the adapter; nothing here handles input or resets state, so it only carries references.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a read-only cart row: image, summary, title, options, amount and count.
 */
public class CartItemHolder extends RecyclerView.ViewHolder {
    public ImageView productImage;
    public PersianTextView summaryText;
    public PersianTextView amountText;
    public PersianTextView countText;
    public PersianTextView titleText;
    public PersianTextView optionsText;

    public CartItemHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        // These ids use the holder_display_cart_item prefix; holder_cart_item belongs to the
        // editable row bound by CartItemHolder2.
        productImage = view.findViewById(R.id.holder_display_cart_item_img);
        summaryText = view.findViewById(R.id.holder_display_cart_item_txt_summary);
        amountText = view.findViewById(R.id.holder_display_cart_item_txt_amount);
        countText = view.findViewById(R.id.holder_display_cart_item_txt_count);
        titleText = view.findViewById(R.id.holder_display_cart_item_txt_title);
        optionsText = view.findViewById(R.id.holder_display_cart_item_txt_options);
    }
}
