/*
 * Supplies SimpleItem names to a Spinner by implementing SpinnerAdapter directly. Both the closed
 * view and the drop-down rows inflate a fresh layout on every call, ignore convertView, and show
 * the item's name in the same text view id. Observers are not stored, so this adapter never
 * notifies the spinner when the list changes.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.SimpleItem;

import java.util.List;

public class SpinnerItemAdapter implements SpinnerAdapter
{
    private Context context;
    private List<SimpleItem> items;

    public SpinnerItemAdapter(Context context, List<SimpleItem> items)
    {
        this.items = items;
        this.context = context;
    }

    public List<SimpleItem> getItems()
    {
        return this.items;
    }

    @Override
    public int getCount()
    {
        List<SimpleItem> list = this.items;

        if (list != null){
            return list.size();
        }

        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.spinner_simple_list_item, parent, false);
        PersianTextView text = (PersianTextView) v.findViewById(R.id.spinner_simple_txt);
        SimpleItem item = this.items.get(position);
        text.setText(item.name);

        return v;
    }

    @Override
    public SimpleItem getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // A negative position, such as the value AdapterView uses for no selection, gives 0. Items
        // with an id of 0 or less give 1, so ids 5, 0 and -2 map to 5, 1 and 1.
        if (position < 0)
        {
            return 0;
        }
        SimpleItem item = this.items.get(position);
        long itemId = 1;
        if (item.id > 0)
        {
            itemId = item.id;
        }
        return itemId;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_simple, parent, false);
        PersianTextView txt = (PersianTextView) view.findViewById(R.id.spinner_simple_txt);
        txt.setText(items.get(position).name);

        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    public void registerDataSetObserver(DataSetObserver paramDataSetObserver)
    {

    }

    public void unregisterDataSetObserver(DataSetObserver paramDataSetObserver)
    {

    }
}
