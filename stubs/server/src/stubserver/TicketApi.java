/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' support tickets (Department.fetchDepartments, Ticket.fetchTickets /
 * fetchTicket / submitTicket / updateTicket) and the feedback form (TicketSubmitter.submit). A
 * ticket's replies are tickets whose parent_id is the ticket; type 2 is written by the user, 1 by
 * the shop. The shop's side is open(), which a test calls as the admin would. Data from
 * seed.json's "ticket": departments (company_id, name), tickets (user_id, company_id, parent_id,
 * title, content, type, status, …), feedbacks.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketApi {
    private final StubServer server;
    final JSONArray departments;
    final JSONArray tickets;
    final JSONArray feedbacks;

    public TicketApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("ticket");
        departments = StubServer.copy(seed.optJSONArray("departments") != null ? seed.optJSONArray("departments") : new JSONArray());
        tickets = StubServer.copy(seed.optJSONArray("tickets") != null ? seed.optJSONArray("tickets") : new JSONArray());
        feedbacks = StubServer.copy(seed.optJSONArray("feedbacks") != null ? seed.optJSONArray("feedbacks") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/ticket/get-departments", this::departments);     // GET_DEPARTMENTS_URL
        server.route("/api/user/get-tickets", this::list);                  // GET_TICKETS_URL
        server.route("/api/user/get-ticket-detail", this::detail);          // GET_TICKET_DETAIL_URL
        server.route("/api/user/create-ticket", this::create);              // CREATE_TICKET_URL
        server.route("/api/user/reply-ticket", this::replyByUser);          // REPLY_TICKET_URL
        server.route("/api/feedback/create-feedback", this::feedback);      // CREATE_FEEDBACK_URL
    }

    /** Where an uploaded file is kept, relative to the files host; null when the request carried none. */
    static String stored(Request r, String folder) {
        if (r.files().isEmpty()) return null;
        return "uploads/" + folder + "/" + r.files().values().iterator().next().fileName;
    }

    private synchronized Object departments(Request r) throws Exception {
        r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = 0; i < departments.length(); i++) {
            if (departments.getJSONObject(i).optInt("company_id") == r.companyId()) out.put(StubServer.copy(departments.getJSONObject(i)));
        }
        return out;
    }

    /** The user's tickets in this shop (not their replies), newest first. */
    private synchronized Object list(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = tickets.length() - 1; i >= 0; i--) {
            JSONObject t = tickets.getJSONObject(i);
            if (t.optInt("parent_id") == 0 && t.optInt("user_id") == user.id && t.optInt("company_id") == r.companyId())
                out.put(StubServer.copy(t));
        }
        return out;
    }

    /** One of the user's tickets with its replies, oldest first, under "child". */
    private synchronized Object detail(Request r) throws Exception {
        JSONObject ticket = StubServer.copy(own(r.requireUser(), r.intParam("id")));
        return ticket.put("child", replies(ticket.getInt("id")));
    }

    private synchronized Object create(Request r) throws Exception {
        Users.User user = r.requireUser();
        String title = r.param("title", "").trim();
        String content = r.param("content", "").trim();
        if (title.isEmpty()) throw new ApiError("عنوان وارد نشده است.");
        if (content.isEmpty()) throw new ApiError("متن پیام وارد نشده است.");
        int department = r.intParam("department_id");
        String name = "";
        if (department != 0) {
            JSONObject d = department(department, r.companyId());
            if (d == null) throw new ApiError("واحد انتخاب شده یافت نشد.");
            name = d.optString("name");
        }
        JSONObject ticket = add(user.id, r.companyId(), 0, 2, title, content, stored(r, "ticket"))
                .put("department_id", department).put("department_name", name).put("status", 1);
        return ticket.getInt("id");
    }

    /** The user's reply to one of their tickets; the ticket then waits for the shop's answer. */
    private synchronized Object replyByUser(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject ticket = own(user, r.intParam("id"));
        String content = r.param("content", "").trim();
        if (content.isEmpty()) throw new ApiError("متن پیام وارد نشده است.");
        if (ticket.optInt("status") == 5) throw new ApiError("این تیکت بسته شده است.");
        add(user.id, ticket.optInt("company_id"), ticket.getInt("id"), 2, ticket.optString("title"), content, stored(r, "ticket"));
        ticket.put("status", 1).put("user_seen", 1);
        return true;
    }

    /**
     * The shop opens a ticket to a user, as its admin would; the user is notified (type 7).
     * Returns the ticket.
     */
    public synchronized JSONObject open(int userId, int companyId, int departmentId, String adminName, String title, String content) throws Exception {
        JSONObject d = department(departmentId, companyId);
        JSONObject ticket = add(userId, companyId, 0, 1, title, content, null).put("department_id", departmentId)
                .put("department_name", d != null ? d.optString("name") : "").put("user_assigned_id_name", adminName)
                .put("status", 4).put("user_seen", 0);
        server.area(NotificationApi.class).notify(server.users().byId(userId), companyId, 7,
                new JSONObject().put("ticket_id", String.valueOf(ticket.getInt("id"))), ticket.getInt("id"));
        return ticket;
    }

    /** The user's tickets and replies (a copy). */
    public synchronized JSONArray ticketsOf(int userId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).optInt("user_id") == userId) out.put(StubServer.copy(tickets.getJSONObject(i)));
        }
        return out;
    }

    /** The feedback received (a copy). */
    public synchronized JSONArray feedbacks() {
        return StubServer.copy(feedbacks);
    }

    /**
     * Feedback from a guest or a user; a user whose e-mail is not confirmed (account data
     * "email_confirmed": false) is answered 403 with that e-mail as the result, to confirm it first.
     */
    private synchronized Object feedback(Request r) throws Exception {
        Users.User user = null;
        if (r.has("token")) {
            user = r.requireUser();
            if (!user.data.optBoolean("email_confirmed", true))
                throw new ApiError(403, "برای ارسال پیام ابتدا ایمیل خود را تایید کنید.").withResult(user.data.optString("email"));
        }
        String description = r.param("description", "").trim();
        if (description.isEmpty()) throw new ApiError("توضیحات وارد نشده است.");
        JSONObject f = new JSONObject().put("id", feedbacks.length() + 1).put("company_id", r.companyId())
                .put("user_id", user != null ? user.id : 0).put("title", r.param("title", "").trim()).put("description", description)
                .put("browser_name", r.param("browser_name", "")).put("browser_version", r.param("browser_version", ""))
                .put("operating_system", r.param("operating_system", ""))
                .put("monitor_width", r.param("monitor_width", "")).put("monitor_height", r.param("monitor_height", ""))
                .put("file", stored(r, "feedback") != null ? stored(r, "feedback") : "").put("date_persian", FinanceApi.today());
        feedbacks.put(f);
        return true;
    }

    private JSONObject add(int userId, int companyId, int parentId, int type, String title, String content, String attachment) throws Exception {
        int id = 1;
        for (int i = 0; i < tickets.length(); i++) id = Math.max(id, tickets.getJSONObject(i).optInt("id") + 1);
        long now = System.currentTimeMillis() / 1000;
        JSONObject t = new JSONObject().put("id", id).put("company_id", companyId).put("user_id", userId).put("parent_id", parentId)
                .put("department_id", 0).put("user_assigned_id", 0).put("user_assigned_id_name", "").put("title", title)
                .put("content", content).put("attachment", attachment != null ? attachment : "").put("has_attachment", attachment != null ? 1 : 0)
                .put("status", 0).put("type", type).put("user_seen", 1).put("create_date", now).put("update_date", now)
                .put("date_persian", FinanceApi.today());
        tickets.put(t);
        return t;
    }

    private JSONArray replies(int ticketId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).optInt("parent_id") == ticketId) out.put(StubServer.copy(tickets.getJSONObject(i)));
        }
        return out;
    }

    private JSONObject own(Users.User user, int id) throws Exception {
        JSONObject t = byId(id);
        if (t == null || t.optInt("parent_id") != 0 || t.optInt("user_id") != user.id) throw new ApiError("تیکت یافت نشد.");
        return t;
    }

    private JSONObject byId(int id) throws Exception {
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).optInt("id") == id) return tickets.getJSONObject(i);
        }
        return null;
    }

    private JSONObject department(int id, int companyId) throws Exception {
        for (int i = 0; i < departments.length(); i++) {
            JSONObject d = departments.getJSONObject(i);
            if (d.optInt("id") == id && d.optInt("company_id") == companyId) return d;
        }
        return null;
    }
}
