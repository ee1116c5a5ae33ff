/*
 * Looks up the title, image and select button of one template tile once, so an adapter can set
 * them and attach its own click handling on every bind.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a template tile (template_item): title, image and a select button.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public PersianTextView titleText;
    public ImageView imageView;
    public PersianButton selectButton;

    public ItemViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.template_item_txt_title);
        imageView = itemView.findViewById(R.id.template_item_img);
        // The holder attaches no listener to this button, so any selection behaviour comes from
        // whoever binds the row.
        selectButton = itemView.findViewById(R.id.template_item_btn_select);
    }
}
