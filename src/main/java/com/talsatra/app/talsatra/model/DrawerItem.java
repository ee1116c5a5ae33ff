/*
 * Holds one navigation drawer entry: an icon, a label, a numeric id and a count. The id and count
 * getters return decimal strings, so a count of 7 comes back as "7".
 */
package com.talsatra.app.talsatra.model;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    public Drawable icon;
    public String label;
    public int count;
    public int itemId;

    public DrawerItem(int itemId, String label, Drawable icon, int count) {
        this.icon = icon;
        this.itemId = itemId;
        this.label = label;
        this.count = count;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getItemId() {
        return String.valueOf(itemId);
    }

    public String getCount() {
        return String.valueOf(count);
    }

    public String getLabel() {
        return label;
    }

}
