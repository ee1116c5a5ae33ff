/*
 * Lists menu Choice items as cards with a title and a thumbnail loaded by Picasso. Clicking a card
 * asks MainActivity to open a screen chosen by the item's order value, so the context passed in
 * must be a MainActivity. setHeight and setWidth give rows a fixed pixel size if they are called
 * before rows are created.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.MenuViewHolder;
import com.talsatra.app.talsatra.model.Choice;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder>
{
    private Context context;
    private List<Choice> items;

    /**
     * A value of 0 leaves that dimension as defined in the row layout.
     */
    private int height = 0;
    private int width = 0;

    public MenuAdapter(Context context, List<Choice> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount()
    {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onViewRecycled(MenuViewHolder holder) {
        super.onViewRecycled(holder);

        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position)
    {
        final Choice choice = this.items.get(position);

        holder.title.setText(choice.title);

        // The description field is passed through UiHelper.toThumbnailUrl, and the resulting path
        // is appended to the panel base address.
        final String imageUrl = "https://panel.example/" + UiHelper.toThumbnailUrl(choice.description);
        RequestCreator creator = Picasso.get().load(imageUrl);
        // Picasso decodes the image at 1024x768 at most. Because of onlyScaleDown, smaller images
        // keep their own size: an 800x600 image stays as it is, while a 2048x1536 image is reduced
        // to 1024x768.
        creator.resize(1024, 768);
        creator.onlyScaleDown();
        creator.into(holder.image);

        // Order values 1, 2 and 3 open the order, category and banner screens. Any other value
        // makes the click do nothing.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the item's type decides which screen is opened
                if (choice.order == 2){
                    ((MainActivity)context).showProductCategory(choice.id, choice.title);
                }
                else if (choice.order == 1) {
                    ((MainActivity) context).showProductOrder(choice.id);
                }
                else if (choice.order == 3){
                    ((MainActivity) context).showProductBanner(choice.id);
                }
            }
        });
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.holder_menu, parent, false);

        // Only a positive value overrides the inflated layout's size, so each dimension can be set
        // independently.
        if (height > 0 || width > 0) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)view.getLayoutParams();
            if (height > 0) {
                lp.height = height;
            }
            if (width > 0) {
                lp.width = width;
            }
            view.setLayoutParams(lp);
        }

        return new MenuViewHolder(view);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
