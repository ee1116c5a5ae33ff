/*
 * Shows gallery images, each with a checkbox, and keeps the user's picks in selection.galleries, a
 * list held by the caller's GalleryCategory. Binding loads each image with Picasso and checks the
 * box when its id is already in the selection. It also wires the checkbox to add or remove the
 * image. When selection.multi is false, checking a new image replaces the earlier pick. Tapping a
 * picture opens it full-screen. Subclasses implement loadGallery, which runs when the adapter is
 * detached from its RecyclerView and receives the selection as it stands then.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianCheckbox;
import com.talsatra.app.talsatra.dialog.ImageFullScreenDialog;
import com.talsatra.app.talsatra.holder.OrderGalleryViewHolder;
import com.talsatra.app.talsatra.model.GalleryCategory;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class GalleryAdapter extends RecyclerView.Adapter<OrderGalleryViewHolder>
{
    private Context context;
    private GalleryCategory selection;
    private List<GalleryImage> images;
    private FragmentManager fragmentManager;

    /**
     * Row size in pixels, applied only in onCreateViewHolder. A value of 0 keeps the layout's own
     * size. Set these before rows are created, because holders that already exist are not resized.
     */
    private int width = 0;
    private int height = 0;

    public GalleryAdapter(Context context, List<GalleryImage> images, GalleryCategory selection, FragmentManager fragmentManager)
    {
        this.context = context;
        this.images = images;
        this.selection = selection;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount()
    {
        if (this.images == null)
        {
            return 0;
        }

        return this.images.size();
    }

    @Override
    public void onViewRecycled(OrderGalleryViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears the holder before reuse so a recycled row does not keep the previous image's
        // state.
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(final OrderGalleryViewHolder holder, int position)
    {
        final GalleryImage image = this.images.get(position);

        holder.checkbox.setText(image.realName);

        final String imageUrl = "https://panel.example/" + image.path;
        Picasso.get().load(imageUrl).into(holder.image);

        // Both flags are reset before the lookup because holders are reused. Otherwise a recycled
        // row could stay checked for an image that is not selected.
        holder.checkbox.setSelected(false);
        holder.checkbox.setChecked(false);
        List<GalleryImage> sGalleries = selection.galleries;
        if (sGalleries != null && sGalleries.size() > 0){

            for (GalleryImage sGallery : selection.galleries){
                // Matches by id rather than by object identity, so a different GalleryImage
                // instance with the same id still shows as selected.
                if (image.id == sGallery.id){
                    holder.checkbox.setSelected(true);
                    holder.checkbox.setChecked(true);
                    break;
                }
            }
        }

        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((PersianCheckbox)v).isChecked();
                // With a null or empty selection a click can only add. Unchecking here has nothing
                // to remove.
                if (selection.galleries == null || selection.galleries.size() == 0) {
                    if (selection.galleries == null) {
                        selection.galleries = new ArrayList<>();
                    }

                    if (checked) {
                        selection.galleries.add(image);
                    }
                } else {

                    // Unchecking removes the first entry with the same id. If no entry matches,
                    // the list is left unchanged.
                    if (!checked) {
                        int index = -1;
                        for (int t = 0, len = selection.galleries.size(); t < len; t++) {
                            GalleryImage gallery = selection.galleries.get(t);
                            if (gallery.id == image.id) {
                                index = t;
                                break;
                            }
                        }
                        if (index != -1) {
                            selection.galleries.remove(index);
                        }
                    } else {
                        // With multi set, each checked image is appended to the selection; this
                        // branch does not test for an existing entry with the same id.
                        if (selection.multi) {
                            selection.galleries.add(image);
                        } else {
                            // single selection: replace the previous image and refresh its row
                            int oldIndex = -1;
                            // Searches the full images list by the id of the current pick at
                            // get(0). For example, if the old pick has id 7 and sits at row 3,
                            // oldIndex becomes 3 and notifyItemChanged(3) rebinds that row
                            // unchecked.
                            for (int t = 0, len = images.size(); t < len; t++) {
                                GalleryImage galleryImage = images.get(t);
                                if (galleryImage.id == selection.galleries.get(0).id) {
                                    oldIndex = t;
                                    break;
                                }
                            }

                            // Clearing comes after the search because the search reads get(0).
                            selection.galleries.clear();
                            selection.galleries.add(image);
                            
                            notifyItemChanged(oldIndex);
                        }
                    }
                }
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageFullScreenDialog dialog = new ImageFullScreenDialog();
                dialog.setImageUrl(imageUrl);
                // The tag identifies the dialog inside the FragmentManager.
                dialog.show(fragmentManager, "dialog_image_full_screen");

            }
        });
    }

    public abstract void loadGallery(GalleryCategory selection);

    @Override
    public OrderGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeint)
    {
        // Inflates with the stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.holder_order_gallery, parent, false);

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

        OrderGalleryViewHolder viewHolder = new OrderGalleryViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Detaching is the point where the subclass receives the selection as it stands.
        loadGallery(selection);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
