/*
 * Parses order-line JSON into OrderItem2 objects that keep only count and price. parseList calls
 * the private parse once per element and leaves out elements that fail.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem2 {

    public int count;
    public double price;

    /**
     * id, option_price_id, product_id and cof are read without being stored. A throw from any
     * read, including those discarded ones, makes the item null.
     */
    private static OrderItem2 parse(JSONObject item) {
        OrderItem2 model;
        try {
            model = new OrderItem2();
            JsonUtils.getInt(item, "id");
            JsonUtils.getInt(item, "option_price_id");
            JsonUtils.getInt(item, "product_id");
            model.count = JsonUtils.getInt(item, "count");
            model.price = JsonUtils.getDouble(item, "price");
            JsonUtils.getFloat(item, "cof");
        } catch (Exception e) {
            return null;
        }
        return model;
    }

    /**
     * Failed items are skipped, but an element that is not a JSON object makes the whole result
     * null instead of a partial list.
     */
    public static List<OrderItem2> parseList(JSONArray jsonArray) {
        try {
            List<OrderItem2> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OrderItem2 item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return null;
        }
    }

    public double getPrice() {
        return price;
    }
}
