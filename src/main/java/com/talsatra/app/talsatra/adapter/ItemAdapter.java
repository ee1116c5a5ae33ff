package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.holder.ItemViewHolder;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows a list of Category rows from template_item. Tapping a row opens its static page in
 * MainActivity, and the select button reports the category's file to the listener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private List<Category> items;
    private Context context;
    private OnItemSelectListener listener;

    public ItemAdapter(List<Category> items, Context context, ItemAdapter.OnItemSelectListener listener) {
        this.items = items;
        // Must be a MainActivity: the row click casts it, and any other Context throws
        // ClassCastException on tap.
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // items must be non-null. The constructor and setItems store the reference as given.
        return items.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ItemViewHolder#itemView} to reflect the item at
     * the given position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Category category = items.get(position);
        holder.titleText.setText(category.title);
        // The image URL is the fixed base plus category.pic. A null pic yields a URL ending in
        // "null".
        Picasso.get().load("https://client.printshop.example/" + category.pic).into(holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is fetched again from items at click time using getAdapterPosition(),
                // not from the captured category.
                Category item = items.get(holder.getAdapterPosition());
                ((MainActivity) context).showStaticPage(item);
            }
        });
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the select button does nothing.
                if (listener != null) {
                    listener.onItemSelected(items.get(holder.getAdapterPosition()).file);
                }
            }
        });
    }

    /**
     * Swaps the list reference without copying and rebinds every row.
     */
    public void setItems(List<Category> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Called when RecyclerView needs a new {@link ItemViewHolder} of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_item, parent, false);
        return new ItemViewHolder(view);
    }

    public interface OnItemSelectListener {
        void onItemSelected(String file);
    }

}
