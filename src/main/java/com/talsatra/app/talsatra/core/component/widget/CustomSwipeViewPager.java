package com.talsatra.app.talsatra.core.component.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipes can be held to one direction. The step flows count their pages
 * downward, so {@link SwipeDirection#right} lets the user swipe back to a higher page while the
 * next (lower) page is reached only through the flow's own button.
 */
public class CustomSwipeViewPager extends ViewPager {

    private SwipeDirection direction = SwipeDirection.all;
    private float initialX;

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving right shows the lower page; only the higher one may be swiped to.
            return event.getX() - initialX <= 0;
        }
        return true;
    }
}
