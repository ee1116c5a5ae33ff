/*
 * Fetches the products for a category and a delivery address and parses them into Product4
 * objects. fetchProducts posts the company id, the address id, the category id and the user's
 * token. Its adapter callback puts the list built by parseList into the ApiResponse on success, or
 * the server's messages on failure. Unlike parsers that return null, parse and parseList here fall
 * back to empty values, so a successful reply always yields a list.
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

public class Product4 extends BaseModel {

    public int id;
    public String name;
    public String description;
    public double price;

    /**
     * On any read failure the partly filled model is replaced by a fresh one, with id 0, null name
     * and description, and price 0.0. So parse never returns null, and callers get a blank product
     * instead.
     */
    private static Product4 parse(JSONObject item) {
        Product4 model = new Product4();
        try {
            model.id = JsonUtils.getInt(item, "id");
            model.name = JsonUtils.getString(item, "name");
            model.description = JsonUtils.getString(item, "description");
            model.price = JsonUtils.getDouble(item, "price");
        } catch (Exception e) {
            model = new Product4();
        }
        return model;
    }

    /**
     * Because parse never returns null, every element gives one entry: three elements with one bad
     * gives three items, one of them blank. An element that is not a JSON object makes the result
     * an empty list, not null.
     */
    private static List<Product4> parseList(JSONArray jsonArray) {
        try {
            List<Product4> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Product4 item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void fetchProducts(Context context, int categoryId, int addressId, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.SEND_TYPE_CATEGORY_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        result.result = true;
                        JSONArray mArr = jsonObject.getJSONArray("result");
                        // This overwrites the true set above, so on success result ends up as the
                        // List<Product4>.
                        result.result = Product4.parseList(mArr);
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
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse x) {
            }
        };

        ContentValues data = new ContentValues();
        // The ids are put as Integer values beside the company id; all must be in place before the
        // token, which is added only once a user is known.
        data.put("company_id", Company.loadCompanyId(context));
        data.put("user_address_id", addressId);
        data.put("category_id", categoryId);
        // With no signed-in user the method returns without posting, and the caller's callback is
        // never invoked.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);

        api.postFormAsync(uploadCallback, url, data, false);
    }

}
