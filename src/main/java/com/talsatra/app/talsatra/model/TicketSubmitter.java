/*
 * Sends a feedback ticket, optionally with one image, to the create-feedback endpoint as a file
 * post. submit gathers device details, the subject and message, the company id and, when a user
 * with a positive userId exists, that user's token. An image Uri is first saved through
 * ImageFileStore, and the saved name and file are passed along. The string reply becomes an
 * ApiResponse delivered to the caller's callback.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

public class TicketSubmitter extends BaseModel {
    public static void submit(String subject, String message, Context context, Uri imageUri, final UploadCallback callback) {
        final ApiClient proxy = new ApiClient(context);

        String methodName = Endpoints.CREATE_FEEDBACK_URL;
        UploadCallback innerCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse rawResult) {
            }

            @Override
            public void onResult(String rawResponse) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject rawResult = new JSONObject(rawResponse);

                    result.success = rawResult.getBoolean("success");
                    result.code = JsonUtils.getInt(rawResult, "code");

                    // This runs before the success check, so a successful reply overwrites this
                    // string with true. The string survives only when success is false: success
                    // false with code 403 leaves result holding the reply's "result" string, plus
                    // the messages.
                    if (result.code == 403) {
                        result.result = JsonUtils.getString(rawResult, "result");
                    }

                    if (result.success) {
                        result.result = true;
                    } else {
                        JSONArray messageJsonArray = rawResult.getJSONArray("message");

                        int n = messageJsonArray.length();
                        for (int i = 0; i < n; i++) {
                            String item = messageJsonArray.getString(i);
                            result.messages.add(item);
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors mark the reply unsuccessful and add the exception text; a 403
                    // string that was already stored stays in result.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }
        };

        ContentValues params = new ContentValues();

        Company company = Company.loadCompany(context);
        float[] screenHeightAndWidth = UiHelper.getScreenSize(context);

        params.put("browser_name", "android");
        params.put("browser_version", UiHelper.getAppVersion(context));
        params.put("operating_system", "android");
        // Index 0 of getScreenSize goes to monitor_width and index 1 to monitor_height.
        params.put("monitor_width", String.valueOf(screenHeightAndWidth[0]));
        params.put("monitor_height", String.valueOf(screenHeightAndWidth[1]));
        params.put("title", subject);
        params.put("description", message);
        params.put("company_id", String.valueOf(company.id));

        User user = User.getCurrentUser(context);
        // Submissions work without a user: with no user, or with a userId of 0 or less, no token
        // is sent.
        if (user != null && user.userId > 0) {
            params.put("token", user.token);
        }

        UploadInfo uploadInfo = null;
        // With no image, both the name and the file arguments are null.
        if (imageUri != null) {
            ImageFileStore store = new ImageFileStore(context);
            uploadInfo = store.saveImage(imageUri);
        }

        proxy.postFileAsync(innerCallback, methodName, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, params);
    }
}
