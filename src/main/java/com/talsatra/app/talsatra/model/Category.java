/*
 * Models content items that the server returns as flat lists and rebuilds them into parent/child
 * trees, together with fetch methods for several endpoints. Each fetch posts the company id
 * through ApiClient, adding the token when a user is stored. The response text is then parsed into
 * an ApiResponse, which goes to the caller's callback. List responses pass through fromJsonArray:
 * fromJson parses each entry, then findRoots and attachToParent link the items and return only the
 * top-level ones. The expanded flag is client-side state flipped by toggleExpanded and is not read
 * from JSON.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends BaseModel {
    /**
     * Each instance starts with its own empty list. attachToParent appends to it, so it only fills
     * when a list of items goes through findRoots.
     */
    public List<Category> children = new ArrayList<>();
    public String content;
    public String createDate;
    public String file;
    public int id;
    /**
     * UI expansion state, false after construction; fromJson does not set it.
     */
    public boolean expanded;
    public int parentId;
    public String pic;
    public String title;
    public String url;
    public int status;
    public int relationId;
    public int relationType;

    public Category() { }

    /**
     * Lets callers build an item locally with a chosen status, whereas fromJson sets status to 1.
     */
    public Category(String title, int status) {
        this.title = title;
        this.status = status;
    }

    /**
     * Fills id, title, content, parent_id, pic, file, create_date, url and the relation fields.
     * Any exception returns null, and fromJsonArray then drops that entry.
     */
    public static Category fromJson(JSONObject jsonObject) {
        try {
            Category object = new Category();
            object.id = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            object.title = JsonUtils.getString(jsonObject, "title");
            object.content = JsonUtils.getString(jsonObject, "content");
            JsonUtils.getInt(jsonObject, "status");
            JsonUtils.getBoolean(jsonObject, "show_in_home");
            JsonUtils.getInt(jsonObject, "order");
            // A parentId of 0 marks a top-level item in findRoots; any other value is matched
            // against the ids of the other items in the same list.
            object.parentId = JsonUtils.getInt(jsonObject, "parent_id");
            JsonUtils.getBoolean(jsonObject, "has_content");
            JsonUtils.getString(jsonObject, "id_hash");
            object.pic = JsonUtils.getString(jsonObject, "pic");
            object.file = JsonUtils.getString(jsonObject, "file");
            object.createDate = JsonUtils.getString(jsonObject, "create_date");
            object.url = JsonUtils.getString(jsonObject, "url");
            object.relationId = JsonUtils.getInt(jsonObject, "relation_id");
            object.relationType = JsonUtils.getInt(jsonObject, "relation_type");
            // Items parsed from the server always get status 1, whatever "status" says
            object.status = 1;
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    // Links every item to its parent and returns only the top-level items
    private static List<Category> findRoots(List<Category> list) {
        List<Category> roots = new ArrayList<>();
        Category object;
        for (int i = 0; i < list.size(); i++) {
            object = list.get(i);
            // Each item is attached before the root test, so roots can also be children when some
            // item's id matches. Example: A (id 1, parent 0), B (id 2, parent 1), C (id 3, parent
            // 1) give roots [A], with A.children [B, C] in list order. An item whose parentId is
            // neither 0 nor any id in the list appears in no returned tree.
            attachToParent(list, object);
            if (object.parentId == 0) {
                roots.add(object);
            }
        }
        return roots;
    }

    public static List<Category> fromJsonArray(JSONArray jsonArray) {
        try {
            Category object;
            List<Category> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                object = fromJson(jsonArray.getJSONObject(i));
                if (object != null) {
                    list.add(object);
                }
            }
            // Only roots are returned; nested items are reached through children.
            return findRoots(list);
        } catch (Exception e) {
            // Unlike BankModule, a failure here gives an empty list, so callers can iterate the
            // result without a null check.
            return new ArrayList<>();
        }
    }

    /**
     * Posts to the articles endpoint; the token is optional here. On success, result holds the
     * root list built by fromJsonArray.
     */
    public static void fetchArticles(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_ARTICLES_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            values.put("token", user.token);
        }
        // The inner callback reads "success", then parses either the result array or the "message"
        // strings. Any exception sets success false and adds the exception text before the
        // caller's callback runs.
        client.postFormAsync(new UploadCallback() {
            @Override
            public void onResult(String response) {
                JSONArray messageList;
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        result.result = Category.fromJsonArray(object.getJSONArray("result"));
                    } else {
                        messageList = object.getJSONArray("message");
                        int length = messageList.length();
                        for (int i = 0; i < length; i++) {
                            String message = messageList.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) { }
        }, url, values, false);
    }

    /**
     * Fetches one item by id; the id is sent as a string form field next to company_id and the
     * optional token.
     */
    public static void fetchArticle(Context context, final UploadCallback callback, int id) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_PAGE_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        values.put("id", String.valueOf(id));
        User user = User.getCurrentUser(context);
        if (user != null) {
            values.put("token", user.token);
        }
        client.postFormAsync(new UploadCallback() {
            @Override
            public void onResult(String response) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        // The result is a single object, not an array. If fromJson fails, result
                        // is null while success stays true, so callers need to check both.
                        result.result = Category.fromJson(object.getJSONObject("result"));
                    } else {
                        JSONArray jsonArray = object.getJSONArray("message");
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String message = jsonArray.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) { }
        }, url, values, false);
    }

    /**
     * Scans the whole list for each item, so linking n items takes n squared comparisons. Every
     * element whose id equals the item's parentId gets the item, so duplicate ids each receive it,
     * and an item with parentId 0 is attached only if some item has id 0.
     */
    private static void attachToParent(List<Category> parent, Category category) {
        for (int i = 0; i < parent.size(); i++) {

            if (category.parentId == parent.get(i).id) {
                parent.get(i).children.add(category);
            }
        }
    }

    /**
     * Flips the client-side expansion flag; nothing here persists it or sends it to the server.
     */
    public void toggleExpanded() {
        expanded = !expanded;
    }

    /**
     * Same request and parsing pattern as fetchArticles, against the news endpoint; on success the
     * result is a list of root items.
     */
    public static void fetchNews(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_NEWS_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            values.put("token", user.token);
        }
        client.postFormAsync(new UploadCallback() {
            @Override
            public void onResult(String response) {
                JSONArray jsonArray;
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        result.result = Category.fromJsonArray(object.getJSONArray("result"));
                    } else {
                        jsonArray = object.getJSONArray("message");
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String message = jsonArray.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) { }
        }, url, values, false);
    }

    /**
     * Differs from the other fetches in what it stores on success: a SiteContent parsed from the
     * "result" object, not Category items.
     */
    public static void fetchSiteContent(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_PAGES_AND_COUNTS_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            values.put("token", user.token);
        }
        client.postFormAsync(new UploadCallback() {
            @Override
            public void onResult(String response) {
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        result.result = SiteContent.fromJson(object.getJSONObject("result"));
                    } else {
                        JSONArray jsonArray = object.getJSONArray("message");
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String message = jsonArray.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {

            }
        }, url, values, false);
    }

    /**
     * Same list handling as fetchArticles, against the templates endpoint; root items with nested
     * children become result.
     */
    public static void fetchTemplates(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_TEMPLATES_URL;
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            values.put("token", user.token);
        }
        client.postFormAsync(new UploadCallback() {
            @Override
            public void onResult(String response) {
                JSONArray messageList;
                ApiResponse result = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    result.success = object.getBoolean("success");
                    if (result.success) {
                        result.result = Category.fromJsonArray(object.getJSONArray("result"));
                    } else {
                        messageList = object.getJSONArray("message");
                        int length = messageList.length();
                        for (int i = 0; i < length; i++) {
                            String message = messageList.getString(i);
                            result.messages.add(message);
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    result.messages.add(e.getMessage());
                }
                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) { }
        }, url, values, false);
    }
}
