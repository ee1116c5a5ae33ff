/*
 * Holds the image, the card, and the option name and value labels of one order option, resolved
 * once at construction. resetViews clears the image and both labels and detaches the card's click
 * listener.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class OrderOptionViewHolder extends AskPriceViewHolder {
    public ImageView image;
    public CardView card;
    public PersianTextView optionName;
    public PersianTextView optionValue;

    public OrderOptionViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.holder_order_option_img);
        card = view.findViewById(R.id.holder_order_option_cv);
        optionName = view.findViewById(R.id.holder_order_option_txt_option_name);
        optionValue = view.findViewById(R.id.holder_order_option_txt_option_value);
    }

    @Override
    public void resetViews() {
        image.setImageBitmap(null);

        // Removing the listener keeps a reused card from acting on the option it displayed before.
        card.setOnClickListener(null);
        optionName.setText("");
        optionValue.setText("");
    }
}
