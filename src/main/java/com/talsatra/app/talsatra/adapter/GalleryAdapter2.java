/*
 * Binds a list of ProductGallery entries to rows inflated from holder_order_detail_gallery, one
 * row per entry. Each row loads the entry's image with Picasso from a fixed base URL joined with
 * its imagePath, and fills two text views. Recycled rows go through the holder's resetViews before
 * they are bound again.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.ProductGallery;
import com.talsatra.app.talsatra.holder.OrderDetailGalleryViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GalleryAdapter2 extends RecyclerView.Adapter<OrderDetailGalleryViewHolder> {

    private Context context;
    private List<ProductGallery> items;

    public GalleryAdapter2(Context context, List<ProductGallery> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the view shows nothing instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull OrderDetailGalleryViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderDetailGalleryViewHolder holder, final int position) {

        // onBindViewHolder is only reached when getItemCount returned more than zero, so items is
        // non-null here.
        final ProductGallery item = items.get(position);

        String fullPath = "https://client.printshop.example/" + item.imagePath;
        Picasso.get().load(fullPath).into(holder.image);
        // The fields cross over: productGalleryName receives galleryName, and galleryName receives
        // imageName.
        holder.productGalleryName.setText(item.galleryName);
        holder.galleryName.setText(item.imageName);

    }

    @NonNull
    @Override
    public OrderDetailGalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.holder_order_detail_gallery, parent, false);
        return new OrderDetailGalleryViewHolder(v);
    }
}
