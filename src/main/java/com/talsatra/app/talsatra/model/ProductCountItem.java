/*
 * Maps a quantity option and its price from the server's JSON. listFromJson walks an array through
 * fromJson, drops entries that fail to parse, and returns null when the array itself cannot be
 * walked.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCountItem extends BaseModel {

    public int id;
    public int countId;
    public int count;
    public double price;

    /**
     * Any exception while reading a field yields null rather than a partly filled item.
     */
    public static ProductCountItem fromJson(JSONObject jsonObj) {

        try {
            ProductCountItem item = new ProductCountItem();
            item.id = JsonUtils.getInt(jsonObj, "id");
            item.countId = JsonUtils.getInt(jsonObj, "count_id");
            item.count = JsonUtils.getInt(jsonObj, "count");
            item.price = JsonUtils.getDouble(jsonObj, "price");

            return item;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Keeps the order of the JSON array. For example, an array of four objects where one throws in
     * fromJson yields three items.
     */
    public static List<ProductCountItem> listFromJson(JSONArray jsonArray) {
        try {

            List<ProductCountItem> items = new ArrayList<>();

            int mCount = jsonArray.length();

            for (int i = 0; i < mCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductCountItem item = ProductCountItem.fromJson(jsonObject);

                if (item != null)
                    items.add(item);
            }

            return items;
        } catch (Exception ex) {
            return null;
        }
    }

}
