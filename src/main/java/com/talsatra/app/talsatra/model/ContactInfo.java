/*
 * Serializable contact record. Its email and mobile can only come from JSON through parse, because
 * the constructor is private. displayName is not read from JSON and stays null until
 * setDisplayName is called.
 */
package com.talsatra.app.talsatra.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ContactInfo implements Serializable {
    private String email;
    private String mobile;
    private String displayName;

    private ContactInfo(String email, String mobile) {
        this.email = email;
        this.mobile = mobile;
    }

    /**
     * Missing keys give whatever JsonUtils.getString returns for them.
     */
    public static ContactInfo parse(JSONObject rawOrder) {
        String email = JsonUtils.getString(rawOrder, "email");
        String mobile = JsonUtils.getString(rawOrder, "mobile");

        return new ContactInfo(email, mobile);
    }

    public String getEmail() {
        return email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDisplayName() {
        return displayName;
    }
}
