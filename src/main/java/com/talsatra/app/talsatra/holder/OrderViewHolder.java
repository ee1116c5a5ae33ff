/*
 * Holds the views of one order card (title, date, status and id text, an image, and the card
 * itself), all resolved once in the constructor. resetViews blanks every text and the image and
 * detaches the card's listener, so a recycled card carries nothing over from its previous order.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class OrderViewHolder extends AskPriceViewHolder {
    public PersianTextView title;
    public PersianTextView date;
    public PersianTextView status;
    public PersianTextView id;
    public ImageView image;
    public CardView card;

    public OrderViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.holder_order_img);
        title = view.findViewById(R.id.holder_order_txt_title);
        status = view.findViewById(R.id.holder_order_txt_status);
        date = view.findViewById(R.id.holder_order_txt_date);
        id = view.findViewById(R.id.holder_order_txt_id);
        card = view.findViewById(R.id.holder_order_cv_container);
    }

    @Override
    public void resetViews() {
        // Without this, a reused card would still run the click handler of its previous order.
        card.setOnClickListener(null);

        image.setImageBitmap(null);

        id.setText("");
        date.setText("");
        status.setText("");
        title.setText("");
    }
}
