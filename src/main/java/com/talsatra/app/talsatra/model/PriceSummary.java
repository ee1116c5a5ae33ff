/*
 * Holds the price breakdown of an order as read from one JSON object: per-category totals, option
 * and print prices, payment and pure amounts, and a deposit flag. Unlike the other models it does
 * not extend BaseModel, and it is built only through its single factory.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONObject;

public class PriceSummary {
    public boolean hasDeposit;

    public double lifaTotalPrice;
    public double punchTotalPrice;
    public double whiteTotalPrice;
    public double orderOptionPrice;

    public double printPrice;
    public double paymentAmount;
    public double pureAmount;
    public double uselessPrice;

    /**
     * Every field is read inside one try, so a single failing key makes the whole summary null
     * instead of giving partial totals. Callers must null-check before using any amount.
     */
    public static PriceSummary fromJson(JSONObject jsonObject) {
        try {
            PriceSummary priceSummary = new PriceSummary();
            priceSummary.lifaTotalPrice               = JsonUtils.getDouble(jsonObject, "lifa_total_price");
            priceSummary.punchTotalPrice              = JsonUtils.getDouble(jsonObject, "punch_total_price");
            priceSummary.whiteTotalPrice              = JsonUtils.getDouble(jsonObject, "white_total_price");
            priceSummary.orderOptionPrice             = JsonUtils.getDouble(jsonObject, "order_option_price");

            priceSummary.printPrice                   = JsonUtils.getDouble(jsonObject, "print_price");
            priceSummary.paymentAmount                = JsonUtils.getDouble(jsonObject, "payment_amount");
            priceSummary.pureAmount                   = JsonUtils.getDouble(jsonObject, "pure_amount");
            priceSummary.uselessPrice                 = JsonUtils.getDouble(jsonObject, "useless_price");
            JsonUtils.getDouble(jsonObject, "order_price");

            priceSummary.hasDeposit                   = JsonUtils.getBoolean(jsonObject, "has_deposit");
            JsonUtils.getInt(jsonObject, "product_deposit");
            return priceSummary;
        } catch (Exception e) {
            return null;
        }
    }
}
