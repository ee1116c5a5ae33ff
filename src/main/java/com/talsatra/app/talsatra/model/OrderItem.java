/*
 * Turns a JSON array, given as text or as a JSONArray, into OrderItem objects. Each item pairs a
 * UserOrder parsed from factor with a Product parsed from product. fromJsonString parses the text
 * and hands off to fromJsonArray, which calls fromJson for each element.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem extends BaseModel {

    public Product product;
    public UserOrder factor;

    public static OrderItem fromJson(JSONObject item) {
        try {
            OrderItem product = new OrderItem();
            int productId = JsonUtils.getInt(item, "id");
            int factorId = JsonUtils.getInt(item, "factorId");
            UserOrder userOrder = UserOrder.fromJson(item.getJSONObject("factor"));
            product.factor = userOrder;
            // No product is parsed when the factor is null or hidden, so such items keep a null
            // product but are still returned and listed.
            if (product.factor == null || product.factor.hidden) {
            } else {
                JSONObject jsonObject = item.getJSONObject("product");
                product.product = Product.fromJson(jsonObject);
            }
            return product;
        } catch (Exception ex) {
            return null;
        }
    }

    public static List<OrderItem> fromJsonString(String itemsStr) {
        try {
            // Text that is not a JSON array makes this return null rather than an empty list.
            JSONArray array = new JSONArray(itemsStr);
            return fromJsonArray(array);
        } catch (Exception ex) {
            return null;
        }
    }

    public static List<OrderItem> fromJsonArray(JSONArray array) {
        try {
            List<OrderItem> list = new ArrayList<>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                OrderItem c = OrderItem.fromJson(jsonObject);
                if (c != null) {
                    list.add(c);
                }
            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }
}
