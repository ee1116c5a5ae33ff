/*
 * Parses one chosen product option of an invoice item from server JSON. It keeps the option price
 * id, the option and group names, the group type and the entered value. fromJsonArray builds a
 * list from an array, and clone gives a field-by-field copy.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceOption extends BaseModel implements Cloneable {

    public int productOptionPriceId;
    public String optionName;
    public String optionGroupName;
    public int optionGroupType;
    public String value;

    /**
     * Any failing read makes this return null rather than a partly filled item, so the list
     * builder can skip it.
     */
    public static InvoiceOption fromJson(JSONObject jsonObject) {

        InvoiceOption item = new InvoiceOption();
        try {
            JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "factor_item_id");
            item.productOptionPriceId = JsonUtils.getInt(jsonObject, "product_option_price_id");
            JsonUtils.getInt(jsonObject, "company_id");
            JsonUtils.getDouble(jsonObject, "price");

            item.optionName = JsonUtils.getString(jsonObject, "option_name");
            item.optionGroupName = JsonUtils.getString(jsonObject, "option_group_name");
            item.optionGroupType = JsonUtils.getInt(jsonObject, "option_group_type");

            item.value = JsonUtils.getString(jsonObject, "value");

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<InvoiceOption> fromJsonArray(JSONArray jsonArray) {
        try {
            List<InvoiceOption> results = new ArrayList<>();
            // Null results are dropped. A non-object element aborts the loop, and then the method
            // returns null.
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                InvoiceOption product = InvoiceOption.fromJson(jsonArray.getJSONObject(i));
                if (product != null) {
                    results.add(product);
                }
            }
            return results;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Made public so other code can copy an option. It relies on the class declaring Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
