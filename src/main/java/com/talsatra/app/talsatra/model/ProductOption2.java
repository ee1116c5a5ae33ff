/*
 * Builds a product option from a wide server JSON record but keeps only three values on the
 * object: the option id, the option name and the key of its option group. The single fromJson
 * factory does all the work.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONObject;

public class ProductOption2 extends BaseModel {
    public int optionId;

    public String optionName;
    public String optionGroupKey;

    /**
     * The object is created before the try, but any exception during the reads returns null.
     * Callers therefore get either a filled option or null, never a partly filled one.
     */
    public static ProductOption2 fromJson(JSONObject jsonObject) {

        ProductOption2 item = new ProductOption2();
        try {
            // The option is identified by the record's own "id"; product_option_id and product_id
            // are separate keys in the same record.
            item.optionId = JsonUtils.getInt(jsonObject, "id");

            JsonUtils.getInt(jsonObject, "product_option_id");

            JsonUtils.getInt(jsonObject, "product_id");
            JsonUtils.getDouble(jsonObject, "price");
            JsonUtils.getInt(jsonObject, "count_related");
            JsonUtils.getInt(jsonObject, "product_type_id");
            JsonUtils.getInt(jsonObject, "price_type");
            JsonUtils.getInt(jsonObject, "discount_related");

            item.optionId = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "status");
            JsonUtils.getInt(jsonObject, "balance");
            JsonUtils.getInt(jsonObject, "order");

            JsonUtils.getInt(jsonObject, "option_order");

            JsonUtils.getInt(jsonObject, "option_group_type_id");
            JsonUtils.getInt(jsonObject, "source_id");
            JsonUtils.getInt(jsonObject, "lp");
            JsonUtils.getInt(jsonObject, "use_type");
            JsonUtils.getInt(jsonObject, "pre_defined_value");

            JsonUtils.getInt(jsonObject, "optional_count_price");
            // The name comes from "option_name", not from option_key or option_description, which
            // the record also carries.
            item.optionName = JsonUtils.getString(jsonObject, "option_name");
            JsonUtils.getString(jsonObject, "option_lp");
            JsonUtils.getString(jsonObject, "option_key");

            JsonUtils.getString(jsonObject, "option_description");
            JsonUtils.getString(jsonObject, "option_group_name");
            JsonUtils.getString(jsonObject, "option_group_type");
            JsonUtils.getBoolean(jsonObject, "option_group_require");
            JsonUtils.getInt(jsonObject, "option_group_use_type");
            JsonUtils.getInt(jsonObject, "option_group_id");

            // The group key links the option to its option group, and that group is also described
            // by the option_group_* keys around it.
            item.optionGroupKey = JsonUtils.getString(jsonObject, "option_group_key");
            JsonUtils.getInt(jsonObject, "option_group_special");
            JsonUtils.getString(jsonObject, "option_group_description");

            JsonUtils.getBoolean(jsonObject, "option_group_hidden");
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
