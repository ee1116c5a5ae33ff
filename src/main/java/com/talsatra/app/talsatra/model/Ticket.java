/*
 * Models support tickets and runs the ticket requests against the server: fetching the list,
 * fetching one ticket with its replies, creating a ticket and replying to one. Each request method
 * builds an ApiClient and wraps the caller's UploadCallback in an anonymous one that parses the
 * raw reply into an ApiResponse. It then posts the company id and the current user's token along
 * with its own fields. Parsing goes from fromJsonArray to fromJson, which recurses into a "child"
 * array. The list reply is also stored as JSON in preferences, and the static ticketsCached flag
 * decides whether fetchTickets reads that copy instead of the network.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket extends BaseModel {
    public int ticketId;
    public int departmentId;
    public int userAssignedId;

    public String title;
    public String content;
    public String attachment;
    public String datePersian;
    public String userAssignedName;

    public int status;
    public int type;

    /**
     * Shared by every caller in the process and starts false, so the first fetchTickets call
     * always goes to the network. Within this class only the fetchTickets reply handler sets it.
     */
    public static boolean ticketsCached = false;

    /**
     * Replies nested under the "child" key. It stays null when the key is absent or its array
     * cannot be parsed.
     */
    public List<Ticket> children;

    /**
     * Returns null if any top-level read fails. A failure while parsing the children is swallowed,
     * so the ticket itself still comes back.
     */
    public static Ticket fromJson(JSONObject jsonObject) {
        try {
            Ticket item = new Ticket();
            item.ticketId = JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "company_id");
            JsonUtils.getInt(jsonObject, "user_id");
            item.departmentId = JsonUtils.getInt(jsonObject, "department_id");
            item.userAssignedId = JsonUtils.getInt(jsonObject, "user_assigned_id");
            item.title = JsonUtils.getString(jsonObject, "title");
            item.content = JsonUtils.getString(jsonObject, "content");
            JsonUtils.getBoolean(jsonObject, "has_attachment");
            JsonUtils.getInt(jsonObject, "create_date");
            JsonUtils.getInt(jsonObject, "update_date");
            item.status = JsonUtils.getInt(jsonObject, "status");
            JsonUtils.getInt(jsonObject, "parent_id");
            item.type = JsonUtils.getInt(jsonObject, "type");
            JsonUtils.getBoolean(jsonObject, "user_seen");
            item.userAssignedName = JsonUtils.getString(jsonObject, "user_assigned_id_name");
            JsonUtils.getString(jsonObject, "department_name");
            item.attachment = JsonUtils.getString(jsonObject, "attachment");
            item.datePersian = JsonUtils.getString(jsonObject, "date_persian");

            // Each child goes through fromJsonArray and fromJson again, so nested replies at any
            // depth are built too.
            if (jsonObject.has("child")) {
                try {
                    item.children = fromJsonArray(jsonObject.getJSONArray("child"));
                } catch (Exception e) {

                }
            }

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the numeric status to a localized label. Only 1, 2, 4 and 5 have labels; any other
     * value, such as 3 or 0, gives an empty string rather than an exception.
     */
    public static String getStatusText(int status, Context context) {
        int messageResId = 0;
        switch (status) {
            case 1:
                messageResId = R.string.status_ticket_waiting_for_answer;
                break;
            case 2:
                messageResId = R.string.status_ticket_deleted;
                break;
            case 4:
                messageResId = R.string.status_ticket_answered;
                break;
            case 5:
                messageResId = R.string.status_ticket_closed;
                break;
            default:
                return "";
        }

        return context.getString(messageResId);
    }

    /**
     * Reads the JSON string that saveCachedTickets stored under the same preference name and key,
     * passing the same trailing 1. Returns null if what is stored does not parse.
     */
    public static List<Ticket> loadCachedTickets(Context context) {
        String tickets = (String) UiHelper.getPreference(context, "talsatra_app", "user_tickets", 1);
        return fromJsonString(tickets);
    }

    /**
     * Any parse error is caught and turned into a null result instead of an exception.
     */
    public static List<Ticket> fromJsonString(String jsonString) {
        try {
            return fromJsonArray(new JSONArray(jsonString));
        } catch (Exception e) {

        }
        return null;
    }

    public static List<Ticket> fromJsonArray(JSONArray jsonArray) {
        try {
            List<Ticket> results = new ArrayList<>();
            // Tickets that fail to parse are left out. A non-object element stops the loop, and
            // then the method returns null.
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                Ticket ticket = Ticket.fromJson(jsonArray.getJSONObject(i));
                if (ticket != null) {
                    results.add(ticket);
                }
            }
            return results;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Fetches one ticket by id. On success the "result" object, children included, is parsed into
     * response.result as a single Ticket.
     */
    public static void fetchTicket(int ticketId, final Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String endpoint = Endpoints.GET_TICKET_DETAIL_URL;
        // The wrapper fills success and then either parses the ticket or gathers the server's
        // message strings. A parse exception becomes a failure carrying its message.
        UploadCallback callback2 = new UploadCallback() {
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    response.success = jsonObject.getBoolean("success");
                    if(response.success) {
                        response.result = Ticket.fromJson(jsonObject.getJSONObject("result"));

                    } else {
                        JSONArray messages = jsonObject.getJSONArray("message");
                        for(int i=0, count= messages.length(); i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                }
                catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues postValues = new ContentValues();
        postValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        // With no signed-in user the method returns before posting, so the callback is never
        // called.
        if(user == null) return;
        postValues.put("token", User.getCurrentUser(context).token);
        postValues.put("id", String.valueOf(ticketId));
        client.postFormAsync(callback2, endpoint, postValues, false);
    }

    /**
     * Posts a reply or an edit to an existing ticket, optionally with an image. The reply handler
     * fills only success and messages and leaves result empty.
     */
    public static void updateTicket(int ticketId, String title, int departmentId, int assignedId, String message, Uri imageUri, Context context, UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String endpoint = Endpoints.REPLY_TICKET_URL;

        UploadCallback callback2 = new UploadCallback() {
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    response.success = jsonObject.getBoolean("success");
                    if(!response.success) {
                        JSONArray messages = jsonObject.getJSONArray("message");
                        for(int i=0, count= messages.length(); i < count; i++) {
                            String aMessage = messages.getString(i);
                            response.messages.add(aMessage);
                        }
                    }
                }
                catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {

            }
        };
        ContentValues postValues = new ContentValues();
        postValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if(user == null) return;
        postValues.put("token", User.getCurrentUser(context).token);
        postValues.put("id", String.valueOf(ticketId));
        postValues.put("departmentId", departmentId);
        postValues.put("title", title);
        // A non-positive assignee id means no one is chosen, so the key is left out of the form
        // entirely.
        if(assignedId > 0) {
            postValues.put("assigned_id", assignedId);
        }
        postValues.put("content", message);

        // Any image is first saved through ImageFileStore. If that gives null, the request still
        // goes out with a null name and file.
        UploadInfo uploadInfo = null;
        if(imageUri != null) {
            ImageFileStore store = new ImageFileStore(context);
            uploadInfo = store.saveImage(imageUri);
        }
        // postFileAsync is used even without an image, so this request always takes the
        // file-posting path.
        client.postFileAsync(callback2, endpoint, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, postValues);
    }

    /**
     * If the flag is set and force is false, the callback is answered synchronously from the
     * stored copy. Otherwise the list is posted for and answered asynchronously.
     */
    public static void fetchTickets(final Context context, final UploadCallback callback, boolean force) {
        // Serve the cached list once it has been loaded, unless a refresh is forced
        if(ticketsCached && !force) {
            // The cached list can be null if the stored string no longer parses, yet the result is
            // still marked a success.
            List<Ticket> tickets = loadCachedTickets(context);
            ApiResponse result = new ApiResponse();
            result.success = true;
            result.result = tickets;
            callback.onResult(result);
            return;
        }

        ApiClient client = new ApiClient(context);
        String endpoint = Endpoints.GET_TICKETS_URL;

        UploadCallback callback2 = new UploadCallback() {
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    response.success = jsonObject.getBoolean("success");
                    response.code = JsonUtils.getInt(jsonObject, "code");
                    // A 403 code logs the user out through the hosting activity, and this needs
                    // context to be an ActivityMain. If it is not, the cast throws and the catch
                    // below reports a failure; after logout, parsing continues as usual.
                    if(response.code == 403) {
                        ((ActivityMain) context).logout();

                    }
                    if(response.success) {
                        JSONArray tickets = jsonObject.getJSONArray("result");
                        // An empty list counts as a failure: the user sees a toast, nothing is
                        // cached, and the flag ends false, so the next call asks the server again.
                        if(tickets.length() == 0) {
                            UiHelper.showToast(context, context.getString(R.string.alert_no_ticket));
                            response.success = false;
                        } else {
                            // The raw array text is saved before parsing, so the cache holds
                            // exactly what the server sent and is parsed again on each cached
                            // read.
                            saveCachedTickets(context, tickets.toString());
                            response.result = fromJsonArray(tickets);
                        }
                    }
                    else {
                        JSONArray messages = jsonObject.getJSONArray("message");
                        for(int i=0, count= messages.length(); i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                }
                catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                // Set only after a successful non-empty reply, so later non-forced calls read the
                // cache instead of the network.
                ticketsCached = response.success && response.result != null;
                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {

            }
        };
        ContentValues postValues = new ContentValues();
        postValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if(user == null) return;
        postValues.put("token", User.getCurrentUser(context).token);
        client.postFormAsync(callback2, endpoint, postValues, false);
    }

    /**
     * Overwrites any previously stored list. loadCachedTickets reads it back with the same name,
     * key and 1.
     */
    public static void saveCachedTickets(Context context, String ticketsJsonString) {
        UiHelper.putPreference(context, "talsatra_app", "user_tickets", ticketsJsonString, 1);
    }

    /**
     * Creates a ticket in a department, optionally with an image. Like fetchTickets, and unlike
     * updateTicket, it checks the reply for a 403 code.
     */
    public static void submitTicket(String title, String message, int departmentId, Uri imageUri, Context context, UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String endpoint = Endpoints.CREATE_TICKET_URL;

        UploadCallback callback2 = new UploadCallback() {
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    response.success = jsonObject.getBoolean("success");
                    response.code = JsonUtils.getInt(jsonObject, "code");
                    // As in fetchTickets, a 403 logs out through ActivityMain, and the response is
                    // still passed on to the caller afterwards.
                    if(response.code == 403) {
                        ((ActivityMain) context).logout();

                    }
                    if(!response.success) {
                        JSONArray messages = jsonObject.getJSONArray("message");
                        for(int i=0, count= messages.length(); i < count; i++) {
                            String aMessage = messages.getString(i);
                            response.messages.add(aMessage);
                        }
                    }
                }
                catch (Exception e) {
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {

            }
        };
        ContentValues postValues = new ContentValues();
        postValues.put("company_id", Company.loadCompanyId(context));
        User user = User.getCurrentUser(context);
        if(user == null) return;
        postValues.put("token", User.getCurrentUser(context).token);
        postValues.put("title", title);
        postValues.put("content", message);
        postValues.put("department_id", String.valueOf(departmentId));

        // Same image handling as updateTicket: if saveImage gives null, the form is sent without a
        // file.
        UploadInfo uploadInfo = null;
        if(imageUri != null) {
            ImageFileStore store = new ImageFileStore(context);
                uploadInfo = store.saveImage(imageUri);
        }
        client.postFileAsync(callback2, endpoint, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, postValues);
    }
}
