/*
 * Pager adapter that creates one GalleryImageFragment per image from that image's path, with
 * FragmentStatePagerAdapter saving and destroying pages that leave the screen.
 */
package com.talsatra.app.talsatra.ui.fragment.banner.gallery;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.app.talsatra.model.GalleryImage;

import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference; getCount follows its current size.
     */
    private List<GalleryImage> images;

    public GalleryPagerAdapter(List<GalleryImage> images, FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Called only when no fragment exists yet for the position, such as on first display.
     */
    @Override
    public Fragment getItem(int position) {

        GalleryImage image = images.get(position);
        return GalleryImageFragment.newInstance(image.path);
    }
}
