/*
 * Parses bank module records from server JSON and fetches the current company's list of them.
 * fetchBanks posts the company id and the stored user's token through ApiClient. Its inner
 * callback turns the raw response text into an ApiResponse and hands that to the caller's
 * callback. The list is parsed by fromJsonArray, which calls fromJson for each entry, and
 * getTypeName turns a module type code into a localized label.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankModule extends BaseModel {
    public int id;
    public String title;
    public int moduleType;

    /**
     * Builds one module from the "id", "title" and "type" keys. If reading them throws, the result
     * is null rather than a partial object, so callers must check it.
     */
    public static BankModule fromJson(JSONObject jsonObject) {
        try {
            BankModule object = new BankModule();
            object.id = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            object.title = JsonUtils.getString(jsonObject, "title");
            object.moduleType = JsonUtils.getInt(jsonObject, "type");
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Type codes 1 to 7 each map to their own string resource; any other code, such as 0 or 8,
     * falls out of the switch and yields an empty string.
     */
    public static String getTypeName(int bankId, Context context) {
        switch (bankId) {
            case 1:
                return context.getString(R.string.bank_module_type_mellat);
            case 2:
                return context.getString(R.string.bank_module_type_iran_kish);
            case 3:
                return context.getString(R.string.bank_module_type_pasargad);
            case 4:
                return context.getString(R.string.bank_module_type_saderat);
            case 5:
                return context.getString(R.string.bank_module_type_saman);
            case 6:
                return context.getString(R.string.bank_module_type_zarin_pal);
            case 7:
                return context.getString(R.string.bank_module_type_iran_pay);
        }
        return "";
    }


    /**
     * Entries that fromJson rejects are skipped, so the list can be shorter than the array; a
     * failure while reading the array itself returns null instead of a list.
     */
    public static List<BankModule> fromJsonArray(JSONArray jsonArray) {
        try {
            BankModule object;
            List<BankModule> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                object = fromJson(jsonArray.getJSONObject(i));
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchBanks(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_BANKS_URL;
        // The String overload does the parsing: on "success" true it stores the parsed module
        // list, which may be null, in result; otherwise it copies each string of the "message"
        // array into messages.
        UploadCallback requestCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {
                JSONArray messageList;
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        result.result = BankModule.fromJsonArray(object.getJSONArray("result"));
                    } else {
                        messageList = object.getJSONArray("message");
                        int length = messageList.length();
                        for (int i = 0; i < length; i++) {
                            String message = messageList.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing key ends up here, so the caller still receives
                    // one response, with success false and the exception text as its message.
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {

            }
        };
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        // Without a stored user no request is sent
        if (User.getCurrentUser(context) == null) {
            return;
        }
        // The token joins company_id as a form field, and the post is asynchronous, so fetchBanks
        // returns before the callback runs.
        values.put("token", User.getCurrentUser(context).token);
        client.postFormAsync(requestCallback, url, values, false);
    }
}
