/*
 * Holds shipment details parsed from JSON and makes two form posts that carry the current user's
 * token. fetchShipment sends the company id, token and an order id to the send-cart details
 * endpoint and hands the reply's result array to Factor.parseList. createShipment sends the
 * company id, token, a bank module id and a send cart id to the pay endpoint and reports the
 * returned id. Both deliver an ApiResponse through the caller's callback, and both return without
 * posting or calling back when there is no current user.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

public class Shipment extends BaseModel {
    public int id;
    public String sendTypeName;
    public String trackingCode;
    public String trackingCodeDate;
    public String addressPhone;
    public String addressName;
    public String stateName;
    public String cityName;
    public String address;
    /**
     * district and street start empty and parse never sets them, so they stay empty on parsed
     * shipments.
     */
    public String district = "";
    public String street = "";
    public double price;

    /**
     * Any throwing read drops the whole shipment and returns null.
     */
    public static Shipment parse(JSONObject o) {
        try {
            Shipment result = new Shipment();

            result.id = JsonUtils.getInt(o, "id");
            result.sendTypeName = JsonUtils.getString(o, "send_type_name");
            result.trackingCode = JsonUtils.getString(o, "tracking_code");
            result.trackingCodeDate = JsonUtils.getString(o, "tracking_code_date");
            result.addressPhone = JsonUtils.getString(o, "address_phone");
            result.addressName = JsonUtils.getString(o, "address_name");
            result.stateName = JsonUtils.getString(o, "state_name");
            result.cityName = JsonUtils.getString(o, "city_name");
            result.address = JsonUtils.getString(o, "address");
            result.price = JsonUtils.getDouble(o, "price");

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Entries that parse to null are skipped; an exception from the array returns null for the
     * whole list.
     */
    public static List<Shipment> parseList(JSONArray rawShipments) {
        try {
            List<Shipment> result = new ArrayList<>();

            int length = rawShipments.length();
            for (int i = 0; i < length; i++) {
                JSONObject rawShipment = rawShipments.getJSONObject(i);

                Shipment shipment = parse(rawShipment);
                if (shipment != null) {
                    result.add(shipment);
                }
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void fetchShipment(final int orderId, final Context context, final UploadCallback callback) {
        final ApiClient proxy = new ApiClient(context);

        String methodName = Endpoints.GET_SEND_CART_DETAILS_URL;
        UploadCallback innerCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse rawResult) {
            }

            @Override
            public void onResult(String rawResponse) {
                ApiResponse result = new ApiResponse();

                try {
                    JSONObject rawResult = new JSONObject(rawResponse);

                    // The reply's array goes to Factor.parseList, so result holds whatever that
                    // method builds.
                    if (result.success = rawResult.getBoolean("success")) {
                        result.result = Factor.parseList(rawResult.getJSONArray("result"));
                    } else {
                        JSONArray messageJsonArray = rawResult.getJSONArray("message");

                        int n = messageJsonArray.length();
                        for (int i = 0; i < n; i++) {
                            String item = messageJsonArray.getString(i);
                            result.messages.add(item);
                        }
                    }

                } catch (Exception ex) {
                    // Bad JSON or missing keys become an unsuccessful response with the exception
                    // text.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));

        // Without a current user the method returns here, so no request is made, the callback is
        // never invoked and the caller gets no reply.
        if (User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("id", orderId);

        proxy.postFormAsync(innerCallback, methodName, params, false);
    }

    /**
     * Parameters come in a different order from fetchShipment: context first, then the order id,
     * sent as send_cart_id, and the gate id, sent as bank_module_id.
     */
    public static void createShipment(Context context, int orderId, int gateId, final UploadCallback callback) {
        final ApiClient proxy = new ApiClient(context);

        String methodName = Endpoints.PAY_SEND_CART_URL;
        UploadCallback innerCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse rawResult) {
            }

            @Override
            public void onResult(String rawResponse) {
                ApiResponse result = new ApiResponse();

                try {
                    JSONObject rawResult = new JSONObject(rawResponse);

                    if (result.success = rawResult.getBoolean("success")) {
                        // On success the result is only the integer id inside the reply's result
                        // object, boxed as an Integer.
                        result.result = JsonUtils.getInt(rawResult.getJSONObject("result"), "id");
                    } else {
                        JSONArray messageJsonArray = rawResult.getJSONArray("message");

                        int n = messageJsonArray.length();
                        for (int i = 0; i < n; i++) {
                            String item = messageJsonArray.getString(i);
                            result.messages.add(item);
                        }
                    }

                } catch (Exception ex) {
                    // success may already be true at this point; this resets it when the "result"
                    // object or its id cannot be read.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));

        // Same early return as fetchShipment: with no current user there is no request and no
        // callback.
        if (User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("bank_module_id", gateId);
        params.put("send_cart_id", orderId);

        proxy.postFormAsync(innerCallback, methodName, params, false);
    }
}
