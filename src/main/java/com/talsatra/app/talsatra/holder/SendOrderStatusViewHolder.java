/*
 * Caches the five text views of one shipment row: city, send type, price, tracking code and
 * tracking date. An adapter then writes into these public fields on each bind.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a shipment: city, send type, price, tracking code and tracking date.
 */
public class SendOrderStatusViewHolder extends RecyclerView.ViewHolder {
    public PersianTextView cityText;
    public PersianTextView sendTypeText;
    public PersianTextView priceText;
    public PersianTextView trackingCodeText;
    public PersianTextView trackingDateText;

    public SendOrderStatusViewHolder(View itemView) {
        super(itemView);
        // Lookups happen once per holder, not per bind, so the fields are ready before the first
        // bind call.
        bindViews(itemView);
    }

    /**
     * The ids all share the send_order_status_item prefix, so this holder expects that specific
     * row layout to be inflated.
     */
    private void bindViews(View view) {
        cityText = view.findViewById(R.id.send_order_status_item_txt_city);
        sendTypeText = view.findViewById(R.id.send_order_status_item_txt_send_type);
        priceText = view.findViewById(R.id.send_order_status_item_txt_price);
        trackingCodeText = view.findViewById(R.id.send_order_status_item_txt_tracking_code);
        trackingDateText = view.findViewById(R.id.send_order_status_item_txt_tracking_date);
    }
}
