/*
 * Loads the list of product units, with their display flags, from the server. fetchUnits posts the
 * company id and, if a user is signed in, the user's token. Its wrapper callback reads the result
 * array through listFromJson, which runs each entry through the private fromJson and drops entries
 * that fail.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductUnit extends BaseModel implements Serializable {

    /**
     * Set from the sample_visibility, width_visibility and delivery_visibility keys.
     */
    public boolean sampleVisibility;
    public boolean widthVisibility;
    public boolean deliveryVisibility;
    /**
     * Set from the show_name key.
     */
    public boolean showName;

    public int id;
    public String title;
    public int unit;
    public int categoryId;
    public String imagePath;

    /**
     * Private, so units are built only through listFromJson. Any exception while reading yields
     * null.
     */
    private static ProductUnit fromJson(JSONObject jsonObj) {

        try {

            ProductUnit item = new ProductUnit();
            item.id                     = JsonUtils.getInt(jsonObj, "id");
            item.categoryId             = JsonUtils.getInt(jsonObj, "category_id");
            item.unit                   = JsonUtils.getInt(jsonObj, "unit");
            item.imagePath              = JsonUtils.getString(jsonObj, "image_path");

            item.title                  = JsonUtils.getString(jsonObj, "title");

            item.sampleVisibility       = JsonUtils.getBoolean(jsonObj, "sample_visibility");
            item.widthVisibility        = JsonUtils.getBoolean(jsonObj, "width_visibility");
            item.deliveryVisibility     = JsonUtils.getBoolean(jsonObj, "delivery_visibility");

            item.showName         = JsonUtils.getBoolean(jsonObj, "show_name");

            return item;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Entries that fail in fromJson are skipped, so five objects with one unreadable give four
     * units. A null array or a non-object element makes the whole result null.
     */
    public static List<ProductUnit> listFromJson(JSONArray jsonArray) {
        try {

            List<ProductUnit> data = new ArrayList<>();

            int mCount = jsonArray.length();
            for (int i = 0; i < mCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductUnit post = ProductUnit.fromJson(jsonObject);
                if (post != null)
                    data.add(post);
            }

            return data;
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Posts to DYNAMIC_PRICE_URL. The token is added only for a signed-in user, so the request
     * also goes out when no user is signed in.
     */
    public static void fetchUnits(Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.DYNAMIC_PRICE_URL;

        UploadCallback callbackJson = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

            }

            @Override
            public void onResult(String responseString) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    apiResponse.success = jsonObject.getBoolean("success");
                    // Here the reply's result is read directly as an array of units, not from an
                    // items key. result ends as the parsed list, or null if listFromJson failed.
                    if (apiResponse.success) {
                        apiResponse.result = true;
                        JSONArray jsonArray = jsonObject.getJSONArray("result");

                        List<ProductUnit> items = ProductUnit.listFromJson(jsonArray);

                        apiResponse.result = items;
                    } else {
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    // Malformed JSON or a missing key becomes a failed response carrying the
                    // exception text.
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);
            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        if (User.getCurrentUser(context) != null)
            contentForm.put("token", User.getCurrentUser(context).token);

        apiClient.postFormAsync(callbackJson, url, contentForm, false);
    }

}
