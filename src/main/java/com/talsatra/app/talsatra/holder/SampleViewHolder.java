/*
 * Holds the text views, a layout container and the card of one sample item, resolved once in the
 * constructor for an adapter to fill.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class SampleViewHolder extends AskPriceViewHolder {

    public PersianTextView title;
    public PersianTextView count;
    public PersianTextView size;
    public PersianTextView price;
    public PersianTextView delivery;
    public PersianTextView sizeTitle;
    public LinearLayout sampleHolder;
    public CardView card;

    public SampleViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        // The dynamicTitleTxt and sizeTitleTxt ids are shared with DynamicViewHolder and
        // SizeViewHolder. findViewById searches only this item's view tree, so each holder gets
        // the view from its own layout.
        title = view.findViewById(R.id.dynamicTitleTxt);
        count = view.findViewById(R.id.dynamicCountTxt);
        size = view.findViewById(R.id.dynamicSizeTxt);
        delivery = view.findViewById(R.id.dynamicDeliveryTxt);
        price = view.findViewById(R.id.dynamicPriceTxt);
        sampleHolder = view.findViewById(R.id.sampleHolder);

        sizeTitle = view.findViewById(R.id.sizeTitleTxt);
        card = view.findViewById(R.id.dynamicItemCard);

    }

    @Override
    public void resetViews() {

    }
}
