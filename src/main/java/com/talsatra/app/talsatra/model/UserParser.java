package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONObject;

/**
 * Reads the reply of a credit charge request: the id of the bank payment it created, which the
 * bank page takes as its id parameter.
 */
public class UserParser {
    public Object result;

    public static UserParser fromJson(JSONObject json) {
        UserParser parser = new UserParser();
        parser.result = JsonUtils.getInt(json, "id");
        return parser;
    }
}
