/*
 * Plain holder for one parsed server reply; messages starts as an empty list so callers can append
 * without checking for null.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

public class ApiResponse {
    public boolean success;
    public Object result;
    public List<String> messages;
    public int status;
    public int code;
    public String note;

    public ApiResponse() {
        messages = new ArrayList<>();
    }
}
