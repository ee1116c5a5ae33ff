/*
 * Shows the images of one file group, where an Attachment of type 1 is busy: its progress is shown
 * and its close button hidden. Tapping close marks the item busy and reports the group id, uuid
 * and file name to the listener. The host later settles the item through updateItem or
 * removeItemById by uuid. getPaths and hasSelectedImage read the current state back.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.FileViewHolder;
import com.talsatra.app.talsatra.model.Attachment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FileGroupImageAdapter extends RecyclerView.Adapter<FileViewHolder> {

    private List<Attachment> images;
    /**
     * Sent back unchanged with each close tap so the host knows which group the image belongs to.
     */
    private int groupId;
    private OnImageActionListener listener;

    public interface OnImageActionListener {
        void onImageChanged(int groupId, String itemId, String filename);
    }

    public FileGroupImageAdapter(int groupId, Context context, List<Attachment> images, OnImageActionListener listener) {
        this.images = images;
        this.listener = listener;
        this.groupId = groupId;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final Attachment image = images.get(position);
        Picasso.get().load(image.getUri()).into(holder.image);
        // Type 1 shows progress instead of the close button.
        if (image.getType() == 1) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.close.setVisibility(View.GONE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.close.setVisibility(View.VISIBLE);
        }

        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Attachment attachment = images.get(holder.getAdapterPosition());
                // Type 1 is set before notifying, so the rebind hides close and a second tap on
                // the same image is not possible.
                attachment.setType(1);
                notifyItemChanged(holder.getAdapterPosition());

                listener.onImageChanged(groupId, attachment.getUuid(), attachment.getName());
            }
        });
    }

    public void addImage(Attachment attachment) {
        images.add(attachment);
        notifyDataSetChanged();
    }

    public void removeItemById(String uuid) {
        for (int i = 0; i < images.size(); i ++) {
            // Only the first item with this uuid is removed.
            if (images.get(i).getUuid().equals(uuid)) {
                images.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void updateItem(String uuid, int type, String filename) {
        // Every item with this uuid is updated; a null filename keeps the existing name.
        for (int i = 0; i < images.size(); i ++) {
            if (images.get(i).getUuid().equals(uuid)) {
                images.get(i).setType(type);
                if (filename != null) {
                    images.get(i).setName(filename);
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_group_image_item, parent, false);
        return new FileViewHolder(view);
    }

    public List<Attachment> getItems() {
        return images;
    }

    /**
     * True when any image is still in type 1.
     */
    public boolean hasSelectedImage() {
        for (int i = 0; i < images.size(); i ++) {
            if (images.get(i).getType() == 1) {
                return true;
            }
        }
        return false;
    }

    public void clearItems() {
        images.clear();
        notifyDataSetChanged();
    }

    /**
     * Collects names in list order, skipping items whose name is null.
     */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < images.size(); i ++) {
            if (images.get(i).getName() != null) {
                paths.add(images.get(i).getName());
            }
        }
        return paths;
    }
}
