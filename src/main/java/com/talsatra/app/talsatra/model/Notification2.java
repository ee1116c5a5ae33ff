/*
 * Models a server notification and wraps the notification requests: listing, unread count, marking
 * as read and registering a device id. Each request method fills form data with the stored company
 * id and the current user's token, returns without posting when no user is signed in, and posts
 * asynchronously. Its adapter callback turns the JSON reply into an ApiResponse for the caller.
 * fetchNotifications feeds the reply's "result" array through parseList and parse. The instance
 * methods then re-parse a notification's metaData on every call, either to build its display text
 * or to pull out linked ids.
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

public class Notification2 extends BaseModel {

    /**
     * Raw JSON text, kept unparsed. getMessage and the three id getters each parse it again on
     * every call, so unless it holds a JSON object they return "" or 0.
     */
    public String metaData;
    /**
     * Taken from the reply's relation_item_id; setSeen takes its relationId as a parameter instead
     * of reading this field.
     */
    public int relationItemId;
    public String persianDate;
    /**
     * Chooses the message template in buildMessage; any code other than 6 through 14 or 16 gives
     * an empty message.
     */
    public int type;

    /**
     * Many keys are read, but only type, meta_data, relation_item_id and persian_date are kept. If
     * any single read throws, the whole notification becomes null.
     */
    public static Notification2 parse(JSONObject item) {
        Notification2 model;
        try {
            model = new Notification2();
            JsonUtils.getInt(item, "id");
            JsonUtils.getInt(item, "company_id");
            JsonUtils.getInt(item, "content");
            JsonUtils.getInt(item, "creation_date");
            JsonUtils.getInt(item, "send_type");
            int type = JsonUtils.getInt(item, "type");
            model.type = type;
            JsonUtils.getInt(item, "status");
            JsonUtils.getInt(item, "relation_id");
            model.metaData = JsonUtils.getString(item, "meta_data");
            model.relationItemId = JsonUtils.getInt(item, "relation_item_id");
            JsonUtils.getInt(item, "seen_status");
            model.persianDate = JsonUtils.getString(item, "persian_date");
        } catch (Exception e) {
            return null;
        }
        return model;
    }

    /**
     * Notifications that fail to parse are dropped, so five elements with one bad entry give a
     * list of four. An element that is not a JSON object makes the whole result null.
     */
    public static List<Notification2> parseList(JSONArray jsonArray) {
        try {
            List<Notification2> itemList = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Notification2 item = parse(jsonObject);
                if (item != null) {
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts relationId as a string under "relation_id" together with the user's token. A
     * successful reply sets result to Boolean true and carries no other data.
     */
    public static void setSeen(int relationId, Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.SET_NOTIFICATION_READ_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse x) {
            }

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    // getBoolean throws if "success" is missing, which sends control to the catch
                    // block; the reply is then reported as failed.
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        result.result = true;
                    } else {
                        // The server's error strings are copied in order into messages; no result
                        // value is set on this path.
                        JSONArray errorArr = jsonObject.getJSONArray("message");
                        int len = errorArr.length();
                        for (int i = 0; i < len; i++) {
                            String error = errorArr.getString(i);
                            result.messages.add(error);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    // e.getMessage() can be null for some exceptions, so messages may hold a null
                    // entry.
                    result.messages.add(e.getMessage());
                }
                // Every branch above ends here, so the caller's callback gets one ApiResponse for
                // each reply the adapter receives.
                callback.onResult(result);
            }
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        // With no signed-in user the method returns before posting, so neither callback ever runs.
        // The caller must not wait for a result in that case.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);
        data.put("relation_id", String.valueOf(relationId));

        api.postFormAsync(uploadCallback, url, data, false);
    }

    /**
     * Asks the server for the signed-in user's notification count; on success the ApiResponse
     * result holds an Integer.
     */
    public static void fetchCount(Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_NOTIFICATION_COUNT_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse x) {
            }

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        result.result = true;
                        JSONObject mObj = jsonObject.getJSONObject("result");
                        // This replaces the true set just above, so a reply of
                        // {"success":true,"result":{"count":4}} leaves result holding 4. A missing
                        // "result" object throws instead and the reply is reported as failed.
                        result.result = JsonUtils.getInt(mObj, "count");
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
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);

        api.postFormAsync(uploadCallback, url, data, false);
    }

    /**
     * Registers the pid against the signed-in user. The form also carries the package name of the
     * application context and a constant provide_token value. Success is reported only as Boolean
     * true.
     */
    public static void registerPid(String pid, Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.SET_DEVICE_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse x) {
            }

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        result.result = true;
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
        };

        // The package name is read before the user check, so it is computed even when the method
        // then returns without posting.
        String packageName = context.getApplicationContext().getPackageName();
        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);
        data.put("application_name", packageName);
        data.put("provide_token", "YOUR_PROVIDE_TOKEN");
        data.put("pid", pid);

        api.postFormAsync(uploadCallback, url, data, false);
    }

    /**
     * On success, result is the List<Notification2> from parseList. It can be null when an element
     * of "result" is not a JSON object, even though success is true.
     */
    public static void fetchNotifications(Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_NOTIFICATIONS_URL;

        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse x) {
            }

            @Override
            public void onResult(String x) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(x);
                    result.success = jsonObject.getBoolean("success");
                    if (result.success) {
                        JSONArray mArr = jsonObject.getJSONArray("result");
                        result.result = Notification2.parseList(mArr);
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
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        data.put("token", User.getCurrentUser(context).token);

        api.postFormAsync(uploadCallback, url, data, false);
    }

    /**
     * Picks a string resource by type and passes metaData values to String.format in a fixed
     * order. Type 8, for example, passes receipt_number then status_text. Types 13 and 14 pass the
     * title before the id, while type 11 passes the id before the title, so each template's
     * placeholders must follow that order. Type 7 uses no metaData, and any unhandled type returns
     * "".
     */
    public String buildMessage(int type, JSONObject metaData, Context context) {
        // The chain tests 16 before 11 through 14, but since every branch compares for equality,
        // the order does not change the result.
        if (type == 6) {
            String title = JsonUtils.getString(metaData, "factor_title");
            String id = JsonUtils.getString(metaData, "factor_id");
            String status = JsonUtils.getString(metaData, "factor_new_status_text");
            String message = context.getString(R.string.notification_user_order_status_change);
            message = String.format(message, title, id, status);
            return message;
        } else if (type == 7) {
            String message = context.getString(R.string.notification_user_new_ticket);
            return message;
        } else if (type == 8) {
            String number = JsonUtils.getString(metaData, "receipt_number");
            String status = JsonUtils.getString(metaData, "status_text");
            String message = context.getString(R.string.notification_user_confirm_cheque);
            message = String.format(message, number, status);
            return message;
        } else if (type == 9) {
            String number = JsonUtils.getString(metaData, "receipt_number");
            String status = JsonUtils.getString(metaData, "status_text");
            String message = context.getString(R.string.notification_user_confirm_receipt);
            message = String.format(message, number, status);
            return message;
        } else if (type == 10) {
            String mobile = JsonUtils.getString(metaData, "username");
            String message = context.getString(R.string.notification_user_user_confirmed);
            message = String.format(message, mobile);
            return message;
        } else if (type == 16) {
            String basketCode = JsonUtils.getString(metaData, "code");
            String message = context.getString(R.string.notification_user_basket_submit);
            message = String.format(message, basketCode);
            return message;
        } else if (type == 11) {
            String factorCode = JsonUtils.getString(metaData, "factor_id");
            String factorTitle = JsonUtils.getString(metaData, "factor_title");
            String message = context.getString(R.string.notification_user_complete_delivery_info);
            message = String.format(message, factorCode, factorTitle);
            return message;
        } else if (type == 12) {
            String ticketCode = JsonUtils.getString(metaData, "ticket_id");
            String message = context.getString(R.string.notification_user_ticket_response_back);
            message = String.format(message, ticketCode);
            return message;
        } else if (type == 13) {
            String specialCode = JsonUtils.getString(metaData, "product_special_id");
            String specialTitle = JsonUtils.getString(metaData, "product_special_title");
            String message = context.getString(R.string.notification_user_special_order_response_back);
            message = String.format(message, specialTitle, specialCode);
            return message;
        } else if (type == 14) {
            String specialCode = JsonUtils.getString(metaData, "product_special_id");
            String specialTitle = JsonUtils.getString(metaData, "product_special_title");
            String message = context.getString(R.string.notification_user_special_order_back);
            message = String.format(message, specialTitle, specialCode);
            return message;
        } else {
            return "";
        }
    }

    /**
     * Parses metaData and delegates to buildMessage with this notification's type. Null or
     * malformed metaData, or an exception from formatting, yields "" instead of throwing.
     */
    public String getMessage(Context context) {
        try {
            JSONObject mObj = new JSONObject(metaData);
            String message = buildMessage(type, mObj, context);
            return message;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any exception while parsing metaData or reading master_factor_id yields 0, so callers cannot
     * tell a failure from a stored 0.
     */
    public int getMasterFactorId(Context context) {
        try {
            JSONObject mObj = new JSONObject(this.metaData);
            int masterFactorId = JsonUtils.getInt(mObj, "master_factor_id");
            return masterFactorId;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same fallback as getMasterFactorId: reads product_special_id from freshly parsed metaData
     * and returns 0 on any exception.
     */
    public int getProductSpecialId(Context context) {
        try {
            JSONObject mObj = new JSONObject(this.metaData);
            int productSpecialId = JsonUtils.getInt(mObj, "product_special_id");
            return productSpecialId;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads ticket_id, the same key buildMessage formats for type 12, and returns 0 if parsing or
     * reading throws.
     */
    public int getTicketId(Context context) {
        try {
            JSONObject mObj = new JSONObject(this.metaData);
            int ticketId = JsonUtils.getInt(mObj, "ticket_id");
            return ticketId;
        } catch (Exception e) {
            return 0;
        }
    }

}
