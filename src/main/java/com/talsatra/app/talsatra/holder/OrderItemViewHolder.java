/*
 * Holds the image and seven text fields (title, price, size, count, zink, code and date) of one
 * order item. All are resolved once in the constructor so an adapter can fill them directly.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class OrderItemViewHolder extends AskPriceViewHolder {

    public ImageView image;
    public PersianTextView title;
    public PersianTextView price;
    public PersianTextView size;
    public PersianTextView count;
    public PersianTextView zink;
    public PersianTextView code;
    public PersianTextView date;

    public OrderItemViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    /**
     * Each id must exist in this item's layout. A missing id leaves its field null.
     */
    private void bindViews(View view) {
        image = view.findViewById(R.id.orderImg);
        code = view.findViewById(R.id.orderCodeTxt);
        date = view.findViewById(R.id.orderDateTxt);
        size = view.findViewById(R.id.orderSizeTxt);
        count = view.findViewById(R.id.orderCountTxt);
        price = view.findViewById(R.id.orderPriceTxt);
        zink = view.findViewById(R.id.orderZinkTxt);
        title = view.findViewById(R.id.orderTitleTxt);
    }

    /**
     * Empty, so text and image from the previous item remain until each field is rebound.
     */
    @Override
    public void resetViews() {

    }
}
