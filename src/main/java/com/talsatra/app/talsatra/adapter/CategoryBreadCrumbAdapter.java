/*
 * Renders a category trail as a row of crumbs. Tapping any crumb returns MainActivity to its root
 * screen and then opens that category. The last crumb has its separator hidden and is drawn in the
 * primary color. onViewRecycled puts back the separator and gray text so a reused holder does not
 * carry that styling to another position.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Category2;
import com.talsatra.app.talsatra.holder.CategoryBreadCrumbHolder;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class CategoryBreadCrumbAdapter extends RecyclerView.Adapter<CategoryBreadCrumbHolder> {

  private Context context;
  private List<Category2> categories;

  public CategoryBreadCrumbAdapter(Context context,
      List<Category2> categories) {
    this.context = context;
    this.categories = categories;
  }

  @Override
  public int getItemCount() {
    if (categories != null) {
      return categories.size();
    } else {
      return 0;
    }
  }

  @Override
  public void onViewRecycled(CategoryBreadCrumbHolder holder) {
    super.onViewRecycled(holder);
    // onBindViewHolder styles only the last crumb, so every other position depends on the defaults
    // restored here.
    holder.onRecycled();

    holder.separator.setVisibility(View.VISIBLE);
    // Context.getColor exists from API 23 (M); older versions go through Resources.getColor.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      holder.nameText.setTextColor(this.context.getColor(R.color.gray_text));
    } else {
      //noinspection deprecation
      holder.nameText.setTextColor(this.context.getResources().getColor(R.color.gray_text));
    }
  }

  @Override
  public void onBindViewHolder(CategoryBreadCrumbHolder holder, int position) {
    final Category2 category = this.categories.get(position);

    holder.nameText.setText(category.name);
    // The context must be a MainActivity. Popping to root first means the category opens over the
    // root screen rather than on top of the current stack.
    holder.nameText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity) context).popToRoot();
        ((MainActivity) context).showProductCategory(category.id, category.name);
      }
    });

    // Only the final position gets the end-of-trail styling. Earlier positions keep the visible
    // separator and gray text restored when the holder was recycled.
    if (position == this.categories.size() - 1) {
      holder.separator.setVisibility(View.GONE);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        holder.nameText.setTextColor(this.context.getColor(R.color.colorPrimary));
      } else {
        //noinspection deprecation
        holder.nameText.setTextColor(this.context.getResources().getColor(R.color.colorPrimary));
      }
    }
  }

  @Override
  public CategoryBreadCrumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(
        this.context).inflate(R.layout.holder_category_bread_crumb, parent, false);
    CategoryBreadCrumbHolder holder = new CategoryBreadCrumbHolder(itemView);

    return holder;
  }
}
