/*
 * Drives a two-page pager for one order: an address page first, then the send-order tabs page
 * built for orderId. The adapter keeps a reference to the tabs page so that setOrderStep can
 * switch that page's inner tab from outside.
 */
package com.talsatra.app.talsatra.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talsatra.app.talsatra.cart.checkout.CartAddressFragment;
import com.talsatra.app.talsatra.c.c.orders.OrderListFragment;
import com.talsatra.app.talsatra.c.c.orders.SendOrdersTabsFragment;

public class SendOrderPagerAdapter extends FragmentPagerAdapter {

    private int orderId;
    private SendOrdersTabsFragment currentFragment;

    public SendOrderPagerAdapter(FragmentManager fm, int behavior, int orderId) {
        super(fm, behavior);
        this.orderId = orderId;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, so the default branch of getItem is only reached for positions other
        // than 0 and 1.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return CartAddressFragment.newInstance(true, false);
            case 1:
                currentFragment = SendOrdersTabsFragment.newInstance(orderId);
                return currentFragment;
            default:
                return new OrderListFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment manager can return an existing fragment without calling getItem, so the
        // reference is taken here as well. Without this, currentFragment could stay null after a
        // restore and setOrderStep would do nothing.
        Object item = super.instantiateItem(container, position);
        if (position == 1) {
            currentFragment = (SendOrdersTabsFragment) item;
        }
        return item;
    }

    public void setOrderStep(int position) {
        // If page 1 has not been created yet, the request is dropped, not queued.
        if (currentFragment != null) {
            currentFragment.selectPage(position);
        }
    }
}
