/*
 * Holds an image and a title for one item, resolved once in the constructor so binding needs no
 * further lookups.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class DynamicViewHolder extends AskPriceViewHolder {

    public ImageView image;
    public PersianTextView title;

    public DynamicViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        image = view.findViewById(R.id.dynamicImg);
        title = view.findViewById(R.id.dynamicTitleTxt);
    }

    /**
     * Clears nothing, so the image and title keep their old content until the next bind.
     */
    @Override
    public void resetViews() {

    }
}
