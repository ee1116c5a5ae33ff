package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a company answer to a price request: name, date, text, avatar, the request and offer
 * file buttons, the offer line and the accept button.
 */
public class AskPriceAdminHolder extends AskPriceViewHolder {
    public PersianTextView usernameText;
    public PersianTextView dateText;
    public PersianTextView contentText;
    public ImageView avatarImage;
    public PersianButton fileButton;
    public PersianButton suggestionFileButton;
    public PersianTextView suggestionText;
    public PersianButton acceptButton;

    public AskPriceAdminHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        usernameText = view.findViewById(R.id.holder_ask_price_admin_txt_username);
        dateText = view.findViewById(R.id.holder_ask_price_admin_txt_date);
        contentText = view.findViewById(R.id.holder_ask_price_admin_txt_content);
        avatarImage = view.findViewById(R.id.holder_ask_price_admin_img_avatar);
        fileButton = view.findViewById(R.id.holder_ask_price_admin_btn_file);
        suggestionFileButton = view.findViewById(R.id.holder_ask_price_admin_btn_suggestion_file);
        suggestionText = view.findViewById(R.id.holder_ask_price_admin_txt_suggestion);
        acceptButton = view.findViewById(R.id.holder_ask_price_admin_btn_accept);
    }

    /**
     * The adapter hides the offer line and relabels the accept button without undoing either, so
     * both go back to their first state here.
     */
    @Override
    public void resetViews() {
        fileButton.setOnClickListener(null);
        suggestionFileButton.setOnClickListener(null);
        acceptButton.setOnClickListener(null);

        avatarImage.setImageBitmap(null);

        usernameText.setText("");
        dateText.setText("");
        contentText.setText("");
        suggestionText.setText("");
        suggestionText.setVisibility(View.VISIBLE);
        acceptButton.setText(R.string.fin_accept_offer);
    }
}
