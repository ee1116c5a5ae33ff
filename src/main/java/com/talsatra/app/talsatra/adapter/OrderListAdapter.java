/*
 * Lists a user's orders as cards showing title, code or id, status name and date. A card also
 * shows a thumbnail of the order's first file when Company settings are available. Settings are
 * loaded once at construction. Clicking a card asks MainActivity to show the order's detail by id,
 * so the context must be a MainActivity.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.OrderViewHolder;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.FactorItemFile;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<OrderViewHolder>
{
    private Context context;
    private List<UserOrder> orders;
    private Company settings;

    public OrderListAdapter(Context context, List<UserOrder> orders)
    {
        this.context = context;
        this.orders = orders;
        this.settings = Company.loadCompany(context);
    }

    @Override
    public int getItemCount()
    {
        return this.orders != null ? this.orders.size() : 0;
    }

    @Override
    public void onViewRecycled(OrderViewHolder holder) {
        super.onViewRecycled(holder);

        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position)
    {
        final UserOrder order = this.orders.get(position);
        holder.title.setText(order.title);
        // An empty code falls back to the numeric id; code must not be null.
        holder.id.setText(order.code.equals("") ? String.valueOf(order.id) : order.code);
        holder.status.setText(order.statusName);
        holder.date.setText(order.orderDatePersian);

        List<FactorItemFile> files = order.files;
        // Only the first file is shown, as a thumbnail. Orders without files show no image.
        if (files != null && files.size() > 0 && settings != null) {
            FactorItemFile file = order.files.get(0);
            // The address is built from the settings' masterDomain over plain http plus the
            // thumbnail path of the file name.
            final String imageUrl = "http://" + this.settings.masterDomain + UiHelper.toThumbnailUrl(file.fileName);
            Picasso.get().load(imageUrl).into(holder.image);
        } else {
            // Holders are reused, so the pending Picasso load is cancelled and the drawable
            // cleared. Otherwise a late load or the previous order's image could appear on an
            // order without files.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).showOrderDetail(order.id);
            }
        });
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.holder_order, parent, false);

        return new OrderViewHolder(view);
    }
}
