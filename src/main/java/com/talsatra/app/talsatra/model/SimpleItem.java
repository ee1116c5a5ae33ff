package com.talsatra.app.talsatra.model;

/**
 * Plain holder of an id and a description text.
 */
public class SimpleItem extends BaseModel {

    public int id;
    public String desc;

    public SimpleItem() {
    }

    public SimpleItem(int id, String name, String desc) {
        this.id = id;
        this.desc = desc;
    }
}
