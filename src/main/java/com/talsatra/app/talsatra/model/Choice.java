/*
 * Plain data holder with id, order, title and description, and no behaviour.
 */
package com.talsatra.app.talsatra.model;

public class Choice extends BaseModel {
    public int id;
    public int order;
    public String title;
    public String description;
}
