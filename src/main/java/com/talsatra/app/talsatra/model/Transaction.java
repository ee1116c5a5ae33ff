/*
 * Models a user's account transactions and loads them either from the server or from a JSON string
 * cached in preferences. fetch posts the company id and the current user's token. Its callback
 * parses the response, caches the raw result array through saveCached, and sets the static loaded
 * flag on success. Later calls without refresh skip the network and rebuild the list through
 * loadCached, parseList and parseArray. typeLabel maps a type code to a localized label.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction extends BaseModel {

    public int id;
    public int amount;
    public int credit;
    public String description;
    public String type;
    public String datePersian;
    /**
     * Shared by all callers. Once true, fetch serves the cached list unless refresh is requested,
     * and only the response callback sets it.
     */
    public static boolean loaded;

    /**
     * If any read throws, including those whose values are discarded below, the whole transaction
     * becomes null and parseArray drops it.
     */
    public static Transaction fromJson(JSONObject source) {

        try {
            Transaction dto = new Transaction();
            dto.id = JsonUtils.getInt(source, "id");
            dto.amount = JsonUtils.getInt(source, "amount");
            dto.credit = JsonUtils.getInt(source, "credit");
            dto.description = JsonUtils.getString(source, "description");
            dto.type = JsonUtils.getString(source, "type");
            dto.datePersian = JsonUtils.getString(source, "date_persian");

            // The remaining fields are read but not stored.
            JsonUtils.getInt(source, "company_id");
            JsonUtils.getInt(source, "user_id");
            JsonUtils.getBoolean(source, "admin_accept");
            JsonUtils.getBoolean(source, "admin_receive");
            JsonUtils.getInt(source, "bank_id");
            JsonUtils.getInt(source, "source_id");
            JsonUtils.getString(source, "refrence_code");
            JsonUtils.getInt(source, "status");

            JsonUtils.getInt(source, "date");
            JsonUtils.getInt(source, "day");
            JsonUtils.getInt(source, "month");
            JsonUtils.getInt(source, "year");
            JsonUtils.getInt(source, "date_create");

            return dto;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unknown codes fall through unchanged, so "refund" is returned as "refund". A null type
     * throws NullPointerException, since a String switch dereferences it.
     */
    public static String typeLabel(String type, Context context) {
        switch (type) {
            case "receipt":
                return context.getString(R.string.type_transaction_receipt);
            case "factor":
                return context.getString(R.string.type_transaction_factor);
            case "cancel":
                return context.getString(R.string.type_transaction_cancel);
            case "admin":
                return context.getString(R.string.type_transaction_admin);
            case "online":
                return context.getString(R.string.type_transaction_online);
            case "send_cart":
                return context.getString(R.string.type_transaction_send_cart);
            case "buy_cart":
                return context.getString(R.string.type_transaction_buy_cart);
            default:
                return type;
        }
    }

    /**
     * Reads back the text saveCached stored under the same file and key names. The cast expects
     * the stored value to be a String.
     */
    public static List<Transaction> loadCached(Context context) {
        return parseList((String) UiHelper.getPreference(context, "talsatra_app",
                "user_transactions", 1));
    }

    /**
     * Any failure to parse the text as a JSON array returns null, so loadCached can yield null as
     * well as a list.
     */
    public static List<Transaction> parseList(String listText) {
        try {
            JSONArray array = new JSONArray(listText);
            return parseArray(array);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Elements that fromJson cannot parse are skipped, so three objects with one bad entry give a
     * list of two. A non-object element makes getJSONObject throw, and the whole result becomes
     * null.
     */
    public static List<Transaction> parseArray(JSONArray array) {
        try {
            int count;
            List<Transaction> result = new ArrayList<>();
            count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject source = array.getJSONObject(i);
                Transaction dto = Transaction.fromJson(source);
                if (dto != null)
                    result.add(dto);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With refresh false after an earlier success, this answers synchronously from the cache.
     * Otherwise it posts a request and answers later through the inner callback.
     */
    public static void fetch(final Context context, final UploadCallback callback, boolean refresh) {
        if (loaded && !refresh) {
            List<Transaction> transactions = loadCached(context);
            ApiResponse response = new ApiResponse();
            response.success = true;
            response.result = transactions;
            callback.onResult(response);
            return;
        }
        String url;
        ApiClient client = new ApiClient(context);
        // The String overload of onResult does all the work here. It turns the server's success
        // flag, code, and either its result array or its message list into an ApiResponse.
        UploadCallback tempCallback =
            new UploadCallback() {

                @Override
                public void onResult(ApiResponse response) {

                }

                @Override
                public void onResult(String text) {
                    ApiResponse response = new ApiResponse();
                    try {
                        JSONObject json = new JSONObject(text);
                        response.success = json.getBoolean("success");
                        response.code = JsonUtils.getInt(json, "code");
                        // A 403 code logs the user out, which casts the context to ActivityMain.
                        // The response is still built and passed on.
                        if (response.code == 403)
                            ((ActivityMain) context).logout();
                        if (response.success) {
                            JSONArray array = json.getJSONArray("result");
                            // An empty result is shown as a toast and reported as a failure
                            // without being cached. loaded therefore stays false, and the next
                            // call asks the server again.
                            if (array.length() == 0) {
                                UiHelper.showToast(context, context.getString(R.string.alert_no_transactions));
                                response.success = false;
                            } else {
                                saveCached(context, array.toString());
                                response.result = parseArray(array);
                            }
                        } else {
                            // On failure the server's "message" array is copied entry by entry
                            // into response.messages.
                            JSONArray array = json.getJSONArray("message");
                            int count = array.length();
                            for (int i = 0; i < count; i++) {
                                String message = array.getString(i);
                                response.messages.add(message);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a missing "success" key, becomes a failed
                        // response carrying the exception message.
                        response.success = false;
                        response.messages.add(e.getMessage());
                    }
                    // Set only after success, so the next non-refresh call after a failure
                    // sends the request again.
                    if (response.success)
                        loaded = true;
                    callback.onResult(response);
                }
            };

        url = Endpoints.GET_TRANSACTIONS_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        // When there is no current user, no request is sent and the callback is not invoked.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        values.put("token", User.getCurrentUser(context).token);
        client.postFormAsync(tempCallback, url, values, false);
    }

    /**
     * Stores the raw array text that loadCached reads back. The file name, key and final argument
     * match those used there.
     */
    public static void saveCached(Context context, String transactions) {
        UiHelper.putPreference(context, "talsatra_app", "user_transactions", transactions, 1);
    }
}
