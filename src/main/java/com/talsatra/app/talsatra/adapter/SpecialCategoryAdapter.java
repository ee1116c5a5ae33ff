/*
 * Lists Question entries by name and reports a click on a title to the OnCategoryClickListener
 * with the entry's id and name. setItems replaces the list reference and redraws every row.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.SpecialCategoryHolder;
import com.talsatra.app.talsatra.model.Question;

import java.util.ArrayList;
import java.util.List;

public class SpecialCategoryAdapter extends RecyclerView.Adapter<SpecialCategoryHolder>
{
	private List<Question> items = new ArrayList<>();
	private Context context;
	private OnCategoryClickListener listener;

	public SpecialCategoryAdapter(Context context, List<Question> items, OnCategoryClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// There is no null check here, so the list given to the constructor or to setItems must
		// not be null.
		return items.size();
	}

	@Override
	public void onBindViewHolder(SpecialCategoryHolder holder, int position) {
		final Question item = items.get(position);

		holder.title.setText(item.name);
		// Only the title view carries the click, not the whole row.
		holder.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onCategoryClick(item.id, item.name);
			}
		});
	}

	public void setItems(List<Question> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public SpecialCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(context).inflate(R.layout.holder_special_category_item, parent, false);

		return new SpecialCategoryHolder(v);
	}

	public interface OnCategoryClickListener{
		void onCategoryClick(int id, String name);
	}
}
