/*
 * Builds the tab pages for an order, choosing the set of pages from a type code. Type 0 shows one
 * file-selection page, type 2 shows five pages, and any other type shows seven. getItem builds new
 * fragments from the order's fields. instantiateItem and destroyItem keep a position-indexed
 * record of the live fragments, which getCachedFragment reads. The record is filled in
 * instantiateItem because FragmentStatePagerAdapter can restore a fragment from saved state
 * without calling getItem.
 */
package com.talsatra.app.talsatra.ui.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.app.talsatra.model.Product2;
import com.talsatra.app.talsatra.banner.options.BannerDetailsFragment;
import com.talsatra.app.talsatra.banner.options.BannerGalleryFragment;
import com.talsatra.app.talsatra.banner.options.BannerSelectFileFragment;
import com.talsatra.app.talsatra.banner.options.BannerSpecialOptionsFragment;
import com.talsatra.app.talsatra.banner.options.ImageSizeFragment;
import com.talsatra.app.talsatra.banner.options.PaymentFragment;
import com.talsatra.app.talsatra.banner.options.ProductOptionsFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Copied from order.id once at construction and passed to the pages that need the order's id.
     */
    private int orderId;
    /**
     * Chooses the page count and layout; values other than 0, 1 and 2 give seven pages, each built
     * by the final fallback in getItem as a file-selection page.
     */
    private int type;
    private Product2 order;

    public TabPagerAdapter(FragmentManager fm, Product2 order, int behavior, int type) {
        super(fm, behavior);
        this.orderId = order.id;
        this.order = order;
        this.type = type;
    }

    // Fragments currently instantiated, by position
    final SparseArray<Fragment> fragments = new SparseArray<>();

    @Override
    public int getCount() {

        if (type == 0) {
            return 1;
        } else if (type == 2) {
            return 5;
        } else {
            return 7;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a restored fragment instead of calling getItem, so
        // recording the result here covers both new and restored pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
    @Override
    public void destroyItem (ViewGroup container, int position, Object object){
        // Dropping the entry makes getCachedFragment return null for a page the pager has
        // released.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {

        // Type 0 ignores the position; its single page gets flags for whether the order has any
        // gallery images and any files.
        if (type == 0) {
            return BannerSelectFileFragment.newInstance(
                    order.description,
                    order.galleries.size() > 0,
                    order.files.size() > 0,
                    orderId);
        }

        // Positions 0 to 6 run from payment through to file selection; any other position falls
        // through to the final return.
        if (type == 1) {
            switch (position) {
                case 0:
                    return new PaymentFragment();
                case 1:
                    return new BannerSpecialOptionsFragment();
                case 2:
                    return ProductOptionsFragment.newInstance(orderId, order.options);
                case 3:
                    return BannerDetailsFragment.newInstance(order.unit, order.dpiTolerance);
                case 4:
                    return new ImageSizeFragment();
                case 5:
                    return BannerGalleryFragment.newInstance(orderId);
                case 6:
                    return BannerSelectFileFragment.newInstance(
                            order.description,
                            order.galleries.size() > 0,
                            order.files.size() > 0,
                            orderId);
            }
        }

        // Same as type 1 without the image-size and gallery pages, so file selection moves up to
        // position 4.
        if (type == 2) {
            if (position == 0) {
                return new PaymentFragment();
            } else if (position == 1) {
                return new BannerSpecialOptionsFragment();
            } else if (position == 2) {
                return ProductOptionsFragment.newInstance(orderId, order.options);
            } else if (position == 3) {
                return BannerDetailsFragment.newInstance(order.unit, order.dpiTolerance);
            } else if (position == 4) {
                return BannerSelectFileFragment.newInstance(
                        order.description,
                        order.galleries.size() > 0,
                        order.files.size() > 0,
                        orderId);
            }
        }

        // Fallback for unhandled types and positions, so getItem never returns null.
        return BannerSelectFileFragment.newInstance(
                order.description,
                order.galleries.size() > 0,
                order.files.size() > 0,
                orderId);
    }

    /**
     * Returns null when the page at that position is not currently instantiated.
     */
    public Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }


}
