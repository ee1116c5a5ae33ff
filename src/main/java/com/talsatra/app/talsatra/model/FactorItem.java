/*
 * Parses the line items of a factor from JSON, including their nested option and gallery lists.
 * fromJsonArray calls fromJson for each entry, and fromJson passes the nested arrays to the
 * InvoiceOption and ProductGallery parsers.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class FactorItem extends BaseModel {
    public int id;
    public int activeZinkId;

    public int count;
    public String description;
    /**
     * Stays null when the "options" key is missing or cannot be parsed; the same holds for
     * galleries.
     */
    public List<InvoiceOption> options;
    public List<ProductGallery> galleries;
    public int factorId;
    public String countUnit;
    public double height;
    public String productName;
    public double width;
    public String zinkName;

    /**
     * Reads ids, names, count, width, height and count unit. An exception while reading these
     * scalar fields makes the whole item null.
     */
    public static FactorItem fromJson(JSONObject jsonObject) {
        try {
            FactorItem object = new FactorItem();
            object.id = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            object.factorId = JsonUtils.getInt(jsonObject, "factor_id");
            JsonUtils.getInt(jsonObject, "user_id");
            object.activeZinkId = JsonUtils.getInt(jsonObject, "active_zink_id");
            object.zinkName = JsonUtils.getString(jsonObject, "zink_name");
            JsonUtils.getInt(jsonObject, "price_per_unit");
            JsonUtils.getInt(jsonObject, "count_per_unit");
            JsonUtils.getInt(jsonObject, "product_id");
            object.count = JsonUtils.getInt(jsonObject, "count");
            JsonUtils.getInt(jsonObject, "product_type_id");
            object.productName = JsonUtils.getString(jsonObject, "product_name");
            object.description = JsonUtils.getString(jsonObject, "description");
            JsonUtils.getInt(jsonObject, "item_status_id");
            object.width = JsonUtils.getDouble(jsonObject, "width");
            object.height = JsonUtils.getDouble(jsonObject, "height");
            JsonUtils.getString(jsonObject, "status_name");
            object.countUnit = JsonUtils.getString(jsonObject, "count_unit");

            // Each nested list has its own try, so a missing or bad "options" or "galleries" array
            // leaves only that field null and the item is still returned.
            try { object.options = InvoiceOption.fromJsonArray(jsonObject.getJSONArray("options")); } catch (Exception ignore) { }
            try { object.galleries = ProductGallery.fromJsonArray(jsonObject.getJSONArray("galleries")); } catch (Exception ignore) { }

            return object;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Null items are skipped. A failure reading the array returns null, unlike Category and
     * ProductBanner, which return an empty list.
     */
    public static List<FactorItem> fromJsonArray(JSONArray jsonArray) {
        try {
            FactorItem object;
            List<FactorItem> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                object = fromJson(jsonArray.getJSONObject(i));
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }
}
