/*
 * Resolves the thumbnail, order code and title views of one send-cart row when the holder is
 * built, so binding only assigns content to these fields.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for an order in a send cart: thumbnail, order code and title.
 */
public class SendCardViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public PersianTextView codeText;
    public PersianTextView titleText;

    public SendCardViewHolder(View itemView) {
        super(itemView);
        // Lookups run only here, so a recycled holder keeps the same view references for every
        // later bind.
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.send_card_item_img);
        codeText = view.findViewById(R.id.send_card_item_txt_code);
        titleText = view.findViewById(R.id.send_card_item_txt_title);
    }
}
