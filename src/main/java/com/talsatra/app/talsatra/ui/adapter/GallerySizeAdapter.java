/*
 * Lists available sizes as selectable labels built from each size's width and height. The
 * thumbnail flag on each GallerySize is used as the selection marker, and it chooses between the
 * highlighted and the gray-bordered background. A click clears the flag on every size, sets it on
 * the clicked one, passes that size to the listener and rebinds. The selection therefore lives in
 * the model objects themselves, which are shared with whoever owns the list.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.GallerySize;
import com.talsatra.app.talsatra.holder.SizeViewHolder;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class GallerySizeAdapter extends RecyclerView.Adapter<SizeViewHolder> {

    private OnSizeSelectListener listener;
    private List<GallerySize> sizes;
    /**
     * Used only to resolve the two background drawables during binding.
     */
    private Context context;

    public GallerySizeAdapter(List<GallerySize> sizes, Context context, OnSizeSelectListener listener) {
        this.sizes = sizes;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sizes.size();
    }

    @Override
    public void onBindViewHolder(final SizeViewHolder holder, int position) {
        final GallerySize size = sizes.get(position);
        DecimalFormat format = new DecimalFormat("#.#");

        double width = size.width;
        double height = size.height;

        // %s prints each double through its toString, so a width of 2.0 appears as "2.0", not "2".
        String sizeString = String.format(Locale.getDefault(),"%s در %s متر",width, height);

        holder.sizeTitle.setText(sizeString);

        // A true thumbnail flag marks the selected size; every other size gets the gray border.
        if (size.thumbnail) {
            holder.sizeTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.direction_type_selected_background));
        } else {
            holder.sizeTitle.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_gray));
        }

        // Only the clicked size stays selected
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click changes no selection at all.
                if (listener != null) {
                    // Must run before the flag is set, or it would wipe the new choice;
                    // notifyDataSetChanged below then rebinds every row with the updated flags.
                    clearSelection();
                    sizes.get(holder.getAdapterPosition()).thumbnail = true;
                    listener.onSizeSelected(sizes.get(holder.getAdapterPosition()));
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Selection after the swap comes only from the flags already set on the new list's objects.
     */
    public void setSizes(List<GallerySize> sizes) {
        this.sizes = sizes;
        notifyDataSetChanged();
    }

    @Override
    public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_size_item, parent, false);

        return new SizeViewHolder(itemView);
    }

    /**
     * Resets the flag on every size and notifies each row so it redraws with the gray border;
     * being public, it also lets callers deselect everything without choosing another size.
     */
    public void clearSelection() {
        for (int i = 0; i < sizes.size(); i++) {
            sizes.get(i).thumbnail = false;
            notifyItemChanged(i);
        }
    }

    public interface OnSizeSelectListener {
        void onSizeSelected(GallerySize size);
    }
}
