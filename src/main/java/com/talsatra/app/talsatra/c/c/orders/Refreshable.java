/*
 * Declares a single no-argument refresh callback for implementers to provide.
 */
package com.talsatra.app.talsatra.c.c.orders;

public interface Refreshable {
    void refresh();
}
