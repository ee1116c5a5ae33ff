/*
 * Models a price request thread and wraps the server calls that create, list, show, answer and
 * accept such requests. Each network method builds an ApiClient and an anonymous UploadCallback
 * that turns the raw JSON text into an ApiResponse. It also builds a parameter set of company_id
 * plus the current user's token, then posts asynchronously, and the caller's callback receives the
 * ApiResponse. fetchAskPrices shares state with loadCached and saveToCache through one stored
 * preference and the static cacheLoaded flag, so a list fetched once is served from that
 * preference until a refresh is asked for. fromJson and parseList turn server JSON into objects,
 * with replies nested as AskPriceSuggestion items.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

public class AskPrice extends BaseModel {

    /**
     * Set after a successful non-empty network response of fetchAskPrices. From then on,
     * non-refresh calls read only the cache.
     */
    public static boolean cacheLoaded;

    public int id;
    public int companyId;
    public int userId;
    public int userType;
    public String title;
    public String content;
    public int createDate;
    public int parentId;
    public int status;
    public int userSeen;
    public String datePersian;
    public String username;
    public String userPic;
    /**
     * Replies parsed from the "child" array; stays null when the key is absent or its array can't
     * be read, so callers must check for null rather than assume an empty list.
     */
    public List<AskPriceSuggestion> children;

    /**
     * Reads each field through JsonUtils, and any exception from those reads makes the whole item
     * null, which parseList then skips. A failure inside the nested "child" array is caught on its
     * own, so the item is still returned, only without children.
     */
    public static AskPrice fromJson(JSONObject json) {
        try {
            AskPrice askPrice = new AskPrice();
            askPrice.id = JsonUtils.getInt(json, "id");
            askPrice.companyId = JsonUtils.getInt(json, "company_id");
            askPrice.userId = JsonUtils.getInt(json, "user_id");
            askPrice.userType = JsonUtils.getInt(json, "user_type");
            askPrice.title = JsonUtils.getString(json, "title");
            askPrice.content = JsonUtils.getString(json, "content");
            askPrice.createDate = JsonUtils.getInt(json, "create_date");
            askPrice.parentId = JsonUtils.getInt(json, "parent_id");
            askPrice.status = JsonUtils.getInt(json, "status");
            askPrice.userSeen = JsonUtils.getInt(json, "user_seen");
            JsonUtils.getInt(json, "last_answer_date");
            askPrice.datePersian = JsonUtils.getString(json, "date_persian");
            askPrice.username = JsonUtils.getString(json, "username");
            askPrice.userPic = JsonUtils.getString(json, "user_pic");
            if (json.has("child")) {
                try {
                    askPrice.children = AskPriceSuggestion
                            .parseList(json.getJSONArray("child"));
                } catch (Exception e) {
                }
            }
            return askPrice;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a status code to a localized label: 0 waiting for answer, 1 the accepted-offer string,
     * 2 deleted, 3 closed, 4 answered, 5 waiting for the answer's response. Any other code, e.g. 7
     * or -1, returns an empty string without touching the context.
     */
    public static String statusText(int status, Context context) {
        int id = 0;
        switch (status) {
            case 0:
                id = R.string.status_ask_price_waiting_for_answer;
                break;
            case 1:
                id = R.string.specialOfferAccepted;
                break;
            case 2:
                id = R.string.status_ask_price_deleted;
                break;
            case 3:
                id = R.string.status_ask_price_closed;
                break;
            case 4:
                id = R.string.status_ask_price_answered;
                break;
            case 5:
                id = R.string.status_ask_price_waiting_for_answer_response;
                break;
            default:
                return "";
        }
        return context.getString(id);
    }

    /**
     * Sends a new request as a multipart post with the given images and the title and content
     * fields; the wrapped callback reports only success or the server's messages, and no result
     * object is set.
     */
    public static void createAskPrice(String title, String content,
                                      HashMap<String, File> images, final Context context,
                                      final UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.CREATE_ASK_PRICE_URL;
        UploadCallback cb = new UploadCallback() {

            // Left empty; the work happens in the String overload, which builds the ApiResponse
            // itself.
            @Override
            public void onResult(ApiResponse resp) {
            }

            @Override
            public void onResult(String text) {
                ApiResponse resp = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(text);
                    resp.success = json.getBoolean("success");
                    if (!resp.success) {
                        JSONArray array = json.getJSONArray("message");
                        int count = array.length();
                        for (int i = 0; i < count; i++)
                            resp.messages.add(array.getString(i));
                    }
                } catch (Exception e) {
                    // Malformed JSON, a missing "success" key, or a missing "message" array on
                    // failure all land here and are reported as failure with the exception's
                    // message.
                    resp.success = false;
                    resp.messages.add(e.getMessage());
                }
                callback.onResult(resp);
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
		// Without a logged-in user no request is sent and the caller's callback is never invoked,
		// so a caller waiting on it gets no answer.
		if(User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("title", title);
        params.put("content", content);
        api.postMultipartAsync(cb, url, images, params);
    }

    /**
     * Returns the request list. When the cache is marked loaded and refresh is false, the stored
     * JSON is parsed and handed back synchronously with success true, even if parsing yields null.
     * Otherwise it posts to the server and updates the cache and the flag from the reply.
     */
    public static void fetchAskPrices(final Context context,
                                      final UploadCallback callback, boolean refresh) {
        if (cacheLoaded && !refresh) {
            List<AskPrice> list = loadCached(context);
            ApiResponse resp = new ApiResponse();
            resp.success = true;
            resp.result = list;
            callback.onResult(resp);
            return;
        }
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_ASK_PRICES_URL;
        UploadCallback cb = new UploadCallback() {

            @Override
            public void onResult(ApiResponse resp) {
            }

            @Override
            public void onResult(String text) {
                ApiResponse resp = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(text);
                    resp.success = json.getBoolean("success");
                    resp.code = JsonUtils.getInt(json, "code");
                    // A 403 code triggers logout by casting the context to ActivityMain, so this
                    // call needs that activity as its context whenever the server may answer 403;
                    // processing of the reply continues afterwards.
                    if(resp.code == 403)
                    	((ActivityMain)context).logout();
                    
                    if (resp.success) {
                        JSONArray array = json.getJSONArray("result");
                        // An empty list becomes a failure with a toast, and nothing is cached;
                        // e.g. a reply of success true with an empty result leaves cacheLoaded
                        // false, so the next non-refresh call goes to the network again.
                        if ((array.length() == 0)) {
                            UiHelper.showToast(context, context.getString(R.string.alert_no_ask_price));
                            resp.success = false;
                        } else {
                            // The raw array text is saved before parsing, so what loadCached reads
                            // later is exactly the server's array.
                            saveToCache(context, array.toString());
                            resp.result = parseList(array);
                        }
                    } else {
                        JSONArray array = json.getJSONArray("message");
                        int count = array.length();
                        for (int i = 0; i < count; i++)
                            resp.messages.add(array.getString(i));
                    }
                } catch (Exception e) {
                    resp.success = false;
                    resp.messages.add(e.getMessage());
                }
                // The flag is true only when a non-null list was produced; a failed reply, an
                // empty list or a parse error clears it, forcing the next call to fetch again.
                cacheLoaded = resp.success && resp.result != null;
                callback.onResult(resp);
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
		if(User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        api.postFormAsync(cb, url, params, false);
    }

    /**
     * Fetches one request by id. On success, result holds the parsed AskPrice with its children,
     * and it is null if fromJson failed even though success stays true.
     */
    public static void fetchDetail(int id, final Context context,
                                   final UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.GET_ASK_PRICE_DETAIL_URL;
        UploadCallback cb = new UploadCallback() {

            @Override
            public void onResult(ApiResponse resp) {
            }

            @Override
            public void onResult(String text) {
                ApiResponse resp = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(text);
                    resp.success = json.getBoolean("success");
                    if (resp.success) {
                        json = json.getJSONObject("result");
                        resp.result = AskPrice.fromJson(json);
                    } else {
                        JSONArray array = json.getJSONArray("message");
                        int count = array.length();
                        for (int i = 0; i < count; i++)
                            resp.messages.add(array.getString(i));
                    }
                } catch (Exception e) {
                    resp.success = false;
                    resp.messages.add(e.getMessage());
                }
                callback.onResult(resp);
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
		if(User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("id", String.valueOf(id));
        api.postFormAsync(cb, url, params, false);
    }

    /**
     * Reads the array stored by saveToCache from the talsatra_app preferences, and returns null
     * when nothing parseable is stored.
     */
    public static List<AskPrice> loadCached(Context context) {
        String cache = (String) UiHelper.getPreference(context, "talsatra_app", "user_ask_price", 1);
        return parseJsonList(cache);
    }

    /**
     * Parse errors, including text that isn't a JSON array, yield null instead of an exception.
     */
    public static List<AskPrice> parseJsonList(String s) {
        try {
            return parseList(new JSONArray(s));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Items that fromJson can't read are dropped; e.g. an array of three objects with one bad item
     * returns a list of two. An error while fetching an element itself makes the whole result
     * null.
     */
    public static List<AskPrice> parseList(JSONArray array) {
        try {
            List<AskPrice> list = new ArrayList<AskPrice>();
            int count = array.length();
            for (int i = 0; i < count; i++) {
                AskPrice askPrice = fromJson(array.getJSONObject(i));
                if (askPrice != null)
                    list.add(askPrice);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveToCache(Context context, String json) {
        UiHelper.putPreference(context, "talsatra_app", "user_ask_price", json, 1);
    }

    /**
     * Posts a reply to request id with text and an optional image. The image at the Uri is first
     * stored by ImageFileStore and sent as a file part. When image is null, or saving returns
     * null, the post goes out with no file.
     */
    public static void sendReply(int id, String content, Uri image,
                                 Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.REPLY_ASK_PRICE_URL;
        UploadCallback cb = new UploadCallback() {

            @Override
            public void onResult(ApiResponse resp) {
            }

            @Override
            public void onResult(String text) {
                ApiResponse resp = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(text);
                    resp.success = json.getBoolean("success");
                    if (!resp.success) {
                        JSONArray array = json.getJSONArray("message");
                        int count = array.length();
                        for (int i = 0; i < count; i++)
                            resp.messages.add(array.getString(i));
                    }
                } catch (Exception e) {
                    resp.success = false;
                    resp.messages.add(e.getMessage());
                }
                callback.onResult(resp);
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
		if(User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("id", String.valueOf(id));
        params.put("content", content);
        UploadInfo uploadInfo = null;
        if (image != null) {
            uploadInfo = new ImageFileStore(context).saveImage(image);
        }
        api.postFileAsync(cb, url, uploadInfo != null ? uploadInfo.name : null,
                uploadInfo != null ? uploadInfo.file : null, params);
    }

    /**
     * Accepts an offer by posting its source id; as with createAskPrice, the response carries only
     * success and messages.
     */
    public static void submitSource(int sourceId, Context context, UploadCallback callback) {
        ApiClient api = new ApiClient(context);
        String url = Endpoints.ACCEPT_OFFER_URL;
        UploadCallback cb = new UploadCallback() {

            @Override
            public void onResult(ApiResponse resp) {
            }

            @Override
            public void onResult(String text) {
                ApiResponse resp = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(text);
                    resp.success = json.getBoolean("success");
                    if (!resp.success) {
                        JSONArray array = json.getJSONArray("message");
                        int count = array.length();
                        for (int i = 0; i < count; i++)
                            resp.messages.add(array.getString(i));
                    }
                } catch (Exception e) {
                    resp.success = false;
                    resp.messages.add(e.getMessage());
                }
                callback.onResult(resp);
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
		if(User.getCurrentUser(context) == null)
            return;
        params.put("token", User.getCurrentUser(context).token);
        params.put("source_id", String.valueOf(sourceId));
        api.postFormAsync(cb, url, params, false);
    }

}
