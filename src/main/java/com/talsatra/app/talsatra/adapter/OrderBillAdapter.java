/*
 * Shows each UserOrder as a bill row built mainly from its first FactorItem: product name, count,
 * size, price, date, code and an optional thumbnail. Company settings are loaded once in the
 * constructor and supply the domain used for image addresses. Without settings, no image is shown.
 * A click passes the order at the row's current position to an OnOrderClickListener. setOrders
 * swaps the list and redraws every row.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.OrderItemViewHolder;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.FactorItem;
import com.talsatra.app.talsatra.model.FactorItemFile;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderBillAdapter extends RecyclerView.Adapter<OrderItemViewHolder> {

    private List<UserOrder> orders;
    private Context context;
    private OnOrderClickListener listener;
    private final Company settings;

    public OrderBillAdapter(List<UserOrder> orders, Context context, OnOrderClickListener listener){
        this.orders = orders;
        this.context = context;
        this.settings = Company.loadCompany(this.context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.orders.size();
    }

    @Override
    public void onBindViewHolder(final OrderItemViewHolder holder, int position) {

        final UserOrder item = this.orders.get(position);
        // Count, width and height come from the first item only, so each order needs at least one
        // item or get(0) throws.
        FactorItem items = item.items.get(0);
        // A special order shows its title as the product name; other orders use the first item's
        // product name. The text in brackets is the order title in both cases.
        String productName = item.special ? item.title : items.productName;
        String description = item.title;
        int count = items.count;
        double width = items.width;
        double height = items.height;

        StringBuilder zinks = new StringBuilder();
        List<FactorItemFile> files = item.files;
        // The image view is hidden when there is no file or no settings, so the row does not keep
        // an empty image slot.
        if (files != null && files.size() > 0 && settings != null) {
            holder.image.setVisibility(View.VISIBLE);
            FactorItemFile file = item.files.get(0);
            // Combines settings.masterDomain over plain http with the thumbnail path of the first
            // file.
            final String imageUrl = "http://" + this.settings.masterDomain + UiHelper.toThumbnailUrl(file.fileName);
            Picasso.get().load(imageUrl).into(holder.image);
        }
        else{
            holder.image.setVisibility(View.GONE);
        }

        // A special order starts the text with a fixed label, before any zink entries.
        if (item.special){
            zinks.append("سفارش خاص");
        }

        // Each item with a nonzero activeZinkId appends "name(id)" with no separator. For example,
        // items with zink A/5 and B/0 give "A(5)".
        for (int j = 0, leng = item.items.size(); j < leng; j++){
            FactorItem itemZink = item.items.get(j);
            if (itemZink.activeZinkId != 0){
                zinks.append(String.format("%s(%s)", itemZink.zinkName, String.valueOf(itemZink.activeZinkId)));
            }
        }

        // An empty result shows "-".
        holder.zink.setText(zinks.toString().equals("") ? "-" : zinks.toString());
        holder.price.setText(UiHelper.formatPrice(this.context, item.totalPaid, true));
        holder.title.setText(String.format("%s (%s)", productName, description));
        holder.count.setText(String.valueOf(count));
        // If either dimension is 0 the row shows "-". Otherwise each value is formatted by
        // UiHelper.formatDecimal and the two are joined with "*".
        holder.size.setText(width == 0 || height == 0 ? "-" : String.format("%s*%s", UiHelper.formatDecimal(width), UiHelper.formatDecimal(height)));
        holder.date.setText(item.orderDatePersian);
        // An empty code falls back to the numeric id. The code must not be null, since equals is
        // called on it.
        holder.code.setText(item.code.equals("") ? String.valueOf(item.id) : item.code);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is looked up through holder.getAdapterPosition() when the click
                // happens, rather than using the captured item.
                int adapterPosition = holder.getAdapterPosition();
                // Returns without a callback when the holder has no position during a layout
                // change, or when setOrders has since installed a shorter list.
                if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= orders.size()) {
                    return;
                }
                listener.onOrderClick(orders.get(adapterPosition));
            }
        });
    }

    public void setOrders(List<UserOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public OrderItemViewHolder onCreateViewHolder(ViewGroup container, int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.holder_order_bill_item, container, false);

        return new OrderItemViewHolder(v);
    }

    public interface OnOrderClickListener{
        void onOrderClick(UserOrder order);
    }
}
