/*
 * Parses one pricing rule for a product, keeping its group type, source id, count type and an
 * optional list of ProductCountItem tiers. fromJsonArray turns an array of such objects into a
 * list.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductPrice extends BaseModel {
    public int groupTypeId;
    public String sourceId;
    public int countType;
    /**
     * Null unless the JSON has a "prices" key; when the key is present, it holds whatever
     * ProductCountItem.listFromJson returns.
     */
    public List<ProductCountItem> prices;

    public ProductPrice()
    {
    }

    public static ProductPrice fromJson(JSONObject jObject)
    {
        try
        {
            ProductPrice result = new ProductPrice();

            // read but not kept
            JsonUtils.getInt(jObject, "id");
            JsonUtils.getInt(jObject, "company_id");
            JsonUtils.getInt(jObject, "product_id");
            JsonUtils.getInt(jObject, "count");
            JsonUtils.getDouble(jObject, "price");
            JsonUtils.getInt(jObject, "product_type_id");
            result.groupTypeId = JsonUtils.getInt(jObject, "group_type_id");
            result.sourceId = JsonUtils.getString(jObject, "source_id");
            result.countType = JsonUtils.getInt(jObject, "count_type");
            JsonUtils.getInt(jObject, "min_count");

            // has() guards the key, so a missing "prices" is not an error. A value that is present
            // but not an array makes getJSONArray throw, and the whole ProductPrice then becomes
            // null.
            if (jObject.has("prices")) {
                JSONArray jArray = jObject.getJSONArray("prices");
                result.prices = ProductCountItem.listFromJson(jArray);
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Entries that parse to null are dropped. A non-object element or a null array makes the
     * method return null instead of a partial list.
     */
    public static List<ProductPrice> fromJsonArray(JSONArray jArray)
    {
        try
        {
            List<ProductPrice> result = new ArrayList<ProductPrice>();

            int length = jArray.length();

            for (int i = 0; i < length; i++)
            {
                JSONObject jObject = jArray.getJSONObject(i);
                ProductPrice c = ProductPrice.fromJson(jObject);

                if (c != null)
                    result.add(c);
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
