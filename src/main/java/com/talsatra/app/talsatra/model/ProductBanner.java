/*
 * Parses product banner entries from JSON into objects that hold no fields of their own.
 * fromJsonArray runs fromJson on each entry and keeps those that parse.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductBanner extends BaseModel {

    /**
     * Reads the banner keys through JsonUtils in order. An exception at any of them yields null
     * for that entry instead of an object.
     */
    public static ProductBanner fromJson(JSONObject jsonObject) {
        try {
            ProductBanner object = new ProductBanner();
            JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "product_id");
            JsonUtils.getInt(jsonObject, "product_banner_group_id");
            JsonUtils.getInt(jsonObject, "banner_id");
            JsonUtils.getDouble(jsonObject, "print_price");
            JsonUtils.getDouble(jsonObject, "useless_price");
            JsonUtils.getString(jsonObject, "label");
            JsonUtils.getDouble(jsonObject, "width");
            JsonUtils.getDouble(jsonObject, "height");
            JsonUtils.getDouble(jsonObject, "total_price");
            JsonUtils.getBoolean(jsonObject, "private");
            JsonUtils.getString(jsonObject, "banner_title");
            JsonUtils.getDouble(jsonObject, "banner_width");
            JsonUtils.getInt(jsonObject, "product_banner_group_type");
            JsonUtils.getInt(jsonObject, "product_banner_group_relation_id");
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops entries for which fromJson gave null. On failure it returns a fresh empty list, so
     * callers get a list either way.
     */
    public static List<ProductBanner> fromJsonArray(JSONArray jsonArray) {
        try {
            ProductBanner object;
            List<ProductBanner> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                object = fromJson(jsonArray.getJSONObject(i));
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
