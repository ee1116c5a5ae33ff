/*
 * Builds one OrdersFragment page for each DrawerItem in tabs, and uses the item's label as the
 * page title. getTabView inflates a custom_tab view for the tab strip. It fills that view's count
 * circle from the item's icon and id, and its title from getPageTitle, so the pager title and the
 * custom tab show the same label.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.DrawerItem;
import com.talsatra.app.talsatra.dashboard.orders.OrdersFragment;

import java.util.List;

public class OrderDetailTabsAdapter extends FragmentStatePagerAdapter {

    private List<DrawerItem> tabs;
    private Context context;

    public OrderDetailTabsAdapter(FragmentManager fm, int behavior, Context context, List<DrawerItem> tabs) {
        super(fm, behavior);
        this.context = context;
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        // tabs must be non-null, because size() is called without a guard.
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getLabel();
    }

    @Override
    public Fragment getItem(int position) {
        // Each call creates a new fragment, built from the item's count value.
        return OrdersFragment.newInstance(tabs.get(position).getCount());
    }

    public View getTabView(int position) {

        // Inflated with no parent, so the layout root's layout params are not applied, and the
        // caller must attach the returned view.
        View tab = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView title = tab.findViewById(R.id.tabTitle);
        TextView countCircle = tab.findViewById(R.id.countNotifyCircle);


        countCircle.setBackground(tabs.get(position).getIcon());
        countCircle.setText(tabs.get(position).getItemId());
        // Uses the same label getPageTitle(position) returns for this tab.
        title.setText(getPageTitle(position));

        return tab;

    }

}
