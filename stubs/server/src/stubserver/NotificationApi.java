/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' notifications (Notification2). Other areas add one through notify() when
 * something the user should hear of happens (a ticket reply, an order's new status …). Data from
 * seed.json's "notification": notifications (user_id, type, content, meta_data, relation_item_id,
 * seen_status, persian_date, …).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationApi {
    final JSONArray notifications;

    public NotificationApi(StubServer server) {
        JSONObject seed = server.seed("notification");
        notifications = StubServer.copy(seed.optJSONArray("notifications") != null ? seed.optJSONArray("notifications") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/user/get-notification-count", this::count);   // GET_NOTIFICATION_COUNT_URL
    }

    /** Adds an unseen notification for the user; meta holds the keys its type's message reads. */
    public JSONObject notify(Users.User user, int companyId, int type, JSONObject meta, int relationItemId) throws Exception {
        JSONObject n = new JSONObject().put("id", notifications.length() + 1).put("user_id", user.id)
                .put("company_id", companyId).put("type", type).put("content", "").put("send_type", 1).put("status", 1)
                .put("relation_id", 0).put("relation_item_id", relationItemId).put("meta_data", meta.toString())
                .put("seen_status", 0).put("creation_date", System.currentTimeMillis() / 1000).put("persian_date", "");
        notifications.put(n);
        return n;
    }

    /** {count}: the user's unseen notifications. */
    private Object count(Request r) throws Exception {
        Users.User user = r.requireUser();
        int count = 0;
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.getJSONObject(i);
            if (n.optInt("user_id") == user.id && n.optInt("seen_status") == 0) count++;
        }
        return new JSONObject().put("count", count);
    }
}
