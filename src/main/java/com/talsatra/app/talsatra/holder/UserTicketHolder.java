/*
 * Looks up the parts of one user-written ticket message: name, date, content, avatar and an
 * attachment button. Its resetViews override undoes everything a bind may have set, so a recycled
 * message row starts empty.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a ticket message written by the user: name, date, text, avatar and an attachment
 * button.
 */
public class UserTicketHolder extends AskPriceViewHolder {
    public PersianTextView nameText;
    public PersianTextView dateText;
    public PersianTextView contentText;
    public ImageView avatarImage;
    public PersianButton attachmentButton;

    public UserTicketHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        nameText = view.findViewById(R.id.holder_ticket_user_txt_name);
        dateText = view.findViewById(R.id.holder_ticket_user_txt_date);
        contentText = view.findViewById(R.id.holder_ticket_user_txt_content);
        avatarImage = view.findViewById(R.id.holder_ticket_user_img_avatar);
        attachmentButton = view.findViewById(R.id.holder_ticket_user_btn_attachment);
    }

    @Override
    public void resetViews() {
        // The attachment action is removed first, so a reused row cannot open another message's
        // file.
        attachmentButton.setOnClickListener(null);

        // Setting a null bitmap clears the avatar, so the previous author's picture is not shown
        // while the new one loads or when none is set.
        avatarImage.setImageBitmap(null);

        // Texts are emptied rather than left alone, so every field must be refilled on the next
        // bind.
        nameText.setText("");
        dateText.setText("");
        contentText.setText("");
    }
}
