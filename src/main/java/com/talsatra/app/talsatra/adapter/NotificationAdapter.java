/*
 * Lists Notification2 entries with their message text and date. A card click goes to a detail
 * screen chosen by the notification type. The message text and the target ids come from
 * Notification2 methods that take the context. Most types open a MainActivity screen only when a
 * positive id is found. Type 10 instead calls runAction, which marks the related item seen through
 * Notification2.setSeen and, when the response reports success, returns to the main fragment and
 * refreshes notifications. Types not listed in the switch do nothing.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.holder.NotificationViewHolder;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder>
{
    private Context context;
    private List<Notification2> notifications;

    public NotificationAdapter(Context context, List<Notification2> notifications)
    {
        this.context = context;
        this.notifications = notifications;
    }

    /**
     * Marks the relation item seen and, on success, returns to the main fragment and refreshes
     * notifications. context is cast to ActivityMain here but to MainActivity in the click
     * handler, so both casts must hold.
     */
    private void runAction(int relationItemId){
        // Only the ApiResponse variant acts. A response without success set changes nothing, and
        // the String variant is ignored.
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success){
                    ((ActivityMain)context).showMainFragment();
                    ((ActivityMain)context).updateNotifications();
                }
            }

            @Override
            public void onResult(String result) {

            }
        };
        // The callback built above is the only place where the outcome of this call is handled.
        Notification2.setSeen(relationItemId, this.context, callback);
    }

    @Override
    public int getItemCount()
    {
        return this.notifications != null ? this.notifications.size() : 0;
    }

    @Override
    public void onViewRecycled(NotificationViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears the holder before reuse so stale text does not show on another notification.
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position)
    {
        final Notification2 notification = this.notifications.get(position);
        // The text is built by Notification2 from the context, so it can differ from any raw field
        // on the entry.
        String content = notification.getMessage(this.context);
        holder.content.setText(content);

        holder.date.setText(notification.persianDate);

        // Types 6 and 11 open an order by master factor id, 7 and 12 open a ticket, 13 and 14 open
        // an ask-price item, and 16 opens a cart using relationItemId directly. An id of zero or
        // less opens nothing.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the notification type decides which screen is opened
                switch (notification.type){
                    case 6:
                    case 11:
                        int masterFactorId = notification.getMasterFactorId(context);
                        if (masterFactorId > 0){
                            ((MainActivity)context).showOrderDetail(masterFactorId);
                        }
                        break;
                    case 7:
                    case 12:
                        int ticketId = notification.getTicketId(context);
                        if (ticketId > 0){
                            ((MainActivity)context).showTicketDetail(ticketId);
                        }
                        break;
                    case 16:
                        if (notification.relationItemId > 0) {
                        ((MainActivity) context).showCartDetail(notification.relationItemId);
                        }

                        break;

                    case 13:
                    case 14:
                        int productSpecialId = notification.getProductSpecialId(context);
                        if (productSpecialId > 0){
                            ((MainActivity)context).showAskPriceDetail(productSpecialId);
                        }
                        break;
                    // No id check is made for this type; runAction passes relationItemId as it is.
                    case 10:
                        runAction(notification.relationItemId);
                        break;
                }
            }
        });
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.holder_notification, parent, false);

        return new NotificationViewHolder(view);
    }
}
