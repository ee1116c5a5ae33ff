/*
 * Wraps a Credit parsed from the "user_credit" object; if parsing throws, fromJson returns an
 * empty UserCredit with userCredit null instead of returning null.
 */
package com.talsatra.app.talsatra.model;

import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class UserCredit extends BaseModel {
    public Credit userCredit;

    public static UserCredit fromJson(JSONObject jsonObject) {
        try {
            UserCredit userCredit = new UserCredit();
            JsonUtils.getInt(jsonObject, "code");
            userCredit.userCredit = Credit.fromJson(jsonObject.getJSONObject("user_credit"));
            return userCredit;
        } catch (Exception e) {
            return new UserCredit();
        }
    }
}
