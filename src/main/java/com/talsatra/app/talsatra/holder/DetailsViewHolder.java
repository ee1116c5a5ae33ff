/*
 * Holds the title and value text pair of one details row, both resolved from the item view at
 * construction.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class DetailsViewHolder extends AskPriceViewHolder {

    public PersianTextView title;
    public PersianTextView value;

    public DetailsViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        title = view.findViewById(R.id.detailsTitle);
        value = view.findViewById(R.id.detailsValue);
    }

    /**
     * Empty, so earlier title and value text stays until the row is rebound.
     */
    @Override
    public void resetViews() {

    }
}
