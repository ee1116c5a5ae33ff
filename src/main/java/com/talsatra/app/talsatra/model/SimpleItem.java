package com.talsatra.app.talsatra.model;

/**
 * Plain holder of an id, a name and a description text.
 */
public class SimpleItem extends BaseModel {

    public int id;
    public String name;
    public String desc;

    public SimpleItem() {
    }

    public SimpleItem(int id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }
}
