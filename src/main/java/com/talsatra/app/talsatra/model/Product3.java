/*
 * Loads priced product entries for a category and formats some of their fields for display.
 * fetchProducts posts the company id, the category id and, when a user is signed in, the user
 * token. Its wrapper callback pulls result.items out of the reply and runs it through listFromJson
 * and fromJson to build the list handed to the caller. The pedigree field holds JSON text, and
 * getParentPath turns its parent array into a name path through joinMatchingNames.
 * getDeliveryTimeText converts the hour count into a day and hour label.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product3 extends BaseModel {

    /**
     * Delivery time in hours, split into days and hours by getDeliveryTimeText. Values below 1
     * display as a dash.
     */
    public int deliveryTime;
    public int productId;
    public int productType;

    public double price;

    public String name;
    public String categoryName;
    /**
     * Raw JSON text that should be an object whose parent key holds a JSON array of named entries.
     * getParentPath parses it on each call.
     */
    public String pedigree;
    public String sampleLink;
    public String size;
    public String count;

    /**
     * Returns null if any read throws, and listFromJson then skips that entry.
     */
    private static Product3 fromJson(JSONObject jsonObj) {

        try {
            Product3 item       = new Product3();
            item.productId      = JsonUtils.getInt(jsonObj, "product_id");
            int categoryId      = JsonUtils.getInt(jsonObj, "category_id");

            item.name           = JsonUtils.getString(jsonObj, "name");
            item.pedigree       = JsonUtils.getString(jsonObj, "pedigree");
            item.deliveryTime   = JsonUtils.getInt(jsonObj, "delivery_time");
            item.sampleLink     = JsonUtils.getString(jsonObj, "sample_link");
            item.categoryName   = JsonUtils.getString(jsonObj, "category_name");
            item.count          = JsonUtils.getString(jsonObj, "count");
            item.size           = JsonUtils.getString(jsonObj, "size");
            item.price          = JsonUtils.getDouble(jsonObj, "price");

            item.productType          = JsonUtils.getInt(jsonObj, "product_type");

            return item;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Joins the names from the entry with the given id to the end of the list
    private String joinMatchingNames(int parentId, List<NamedEntity> matchingItems){

        StringBuilder text = new StringBuilder();

        // A null or empty list gives an empty string.
        if(matchingItems == null || matchingItems.size() < 1)
            return "";

        boolean isItems = false;

        for (int i = 0; i < matchingItems.size(); i++) {

            NamedEntity item = matchingItems.get(i);

            // Once the matching id is seen, the flag keeps every later entry as well. For ids 1, 2
            // and 3 named A, B and C with parentId 2, the result is B - C - with the trailing
            // separator included. With no match it stays empty.
            if (item.id == parentId || isItems) {
                text.append(item.name).append(" - ");

                isItems = true;
            }
        }

        return text.toString();
    }

    public static void fetchProducts(int categoryId, Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.GET_DYNAMIC_PRICE_URL;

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
                    if (apiResponse.success) {
                        // On success, result ends as the parsed list, which is null if
                        // listFromJson hit a null array or a non-object element.
                        apiResponse.result = true;

                        JSONObject jsonObject1 = jsonObject.getJSONObject("result");

                        JSONArray jsonArray = jsonObject1.getJSONArray("items");

                        List<Product3> items = Product3.listFromJson(jsonArray);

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
                    // Any parse error or missing key becomes a failed response carrying the
                    // exception text.
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);
            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));
        contentForm.put("id", categoryId);

        // The token is optional here, so the request also goes out when no user is signed in.
        if (User.getCurrentUser(context) != null)
            contentForm.put("token", User.getCurrentUser(context).token);

        apiClient.postFormAsync(callbackJson, url, contentForm, false);
    }

    /**
     * Skips entries that fromJson cannot read. A null array or a non-object element makes the
     * whole result null.
     */
    private static List<Product3> listFromJson(JSONArray jsonArray) {
        try {

            List<Product3> items = new ArrayList<>();

            int mCount = jsonArray.length();

            for (int i = 0; i < mCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Product3 item = Product3.fromJson(jsonObject);

                if (item != null)
                    items.add(item);
            }

            return items;
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Parses in two steps: first pedigree as an object, then its parent value as an array.
     * Malformed JSON in either step is caught, logged and turned into an empty string.
     */
    public String getParentPath(int parentId){

        try {

            JSONObject jsonObject = new JSONObject(pedigree);

            String parents = JsonUtils.getString(jsonObject, "parent");

            JSONArray jsonArray = new JSONArray(parents);

            List<NamedEntity> items = NamedEntity.fromJsonArray(jsonArray);

            return joinMatchingNames(parentId, items);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }


    // deliveryTime is in hours; shown as working days and hours
    public String getDeliveryTimeText(){
        if (deliveryTime < 1)
            return "-";

        // Example: 30 hours gives 1 day and 6 hours, which takes the first branch. 48 gives 2 days
        // only, and 5 gives 5 hours only.
        int mDays = (int)(deliveryTime / 24);
        int mHours = (int)(deliveryTime % 24);

        if (mDays > 0 && mHours > 0)
            return String.format("%s %s %s %s", mDays, "روز و", mHours, "ساعت کاری");

        if (mDays > 0)
            return String.format("%s %s", mDays, "روز کاری");

        if (mHours > 0)
            return String.format("%s %s", mHours, "ساعت کاری");

        return "-";
    }

}
