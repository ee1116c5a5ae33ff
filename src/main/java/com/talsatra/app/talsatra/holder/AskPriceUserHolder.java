/*
 * Looks up the five views of a user-written message once, holds them in public fields for the
 * adapter, and implements resetViews from AskPriceViewHolder so recycling leaves no listener,
 * avatar or text of the earlier message.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a price request message written by the user: name, date, text, avatar and a file
 * button.
 */
public class AskPriceUserHolder extends AskPriceViewHolder {
    public PersianTextView usernameText;
    public PersianTextView dateText;
    public PersianTextView contentText;
    public ImageView avatarImage;
    public PersianButton fileButton;

    public AskPriceUserHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        usernameText = view.findViewById(R.id.holder_ask_price_user_txt_username);
        dateText = view.findViewById(R.id.holder_ask_price_user_txt_date);
        contentText = view.findViewById(R.id.holder_ask_price_user_txt_content);
        avatarImage = view.findViewById(R.id.holder_ask_price_user_img_avatar);
        fileButton = view.findViewById(R.id.holder_ask_price_user_btn_file);
    }

    @Override
    public void resetViews() {
        // Without this, a recycled row's file button would still act on the earlier message's
        // file.
        fileButton.setOnClickListener(null);

        // Clears the bitmap so the previous sender's avatar does not remain.
        avatarImage.setImageBitmap(null);

        usernameText.setText("");
        dateText.setText("");
        contentText.setText("");
    }
}
