/*
 * Holds the content, date and status text and the card of one notification, resolved once at
 * construction. resetViews blanks each text and detaches the card's click listener, so a recycled
 * row starts empty.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class NotificationViewHolder extends AskPriceViewHolder {
    public PersianTextView content;
    public PersianTextView date;
    public PersianTextView status;
    public CardView card;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    /**
     * Lookups run in a different order from the field declarations, which has no effect because
     * each field is assigned on its own.
     */
    private void bindViews(View view) {
        content = view.findViewById(R.id.holder_notification_txt_content);
        status = view.findViewById(R.id.holder_notification_txt_status);
        date = view.findViewById(R.id.holder_notification_txt_date);
        card = view.findViewById(R.id.holder_notification_cv_container);
    }

    @Override
    public void resetViews() {
        card.setOnClickListener(null);

        content.setText("");
        status.setText("");
        date.setText("");
    }
}
