/*
 * Maps the server's category JSON onto Category2 objects and runs three form POSTs that fetch
 * category data for the company whose id is stored in preferences. fromJson builds one node and
 * calls fromJsonArray on its "categories" array, which calls fromJson again, so a response becomes
 * a tree of categories, each of which may carry products parsed by Product.listFromJson. Each
 * fetch method creates an ApiClient and wraps the caller's callback in an UploadCallback. That
 * wrapper's String overload parses the reply into an ApiResponse. The method then posts company_id
 * and, where used, a category id. The caller is handed an ApiResponse through its ApiResponse
 * overload in every case: success with a result, or success false with the server's or the
 * exception's messages.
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

public class Category2 extends BaseModel {
    public int id;
    public String name;
    public String imagePath;
    /**
     * Child nodes of the same type. The field is null, not empty, when the JSON has no usable
     * "categories" array, so check it before iterating.
     */
    public List<Category2> categories;
    public List<Product> products;

    public Category2()
    {
    }

    /**
     * Returns null only if something in the outer try throws outside the two inner blocks. A
     * missing or malformed nested array does not fail the whole node.
     */
    public static Category2 fromJson(JSONObject jObject)
    {
        try
        {
            Category2 result = new Category2();

            result.id = JsonUtils.getInt(jObject, "id");
            // read but not kept
            JsonUtils.getInt(jObject, "company_id");
            JsonUtils.getInt(jObject, "product_type_id");
            JsonUtils.getInt(jObject, "parent_id");
            result.name = JsonUtils.getString(jObject, "name");
            JsonUtils.getInt(jObject, "order");
            result.imagePath = JsonUtils.getString(jObject, "image_path");
            JsonUtils.getString(jObject, "description");
            JsonUtils.getInt(jObject, "status");
            JsonUtils.getInt(jObject, "product_count");
            JsonUtils.getBoolean(jObject, "show_table");
            JsonUtils.getInt(jObject, "pedigree");

            // getJSONArray throws when the key is absent or is not an array, and the catch turns
            // either case into a null list rather than an empty one. Example: {"id":3,"name":"A"}
            // gives categories == null.
            try
            {
                JSONArray cArray = jObject.getJSONArray("categories");
                result.categories = Category2.fromJsonArray(cArray);
            }
            catch (Exception ex)
            {
                result.categories = null;
            }

            // Same rule for products: an absent or non-array "products" value leaves this field
            // null.
            try
            {
                JSONArray pArray = jObject.getJSONArray("products");
                result.products = Product.listFromJson(pArray);
            }
            catch (Exception ex)
            {
                result.products = null;
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Entries whose fromJson returns null are skipped, so the list can be shorter than the array.
     * If any element is not a JSON object, or jArray is null, the exception discards everything
     * parsed so far and null is returned. Example: three objects of which one fails fromJson gives
     * a list of two.
     */
    public static List<Category2> fromJsonArray(JSONArray jArray)
    {
        try
        {
            List<Category2> result = new ArrayList<Category2>();

            int length = jArray.length();

            for (int i = 0; i < length; i++)
            {
                JSONObject jObject = jArray.getJSONObject(i);
                Category2 c = Category2.fromJson(jObject);

                if (c != null)
                    result.add(c);
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Loads both the subcategories and the products of one category. A categoryId of 0 leaves
     * category_id out of the form.
     */
    public static void fetchCategoryContents(int categoryId, final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_CATEGORIES_AND_PRODUCTS_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                // Every branch below fills this object, and it is handed to the caller at the end
                // even after an exception.
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        JSONObject jResult = jObject.getJSONObject("result");

                        // Defaults to empty lists, so an absent key gives an empty list here,
                        // unlike Category2.fromJson where it gives null. fromJsonArray can still
                        // return null if an element fails.
                        List<Category2> categories = new ArrayList<Category2>();

                        if (jResult.has("categories"))
                        {
                            JSONArray jArray = jResult.getJSONArray("categories");
                            categories = Category2.fromJsonArray(jArray);
                        }

                        List<Product> products = new ArrayList<Product>();

                        if (jResult.has("products"))
                        {
                            JSONArray jArray = jResult.getJSONArray("products");
                            products = Product.listFromJson(jArray);
                        }

                        // result holds the categories first, then the products
                        List<Object> resultList = new ArrayList<Object>();
                        resultList.add(categories);
                        resultList.add(products);

                        // A caller must cast element 0 to List<Category2> and element 1 to
                        // List<Product>, since both are held as Object in this list.
                        result.result = resultList;
                    }
                    else
                    {
                        // On failure the server's "message" array is copied string by string. A
                        // reply with success false and no "message" array throws and lands in the
                        // catch.
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any parse error, including a body that is not JSON, is reported as a failure
                    // carrying the exception text as the added message.
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            // Left empty; only the String overload does work for these requests.
            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));

        // Zero stands for no category here, so only company_id is sent.
        if (categoryId != 0) params.put("category_id", String.valueOf(categoryId));

        client.postFormAsync(uCallback, url, params, false);
    }

    /**
     * Fetches the company's category list. On success the result is the List<Category2> from
     * fromJsonArray, which may be null.
     */
    public static void fetchAllCategories(final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_MENUS_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        JSONArray jArray = jObject.getJSONArray("result");
                        result.result = Category2.fromJsonArray(jArray);
                    }
                    else
                    {
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));

        client.postFormAsync(uCallback, url, params, false);
    }

    /**
     * Posts both company_id and category_id, even when categoryId is 0. On success the result is
     * the parsed category list.
     */
    public static void fetchChildCategories(int categoryId, final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_CATEGORY_PARENTS_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        JSONArray jArray = jObject.getJSONArray("result");
                        result.result = Category2.fromJsonArray(jArray);
                    }
                    else
                    {
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        params.put("category_id", String.valueOf(categoryId));

        client.postFormAsync(uCallback, url, params, false);
    }
}
