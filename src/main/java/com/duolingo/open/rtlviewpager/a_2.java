/*
 * Wraps another PagerAdapter and hands every adapter call to it unchanged, so a pager using this
 * wrapper behaves exactly like one using the wrapped adapter. The constructor puts a private
 * observer on the wrapped adapter. When the wrapped adapter reports a change, that observer calls
 * e(), which fires the base-class notification for this wrapper. The wrapped adapter is set once
 * and can be read back through d().
 */
package com.duolingo.open.rtlviewpager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

// Forwards every call to the wrapped adapter.
public class a_2 extends PagerAdapter {
    /**
     * Wrapped adapter that receives every call. It is final and set only in the constructor.
     */
    private final PagerAdapter c;

    a_2(PagerAdapter adapter) {
        this.c = adapter;
        // This registers directly on the wrapped adapter rather than going through the overridden
        // registerDataSetObserver, so the observer sees the inner adapter's own change events.
        adapter.registerDataSetObserver(new b_2(this));
    }

    // Notifies this adapter's own observers when the wrapped adapter changes.
    private void e() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return c.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return c.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c.getPageTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return c.instantiateItem(container, position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        c.registerDataSetObserver(observer);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        c.restoreState(state, loader);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        c.startUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        c.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return c.isViewFromObject(view, object);
    }

    @Override
    public float getPageWidth(int position) {
        return c.getPageWidth(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // This reaches the wrapped adapter, which then notifies its observers, including the b_2
        // registered in the constructor. That in turn runs e() on this wrapper.
        c.notifyDataSetChanged();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        c.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        c.setPrimaryItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
        return c.saveState();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        c.unregisterDataSetObserver(observer);
    }

    /**
     * Package-level access to the wrapped adapter, which is the same instance given to the
     * constructor.
     */
    PagerAdapter d() {
        return c;
    }

    /**
     * Static nested observer that reaches its wrapper only through the field a. It links a change
     * in the wrapped adapter to a notification from the wrapper.
     */
    private static class b_2 extends DataSetObserver {
        final a_2 a;

        private b_2(a_2 adapter) {
            this.a = adapter;
        }

        @Override
        public void onChanged() {
            if (a != null) {
                a.e();
            }
        }

        @Override
        public void onInvalidated() {
            // Invalidation is treated the same as a change, so both events reach the wrapper
            // through e().
            onChanged();
        }
    }
}
