/*
 * Fetches the entries tied to one user address and parses them into ShippingAddress objects
 * holding an id and a name. fetchByAddress posts the company id, the address id and the current
 * user's token. Its adapter callback then fills an ApiResponse with the list from parseList, or
 * with the server's error strings, and passes it to the caller. parse falls back to a blank object
 * rather than null, so a successful reply always carries a list.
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

public class ShippingAddress extends BaseModel {

    public int id;
    public String name;

    /**
     * On any read failure the model is replaced by a fresh one with id 0 and null name. This means
     * parse never returns null and parseList keeps every element.
     */
    private static ShippingAddress parse(JSONObject item) {
        ShippingAddress model = new ShippingAddress();
        try {
            model.id = JsonUtils.getInt(item, "id");
            model.name = JsonUtils.getString(item, "name");
        } catch (Exception e) {
            model = new ShippingAddress();
        }
        return model;
    }

    /**
     * Each array element yields one entry, blank ones included. An element that is not a JSON
     * object turns the result into an empty list instead of null.
     */
    public static List<ShippingAddress> parseList(JSONArray jsonArray) {
        try {
            List<ShippingAddress> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ShippingAddress item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Posts addressId as "user_address_id" and reports the parsed list through the callback.
     * Nothing is sent, and the callback never runs, when no user is signed in.
     */
    public static void fetchByAddress(Context context, int addressId, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_ADDRESS_SEND_TYPE_URL;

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
                        // Replaces the true set above, so on success result is the
                        // List<ShippingAddress>, possibly empty.
                        result.result = ShippingAddress.parseList(mArr);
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
                    // The exception text is added after any server messages already copied, so a
                    // failure partway through the "message" loop leaves both kinds in the list.
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse x) {
            }
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        data.put("user_address_id", addressId);
        // The user check comes after the address and company ids are put, so that data is simply
        // dropped when the method returns here.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);

        api.postFormAsync(uploadCallback, url, data, false);
    }
}
