package com.talsatra.app.talsatra.core.component.widget;

/**
 * The swipes a {@link CustomSwipeViewPager} lets through: all of them, or only those that move to
 * the page on the right of the current one in index order (the next higher position).
 */
public enum SwipeDirection {
    all, right
}
