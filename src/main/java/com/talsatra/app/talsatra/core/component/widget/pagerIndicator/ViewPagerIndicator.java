/*
 * Draws one dot per adapter page, centred in the view, and redraws whenever the pager selects a
 * new page; nothing is drawn until setViewPager has supplied a pager that has an adapter.
 */
package com.talsatra.app.talsatra.core.component.widget.pagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled.
 */
public class ViewPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        // Radius is 4dp and dot centres sit three radii apart.
        float radius = getResources().getDisplayMetrics().density * 4;
        float step = radius * 3;
        // Centres the row: 3 pages at density 2 give radius 8 and step 24, so on a 200px view
        // startX = (200 - 48) / 2 = 76 and dots sit at 76, 100 and 124.
        float startX = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            boolean current = i == viewPager.getCurrentItem();
            paint.setColor(current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(startX + step * i, y, radius, paint);
        }
    }
}
