/*
 * Holds the views of one company card (title, address and image), looked up once when the holder
 * is created. resetViews returns them to a blank state so a recycled card shows nothing of its
 * previous company.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class CompanyViewHolder extends AskPriceViewHolder {
    public CardView container;
    public PersianTextView title;
    public PersianTextView address;
    public ImageView image;

    public CompanyViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        container = view.findViewById(R.id.holder_company_cv_container);
        title = view.findViewById(R.id.holder_company_txt_title);
        address = view.findViewById(R.id.holder_company_txt_address);
        image = view.findViewById(R.id.holder_company_img);
    }

    @Override
    public void resetViews() {
        // Dropping the listener keeps a reused card from running the click handler of the row it
        // showed before.
        container.setOnClickListener(null);

        title.setText("");
        address.setText("");
        image.setImageBitmap(null);
    }
}
