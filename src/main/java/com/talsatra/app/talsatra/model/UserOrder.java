/*
 * Holds one customer order parsed from server JSON, plus static calls that fetch, price, submit
 * and ship orders through ApiClient. Each network method builds a ContentValues form with
 * company_id and the current user's token and posts it asynchronously. Its anonymous callback
 * turns the reply's success flag, code and result or message array into an ApiResponse and hands
 * that to the caller's callback. fetchPaged and fetchByStatus also store the raw result array in
 * preferences under user_order, and the static cacheLoaded and lastStatus fields decide when
 * fetchByStatus may answer from that store. Parsing runs from fromJsonString to fromJsonArray to
 * fromJson, and the nested product, files and items are parsed by their own types.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseBooleanArray;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrder extends BaseModel {

    /**
     * Shared by all calls. It is set true only after fetchPaged or fetchByStatus has stored a
     * successfully fetched list, and only fetchByStatus reads it to decide whether the stored list
     * may be reused. Nothing here resets it to false.
     */
    public static boolean cacheLoaded = false;

    /**
     * fromJson fills these fields from the reply keys. product, files and items stay null when
     * their nested JSON is missing or fails to parse.
     */
    public int id;
    public double totalAmount;
    public double totalPaid;
    public String mobile;
    public String userName;
    public int itemStatusId;
    public String title;
    public boolean special;
    public double userPaymentAmount;
    public int edition;
    public String code;
    public String deliveryTime;
    public String statusName;
    public String orderDatePersian;
    public Product product;
    public List<FactorItemFile> files;
    public List<FactorItem> items;
    public boolean hidden;
    public String summary;

    public UserOrder() {
    }

    /**
     * Builds an order from one JSON object. Any exception thrown while reading the top-level keys
     * makes the whole method return null, so callers must check the result. The three nested
     * sections each have their own try, so a bad product, files or items section does not discard
     * the order.
     */
    public static UserOrder fromJson(JSONObject object) {
        UserOrder userOrder;
        try {
            userOrder = new UserOrder();
            userOrder.id = JsonUtils.getInt(object, "id");
            JsonUtils.getInt(object, "factor_id");
            JsonUtils.getInt(object, "user_id");
            JsonUtils.getInt(object, "company_id");
            userOrder.totalAmount = JsonUtils.getDouble(object, "total_amount");
            JsonUtils.getDouble(object, "discount_price");
            userOrder.totalPaid = JsonUtils.getDouble(object, "total_paid");
            JsonUtils.getString(object, "address");
            userOrder.mobile = JsonUtils.getString(object, "mobile");
            JsonUtils.getString(object, "phone");
            userOrder.userName = JsonUtils.getString(object, "user_name");
            JsonUtils.getInt(object, "pay_type_id");
            JsonUtils.getInt(object, "send_type_id");
            userOrder.itemStatusId = JsonUtils.getInt(object, "item_status_id");
            JsonUtils.getInt(object, "order_date");
            JsonUtils.getInt(object, "product_type_id");
            userOrder.title = JsonUtils.getString(object, "title");
            userOrder.edition = JsonUtils.getInt(object, "edition");
            userOrder.special = JsonUtils.getBoolean(object, "is_special");
            JsonUtils.getInt(object, "send_city_id");
            JsonUtils.getInt(object, "send_state_id");
            JsonUtils.getInt(object, "send_zone_id");
            JsonUtils.getDouble(object, "send_lan");
            JsonUtils.getDouble(object, "send_lat");
            JsonUtils.getString(object, "send_description");
            JsonUtils.getString(object, "admin_description_private");
            JsonUtils.getString(object, "admin_description_public");
            userOrder.userPaymentAmount = JsonUtils.getDouble(object, "user_payment_amount");
            JsonUtils.getDouble(object, "deposit_percent");
            JsonUtils.getInt(object, "order_type");
            userOrder.code = JsonUtils.getString(object, "code");
            userOrder.deliveryTime = JsonUtils.getString(object, "delivery_time");
            JsonUtils.getString(object, "internal_code");
            userOrder.statusName = JsonUtils.getString(object, "status_name");
            userOrder.orderDatePersian = JsonUtils.getString(object, "order_date_persian");
            userOrder.summary = JsonUtils.getString(object, "summary");
            JsonUtils.getString(object, "ostan_name");
            JsonUtils.getString(object, "city_name");
            JsonUtils.getString(object, "zone_name");

            // getJSONObject throws when the key is missing, so a reply without a product keeps the
            // rest of the order with product set to null.
            try {
                userOrder.product = Product.fromJson(object.getJSONObject("product"));
            } catch (Exception exception) {
                userOrder.product = null;
            }

            // On failure files keeps its default null, and so does items below, so readers must
            // null-check both lists.
            try {
                userOrder.files = FactorItemFile.parseList(object.getJSONArray("files"));
            } catch (Exception exception) {}

            try {
                userOrder.items = FactorItem.fromJsonArray(object.getJSONArray("items"));
            } catch (Exception exception) {}

        } catch (Exception e) {
            return null;
        }

        return userOrder;
    }

    /**
     * Reads back the text written by saveCached and parses it. It returns null when the stored
     * text is absent or is not a JSON array, so fetchByStatus may pass a null result to its
     * caller.
     */
    public static List<UserOrder> loadCached(Context context) {
        String products_json = (String) UiHelper.getPreference(context, "talsatra_app", "user_order", 1);
        return fromJsonString(products_json);
    }

    /**
     * Any parse failure returns null rather than an empty list.
     */
    public static List<UserOrder> fromJsonString(String data) {
        try {
            JSONArray json_array = new JSONArray(data);
            return fromJsonArray(json_array);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries that fromJson rejects are skipped, so an array of three orders with one malformed
     * order yields a list of two. If an element is not a JSON object at all, getJSONObject throws
     * and the whole result becomes null.
     */
    public static List<UserOrder> fromJsonArray(JSONArray data) {
        try {
            int length;
            List<UserOrder> list = new ArrayList<>();
            length = data.length();
            for (int i = 0; i < length; i++) {
                UserOrder userOrder = fromJson(data.getJSONObject(i));
                if (userOrder != null) {
                    list.add(userOrder);
                }
            }

            return list;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Requests one page of orders, excluding the statuses given in notInStatus, which is sent
     * unchanged. A successful reply replaces the stored list, and lastStatus is set to null so the
     * next fetchByStatus goes to the server instead of reusing a page-filtered list.
     */
    public static void fetchPaged(int paged, int size, String notInStatus, final Context context, final UploadCallback callback) {
        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.GET_FACTORS_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {

                // The reply is read as success, code, then either result or message. Malformed
                // JSON lands in the catch, which marks the response failed and adds the exception
                // text to its messages.
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    // getBoolean throws when success is absent, which also routes the reply to the
                    // catch.
                    result = json.getBoolean("success");
                    response.success = result;
                    response.code = JsonUtils.getInt(json, "code");
                    // A 403 code logs the user out through the hosting activity, but parsing
                    // continues and the caller's callback still receives the response.
                    if (response.code == 403) {
                        ((ActivityMain) context).logout();
                    }

                    if (result) {
                        JSONArray json_array = json.getJSONArray("result");
                        // The array is stored before parsing, so the stored text is the server's
                        // raw array even when some orders fail to parse.
                        saveCached(context, json_array.toString());
                        response.result = fromJsonArray(json_array);
                        UserOrder.cacheLoaded = true;
                        lastStatus = null;
                    } else {
                        // On failure the message array is required; if it is missing, the catch
                        // adds the exception text instead.
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                // Reached on every path once a reply arrives, including parse failures, so the
                // caller always gets exactly one response per reply.
                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        // With no signed-in user the method returns before posting, so the caller's callback is
        // never invoked. The company_id already put into the form is simply dropped.
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        form_data.put("notInStatus", notInStatus);
        // page and limit are sent as given, with no bounds check here.
        form_data.put("page", paged);
        form_data.put("limit", size);

        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Fetches one order by id and returns it parsed by fromJson, without touching the stored list
     * or the cache fields. Unlike the list fetches, the reply's code is not read here.
     */
    public static void fetchFactorDetail(int factorId, final Context context, final UploadCallback callback) {

        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.GET_FACTOR_DETAIL_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;

                    if (result) {
                        // result can be null even when success is true, because fromJson returns
                        // null for an object it cannot read.
                        response.result = fromJson(json.getJSONObject("result"));
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        form_data.put("factor_id", String.valueOf(factorId));
        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Fetches orders with status 5 and show_has_send_cart false. The result is parsed but neither
     * stored nor marked as cached, so fetchByStatus never reuses it.
     */
    public static void fetchOpenFactors(final Context context, final UploadCallback callback) {
        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.GET_FACTORS_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;

                    if (result) {
                        JSONArray json_array = json.getJSONArray("result");
                        response.result = UserOrder.fromJsonArray(json_array);
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        form_data.put("status", 5);
        form_data.put("show_has_send_cart", false);

        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Writes the raw JSON text that loadCached reads back. The store name, key and trailing
     * argument must match those used in loadCached.
     */
    public static void saveCached(Context context, String json_text) {
        UiHelper.putPreference(context, "talsatra_app", "user_order", json_text, 1);
    }

    /**
     * Asks the server to price a product for a count and size with the currently selected options,
     * and returns the price in response.result. Only options whose selected flag is set are sent.
     */
    public static void calculateOrderPrice(Product product, int count, double width, double height, final Context context, final UploadCallback callback) {
        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.CALCULATE_ORDER_PRICE_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;

                    if (result) {
                        // The result here is a number rather than an order list, boxed into
                        // response.result.
                        response.result = JsonUtils.getDouble(json, "result");
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        // product must not be null; its productId and the size values are sent in their string
        // forms.
        form_data.put("product_id", String.valueOf(product.productId));
        form_data.put("count", String.valueOf(count));
        form_data.put("width", String.valueOf(width));
        form_data.put("height", String.valueOf(height));
        form_data.put("edition", product.lp);

        List<ProductOptionGroup> options = product.options;
        // Each selected option becomes form fields keyed by its price id; type 8 spreads a list of
        // attachments over several keys.
        if (options != null && options.size() > 0) {
            for (ProductOptionGroup group : product.options) {
                List<ProductOptionPrice> prices = group.prices;
                if (prices != null && prices.size() > 0) {
                    for (ProductOptionPrice price : group.prices) {
                        if (price.selected) {
                            // type 6 options carry an uploaded file: an Attachment named by its
                            // server path
                            if (group.type == 6) {
                                form_data.put(String.format("options[%s]", price.id), ((Attachment) price.value).getName());
                            } else if (group.type == 8) {
                                List<Attachment> attachments = (List<Attachment>) price.value;
                                for (int i = 0; i < attachments.size(); i++) {
                                    // Keys are offset from the price id by the attachment index.
                                    // For price id 12 with three attachments, the keys are
                                    // options[12][12], options[12][13] and options[12][14], each
                                    // holding that attachment's name.
                                    form_data.put(String.format("options[%s][%s]", price.id, price.id + i), String.valueOf(attachments.get(i).getName()));
                                }
                            } else {
                                // Other option types send their value's string form;
                                // String.valueOf turns a null value into the text null.
                                form_data.put(String.format("options[%s]", price.id), String.valueOf(price.value));
                            }
                        }
                    }
                }
            }
        }

        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Places an order for a product with title, description, count and size, sending attached
     * files, selected options and gallery images. It returns the created order parsed by fromJson
     * and, like the list fetches, logs out on a 403 code.
     */
    public static void submitOrder(Product product, String title, String description, int count, double width, double height, final Context context, final UploadCallback callback) {

        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.SUBMIT_ORDER_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;
                    response.code = JsonUtils.getInt(json, "code");
                    if (response.code == 403) {
                        ((ActivityMain) context).logout();
                    }

                    if (result) {
                        response.result = UserOrder.fromJson(json.getJSONObject("result"));
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        form_data.put("product_id", String.valueOf(product.productId));
        form_data.put("title", title);
        form_data.put("description", description);
        form_data.put("count", String.valueOf(count));
        form_data.put("width", String.valueOf(width));
        form_data.put("height", String.valueOf(height));
        form_data.put("edition", product.lp);

        // Only requirements that have an attached file are sent, as files[requirementId] holding
        // the file's path.
        List<ProductFileRequirement> files = product.files;
        if (files != null && files.size() > 0) {
            for (ProductFileRequirement requirement : product.files) {
                if (requirement.file == null) {
                    continue;
                }
                form_data.put(String.format("files[%s]", requirement.id), requirement.file.path);
            }
        }
        List<ProductOptionGroup> options = product.options;
        if (options != null && options.size() > 0) {
            for (ProductOptionGroup group : product.options) {
                List<ProductOptionPrice> prices = group.prices;
                if (prices != null && prices.size() > 0) {
                    for (ProductOptionPrice price : group.prices) {
                        if (price.selected) {
                            // Every selected option sends its quantity under a count sub-key
                            // alongside its value, so price id 12 yields options[12][count] and
                            // options[12][value].
                            form_data.put(String.format("options[%s][%s]", price.id, "count"), price.getQuantity());
                            // type 6 holds a single attachment, type 8 a list of attachments
                            if (group.type == 6) {
                                form_data.put(String.format("options[%s][%s]", price.id, "value"), ((Attachment) price.value).getName());
                            } else if (group.type == 8) {
                                List<Attachment> attachments = (List<Attachment>) price.value;
                                for (int i = 0; i < attachments.size(); i++) {
                                    // For type 8 each attachment gets its own key. Price id 12
                                    // with two attachments gives options[12][value][12] and
                                    // options[12][value][13].
                                    form_data.put(String.format("options[%s][%s][%s]", price.id, "value", price.id + i), String.valueOf(attachments.get(i).getName()));
                                }
                            } else {
                                form_data.put(String.format("options[%s][%s]", price.id, "value"), String.valueOf(price.value));
                            }
                        }
                    }
                }
            }
        }

        // Every image of every gallery category is sent, with no selection check here, as
        // galleries[categoryId][imageId] holding the image id.
        List<GalleryCategory> galleries = product.galleries;
        if (galleries != null && galleries.size() > 0) {
            for (GalleryCategory category : product.galleries) {
                List<GalleryImage> images = category.galleries;
                if (images != null && images.size() > 0) {
                    for (GalleryImage image : category.galleries) {
                        form_data.put(String.format("galleries[%s][%s]", category.id, image.id), image.id);
                    }
                }
            }
        }

        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Remembers the status filter of the stored list, or null when it is unknown.
     */
    private static String lastStatus = null;

    /**
     * Returns orders filtered by status, with statuses 3, 6 and 7 always excluded on the server
     * path. The list comes either from the stored copy or from the server.
     */
    public static void fetchByStatus(final String status, final Context context, final UploadCallback callback, boolean forceFresh) {
        // The cache path runs only when a list fetch has already succeeded, forceFresh is false
        // and the status matches the filter the stored list was fetched with. lastStatus is set
        // when this method stores a list and cleared when fetchPaged stores one.
        if (cacheLoaded && !forceFresh && status.equals(lastStatus)) {
            // The stored text is parsed again on every cache hit, so each call gets a new list
            // object. That list may be null if the stored text cannot be parsed.
            List<UserOrder> cached_orders = UserOrder.loadCached(context);
            ApiResponse response = new ApiResponse();
            response.success = true;
            response.result = cached_orders;
            lastStatus = status;
            callback.onResult(response);
            return;
        }

        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.GET_FACTORS_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;
                    response.code = JsonUtils.getInt(json, "code");
                    if (response.code == 403) {
                        ((ActivityMain) context).logout();
                    }

                    if (result) {
                        JSONArray json_array = json.getJSONArray("result");
                        // Storing the array and setting lastStatus in the same step keeps the
                        // stored list and its filter in step for the next cache check.
                        saveCached(context, json_array.toString());
                        response.result = fromJsonArray(json_array);
                        UserOrder.cacheLoaded = true;
                        lastStatus = status;
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        // An empty status leaves the field out, so the server applies only the notInStatus
        // exclusion. The cache check still treats the empty string as a status that must match.
        if (!status.equals("")) {
            form_data.put("status", status);
        }
        // Here the excluded statuses are fixed, whereas fetchPaged lets the caller supply them.
        form_data.put("notInStatus", "3,6,7");
        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }

    /**
     * Creates a send cart for the selected orders at an address and send type, and returns a quote
     * parsed by PriceQuote. The boolean return only reports whether the request was skipped. It is
     * true when no company or no signed-in user is stored, in which case the callback is never
     * invoked, and false once the request is posted.
     */
    public static boolean submitCart(int addressId, int sendType, SparseBooleanArray selected, final Context context, final UploadCallback callback) {

        ApiClient api_client = new ApiClient(context);
        String url = Endpoints.CREATE_SEND_CART_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;
                    response.code = JsonUtils.getInt(json, "code");
                    // On a 403 the result string is kept in response.result and no logout happens
                    // here. If success is also true, the parsed quote replaces that string.
                    if (response.code == 403) {
                        response.result = JsonUtils.getString(json, "result");
                    }

                    if (result) {
                        response.result = PriceQuote.parse(json.getJSONObject("result"));
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        // Unlike the other methods, this one loads the whole company, returns early when it is
        // missing, and sends its id as a string.
        Company company = Company.loadCompany(context);
        if (company == null) {
            return true;
        }
        form_data.put("company_id", String.valueOf(company.id));
        User user = User.getCurrentUser(context);
        if (user == null) {
            return true;
        }
        form_data.put("token", user.token);

        form_data.put("user_address_id", addressId);
        form_data.put("send_type_id", sendType);

        JSONArray items = new JSONArray();

        // Only entries whose value is true become items, in ascending key order. For selected {4:
        // true, 9: false, 11: true}, items is [{"factor_id":4},{"factor_id":11}]. An item whose
        // put fails is logged and left out.
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                JSONObject item = new JSONObject();
                try {
                    item.put("factor_id", selected.keyAt(i));
                    items.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // items travels as one JSON text field rather than as separate form keys.
        form_data.put("items", items.toString());

        api_client.postFormAsync(upload_callback, url, form_data, false);

        return false;
    }

    /**
     * Fetches the user's send carts with the given status and returns them as a list parsed by
     * Shipment. Nothing is stored locally, and the reply's code is not read.
     */
    public static void fetchUserSendCarts(int status, final Context context, final UploadCallback callback) {

        ApiClient api_client = new ApiClient(context);
        String api_url = Endpoints.GET_USER_SEND_CARTS_URL;
        UploadCallback upload_callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(data);
                    result = json.getBoolean("success");
                    response.success = result;

                    if (result) {
                        response.result = Shipment.parseList(json.getJSONArray("result"));
                    } else {
                        JSONArray messages_array = json.getJSONArray("message");
                        int length = messages_array.length();
                        for (int i = 0; i < length; i++) {
                            String item = messages_array.getString(i);
                            response.messages.add(item);
                        }
                    }
                } catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }
        };

        ContentValues form_data = new ContentValues();
        form_data.put("company_id", Company.loadCompanyId(context));
        if (User.getCurrentUser(context) == null) {
            return;
        }
        form_data.put("token", User.getCurrentUser(context).token);
        form_data.put("status", status);
        api_client.postFormAsync(upload_callback, api_url, form_data, false);
    }
}
