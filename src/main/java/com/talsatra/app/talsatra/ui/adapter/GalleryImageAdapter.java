/*
 * Lists gallery images loaded with Picasso from a fixed base address plus each image's path, and
 * reports taps by adapter position to an optional listener. Each bind hides the image and its
 * card, and only Picasso's success callback reveals them. As a result, a recycled row never shows
 * the picture it held before, and a row whose load fails stays invisible. setImages swaps the
 * whole list and rebinds.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.talsatra.app.talsatra.holder.GalleryViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GalleryImageAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

    /**
     * May be null, in which case taps are ignored.
     */
    private OnImageClickListener listener;
    private List<GalleryImage> images;

    public GalleryImageAdapter(List<GalleryImage> images, Context context, OnImageClickListener listener) {
        this.images = images;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, int position) {
        final GalleryImage image = images.get(position);

        // Needed because holders are recycled: without it, the old picture would stay visible
        // until the new load finished.
        holder.image.setVisibility(View.INVISIBLE);
        holder.card.setVisibility(View.INVISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the position rather than the image, so the listener looks the image up
                    // in its own copy of the list.
                    listener.onImageClick(holder.getAdapterPosition());
                }
            }
        });

        // The item stays hidden until its image has loaded
        Picasso.get().load("https://client.shop.example/" + image.path).into(holder.image, new Callback() {
            @Override
            public void onSuccess() {
                holder.image.setVisibility(View.VISIBLE);
                holder.card.setVisibility(View.VISIBLE);
            }

            // Left empty, so a failed load leaves its row hidden instead of showing a placeholder.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Replaces the list reference and rebinds all rows.
     */
    public void setImages(List<GalleryImage> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_image_item, parent, false);

        return new GalleryViewHolder(itemView);
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
