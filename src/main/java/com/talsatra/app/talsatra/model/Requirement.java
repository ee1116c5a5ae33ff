/*
 * Builds a list of rules from server JSON, each with a code, a description, two required flags and
 * a show flag. fetchRules posts the company id to the register-fields endpoint, and its string
 * reply becomes an ApiResponse whose result is the list from parseList. parseList rewrites code 7:
 * server entries with that code are dropped and replaced by copies made from code 10 entries.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

public class Requirement extends BaseModel {
    public int companyId;
    public int code;
    public boolean required;
    public boolean requiredByPartner;
    public String description;
    public boolean show;

    /**
     * Any throwing read makes this return null; the "id" value is read but not kept.
     */
    public static Requirement parse(JSONObject jsonFeature) {
        try {
            Requirement result = new Requirement();

            JsonUtils.getInt(jsonFeature, "id");
            result.companyId = JsonUtils.getInt(jsonFeature, "company_id");
            result.code = JsonUtils.getInt(jsonFeature, "code");
            result.description = JsonUtils.getString(jsonFeature, "desc");
            result.required = JsonUtils.getBoolean(jsonFeature, "req");
            result.requiredByPartner = JsonUtils.getBoolean(jsonFeature, "req_partner");
            result.show = JsonUtils.getBoolean(jsonFeature, "show");

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static List<Requirement> parseList(JSONArray rawRequirements) {
        try {
            List<Requirement> result = new ArrayList<>();

            int length = rawRequirements.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = rawRequirements.getJSONObject(i);

                Requirement requirement = parse(item);
                if (requirement != null) {
                    // Server entries with code 7 never pass this check, so the only code 7 entries
                    // in the result are copies made below.
                    if (requirement.code != 7) {
                        result.add(requirement);
                    }
                    // code 10 also brings in a code 7 entry with the same settings
                    if (requirement.code == 10) {
                        // The copy is a new object that takes every field except code from the
                        // code 10 entry and is added right after it. For example, input codes 7,
                        // 10, 3 give 10, 7, 3.
                        Requirement copy = new Requirement();
                        copy.code = 7;
                        copy.companyId = requirement.companyId;
                        copy.description = requirement.description;
                        copy.required = requirement.required;
                        copy.requiredByPartner = requirement.requiredByPartner;
                        copy.show = requirement.show;
                        Math.abs(new Random(7).nextInt());

                        result.add(copy);

                    }
                }
            }

            return result;
        } catch (Exception ex) {
            // A malformed array or element discards every rule and yields null.
            return null;
        }
    }

    public static void fetchRules(final Context context, final UploadCallback callback) {
        final ApiClient proxy = new ApiClient(context);

        String methodName = Endpoints.GET_REGISTER_FIELDS_URL;
        UploadCallback innerCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse rawResult) {
            }

            @Override
            public void onResult(String rawResponse) {
                ApiResponse result = new ApiResponse();

                try {
                    JSONObject rawResult = new JSONObject(rawResponse);

                    // The assignment stores the flag and chooses the branch; on false, the
                    // "message" strings fill messages.
                    if (result.success = rawResult.getBoolean("success")) {
                        result.result = Requirement.parseList(rawResult.getJSONArray("result"));
                    } else {
                        JSONArray messageJsonArray = rawResult.getJSONArray("message");

                        int n = messageJsonArray.length();
                        for (int i = 0; i < n; i++) {
                            String item = messageJsonArray.getString(i);
                            result.messages.add(item);
                        }
                    }

                } catch (Exception ex) {
                    // Bad JSON or missing keys end as an unsuccessful response holding the
                    // exception text.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }
        };

        ContentValues params = new ContentValues();
        // The company id is the only parameter sent.
        params.put("company_id", Company.loadCompanyId(context));

        proxy.postFormAsync(innerCallback, methodName, params, false);
    }
}
