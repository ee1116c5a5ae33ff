/*
 * Resolves the views of one order row that can be ticked for sending, once at creation. The
 * adapter then reads and sets the checkbox state and fills the title, attachment, price and date
 * fields.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for an order ready to send: a tick box, title, attachment, price and date.
 */
public class SendOrderViewHolder extends RecyclerView.ViewHolder {
    public CheckBox checkBox;
    public PersianTextView orderTitle;
    public PersianTextView attachmentText;
    public PersianTextView priceText;
    public PersianTextView dateText;
    /**
     * Typed as a plain View rather than ImageView, so callers can only change View-level state
     * such as visibility without a cast.
     */
    public View attachmentIcon;

    public SendOrderViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        // A recycled holder keeps whatever checked state this box last had, so the binder has to
        // set it explicitly for each row.
        checkBox = view.findViewById(R.id.send_orders_item_checkbox);
        orderTitle = view.findViewById(R.id.send_orders_item_txt_title);
        attachmentText = view.findViewById(R.id.send_orders_item_txt_attachment);
        priceText = view.findViewById(R.id.send_orders_item_txt_price);
        dateText = view.findViewById(R.id.send_orders_item_txt_date);
        attachmentIcon = view.findViewById(R.id.send_orders_item_img_attachment);
    }
}
