/*
 * Loads a list of id, name and type records from Endpoints.GET_OFFLINE_BANKS_URL and parses them
 * into ProductType objects. fetchTypes posts the company id and the current user's token. Its
 * adapter callback reads the reply's success flag and passes the "result" array through parseList,
 * which calls the private parse for each element. The caller's callback then receives one
 * ApiResponse holding either that list or the server's error strings.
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

public class ProductType extends BaseModel {

    public int id;
    public String name;
    public int type;

    /**
     * All three fields must read without an exception; otherwise the item is null and is dropped
     * by parseList.
     */
    private static ProductType parse(JSONObject item) {
        ProductType model;
        try {
            model = new ProductType();
            model.id = JsonUtils.getInt(item, "id");
            model.name = JsonUtils.getString(item, "name");
            model.type = JsonUtils.getInt(item, "type");
        } catch (Exception e) {
            return null;
        }
        return model;
    }

    /**
     * Failed items are left out, so four elements with one bad entry give three types. A
     * non-object element makes the whole result null.
     */
    public static List<ProductType> parseList(JSONArray jsonArray) {
        try {
            List<ProductType> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductType item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * The callback gets success with a List<ProductType>, or failure with messages. When no user
     * is signed in, nothing is posted and the callback is not called.
     */
    public static void fetchTypes(Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_OFFLINE_BANKS_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        JSONArray mArr = jsonObject.getJSONArray("result");
                        // The list can be null here while success stays true, if an element of
                        // "result" is not a JSON object.
                        result.result = ProductType.parseList(mArr);
                    } else {
                        JSONArray errorArr = jsonObject.getJSONArray("message");
                        int len = errorArr.length();
                        for (int i = 0; i < len; i++) {
                            String error = errorArr.getString(i);
                            result.messages.add(error);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                // Runs after both the success path and the catch block, so each reply produces
                // exactly one call to the caller.
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse x) {
            }
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        // The token is required for this request, so the early return skips the post altogether
        // rather than sending without it.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);

        api.postFormAsync(uploadCallback, url, data, false);
    }

}
