package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for RtlViewPager of rtl-viewpager (com.duolingo.open.rtlviewpager), which Maven Central
 * does not serve. Written for this project from its caller, SendOrdersTabsFragment (and the
 * TabLayout it sets up), on the first commit's a_2: a ViewPager that, while its layout direction
 * is right-to-left, shows page 0 rightmost and pages onwards to the left. Callers keep using page
 * numbers in adapter order: the adapter, current item and page change events are mirrored here.
 */
public class RtlViewPager extends ViewPager {

    private boolean rtl;
    private final Map<OnPageChangeListener, OnPageChangeListener> mirroredListeners = new HashMap<>();

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int mirror(int position) {
        MirroringAdapter adapter = (MirroringAdapter) super.getAdapter();
        return adapter != null ? adapter.mirror(position) : position;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        boolean nowRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        if (nowRtl == rtl) {
            return;
        }
        int item = getCurrentItem();
        rtl = nowRtl;
        MirroringAdapter adapter = (MirroringAdapter) super.getAdapter();
        if (adapter != null) {
            // Pages already made move to their mirrored places (the current one too); the change
            // goes through the wrapped adapter, so its other observers (a TabLayout) refresh too.
            // Before the first layout there are no pages and only the current item is mirrored.
            if (!adapter.logicalPositions.isEmpty()) {
                adapter.notifyDataSetChanged();
            }
            setCurrentItem(item, false);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter != null ? new MirroringAdapter(adapter) : null);
    }

    @Override
    public PagerAdapter getAdapter() {
        MirroringAdapter adapter = (MirroringAdapter) super.getAdapter();
        return adapter != null ? adapter.d() : null;
    }

    @Override
    public int getCurrentItem() {
        return mirror(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(mirror(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(mirror(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        OnPageChangeListener mirrored = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!rtl || positionOffset == 0) {
                    listener.onPageScrolled(mirror(position), positionOffset, positionOffsetPixels);
                    return;
                }
                // Between pages p and p + 1 is, in adapter order, between mirror(p + 1) and mirror(p).
                int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
                listener.onPageScrolled(mirror(position + 1), 1 - positionOffset, pageWidth - positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(mirror(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        mirroredListeners.put(listener, mirrored);
        super.addOnPageChangeListener(mirrored);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener mirrored = mirroredListeners.remove(listener);
        if (mirrored != null) {
            super.removeOnPageChangeListener(mirrored);
        }
    }

    /**
     * a_2 with page positions mirrored while the pager is right-to-left. Each page made remembers
     * its position in adapter order, so it can be moved when the count or the direction changes.
     */
    private class MirroringAdapter extends a_2 {
        final Map<Object, Integer> logicalPositions = new IdentityHashMap<>();

        MirroringAdapter(PagerAdapter adapter) {
            super(adapter);
        }

        int mirror(int position) {
            return rtl ? getCount() - 1 - position : position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int logical = mirror(position);
            Object item = super.instantiateItem(container, logical);
            logicalPositions.put(item, logical);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Integer logical = logicalPositions.remove(object);
            super.destroyItem(container, logical != null ? logical : mirror(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, mirror(position), object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = super.getItemPosition(object);
            Integer known = logicalPositions.get(object);
            if (position == POSITION_NONE || (position == POSITION_UNCHANGED && known == null)) {
                return position;
            }
            int logical = position == POSITION_UNCHANGED ? known : position;
            logicalPositions.put(object, logical);
            return mirror(logical);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(mirror(position));
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(mirror(position));
        }
    }
}
