/*
 * Lists Factor records as cards, each with an optional thumbnail, a code and a title. A tap on the
 * code is reported to an OnCardClickListener with the factor's id. updateItems replaces the whole
 * list and redraws every row, and rows are inflated with the parent's context.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Factor;
import com.talsatra.app.talsatra.holder.SendCardViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SendCardAdapter extends RecyclerView.Adapter<SendCardViewHolder> {

    private List<Factor> items;
    private OnCardClickListener listener;

    public SendCardAdapter(Context context, List<Factor> items, OnCardClickListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // items must be non-null, both initially and after updateItems, because size() is called
        // without a guard.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SendCardViewHolder holder, final int position) {

        final Factor item = items.get(position);


        // A null or empty file name hides the image, so a card without a file takes no space for
        // it. VISIBLE is set again in this branch because a reused holder may have been hidden for
        // an earlier item.
        if (item.fileName != null && !item.fileName.equals("")) {
            holder.image.setVisibility(View.VISIBLE);
            // The thumbnail path comes from UiHelper.toThumbnailUrl and is appended to a fixed
            // base URL.
            String fullPath = "https://client.printshop.example/" + UiHelper.toThumbnailUrl(item.fileName);
            Picasso.get().load(fullPath).into(holder.image);
        }
        else
            holder.image.setVisibility(View.GONE);
        holder.codeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored. The id is read from items at click time,
                // using the position captured at bind.
                if (listener != null)
                    listener.onCardClick(items.get(position).factorId);

            }
        });
        // An empty factorCode shows as a dash. factorCode must not be null, because equals is
        // called on it.
        holder.codeText.setText( !item.factorCode.equals("") ?  item.factorCode : "-");
        holder.titleText.setText(item.factorTitle);
    }

    /**
     * Swaps the list reference rather than copying its contents, then reports a full change so
     * every visible card is rebound.
     */
    public void updateItems(List<Factor> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SendCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.send_card_item,
                parent, false);
        return new SendCardViewHolder(v);
    }

    public interface OnCardClickListener {
        void onCardClick(int orderId);
    }
}
