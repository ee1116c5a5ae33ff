/*
 * Holds the single size title text of one size item, resolved once from the item view.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class SizeViewHolder extends AskPriceViewHolder {

    public PersianTextView sizeTitle;

    public SizeViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        sizeTitle = view.findViewById(R.id.sizeTitleTxt);
    }

    /**
     * Nothing is reset, so the title keeps its text until it is rebound.
     */
    @Override
    public void resetViews() {

    }
}
