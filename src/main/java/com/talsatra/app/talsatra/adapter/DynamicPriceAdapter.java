/*
 * Lists Product3 price rows for one ProductUnit category, with the category's flags deciding which
 * columns are filled. Each bind plays a slide animation whose direction follows the scroll. A card
 * tap reports the price, and a tap on the sample area reports its link through OnPriceListener.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.SampleViewHolder;
import com.talsatra.app.talsatra.model.Product3;
import com.talsatra.app.talsatra.model.ProductUnit;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicPriceAdapter extends RecyclerView.Adapter<SampleViewHolder> {

    private List<Product3> prices = new ArrayList<>();
    private OnPriceListener listener;
    private ProductUnit category;
    /**
     * Holds the last bound position, not a user selection; it sets the direction of the next
     * bind's animation.
     */
    private int selectedPosition = -1;

    public interface OnPriceListener {
        void onPriceSelected(Product3 price);
        void onLinkClicked(String url);
    }

    private Context context;

    public DynamicPriceAdapter(List<Product3> products, ProductUnit category, Context context, OnPriceListener listener) {
        this.prices = products;
        this.context = context;
        this.listener = listener;
        this.category = category;
    }

    @Override
    public int getItemCount() {
        return prices.size();
    }

    @Override
    public void onViewDetachedFromWindow(SampleViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any slide still running when the row leaves the screen.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(final SampleViewHolder holder, final int position) {
        // To keep animation for Bottom to Up and vice versa
        int anim_id = position > selectedPosition ? R.anim.up_from_bottom : R.anim.down_from_top;
        // For example, binding 5 right after 4 slides up from the bottom, while binding 2 after 7
        // slides down from the top.
        Animation animation = AnimationUtils.loadAnimation(context, anim_id);
        holder.itemView.startAnimation(animation);
        selectedPosition = position;

        // A unit value of 100 picks the square metre label; any other value picks the cm² label.
        holder.sizeTitle.setText(category.unit == 100 ? context.getString(R.string.Square_metre_String) : context.getString(R.string.cm2_String));
        final Product3 price = prices.get(position);
        // A non-empty category name becomes a "name - " prefix; null or empty gives none.
        String categoryName = price.categoryName == null || price.categoryName.equals("") ? "" : price.categoryName + " - ";
        // With showName set, the title is the parent path from getParentPath, then the category
        // prefix, then the name.
        String title = category.showName ? price.getParentPath(category.categoryId) + categoryName + price.name : price.name;
        holder.title.setText(title);
        holder.count.setText(price.count);
        // widthVisibility and deliveryVisibility put "-" in place of the hidden column values.
        holder.size.setText(category.widthVisibility ? price.size : "-");
        holder.delivery.setText(category.deliveryVisibility ? price.getDeliveryTimeText() : "-");
        holder.price.setText(UiHelper.formatPrice(context, price.price, true));
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read by adapter position so the tap reports the row's current item.
                final Product3 price = prices.get(holder.getAdapterPosition());
                listener.onPriceSelected(price);
            }
        });

        // The sample area appears only when the link is neither "" nor "0" and the category allows
        // samples.
        if (!price.sampleLink.equals("") && !price.sampleLink.equals("0") && category.sampleVisibility) {
            holder.sampleHolder.setVisibility(View.VISIBLE);
            holder.sampleHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLinkClicked(prices.get(holder.getAdapterPosition()).sampleLink);
                }
            });
        } else {
            holder.sampleHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list and rebinds all rows.
     */
    public void setPrices(List<Product3> products) {
        this.prices = products;
        notifyDataSetChanged();
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_dynamic_price_item, parent, false);
        return new SampleViewHolder(view);
    }


}
