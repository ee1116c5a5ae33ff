/*
 * Contract for a pager step: validate input first, then save it.
 */
package com.talsatra.app.talsatra.banner;

public interface PageStep {
    void save();
    boolean validate();
}
