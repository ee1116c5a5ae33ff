/*
 * Models a question with its options and fetches questions from the server. parse reads one JSON
 * object and hands the options array to ProductOption.parseList; parseList gathers parse results
 * and drops nulls. fetchByCategory and fetchAll both post the company id, plus the user's token
 * when someone is signed in. Each parses the reply in a callback and hands an ApiResponse to the
 * caller. fetchByCategory stores a single Question in result, while fetchAll stores a List of
 * Questions, so callers must cast differently.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

public class Question extends BaseModel {

    public int id;
    public String name;
    public boolean contentRequired;
    public boolean titleDisabled;
    public int order;
    /**
     * Starts empty so a Question built directly has a non-null list; parse replaces it.
     */
    public List<ProductOption> options = new ArrayList<>();

    /**
     * Returns null if any of the main fields throws, but a missing or malformed options array only
     * leaves options empty because of the inner catch.
     */
    public static Question parse(JSONObject jsonObject) {
        try {
            Question model = new Question();
            model.id = JsonUtils.getInt(jsonObject, "id");
            model.name = JsonUtils.getString(jsonObject, "name");
            model.order = JsonUtils.getInt(jsonObject, "order");
            model.contentRequired = JsonUtils.getBoolean(jsonObject, "content_require");
            model.titleDisabled = JsonUtils.getBoolean(jsonObject, "title_disable");
            try {
                model.options = ProductOption.parseList(jsonObject.getJSONArray("options"));
            } catch (Exception e) {
                model.options = new ArrayList<>();
            }

            return model;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Question> parseList(JSONArray jsonArray) {
        try {
            List<Question> list = new ArrayList<>();
            // A non-object element throws and makes the whole result null; a null from parse just
            // drops that element.
            for (int index = 0, count = jsonArray.length(); index < count; index++) {
                Question model = parse(jsonArray.getJSONObject(index));
                if (model != null)
                    list.add(model);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    static public void fetchByCategory(int categoryId, final Context context, final UploadCallback callback) {

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.GET_SPECIAL_OPTIONS_URL;

        UploadCallback apiCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String json) {
                ApiResponse response = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    response.success = jsonObject.getBoolean("success");
                    if (response.success) {
                        // The result is expected as one object here, not an array, and becomes a
                        // single Question.
                        JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                        response.result = parse(jsonObjectResult);
                    }
                    // success only changes in the catch, so this acts as the else of the block
                    // above; only the failure path reads the message array.
                    if (!response.success) {
                        JSONArray messageArray = jsonObject.getJSONArray("message");
                        for (int index = 0, count = messageArray.length(); index < count; index++) {
                            String message = messageArray.getString(index);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    // Bad JSON or a missing key ends here with success false and the exception
                    // text, and the callback below still runs once.
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("company_id", Company.loadCompanyId(context));
        contentValues.put("category_id", categoryId);
        // The token is sent only for a signed-in user; anonymous requests carry just the company
        // and category ids.
        if (User.getCurrentUser(context) != null)
            contentValues.put("token", User.getCurrentUser(context).token);

        apiClient.postFormAsync(apiCallback, url, contentValues, false);
    }

    static public void fetchAll(final Context context, final UploadCallback callback) {

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.GET_SPECIAL_CATEGORIES_URL;

        UploadCallback apiCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String json) {
                ApiResponse response = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    response.success = jsonObject.getBoolean("success");
                    if (response.success) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        // result holds whatever parseList returns, which is null if any element is
                        // not a JSON object.
                        response.result = parseList(jsonArray);
                    }
                    if (!response.success) {
                        JSONArray messageArray = jsonObject.getJSONArray("message");
                        for (int index = 0, count = messageArray.length(); index < count; index++) {
                            String message = messageArray.getString(index);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("company_id", Company.loadCompanyId(context));
        // Same token rule as fetchByCategory: omitted when no user is stored.
        if (User.getCurrentUser(context) != null)
            contentValues.put("token", User.getCurrentUser(context).token);

        apiClient.postFormAsync(apiCallback, url, contentValues, false);
    }
}
