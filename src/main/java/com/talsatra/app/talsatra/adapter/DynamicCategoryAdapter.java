/*
 * Shows product categories as a title plus an optional thumbnail and reports a tapped category
 * through OnCategorySelectedListener. Thumbnails are loaded with Picasso from the company's
 * masterDomain, which is read once when the adapter is built.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.DynamicViewHolder;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.ProductUnit;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DynamicCategoryAdapter extends RecyclerView.Adapter<DynamicViewHolder> {

    private List<ProductUnit> categories;
    /**
     * Loaded once in the constructor; if it is null, no thumbnails load.
     */
    private final Company config;
    private OnCategorySelectedListener listener;

    public interface OnCategorySelectedListener {
        void onCategorySelected(ProductUnit category);
    }

    public DynamicCategoryAdapter(List<ProductUnit> categories, Context context, OnCategorySelectedListener listener) {
        this.categories = categories;
        this.listener = listener;
        this.config = Company.loadCompany(context);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(DynamicViewHolder holder, int position) {
        final ProductUnit category = categories.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // Also guards against a position beyond a list that setCategories has since
                // shortened.
                if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= categories.size()) {
                    return;
                }
                listener.onCategorySelected(categories.get(adapterPosition));
            }
        });

        holder.title.setText(category.title);

        String path = category.imagePath;
        if (path != null && !path.equals("") && config != null) {
            path = "http://" + config.masterDomain + UiHelper.toThumbnailUrl(category.imagePath);
            Picasso.get().load(path).into(holder.image);
        } else {
            // Cancels any pending load into this recycled view so an image from an earlier
            // category cannot arrive late, then clears it.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
    }

    /**
     * Replaces the list and rebinds all rows.
     */
    public void setCategories(List<ProductUnit> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public DynamicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_dynamic_category_item, parent, false);
        return new DynamicViewHolder(view);
    }
}
