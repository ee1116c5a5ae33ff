/*
 * Parses product item JSON into id, name, width, height and a price coefficient. parse handles one
 * object and parseList handles a whole array.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductItem extends BaseModel {
    public int id;
    public String name;
    public double width;
    public double height;
    /**
     * Stays 1 when the JSON has no "price_coefficient" key.
     */
    public double priceCoefficient = 1d;

    public static ProductItem parse(JSONObject o) {
        try {
            ProductItem result = new ProductItem();

            result.id = JsonUtils.getInt(o, "id");
            // These reads, including price and the lat values below, are discarded; they can still
            // make parse return null by throwing.
            JsonUtils.getInt(o, "company_id");
            JsonUtils.getInt(o, "product_type_id");
            JsonUtils.getInt(o, "product_id");
            result.width = JsonUtils.getDouble(o, "width");
            result.height = JsonUtils.getDouble(o, "height");
            JsonUtils.getDouble(o, "price");
            result.name = JsonUtils.getString(o, "name");
            JsonUtils.getDouble(o, "lat_length");
            JsonUtils.getDouble(o, "lat_width");

            // Checked with has so that a missing coefficient keeps the default instead of taking
            // whatever getDouble returns for an absent key.
            if (o.has("price_coefficient")) {
                result.priceCoefficient = JsonUtils.getDouble(o, "price_coefficient");
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Skips items that parse to null; an exception from the array itself yields null for the whole
     * list.
     */
    public static List<ProductItem> parseList(JSONArray rawProductItems) {
        try {
            List<ProductItem> result = new ArrayList<>();

            int length = rawProductItems.length();
            for (int i = 0; i < length; i++) {
                JSONObject rawProductItem = rawProductItems.getJSONObject(i);

                ProductItem item = parse(rawProductItem);
                if (item != null) {
                    result.add(item);
                }
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }
}
