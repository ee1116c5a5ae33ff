/*
 * Lists UserOrder rows with checkboxes for choosing orders to send. The checked state lives in a
 * SparseBooleanArray keyed by order id, which the caller supplies and this adapter writes to.
 * Because of that, a selection outlasts scrolling and list swaps through updateItems. A tap on a
 * row toggles its box and reports the new state through onItemChecked. A tap on the title or the
 * attachment icon hands the whole order to onItemClick.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.holder.SendOrderViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.List;

public class SendOrdersAdapter extends RecyclerView.Adapter<SendOrderViewHolder> {

    private List<UserOrder> orders;
    /**
     * Shared with the caller and keyed by order id rather than position, so a reordered or
     * replaced list keeps each order's check.
     */
    private SparseBooleanArray selectedStates;
    private Context context;
    private OnOrderSelectionListener listener;

    public SendOrdersAdapter(Context context, SparseBooleanArray selectedStates,
                             List<UserOrder> orders, OnOrderSelectionListener listener)
    {
        this.context = context;
        this.orders = orders;
        this.listener = listener;
        this.selectedStates = selectedStates;
    }

    /**
     * The returned listener is bound to one order object, so a later tap reports the order
     * captured when it was created. The listener field is not null-checked here.
     */
    private View.OnClickListener createClickListener(final UserOrder order) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(order);
            }
        };
    }

    /**
     * Only the first attachment is checked. files must not be null.
     */
    private boolean hasAttachment(UserOrder order) {
        return order.files.size() > 0
                && order.files.get(0).fileName != null
                && !order.files.get(0).fileName.equals("");
    }

    @Override
    public int getItemCount() {
        // orders must be non-null, both initially and after updateItems.
        return orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final SendOrderViewHolder holder, final int position) {

        UserOrder item = orders.get(position);
        // Orders missing from the map show as unchecked.
        holder.checkBox.setChecked(selectedStates.get(item.id, false));
        // An empty title falls back to the order id, so id 57 shows as "57". title must not be
        // null, because equals is called on it.
        holder.orderTitle.setText(item.title.equals("") ?
                String.valueOf(item.id) :
                item.title);
        // Shows the first file's name when hasAttachment passes, and a fixed placeholder text
        // otherwise.
        holder.attachmentText.setText(hasAttachment(item) ?
                item.files.get(0).fileName : "(تنظیم نشده)");
        holder.priceText.setText(UiHelper.formatPrice(context,item.totalPaid,true));

        holder.dateText.setText(item.orderDatePersian);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // Ignores the tap while the row has no adapter position, or once the list has
                // shrunk below that position, so no out-of-range index is read.
                if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= orders.size()) {
                    return;
                }
                // The box is toggled first, so both the listener and the map receive the new
                // state. An unchecked row therefore reports true. The listener is called before
                // the map is updated.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                listener.onItemChecked(orders.get(adapterPosition).id, holder.checkBox.isChecked());
                selectedStates.put(orders.get(adapterPosition).id, holder.checkBox.isChecked());
            }
        });

        holder.attachmentIcon.setOnClickListener(createClickListener(orders.get(holder.getAdapterPosition())));
        holder.orderTitle.setOnClickListener(createClickListener(orders.get(holder.getAdapterPosition())));

    }

    /**
     * selectedStates is left untouched, so ids checked in the old list stay checked if they appear
     * in the new one.
     */
    public void updateItems(List<UserOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SendOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.send_orders_item,
                parent, false);
        return new SendOrderViewHolder(v);
    }

    public interface OnOrderSelectionListener {
        void onItemClick(UserOrder order);

        void onItemChecked(int orderId, boolean isChecked);
    }
}
