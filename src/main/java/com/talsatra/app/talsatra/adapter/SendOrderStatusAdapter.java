/*
 * Lists Shipment records with city, send type, formatted price, tracking code and tracking date. A
 * tapped row's shipment id is reported to an OnStatusClickListener. Missing texts are replaced:
 * city and send type show a dash, and the tracking fields show a fixed placeholder text.
 * updateItems swaps the whole list and rebinds every row.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Shipment;
import com.talsatra.app.talsatra.holder.SendOrderStatusViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.List;

public class SendOrderStatusAdapter extends RecyclerView.Adapter<SendOrderStatusViewHolder> {

    private List<Shipment> statuses;
    private Context context;
    private OnStatusClickListener listener;

    public SendOrderStatusAdapter(Context context, List<Shipment> statuses,
                                  OnStatusClickListener listener)
    {
        this.context = context;
        this.statuses = statuses;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // statuses must be non-null, both initially and after updateItems.
        return statuses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final SendOrderStatusViewHolder holder, final int position) {

        Shipment item = statuses.get(position);
        // The listener is reattached on each bind, replacing the one left from the row's previous
        // shipment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the tap happens, not at bind, so a row that moved
                    // after binding still reports its own shipment.
                    listener.onStatusClick(statuses.get(holder.getAdapterPosition()).id);
                }
            }
        });

        // Only null becomes a dash here, so an empty name shows blank. The tracking fields below
        // treat null and empty alike.
        holder.cityText.setText(item.cityName == null ? "-" : item.cityName);
        holder.sendTypeText.setText(item.sendTypeName == null ? "-" : item.sendTypeName);
        holder.priceText.setText(UiHelper.formatPrice(context,item.price,true));
        // A null or empty tracking code, or tracking date, both show the same fixed placeholder
        // text.
        holder.trackingCodeText.setText(item.trackingCode == null
                || item.trackingCode.equals("") ? "(تنظیم نشده)" : item.trackingCode);
        holder.trackingDateText.setText(item.trackingCodeDate == null
                || item.trackingCodeDate.equals("") ? "(تنظیم نشده)" :  item.trackingCodeDate);

    }

    /**
     * Replaces the list reference and reports a full data change, so every visible row is rebound.
     */
    public void updateItems(List<Shipment> statuses) {
        this.statuses = statuses;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SendOrderStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.send_order_status_item,
                parent, false);
        return new SendOrderStatusViewHolder(v);
    }

    public interface OnStatusClickListener {
        /**
         * Receives the id of the tapped Shipment.
         */
        void onStatusClick(int orderId);
    }
}
