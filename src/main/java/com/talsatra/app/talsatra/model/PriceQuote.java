/*
 * Parses an id and a price from one JSON object.
 */
package com.talsatra.app.talsatra.model;

import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class PriceQuote extends BaseModel {
    public int id;
    public double price;

    /**
     * Returns null instead of a partial quote if either read throws.
     */
    public static PriceQuote parse(JSONObject rawPriceQuote) {
        try {
            PriceQuote result = new PriceQuote();

            result.id = JsonUtils.getInt(rawPriceQuote, "id");
            result.price = JsonUtils.getDouble(rawPriceQuote, "price");

            return result;
        } catch (Exception ex) {
            return null;
        }
    }
}
