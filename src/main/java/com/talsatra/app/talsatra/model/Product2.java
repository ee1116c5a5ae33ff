/*
 * Parses a product and its option, gallery and file-requirement data from server JSON, and sends
 * product requests that fetch, price, order or upload a file. fromJson builds the object from
 * nested arrays and keyed objects, catching parse failures per section so that a broken section
 * falls back to an empty list instead of failing the whole product. Each request method wraps the
 * caller's callback in one that reads success, result and message from the reply into an
 * ApiResponse, whose result type depends on the endpoint. It then posts a form with company_id, an
 * optional token and the request fields. Unlike the address requests, these are still sent when no
 * user is logged in, just without a token.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.util.JsonUtils;

/**
 * Holds the parsed product; options, specialOptions, galleries and files start non-null, so
 * callers can iterate them even when the JSON lacks those keys.
 */
public class Product2 extends BaseModel {

    public int id;
    public String name;

    public String unit;
    public boolean dpiTolerance;

    public String description;

    public int status;

    public List<ProductOptionGroup> options;
    public List<ProductOption2> specialOptions;

    public List<GalleryCategory> galleries = new ArrayList<>();

    public List<ProductFileRequirement> files = new ArrayList<>();

    /**
     * Initialises options and specialOptions to empty lists; fromJson relies on specialOptions
     * being non-null before it appends to it.
     */
    public Product2() {
        new ArrayList<ProductPrice>();
        this.options = new ArrayList<>();
        new ArrayList<ProductBanner>();
        this.specialOptions = new ArrayList<ProductOption2>();
    }

    /**
     * Returns null only when the scalar reads or the section handling inside the outer try throw.
     * Once those pass, a failure in the options section is swallowed, and the product is returned
     * with whatever groups were added before the failure.
     */
    public static Product2 fromJson(JSONObject json) {
        Product2 product;
        boolean hasOptions;
        try {
            product = new Product2();
            product.name = JsonUtils.getString(json, "name");
            product.description = JsonUtils.getString(json, "description");
            product.id = JsonUtils.getInt(json, "id");
            JsonUtils.getDouble(json, "min_length");
            JsonUtils.getDouble(json, "max_length");
            JsonUtils.getDouble(json, "min_width");
            JsonUtils.getDouble(json, "max_width");
            JsonUtils.getDouble(json, "fixed_length");
            JsonUtils.getDouble(json, "fixed_width");
            JsonUtils.getInt(json, "count");
            product.unit = JsonUtils.getString(json, "unit");
            JsonUtils.getInt(json, "count_type");
            JsonUtils.getInt(json, "weight");
            JsonUtils.getDouble(json, "price");
            product.status = JsonUtils.getInt(json, "status");
            JsonUtils.getInt(json, "order");
            JsonUtils.getInt(json, "side");
            product.dpiTolerance = JsonUtils.getBoolean(json, "dpi_tolerance");
            JsonUtils.getInt(json, "size_type");
            JsonUtils.getInt(json, "min_width_for_print");
            JsonUtils.getInt(json, "min_height_for_print");
            JsonUtils.getInt(json, "check_order_size");
            // A files value that throws while parsing is replaced by an empty list, and a missing
            // key keeps the empty list from the field initializer.
            if(json.has("files")) {
                try {
                    product.files = ProductFileRequirement.listFromJson(json.getJSONArray("files"));
                }
                catch(Exception e) {
                    product.files = new ArrayList<>();
                }
            }

            // Galleries follow the same fallback rule as files.
            if(json.has("galleries")) {
                try {
                    product.galleries = GalleryCategory.listFromJson(json.getJSONArray("galleries"));
                }
                catch(Exception e) {
                    product.galleries = new ArrayList<>();
                }
            }

            if(json.has("counts")) {
                try {
                    ProductPrice.fromJsonArray(json.getJSONArray("counts"));
                }
                catch(Exception e) {
                }
            }

            if(json.has("banners")) {
                try {
                    JSONObject bannersJson = json.getJSONObject("banners");
                    Iterator<String> keys = bannersJson.keys();
                    while(keys.hasNext()) {
                        ProductBanner.fromJsonArray(bannersJson.getJSONObject(keys.next()).getJSONArray("banners"));
                    }
                }
                catch(Exception e) {
                    new ArrayList<ProductBanner>();
                }
            }

            // special_options is an object of groups, each an object of options; options from all
            // groups are flattened into one list in key iteration order, skipping any for which
            // ProductOption2.fromJson returns null.
            if(json.has("special_options")) {
                try {
                    JSONObject specialOptionsJson = json.getJSONObject("special_options");
                    Iterator<String> groupKeys = specialOptionsJson.keys();
                    while(groupKeys.hasNext()) {
                        JSONObject groupJson = specialOptionsJson.getJSONObject(groupKeys.next());
                        Iterator<String> optionKeys = groupJson.keys();
                        while(optionKeys.hasNext()) {
                            ProductOption2 specialOption = ProductOption2.fromJson(groupJson.getJSONObject(optionKeys.next()));
                            if(specialOption != null) {
                                product.specialOptions.add(specialOption);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // Any exception discards options already appended, so specialOptions ends up
                    // either fully parsed or empty.
                    product.specialOptions = new ArrayList<>();
                }
            }

            hasOptions = json.has("options");
        }
        catch(Exception e) {
            return null;
        }

        // Options are parsed outside the outer try, so their failures never turn the result into
        // null.
        if(hasOptions) {
            try {
                JSONObject optionsJson = json.getJSONObject("options");
                // The list is replaced before the loop, so a failure midway keeps only the groups
                // added so far; with keys a, b and c where b maps to an empty array,
                // getJSONObject(0) throws on b and options holds only group a.
                product.options = new ArrayList<ProductOptionGroup>();
                Iterator<String> keys = optionsJson.keys();
                while(keys.hasNext()) {
                    JSONArray groupArray = optionsJson.getJSONArray(keys.next());
                    // the first entry describes the group, the whole array holds its prices
                    ProductOptionGroup group = ProductOptionGroup.fromJson(groupArray.getJSONObject(0));
                    // Groups for which ProductOptionGroup.fromJson returns null are skipped
                    // together with their prices.
                    if(group != null) {
                        group.prices = ProductOptionPrice.fromJsonArray(groupArray);
                        product.options.add(group);
                    }
                }
            }
            catch(Exception e) {
            }
        }

        return product;
    }


    /**
     * Posts product_id to Endpoints.GET_PRODUCT_URL; on success the result is the Product2 that
     * fromJson builds from the result object, which is null when fromJson fails even though
     * success stays true.
     */
    public static void fetchProduct(int productId, Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.GET_PRODUCT_URL;

        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    // getBoolean throws when success is missing or not boolean-like, which routes
                    // the reply to the catch with success false.
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = Product2.fromJson(object.getJSONObject("result"));
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        contentValues.put("product_id", String.valueOf(productId));
        User user = User.getCurrentUser(context);
        // Without a user the request still goes out, just without a token field.
        if (user != null) {
            contentValues.put("token", user.token);
        }

        apiClient.postFormAsync(cb, url, contentValues, false);
    }


    /**
     * Same form as fetchProduct but posted to Endpoints.PRODUCT_GALLERY_URL; on success the result
     * is the list that GalleryCategory.listFromJson makes from the result array.
     */
    public static void fetchGalleries(int productId, Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.PRODUCT_GALLERY_URL;

        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = GalleryCategory.listFromJson(object.getJSONArray("result"));
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        contentValues.put("product_id", String.valueOf(productId));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", user.token);
        }

        apiClient.postFormAsync(cb, url, contentValues, false);
    }


    /**
     * Posts the chosen size, count, side and options to Endpoints.CALCULATE_BANNER_PRICE_URL and
     * hands back a PriceSummary on success; size, customImageOptions, customOptions,
     * specialOptions and options must be non-null, since each is dereferenced.
     */
    public static void addProductWithoutFile(int productId, String name, int count, String description, GallerySize size, SparseIntArray customImageOptions, SparseBooleanArray customOptions, SparseIntArray specialOptions, int side, List<Option> options, Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.CALCULATE_BANNER_PRICE_URL;

        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = PriceSummary.fromJson(object.getJSONObject("result"));
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", User.getCurrentUser(context).token);
        }

        contentValues.put("product_id", productId);
        contentValues.put("title", name);

        // A null description is sent as an empty string, so the field is always present.
        if (description != null) {
            contentValues.put("description", description);
        } else {
            contentValues.put("description", "");
        }

        contentValues.put("count", count);

        // Width and height are multiplied by 100 before sending, so a size of 3 by 2 goes out as
        // 300.0 and 200.0.
        double width = size.width * 100;
        contentValues.put("width", width);

        double height = size.height * 100;
        contentValues.put("height", height);

        // A gallery image is attached only when both imageId and galleryId are non-zero; with
        // imageId 5 and galleryId 9 the key is galleries[5][] carrying 9.
        if (size.imageId != 0 && size.galleryId != 0) {
            contentValues.put(String.format("galleries[%s][]", size.imageId), size.galleryId);
        }

        contentValues.put("direction", side);

        // custom image options
        for (int i = 0; i < customImageOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", customImageOptions.keyAt(i)), customImageOptions.valueAt(i));
        }

        // All four option sources write into the same options[id] key space, and a ContentValues
        // put replaces an earlier value under the same key, so a later source wins when ids
        // collide; boolean custom options are sent as Boolean values.
        for (int i = 0; i < customOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", customOptions.keyAt(i)), customOptions.valueAt(i));
        }

        // special options
        for (int i = 0; i < specialOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", specialOptions.keyAt(i)), specialOptions.valueAt(i));
        }

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            // When getMaxChoices returns 8, the value must be a List, and element j is sent under
            // options[id][id+j], so option 12 with values x and y yields options[12][12]=x and
            // options[12][13]=y. Any other option sends its value's string form under options[id].
            if (option.getMaxChoices() == 8) {
                List multipleValue = (List) option.getValue();
                for (int j = 0; j < multipleValue.size(); j++) {
                    contentValues.put(String.format("options[%s][%s]", option.getId(), option.getId() + j), String.valueOf(multipleValue.get(j)));
                }
            } else {
                contentValues.put(String.format("options[%s]", option.getId()), String.valueOf(option.getValue()));
            }
        }

        apiClient.postFormAsync(cb, url, contentValues, false);
    }

    /**
     * Sends the same order fields as addProductWithoutFile plus an uploaded file name to
     * Endpoints.SUBMIT_ORDER_URL, returning a UserOrder on success; product supplies the file
     * requirement id that the name is filed under.
     */
    public static void addProductWithFile(int productId, Product2 product, String nameOfFile, String name, int count, String description, GallerySize size, SparseIntArray customImageOptions, SparseBooleanArray customOptions, SparseIntArray specialOptions, int side, List<Option> options, Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.SUBMIT_ORDER_URL;

        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {

            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = UserOrder.fromJson(object.getJSONObject("result"));
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", User.getCurrentUser(context).token);
        }
        contentValues.put("product_id", productId);
        contentValues.put("title", name);

        if (description != null) {
            contentValues.put("description", description);
        } else {
            contentValues.put("description", "");
        }

        contentValues.put("count", count);

        double width = size.width * 100;
        contentValues.put("width", width);

        double height = size.height * 100;
        contentValues.put("height", height);

        contentValues.put("direction", side);

        // The file name is attached only when it is non-null and product has at least one file
        // requirement, and always under the first requirement's id, e.g. files[3] when that id is
        // 3.
        if (nameOfFile != null) {
            List<ProductFileRequirement> files = product.files;
            if (files != null && files.size() > 0) {
                contentValues.put(String.format("files[%s]", product.files.get(0).id), nameOfFile);
            }
        }

        if (size.imageId != 0 && size.galleryId != 0) {
            contentValues.put(String.format("galleries[%s][]", size.imageId), size.galleryId);
        }

        // custom image options
        for (int i = 0; i < customImageOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", customImageOptions.keyAt(i)), customImageOptions.valueAt(i));
        }

        for (int i = 0; i < customOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", customOptions.keyAt(i)), customOptions.valueAt(i));
        }

        // special options
        for (int i = 0; i < specialOptions.size(); i++) {
            contentValues.put(String.format("options[%s]", specialOptions.keyAt(i)), specialOptions.valueAt(i));
        }

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (option.getMaxChoices() == 8) {
                List multipleValue = (List) option.getValue();
                for (int j = 0; j < multipleValue.size(); j++) {
                    contentValues.put(String.format("options[%s][%s]", option.getId(), option.getId() + j), String.valueOf(multipleValue.get(j)));
                }
            } else {
                contentValues.put(String.format("options[%s]", option.getId()), String.valueOf(option.getValue()));
            }
        }

        apiClient.postFormAsync(cb, url, contentValues, false);
    }


    /**
     * Uploads a file through postFileAsync to Endpoints.UPLOAD_BANNER_IMAGE_URL with company_id,
     * product_id and an optional token, and returns an ImageSpec parsed from the result on
     * success.
     */
    public static void submitProductOrder(int productId, UploadInfo uploadInfo, Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.UPLOAD_BANNER_IMAGE_URL;

        UploadCallback cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {

            }

            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject object = new JSONObject(response);
                    apiResponse.success = object.getBoolean("success");
                    JSONArray messageArray;
                    int length;
                    if (apiResponse.success) {
                        apiResponse.result = ImageSpec.fromJson(object.getJSONObject("result"));
                    } else {
                        messageArray = object.getJSONArray("message");
                        length = messageArray.length();
                        for (int i = 0; i < length; i++) {
                            apiResponse.messages.add(messageArray.getString(i));
                        }
                    }
                } catch (Exception e) {
                    apiResponse.success = false;
                    apiResponse.messages.add(e.getMessage());
                }
                callback.onResult(apiResponse);
            }
        };

        ContentValues contentValues = new ContentValues();

        contentValues.put("company_id", Company.loadCompanyId(context));
        contentValues.put("product_id", String.valueOf(productId));

        User user = User.getCurrentUser(context);
        if (user != null) {
            contentValues.put("token", user.token);
        }

        // A null uploadInfo passes null for both the name and the file instead of throwing here,
        // leaving ApiClient to handle the missing file.
        apiClient.postFileAsync(cb, url, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, contentValues);
    }
}
