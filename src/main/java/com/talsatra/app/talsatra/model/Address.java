/*
 * Maps address records from server JSON into Address objects and sends address requests to the
 * backend. fromJson reads one object, and listFromJson applies it across an array. The three
 * request methods each build an ApiClient and wrap the caller's callback in one that turns the raw
 * response string into an ApiResponse. They fill a form with the stored company id and the current
 * user's token, then post it asynchronously. Each request method returns without posting when
 * User.getCurrentUser yields null.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

/**
 * Plain data holder with public fields: ostanName and cityName carry display names, while stateId
 * and cityId carry the matching numeric ids.
 */
public class Address extends BaseModel implements Serializable {
    public int id;
    public String address;

    public int stateId;
    public int cityId;

    public String ostanName;
    public String cityName;

    public String username;
    public String phone;

    /**
     * Builds one Address field by field; if any read throws, the whole object is dropped and null
     * is returned, so callers must check for null.
     */
    public static Address fromJson(JSONObject json) {
        try {
            Address result = new Address();
            result.id = JsonUtils.getInt(json, "id");
            result.address = JsonUtils.getString(json, "address");
            result.ostanName = JsonUtils.getString(json, "ostan_name");
            result.cityName = JsonUtils.getString(json, "city_name");
            result.username = JsonUtils.getString(json, "username");
            result.phone = JsonUtils.getString(json, "phone");
            JsonUtils.getDouble(json, "lat");
            JsonUtils.getDouble(json, "lan");
            result.cityId = JsonUtils.getInt(json, "city_id");
            result.stateId = JsonUtils.getInt(json, "state_id");
            JsonUtils.getInt(json, "zone_id");
            JsonUtils.getInt(json, "user_id");
            JsonUtils.getInt(json, "company_id");
            JsonUtils.getInt(json, "creation_id");
            JsonUtils.getInt(json, "status");
            return result;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns a list in array order, leaving out entries for which fromJson gave null; an array of
     * three objects where the second fails to parse yields a two-element list. A null array or a
     * non-object element throws here and makes the whole method return null rather than a partial
     * list.
     */
    public static List<Address> listFromJson(JSONArray array) {
        try {
            List<Address> addresses = new ArrayList<Address>();
            int length = array.length();
            for(int i = 0; i < length; ++i) {
                Address item = Address.fromJson(array.getJSONObject(i));
                if(item == null) {
                    continue;
                }

                addresses.add(item);
            }

            return addresses;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Posts the address id as an id query parameter to the URL in Endpoints.DELETE_ADDRESS_URL,
     * with company_id and token in the form body; on success the callback gets an ApiResponse
     * whose result is Boolean true.
     */
    public static void fetchAddress(Context context, int id, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String str = Endpoints.DELETE_ADDRESS_URL + "?id=" + id;
        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {

            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    // Any failure from here on, such as a body that is not JSON or that lacks
                    // success or message, lands in the catch, so callback.onResult runs once per
                    // response either way.
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = true;
                    } else {
                        // On failure the server's message array is copied entry by entry into
                        // messages, keeping its order.
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    // The exception text becomes the message added here, and it may be null.
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        // company_id is put before the login check, so it is thrown away with the form when no
        // user is found.
        contentValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", User.getCurrentUser(context).token);
        } else { // if no one logged in
            // Returning here means no request is sent and callback is never called, so a caller
            // waiting on it gets no answer while logged out.
            return;
        }

        apiClient.postFormAsync(cb, str, contentValues, false);
    }

    /**
     * Sends the edited fields to Endpoints.EDIT_ADDRESS_URL with addressId in the query string;
     * the reply is parsed the same way as in fetchAddress.
     */
    public static void updateAddress(Context context, int addressId, String name, String phone, int stateId, int cityId, String fullAddress, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String str = Endpoints.EDIT_ADDRESS_URL + "?id=" + addressId;
        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {

            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = true;
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", User.getCurrentUser(context).token);
        } else { // if no one logged in
            return;
        }

        // String.valueOf turns a null fullAddress, name or phone into the text null rather than
        // leaving the field out; the int ids go as decimal strings, so stateId 7 is sent as 7.
        contentValues.put("address", String.valueOf(fullAddress));
        contentValues.put("state_id", String.valueOf(stateId));
        contentValues.put("city_id", String.valueOf(cityId));
        contentValues.put("name", String.valueOf(name));
        contentValues.put("phone", String.valueOf(phone));

        apiClient.postFormAsync(cb, str, contentValues, false);
    }

    /**
     * Same form as updateAddress but posted to Endpoints.ADD_USER_ADDRESS_URL with no id in the
     * URL; the callback sees only Boolean true on success, not the stored record.
     */
    public static void addAddress(Context context, String name, String phone, int stateId, int cityId, String address, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.ADD_USER_ADDRESS_URL;
        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {

            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = true;
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", User.getCurrentUser(context).token);
        } else { // if no one logged in
            return;
        }

        contentValues.put("address", String.valueOf(address));
        contentValues.put("state_id", String.valueOf(stateId));
        contentValues.put("city_id", String.valueOf(cityId));
        contentValues.put("name", String.valueOf(name));
        contentValues.put("phone", String.valueOf(phone));

        apiClient.postFormAsync(cb, url, contentValues, false);
    }
}
