/*
 * Turns slide-show JSON from the server into Banner objects and fetches them. fetch posts the
 * stored company id as a form to the slide-show endpoint. The callback parses the reply string and
 * sends its result array through parseList, which calls parse for each element. The caller's
 * callback then gets one ApiResponse holding either the banner list or the server's messages.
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

public class Banner extends BaseModel {

    public int relationType;
    public int relationId;
    public String name;
    public String pic;
    public String url;

    /**
     * Builds a banner from one JSON object; any exception while reading fields makes it return
     * null instead of a partial banner.
     */
    public static Banner parse(JSONObject jsonObject) {
        try {
            Banner banner = new Banner();
            JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            banner.name = JsonUtils.getString(jsonObject, "name");
            banner.url = JsonUtils.getString(jsonObject, "url");
            JsonUtils.getInt(jsonObject, "type");
            JsonUtils.getInt(jsonObject, "order");
            JsonUtils.getInt(jsonObject, "status");
            banner.pic = JsonUtils.getString(jsonObject, "pic");
            JsonUtils.getInt(jsonObject, "check");

            banner.relationId = JsonUtils.getInt(jsonObject, "relation_id");

            banner.relationType = JsonUtils.getInt(jsonObject, "relation_type");

            return banner;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Banner> parseList(JSONArray jsonArray) {
        try {
            List<Banner> list = new ArrayList<>();
            // The length is read once. An element that is not a JSON object throws and makes the
            // whole list null, while a null from parse only skips that element, so three elements
            // with one failing parse give a list of two.
            for (int index = 0, count = jsonArray.length(); index < count; index++) {
                Banner model = parse(jsonArray.getJSONObject(index));
                if (model != null)
                    list.add(model);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    static public void fetch(final Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.GET_SLIDE_SHOWS_URL;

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
                    // On success the parsed list becomes result; it can still be null when
                    // parseList failed, even though success stays true.
                    if (response.success) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        response.result = parseList(jsonArray);
                    } else {
                        JSONArray messageArray = jsonObject.getJSONArray("message");
                        for (int index = 0, count = messageArray.length(); index < count; index++) {
                            String message = messageArray.getString(index);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing success, result or message key lands here. The
                    // caller still gets a response, with success false and the exception text as
                    // its message.
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("company_id", Company.loadCompanyId(context));

        apiClient.postFormAsync(apiCallback, url, contentValues, false);
    }
}
