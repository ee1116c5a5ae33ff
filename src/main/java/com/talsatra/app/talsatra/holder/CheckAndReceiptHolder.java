/*
 * Caches the four text views of one cheque or receipt row, so an adapter can fill amount, date,
 * status and type on each bind without searching the row's view tree again.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a cheque or receipt row: amount, date, status and type.
 */
public class CheckAndReceiptHolder extends RecyclerView.ViewHolder {
    public PersianTextView amountText;
    public PersianTextView dateText;
    public PersianTextView statusText;
    public PersianTextView typeText;

    public CheckAndReceiptHolder(View itemView) {
        super(itemView);
        // Each lookup returns null if the inflated layout lacks that id. The field then stays null
        // until the adapter uses it.
        amountText = itemView.findViewById(R.id.check_and_receipt_item_txt_amount);
        dateText = itemView.findViewById(R.id.check_and_receipt_item_txt_date);
        statusText = itemView.findViewById(R.id.check_and_receipt_item_txt_status);
        typeText = itemView.findViewById(R.id.check_and_receipt_item_txt_type);
    }
}
