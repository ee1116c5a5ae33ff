/*
 * Builds an InvoiceSummary from a JSON object with nested factor and factor_item objects. factor
 * supplies the id, total_paid and user_payment_amount, and factor_item supplies the count.
 * fromJson fills a fresh instance through the setters, and the getters expose the values
 * afterwards.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceSummary extends BaseModel {

    private int factorId;
    private double totalPaid;
    private double userPaymentAmount;
    /**
     * Taken from factor_item, not from factor.
     */
    private int count;

    /**
     * Returns null when factor or factor_item is absent or not an object, because getJSONObject
     * then throws JSONException; a partly filled summary is never returned.
     */
    public static InvoiceSummary fromJson(JSONObject jsonObject) {
        InvoiceSummary summary = new InvoiceSummary();
        try {
            JSONObject jsonObjectFactor = jsonObject.getJSONObject("factor");
            summary.setFactorId(JsonUtils.getInt(jsonObjectFactor, "id"));
            // total_paid is read as a double, so totalPaid keeps any fractional part.
            summary.setTotalPaid(JsonUtils.getDouble(jsonObjectFactor, "total_paid"));
            summary.setUserPaymentAmount(JsonUtils.getDouble(jsonObjectFactor, "user_payment_amount"));
            JSONObject jsonObjectItem = jsonObject.getJSONObject("factor_item");
            summary.setCount(JsonUtils.getInt(jsonObjectItem, "count"));
            return summary;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setTotalPaid(double totalPaid) {
        this.totalPaid = totalPaid;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setUserPaymentAmount(double userPaymentAmount) {
        this.userPaymentAmount = userPaymentAmount;
    }

    public void setFactorId(int factorId) {
        this.factorId = factorId;
    }

    public double getTotalPaid() {
        return totalPaid;
    }

    public double getUserPaymentAmount() {
        return userPaymentAmount;
    }

    public int getFactorId() {
        return factorId;
    }
}
