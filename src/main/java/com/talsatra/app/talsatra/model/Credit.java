/*
 * Parses a credit record from JSON into credit, remained and usable amounts and an expiry date
 * string, returning null if any read throws.
 */
package com.talsatra.app.talsatra.model;

import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class Credit extends BaseModel {
    public double credit, remained, usable;
    public String expireDatePersian;

    public Credit () {

    }

    public static Credit fromJson(JSONObject jObject)
    {
        try
        {
            Credit result = new Credit();

            result.credit = JsonUtils.getDouble(jObject, "credit");
            result.remained = JsonUtils.getDouble(jObject, "remained");
            // read but not kept
            JsonUtils.getDouble(jObject, "credit_expire_date");
            result.usable = JsonUtils.getDouble(jObject, "usable");
            // The expiry is kept only in its Persian-formatted string form; no date value is
            // stored on the object.
            result.expireDatePersian = JsonUtils.getString(jObject, "expire_date_persian");

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
