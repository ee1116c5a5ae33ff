/*
 * Shows a tree of Category items as a flat, expandable list. When a parent expands, its child
 * categories are spliced into items right after it, and they are taken out again when it
 * collapses. A tap on a title checks status first and then relationType. That decides whether to
 * open a link or a MainActivity screen, open the category's own page, or expand or collapse it.
 * insertChildren and removeChildren keep the list and the RecyclerView notifications in step.
 * collapseAll folds every branch before a leaf page opens. Any tap that navigates inside the app
 * requires context to be a MainActivity.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.holder.StaticPageViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.Iterator;
import java.util.List;

public class StaticPageAdapter extends RecyclerView.Adapter<StaticPageViewHolder> {

    /**
     * Asked to scroll after children are inserted. It is called without a null check, so it must
     * be non-null.
     */
    private OnItemInsertListener listener;

    private Context context;
    /**
     * Changed in place by insertChildren and removeChildren, so the list object the caller passed
     * grows and shrinks as branches open and close.
     */
    private List<Category> items;

    public StaticPageAdapter(Context context, List<Category> items, OnItemInsertListener listener)
    {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public interface OnItemInsertListener {
        void onScrollToPosition(int position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, and collapseAll also returns early on null.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull StaticPageViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(@NonNull final StaticPageViewHolder holder, final int position) {

        final Category item = items.get(position);


        holder.titleText.setText(item.title);

        // Resolved on every bind, but only shown for items that have children.
        Drawable d = AppCompatResources.getDrawable(context, R.drawable.ic_clear_all);
        // Below API 17 the relative-drawable calls are skipped, and the row keeps whatever end
        // drawable it already had.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // children must be non-null. An empty list clears the end drawable, and a non-empty
            // one places it at the end of the title.
            if (item.children.size() < 1)
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            else
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, d, null);
        }

        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status 1 items navigate by relation or expand. Statuses 2, 3 and 4 open
                // fixed pages, and any other status does nothing.
                if (item.status == 1) {

                    // An item with a url but relationType 0, or with a relationType above 5,
                    // matches no branch below. It falls through to the children logic instead of
                    // navigating.
                    if (item.relationType > 0 || item.url != null) {
                        if (item.relationType == 1) { // remote
                            UiHelper.openUrl(context, item.url);
                            return;
                        } else if (item.relationType == 2) { // static page
                            ((MainActivity)context).showStaticPageById(item.relationId);
                            return;
                        } else if (item.relationType == 3) { // category of products
                            ((MainActivity)context).showProductCategory(item.relationId, item.title);
                            return;
                        } else if (item.relationType == 4) { // product
                            ((MainActivity)context).showProductOrder(item.relationId);
                            return;
                        } else if (item.relationType == 5) { // ask price
                            ((MainActivity)context).showAskPriceCreate(item.relationId, item.title);
                            return;
                        }
                    }

                    // For a leaf, every branch is folded before its page opens, so the list
                    // returns to its collapsed form.
                    if (item.children.size() < 1) {
                        collapseAll();
                        ((MainActivity)context).showStaticPage(item);
                    } else {
                        // The flag is read before it is toggled: true removes all descendants,
                        // false inserts direct children, and the flag is flipped afterwards.
                        if (item.expanded) {
                            removeChildren(holder.getAdapterPosition(), items.get(holder.getAdapterPosition()));
                        }
                        else {
                            insertChildren(holder.getAdapterPosition(), item.children);
                        }
                        // removeChildren resets only the descendants' flags, so this toggle is
                        // what records the item's own new state.
                        item.toggleExpanded();
                    }
                }
                else if (item.status == 2) { // all articles
                    ((MainActivity)context).showArticlePage();
                } else if (item.status == 3) {
                    ((MainActivity)context).showNewsPage();
                } else if (item.status == 4) {
                    ((MainActivity)context).showTemplatePage();
                }
            }
        });
    }

    @NonNull
    @Override
    public StaticPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.holder_static_page, parent, false);
        return new StaticPageViewHolder(v);
    }

    // Removes the item's children and, through the removed ids, their descendants too.
    private void removeChildren(int currentPosition, Category currentItem) {

        // Walks the whole list, not only the rows after currentPosition.
        Iterator<Category> iterator = items.iterator();
        int count = 0;
        SparseBooleanArray deletedParents = new SparseBooleanArray();

        while (iterator.hasNext()) {
            Category item = iterator.next();
            // Direct children match by parentId. Deeper rows match because their parent's id was
            // recorded earlier in the same walk, since children are inserted right after their
            // parent. For example, with parent 10, child 11 and grandchild 12: 11 is removed by
            // parentId, its id is recorded, and then 12 is removed through deletedParents.
            if ((currentItem.status == 1 && item.parentId == currentItem.id)
                    || deletedParents.get(item.parentId)) {
                deletedParents.put(item.id, true);
                // Cleared so that a removed row, if inserted again later, starts collapsed and
                // keeps its own children hidden until tapped.
                item.expanded = false;
                iterator.remove();
                count++;
            }
        }
        // Reports the removal as one block starting right below the parent, which relies on all
        // removed rows lying there in a single run.
        notifyItemRangeRemoved(currentPosition + 1, count);
    }

    private void insertChildren(int index, List<Category> children) {

        // Only direct children are added; grandchildren stay out until their own parent row is
        // expanded.
        items.addAll(index + 1, children);
        notifyItemRangeInserted(index + 1, children.size());
        // scroll towards the middle of the inserted block
        int extra;
        // The scroll target is the parent index plus half the block size, rounded down, or plus 1
        // for a single child. With 6 children at index 4 the target is 7; with one child at index
        // 4 it is 5.
        if (children.size() > 1) {
            extra = children.size() >> 1;
        } else {
            extra = 1;
        }
        listener.onScrollToPosition(index + extra);

    }

    /**
     * Does nothing when items is null. Every status 1 row has its flag cleared and its descendants
     * removed, even if it was already collapsed, in which case an empty range is reported. Rows
     * after it shift up, so the next loop index lands on the next remaining row.
     */
    public void collapseAll() {
        if (items == null)
            return;

        for (int i =0; i < items.size(); i++) {
            if (items.get(i).status == 1) {
                items.get(i).expanded = false;
                removeChildren(i, items.get(i));
                continue;
            }
        }
    }



}
