package com.talsatra.app.talsatra.holder;

import android.view.View;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for one entry of the home page strip (holder_static_page): a title that carries the
 * expand marker as its end drawable.
 */
public class StaticPageViewHolder extends AskPriceViewHolder {
    public PersianTextView titleText;

    public StaticPageViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.holder_static_page_txt_title);
    }

    /**
     * Clears the click listener and the text, so a recycled entry neither shows nor opens its
     * previous page.
     */
    @Override
    public void resetViews() {
        titleText.setOnClickListener(null);
        titleText.setText("");
    }
}
