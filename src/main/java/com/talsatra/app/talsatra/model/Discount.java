/*
 * Checks a discount code against the server and turns the reply into a Discount holding the
 * discount price. applyDiscountCode builds a form with the company id, the signed-in user's token
 * and the code, and posts it asynchronously. A wrapper callback parses the JSON reply and hands an
 * ApiResponse to the caller's callback. fromJson maps the reply's result object to a Discount.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Discount extends BaseModel
{
    /**
     * Amount read from the discount_price key of the server's result object.
     */
    public double discountPrice;

    /**
     * Reads several price keys but keeps only discount_price on the returned object. Any exception
     * while reading yields null instead of a partly filled object.
     */
    public static Discount fromJson(JSONObject jsonObject){
        try {
            Discount item = new Discount();

            double discountedPrice = JsonUtils.getDouble(jsonObject, "discounted_price");
            double totalPrice = JsonUtils.getDouble(jsonObject, "total_price");
            item.discountPrice = JsonUtils.getDouble(jsonObject, "discount_price");
            double totalDiscountPrice = JsonUtils.getDouble(jsonObject, "total_discount_price");

            return item;
        }
        catch (Exception e){
            return null;
        }
    }

    public static void applyDiscountCode(Context context, String code, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.CHECK_DISCOUNT_URL;

        // Wrapper callback handed to the client. Its String overload parses the raw reply, and its
        // ApiResponse overload does nothing.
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
                    // On success, result holds the parsed Discount, which is null if fromJson
                    // failed, so callers need to check it.
                    if (apiResponse.success) {
                        JSONObject jsonObject2 = jsonObject.getJSONObject("result");

                        Discount item = Discount.fromJson(jsonObject2);

                        apiResponse.result = item;
                    } else {
                        // On failure, the server's message array is copied in order into messages
                        // so the caller can show every reason.
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    // Malformed JSON or a missing key lands here. The response is forced to
                    // failure and the exception text is added as a message.
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                // Runs once for each parsed reply, whichever branch ran above.
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        User user = User.getCurrentUser(context);

        // A discount code can only be checked for a signed-in user
        if (user == null)
            return;

        contentForm.put("token", User.getCurrentUser(context).token);
        contentForm.put("discount_code", code);

        apiClient.postFormAsync(callbackJson, url, contentForm, false);
    }
}
