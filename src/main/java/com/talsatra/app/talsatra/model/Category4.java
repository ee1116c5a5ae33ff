/*
 * Turns category JSON from the server into Category4 objects and fetches that list for the stored
 * company. fetchCategories posts the company id, and its adapter callback reads the reply's
 * "success" flag. On success it builds the list through parseList, which calls parse once per
 * array element; otherwise it collects the server's "message" strings. Either way, one ApiResponse
 * is handed to the caller's callback.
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

public class Category4 extends BaseModel {

    public int id;
    public String name;

    /**
     * Only id and name are stored on the model; the company_id and status reads are discarded. If
     * any read throws, the method returns null instead of a partial object, so callers must check
     * for null.
     */
    public static Category4 parse(JSONObject item) {
        Category4 model;
        try {
            model = new Category4();
            model.id = JsonUtils.getInt(item, "id");
            JsonUtils.getInt(item, "company_id");
            model.name = JsonUtils.getString(item, "name");
            JsonUtils.getInt(item, "status");
        } catch (Exception e) {
            return null;
        }
        return model;
    }

    /**
     * Elements that parse to null are skipped, so an array of three where the second fails yields
     * a list of two. If an element is not a JSON object, getJSONObject throws and the whole call
     * returns null instead of a list.
     */
    public static List<Category4> parseList(JSONArray jsonArray) {
        try {
            List<Category4> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Category4 item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchCategories(Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_OCCUPATIONS_URL;

        // This adapter turns the raw reply text from the String overload into an ApiResponse; its
        // ApiResponse overload does nothing.
        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        JSONArray mArr = jsonObject.getJSONArray("result");
                        result.result = Category4.parseList(mArr);
                    } else {
                        JSONArray errorArr = jsonObject.getJSONArray("message");
                        int len = errorArr.length();
                        for (int i = 0; i < len; i++) {
                            String error = errorArr.getString(i);
                            result.messages.add(error);
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not JSON, or that lacks "success" or the expected array,
                    // ends here: the response is marked failed and carries the exception message.
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse x) {
            }
        };

        ContentValues data = new ContentValues();
        // The request carries only the company id and no user token, so it is sent even when no
        // user is signed in.
        data.put("company_id", Company.loadCompanyId(context));

        api.postFormAsync(uploadCallback, url, data, false);
    }

}
