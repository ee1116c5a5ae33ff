/*
 * Feeds a three-page pager of order lists. The first two pages are OrderStatusListFragment
 * instances built with arguments 2 and 1, and the last page is an OrderListFragment. The adapter
 * records live page fragments as they are created or restored, so refreshFragment can reload the
 * current page. It also keeps the title views of the custom tabs so highlightTab can recolour
 * them. getTabView must be called once per tab, in position order, or the indexes in highlightTab
 * will not match the pages.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.c.c.orders.OrderListFragment;
import com.talsatra.app.talsatra.c.c.orders.OrderStatusListFragment;
import com.talsatra.app.talsatra.c.c.orders.Refreshable;

import java.util.ArrayList;
import java.util.List;

/**
 * Three fixed tabs. tabTitles is indexed by position and must stay in step with the count of 3 and
 * with the cases in getItem().
 */
public class SendOrderTabsAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Entry i is the title of page i, read by both getPageTitle and getTabView.
     */
    private String tabTitles[] = new String[]{"ارسال شده", "در حال ارسال", "آماده ارسال"};
    /**
     * Appended to in the order getTabView is called and never cleared, so calling getTabView again
     * adds extra views and shifts highlightTab's indexes.
     */
    List<TextView> tabViews = new ArrayList<>();

    /**
     * Holds the current fragments for positions 0 and 1 only; the fragment for position 2 is kept
     * in lastFragment instead.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    private OrderListFragment lastFragment;

    public SendOrderTabsAdapter(Context context, FragmentManager fm, int behavior) {
        super(fm,behavior);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public Fragment getItem(int position) {

        OrderStatusListFragment rv;
        switch (position) {
            case 0:
                // Page 0 is built with argument 2 and page 1 with argument 1, so page order and
                // argument order run opposite.
                rv = OrderStatusListFragment.newInstance(2);
                fragments.put(0, rv);
                return rv;
            case 1:
                rv = OrderStatusListFragment.newInstance(1);
                fragments.put(1, rv);
                return rv;
            case 2:
                // The last page is not placed in fragments, so refreshFragment never refreshes it
                // directly.
                lastFragment = new OrderListFragment();
                return lastFragment;
            default:
                return new OrderListFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // A page restored by the fragment manager does not pass through getItem.
        if (position == 2) {
            lastFragment = (OrderListFragment) item;
        } else {
            fragments.put(position, (Fragment) item);
        }
        return item;
    }

    public View getTabView(int position) {

        View tab = LayoutInflater.from(context).inflate(R.layout.send_order_tab, null);
        TextView title = tab.findViewById(R.id.tabTitle);
        tabViews.add(title);

        title.setText(tabTitles[position]);
        return tab;
    }

    /**
     * Returns early when currentPage exceeds the number of stored fragments. For example, with two
     * stored, a request for page 3 stops here. For a Refreshable page, the last page's orders are
     * reloaded first and then the page refreshes itself. A missing or non-Refreshable page
     * triggers neither step. Page 2 is never in fragments, so refreshFragment(2) does nothing.
     */
    public void refreshFragment(int currentPage) {
        if (fragments.size() < currentPage)
            return;

        Fragment f = fragments.get(currentPage);
        if (f instanceof Refreshable) {
            if (lastFragment != null)
                lastFragment.loadOrders();

            ((Refreshable) f).refresh();
        }
    }

    /**
     * Paints the tab at position white and every other tab in the default text colour. A position
     * outside the list leaves all tabs in the default colour.
     */
    public void highlightTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setTextColor(i == position ?
                    Color.WHITE :
                    ContextCompat.getColor(context, R.color.textDefault));
        }
    }

}
