/*
 * Feeds a list of SlideShowFragment pages to a pager through FragmentStatePagerAdapter, which may
 * destroy and restore page state as pages leave and return. A null list gives zero pages.
 */
package com.talsatra.app.talsatra.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.app.talsatra.fragment.SlideShowFragment;

import java.util.List;

public class FragmentListAdapter extends FragmentStatePagerAdapter {
    private List<SlideShowFragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<SlideShowFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance for the position instead of building a new fragment.
        return this.fragments.get(position);
    }
}
