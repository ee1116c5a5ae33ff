package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list holders. Adapters call resetViews from onViewRecycled, so a recycled row
 * shows nothing of the item it held before.
 */
public abstract class AskPriceViewHolder extends RecyclerView.ViewHolder {

    public AskPriceViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void resetViews();
}
