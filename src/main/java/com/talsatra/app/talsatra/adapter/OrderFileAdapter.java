/*
 * Shows FactorItemFile thumbnails and reports taps to an OnFileClickListener. Each row loads a
 * Picasso image from a fixed base URL joined with the thumbnail path that UiHelper.toThumbnailUrl
 * derives from the file name. A tap hands the listener the raw fileName, not the thumbnail URL.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.FactorItemFile;
import com.talsatra.app.talsatra.holder.OrderFileViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderFileAdapter extends RecyclerView.Adapter<OrderFileViewHolder> {

    /**
     * Called with no null check, so the constructor must be given a non-null listener.
     */
    private OnFileClickListener listener;

    private Context context;
    private List<FactorItemFile> items;

    public OrderFileAdapter(Context context, List<FactorItemFile> items, OnFileClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public interface OnFileClickListener {
        /**
         * uri receives the item's fileName exactly as stored, without the base URL or the
         * thumbnail conversion.
         */
        void onFileClick(String uri);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull OrderFileViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderFileViewHolder holder, final int position) {

        final FactorItemFile item = items.get(position);
        // A new listener is set on every bind, replacing the one left by the row's previous item,
        // so a tap always reports the item bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFileClick(item.fileName);
            }
        });

        // The thumbnail path is derived from fileName by UiHelper and then appended to the fixed
        // base URL.
        String fullPath = "https://client.printshop.example/" + UiHelper.toThumbnailUrl(item.fileName);
        Picasso.get().load(fullPath).into(holder.image);

    }

    @NonNull
    @Override
    public OrderFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.holder_order_file, parent, false);
        return new OrderFileViewHolder(v);
    }
}
