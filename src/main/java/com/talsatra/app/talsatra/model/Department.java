/*
 * Turns department records from the server's JSON into Department objects and fetches the
 * department list. fetchDepartments posts the stored company id and the current user's token as a
 * form. A wrapper callback parses the reply: on success the "result" array goes through
 * fromJsonArray, which calls fromJson for each element, and on failure the "message" strings are
 * collected. Either way the caller's callback receives one ApiResponse.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Department extends BaseModel {
    public int departmentId;
    public String name;

    /**
     * Returns null instead of throwing if any read fails, so callers must check the result;
     * fromJsonArray relies on this to drop bad elements.
     */
    public static Department fromJson(JSONObject jsonObject) {
        try {
            Department department = new Department();
            department.departmentId = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            department.name = JsonUtils.getString(jsonObject, "name");
            JsonUtils.getInt(jsonObject, "parent_id");
            JsonUtils.getInt(jsonObject, "status");

            return department;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Department> fromJsonArray(JSONArray jsonArray) {
        try {
            List<Department> results = new ArrayList<>();
            // Elements that fail fromJson are skipped, so an array of three with one bad record
            // gives a list of two. A non-object element throws out of the loop and makes the whole
            // method return null.
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                Department department = Department.fromJson(jsonArray.getJSONObject(i));
                if (department != null) {
                    results.add(department);
                }
            }
            return results;
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchDepartments(final Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String endpoint = Endpoints.GET_DEPARTMENTS_URL;

        // Wraps the caller's callback and turns the raw reply string into an ApiResponse, so the
        // caller never handles JSON.
        UploadCallback callback2 = new UploadCallback() {
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    response.success = jsonObject.getBoolean("success");
                    if(response.success) {
                        JSONArray departments = jsonObject.getJSONArray("result");
                        response.result = fromJsonArray(departments);
                    }
                    else {
                        JSONArray messages = jsonObject.getJSONArray("message");
                        for(int i=0, count= messages.length(); i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                }
                catch (Exception e) {
                    // Malformed JSON or a missing "success", "result" or "message" key lands here
                    // and is reported as a failure carrying the exception message.
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {

            }
        };
        ContentValues postValues = new ContentValues();
        postValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        // With no signed-in user the method returns before any request is made, so the callback is
        // never called.
        if(user == null) return;//to prevent null point exception
        postValues.put("token", User.getCurrentUser(context).token);
        client.postFormAsync(callback2, endpoint, postValues, false);
    }
}
