/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' notifications (Notification2) and their devices. Other areas add one
 * through notify() when something the user should hear of happens (a ticket reply, an order's new
 * status …). The list, the unseen count, marking seen and the device's push id (set-device). Data
 * from seed.json's "notification": notifications (user_id, company_id, type, content, meta_data,
 * relation_item_id, seen_status, persian_date, …).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NotificationApi {
    final JSONArray notifications;
    /** The last push registration per user id: {pid, application_name, company_id}. */
    private final Map<Integer, JSONObject> devices = new HashMap<>();

    public NotificationApi(StubServer server) {
        JSONObject seed = server.seed("notification");
        notifications = StubServer.copy(seed.optJSONArray("notifications") != null ? seed.optJSONArray("notifications") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/user/get-notification-count", this::count);       // GET_NOTIFICATION_COUNT_URL
        server.route("/api/user/get-notifications", this::list);             // GET_NOTIFICATIONS_URL
        server.route("/api/user/set-notification-read", this::setRead);      // SET_NOTIFICATION_READ_URL
        server.route("/api/user/set-device", this::setDevice);               // SET_DEVICE_URL
    }

    /** Adds an unseen notification for the user; meta holds the keys its type's message reads. */
    public JSONObject notify(Users.User user, int companyId, int type, JSONObject meta, int relationItemId) throws Exception {
        JSONObject n = new JSONObject().put("id", notifications.length() + 1).put("user_id", user.id)
                .put("company_id", companyId).put("type", type).put("content", "").put("send_type", 1).put("status", 1)
                .put("relation_id", 0).put("relation_item_id", relationItemId).put("meta_data", meta.toString())
                .put("seen_status", 0).put("creation_date", System.currentTimeMillis() / 1000)
                .put("persian_date", FinanceApi.today());
        notifications.put(n);
        return n;
    }

    /** The device the user registered last ({pid, application_name, company_id}), or null. */
    public JSONObject device(Users.User user) {
        return devices.get(user.id);
    }

    /** How many of the user's notifications in the company are unseen. */
    public int unseen(Users.User user, int companyId) throws Exception {
        int count = 0;
        for (JSONObject n : of(user, companyId)) if (n.optInt("seen_status") == 0) count++;
        return count;
    }

    /** {count}: the user's unseen notifications in this company. */
    private Object count(Request r) throws Exception {
        return new JSONObject().put("count", unseen(r.requireUser(), r.companyId()));
    }

    /** The user's notifications in this company, newest first. */
    private Object list(Request r) throws Exception {
        JSONArray out = new JSONArray();
        java.util.List<JSONObject> mine = of(r.requireUser(), r.companyId());
        for (int i = mine.size() - 1; i >= 0; i--) out.put(StubServer.copy(mine.get(i)));
        return out;
    }

    /** Marks seen the user's notifications about relation_id (their relation_item_id). */
    private Object setRead(Request r) throws Exception {
        int relation = r.intParam("relation_id");
        int marked = 0;
        for (JSONObject n : of(r.requireUser(), r.companyId())) {
            if (n.optInt("relation_item_id") == relation) {
                n.put("seen_status", 1);
                marked++;
            }
        }
        if (marked == 0) throw new ApiError(404, "اعلانی برای این مورد یافت نشد.");
        return true;
    }

    /** Keeps the push id the app's device got, for the user in this company. */
    private Object setDevice(Request r) throws Exception {
        Users.User user = r.requireUser();
        String pid = r.param("pid", "");
        if (pid.isEmpty()) throw new ApiError("شناسه دستگاه ارسال نشده است.");
        devices.put(user.id, new JSONObject().put("pid", pid).put("application_name", r.param("application_name", ""))
                .put("company_id", r.companyId()));
        return true;
    }

    private java.util.List<JSONObject> of(Users.User user, int companyId) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.getJSONObject(i);
            if (n.optInt("user_id") == user.id && n.optInt("company_id") == companyId) out.add(n);
        }
        return out;
    }
}
