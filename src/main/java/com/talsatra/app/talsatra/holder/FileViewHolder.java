/*
 * Holds the views of one file tile: an image, a close control and a progress bar, each resolved
 * once from the item view.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class FileViewHolder extends AskPriceViewHolder {

    public ImageView image;
    public PersianTextView close;
    public ProgressBar progress;

    public FileViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    /**
     * findViewById returns null when an id is absent from this item's layout, and the matching
     * field is then null.
     */
    private void bindViews(View view) {
        image = view.findViewById(R.id.fileImg);
        close = view.findViewById(R.id.closeBtn);
        progress = view.findViewById(R.id.progressBar);
    }

    @Override
    public void resetViews() {

    }
}
