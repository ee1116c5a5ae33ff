/*
 * Renders InvoiceOption rows. For each option, optionGroupType decides whether value is shown as
 * an image or as text, and every row also shows the option's name. For an image, Picasso loads a
 * fixed base URL joined with value. Recycled rows pass through the holder's resetViews before they
 * are rebound.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.InvoiceOption;
import com.talsatra.app.talsatra.holder.OrderOptionViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderOptionAdapter extends RecyclerView.Adapter<OrderOptionViewHolder> {

    private Context context;
    private List<InvoiceOption> options;

    public OrderOptionAdapter(Context context, List<InvoiceOption> options) {
        this.context = context;
        this.options = options;

    }

    @Override
    public int getItemCount() {
        // A null options list yields no rows.
        return options != null ? options.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull OrderOptionViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderOptionViewHolder holder, final int position) {

        final InvoiceOption option = options.get(position);

        // Group type 6 treats value as an image path, and types 4 and 5 treat it as display text.
        // Any other type writes neither the image nor the value view. For example, a type 1 option
        // sets only optionName.
        switch (option.optionGroupType) {
            case 6: {
                String fullPath = "https://client.printshop.example/" + option.value;
                Picasso.get().load(fullPath).into(holder.image);
                break;
            }
            case 4:
            case 5:
                holder.optionValue.setText(option.value);
                break;
            default:
        }
        // Runs for every group type, after the switch, so the name is set even when the value is
        // not shown.
        holder.optionName.setText(option.optionName);

    }

    @NonNull
    @Override
    public OrderOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.holder_order_option, parent, false);
        return new OrderOptionViewHolder(v);
    }
}
