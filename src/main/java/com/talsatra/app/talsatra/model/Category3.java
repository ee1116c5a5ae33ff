/*
 * Turns nested category JSON into a tree of Category3 objects and can flatten that tree into one
 * list with depth-marked names. parse reads one object and recurses through parseList for its
 * "child" array. fetchCategories posts the company and category ids to the gallery-categories
 * endpoint and turns the string reply into an ApiResponse whose result is the parsed list.
 * indentNames changes the name fields of the objects it is given, so a second call on the same
 * objects adds a second prefix.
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

public class Category3 extends BaseModel {
    public int id;
    public String name;
    public List<Category3> children;

    public static Category3 parse(JSONObject o) {
        Category3 result = null;

        try {
            result = new Category3();

            // If any read in this block throws, the object is discarded and parse returns null.
            result.id = JsonUtils.getInt(o, "id");
            // The values of these reads are dropped; they affect the result only by throwing.
            JsonUtils.getInt(o, "company_id");
            result.name = JsonUtils.getString(o, "name");
            JsonUtils.getInt(o, "creation_date");
            JsonUtils.getInt(o, "parent_id");
            JsonUtils.getInt(o, "status");
            JsonUtils.getInt(o, "order");

        } catch (Exception ex) {
            return null;
        }

        // Children are optional: a missing or malformed "child" array is swallowed and leaves
        // children null rather than empty.
        try {
            JSONArray rawChildren = o.getJSONArray("child");
            result.children = parseList(rawChildren);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Flattens depth first, so each category is followed by its indented descendants. With
     * indentString "-" and A containing B containing C, the result is A, -B, --C. A null or empty
     * list returns null, which is why the recursive result is checked for null.
     */
    public static List<Category3> indentNames(List<Category3> categories, String indentString, int indentLevel) {
        if (categories == null || categories.size() == 0) {
            return null;
        }

        List<Category3> result = new ArrayList<>();

        for (Category3 category : categories) {
            String prefix = "";
            for (int j = 0; j < indentLevel; j++) {
                prefix += indentString;
            }
            // This changes the shared object, not a copy, so the original tree sees the prefix
            // too.
            category.name = prefix + category.name;

            result.add(category);

            List<Category3> indentedChildren = null;
            if (category.children != null && category.children.size() > 0) {
                indentedChildren = indentNames(category.children, indentString, indentLevel + 1);
                if (indentedChildren != null && indentedChildren.size() > 0) {
                    result.addAll(indentedChildren);
                }
            }
        }

        return result;
    }

    /**
     * Entries that parse to null are skipped, but any exception, such as a null array or a
     * non-object element, makes the whole result null.
     */
    public static List<Category3> parseList(JSONArray rawCategories) {
        try {
            List<Category3> result = new ArrayList<>();

            int length = rawCategories.length();
            for (int i = 0; i < length; i++) {
                JSONObject rawCity = rawCategories.getJSONObject(i);

                Category3 city = parse(rawCity);
                if (city != null) {
                    result.add(city);
                }
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void fetchCategories(final int categoryId, final Context context, final UploadCallback callback) {
        final ApiClient proxy = new ApiClient(context);

        String methodName = Endpoints.GET_GALLERY_CATEGORIES_URL;
        UploadCallback innerCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse rawResult) {
            }

            @Override
            public void onResult(String rawResponse) {
                ApiResponse result = new ApiResponse();

                try {
                    JSONObject rawResult = new JSONObject(rawResponse);

                    // The assignment both records the server's flag and picks the branch; on
                    // false, the "message" array becomes the message list.
                    if (result.success = rawResult.getBoolean("success")) {
                        result.result = Category3.parseList(rawResult.getJSONArray("result"));
                    } else {
                        JSONArray messageJsonArray = rawResult.getJSONArray("message");

                        int n = messageJsonArray.length();
                        for (int i = 0; i < n; i++) {
                            String item = messageJsonArray.getString(i);
                            result.messages.add(item);
                        }
                    }

                } catch (Exception ex) {
                    // Any parse failure, including a missing "success" key, ends as an
                    // unsuccessful response carrying the exception text.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        params.put("category_id", String.valueOf(categoryId));

        proxy.postFormAsync(innerCallback, methodName, params, false);
    }
}
