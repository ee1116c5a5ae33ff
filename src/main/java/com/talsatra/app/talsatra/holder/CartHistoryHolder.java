/*
 * Finds the six views of a past-cart row once and exposes them as public fields; it extends
 * RecyclerView.ViewHolder directly and has no reset method, so any view a bind leaves untouched,
 * listeners included, keeps the earlier cart's state.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a past cart: title, code, status, date, file image and a detail button.
 */
public class CartHistoryHolder extends RecyclerView.ViewHolder {
    public PersianTextView titleText;
    public PersianTextView codeText;
    public PersianTextView statusText;
    public PersianTextView dateText;
    public ImageView fileImage;
    /**
     * Typed as plain View, so any clickable view in the layout can serve as the detail button.
     */
    public View detailButton;

    public CartHistoryHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        titleText = view.findViewById(R.id.holder_cart_history_txt_title);
        codeText = view.findViewById(R.id.holder_cart_history_txt_code);
        statusText = view.findViewById(R.id.holder_cart_history_txt_status);
        dateText = view.findViewById(R.id.holder_cart_history_txt_date);
        fileImage = view.findViewById(R.id.holder_cart_history_img_file);
        detailButton = view.findViewById(R.id.holder_cart_history_btn_detail);
    }
}
