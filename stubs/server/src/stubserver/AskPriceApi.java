/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): price requests for special orders. The shop's special categories with their
 * questions (Question.fetchAll / fetchByCategory), the users' requests (AskPrice.fetchAskPrices /
 * fetchDetail / createAskPrice / sendReply) and accepting the shop's offer (AskPrice.submitSource),
 * which puts the offer into the user's open cart. A request's messages are rows whose parent_id is
 * the request; user_type 2 is the user, 1 the shop. The shop's side is open() and offer(), which a
 * test calls as the admin would. Data from seed.json's "askprice": categories (company_id, name,
 * order, content_require, title_disable, options: the question groups as ProductOption reads
 * them), requests (the requests and their messages).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskPriceApi {
    private final StubServer server;
    final JSONArray categories;
    final JSONArray requests;

    public AskPriceApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("askprice");
        categories = StubServer.copy(seed.optJSONArray("categories") != null ? seed.optJSONArray("categories") : new JSONArray());
        requests = StubServer.copy(seed.optJSONArray("requests") != null ? seed.optJSONArray("requests") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/product-special/get-special-categories", this::categories);   // GET_SPECIAL_CATEGORIES_URL
        server.route("/api/product-special/get-special-options", this::category);        // GET_SPECIAL_OPTIONS_URL
        server.route("/api/user/get-ask-prices", this::list);                            // GET_ASK_PRICES_URL
        server.route("/api/user/get-ask-price-detail", this::detail);                    // GET_ASK_PRICE_DETAIL_URL
        server.route("/api/user/create-ask-price", this::create);                        // CREATE_ASK_PRICE_URL
        server.route("/api/user/reply-ask-price", this::replyByUser);                    // REPLY_ASK_PRICE_URL
        server.route("/api/product-special/accept-offer", this::accept);                 // ACCEPT_OFFER_URL
    }

    /** The shop's special categories with their questions (each with its "order"; the app sorts them). */
    private synchronized Object categories(Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).optInt("company_id") == r.companyId()) out.put(StubServer.copy(categories.getJSONObject(i)));
        }
        return out;
    }

    private synchronized Object category(Request r) throws Exception {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.optInt("id") == r.intParam("category_id") && c.optInt("company_id") == r.companyId()) return StubServer.copy(c);
        }
        throw new ApiError("دسته سفارش خاص یافت نشد.");
    }

    /** The user's requests in this shop (not their messages), newest first. */
    private synchronized Object list(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = requests.length() - 1; i >= 0; i--) {
            JSONObject a = requests.getJSONObject(i);
            if (a.optInt("parent_id") == 0 && a.optInt("user_id") == user.id && a.optInt("company_id") == r.companyId())
                out.put(StubServer.copy(a));
        }
        return out;
    }

    /** One of the user's requests with its messages under "child"; the newest offer is marked last_suggest. */
    private synchronized Object detail(Request r) throws Exception {
        JSONObject request = StubServer.copy(own(r.requireUser(), r.intParam("id")));
        JSONArray child = messages(request.getInt("id"));
        JSONObject last = lastOffer(request.getInt("id"));
        for (int i = 0; i < child.length(); i++) {
            child.getJSONObject(i).put("last_suggest", last != null && child.getJSONObject(i).getInt("id") == last.getInt("id") ? 1 : 0);
        }
        return request.put("child", child);
    }

    /**
     * A new request; its file parts (one per picked file, named by the file's label) are kept where
     * the request's content links them: upload/<company>/product_special/<label>.
     */
    private synchronized Object create(Request r) throws Exception {
        Users.User user = r.requireUser();
        String title = r.param("title", "").trim();
        if (title.isEmpty()) throw new ApiError("عنوان وارد نشده است.");
        JSONArray files = new JSONArray();
        for (Request.Part p : r.files().values()) files.put("upload/" + r.companyId() + "/product_special/" + p.field);
        JSONObject request = add(user, r.companyId(), 0, 2, title, r.param("content", ""), files.length() > 0 ? files.getString(0) : "")
                .put("files", files);
        return request.getInt("id");
    }

    /** The user's reply; an answered request then waits for the shop's answer again (5), else waits (0). */
    private synchronized Object replyByUser(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject request = own(user, r.intParam("id"));
        String content = r.param("content", "").trim();
        if (content.isEmpty()) throw new ApiError("متن پیام وارد نشده است.");
        if (request.optInt("status") == 2 || request.optInt("status") == 3) throw new ApiError("این استعلام بسته شده است.");
        add(user, request.optInt("company_id"), request.getInt("id"), 2, request.optString("title"), content, TicketApi.stored(r, "special"));
        if (request.optInt("status") != 1) request.put("status", request.optInt("status") == 0 ? 0 : 5);
        return true;
    }

    /**
     * The user accepts the newest offer of one of their requests (source_id = the offer's id): the
     * request is accepted (1) and the offer goes into the user's open cart as a special order.
     */
    private synchronized Object accept(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject offer = byId(r.intParam("source_id"));
        JSONObject request = offer != null ? byId(offer.optInt("parent_id")) : null;
        if (request == null || request.optInt("user_id") != user.id || request.optInt("parent_id") != 0)
            throw new ApiError("پیشنهاد قیمت یافت نشد.");
        if (request.optInt("status") == 1) throw new ApiError("پیشنهاد قیمت این استعلام قبلا پذیرفته شده است.");
        JSONObject last = lastOffer(request.getInt("id"));
        if (last == null || last.getInt("id") != offer.getInt("id")) throw new ApiError("این پیشنهاد قیمت دیگر معتبر نیست.");
        request.put("status", 1).put("accepted_suggestion_id", offer.getInt("id"));
        JSONObject order = new JSONObject().put("user_id", user.id).put("company_id", request.optInt("company_id"))
                .put("title", request.optString("title")).put("is_special", 1).put("product_type_id", 0)
                .put("edition", offer.optInt("count")).put("total_amount", offer.optDouble("price", 0))
                .put("discount_price", 0).put("total_paid", 0).put("user_payment_amount", offer.optDouble("deposit_price", 0))
                .put("width", offer.optInt("width")).put("height", offer.optInt("height"))
                .put("user_name", user.data.optString("name")).put("mobile", user.data.optString("mobile"))
                .put("item_status_id", 0).put("order_date", System.currentTimeMillis() / 1000)
                .put("order_date_persian", FinanceApi.today()).put("code", "S" + request.getInt("id"))
                .put("product_special_id", request.getInt("id")).put("suggestion_id", offer.getInt("id"))
                .put("files", new JSONArray()).put("items", new JSONArray());
        server.area(CartApi.class).addOrder(user, order);
        return true;
    }

    /**
     * The shop makes an offer on a request, as its admin would: price (the whole order, in the
     * shop's base unit), the deposit to pay first, and the count and size offered (0 = not given);
     * the user is notified (type 13).
     */
    public synchronized JSONObject offer(int requestId, String adminName, String content, int price, int deposit, int count, int width, int height) throws Exception {
        JSONObject request = byId(requestId);
        if (request == null || request.optInt("parent_id") != 0) throw new IllegalArgumentException("no request " + requestId);
        Users.User user = server.users().byId(request.optInt("user_id"));
        JSONObject message = add(user, request.optInt("company_id"), requestId, 1, request.optString("title"), content, "")
                .put("username", adminName).put("user_pic", "").put("price", price).put("deposit_price", deposit)
                .put("count", count).put("width", width).put("height", height);
        if (request.optInt("status") != 1) request.put("status", 4);
        request.put("user_seen", 0).put("last_answer_date", System.currentTimeMillis() / 1000);
        server.area(NotificationApi.class).notify(user, request.optInt("company_id"), 13,
                new JSONObject().put("product_special_id", String.valueOf(requestId)).put("product_special_title", request.optString("title")), requestId);
        return message;
    }

    /**
     * The shop registers a price request for a user (one asked for by phone, say), as its admin
     * would: the request is the user's own; the user is notified (type 14).
     */
    public synchronized JSONObject open(int userId, int companyId, String title, String content) throws Exception {
        Users.User user = server.users().byId(userId);
        JSONObject request = add(user, companyId, 0, 2, title, content, "").put("user_seen", 0);
        server.area(NotificationApi.class).notify(user, companyId, 14,
                new JSONObject().put("product_special_id", String.valueOf(request.getInt("id"))).put("product_special_title", title), request.getInt("id"));
        return request;
    }

    /** The user's requests and their messages (a copy). */
    public synchronized JSONArray requestsOf(int userId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).optInt("user_id") == userId) out.put(StubServer.copy(requests.getJSONObject(i)));
        }
        return out;
    }

    private JSONObject add(Users.User user, int companyId, int parentId, int userType, String title, String content, String file) throws Exception {
        int id = 1;
        for (int i = 0; i < requests.length(); i++) id = Math.max(id, requests.getJSONObject(i).optInt("id") + 1);
        long now = System.currentTimeMillis() / 1000;
        JSONObject a = new JSONObject().put("id", id).put("company_id", companyId).put("user_id", user.id).put("parent_id", parentId)
                .put("user_type", userType).put("title", title).put("content", content).put("status", 0).put("user_seen", 1)
                .put("create_date", now).put("last_answer_date", 0).put("date_persian", FinanceApi.today())
                .put("username", user.username).put("user_pic", user.data.optString("pic")).put("price", 0).put("deposit_price", 0)
                .put("count", 0).put("width", 0).put("height", 0).put("file", file != null ? file : "").put("suggestion_file", "");
        requests.put(a);
        return a;
    }

    private JSONArray messages(int requestId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).optInt("parent_id") == requestId) out.put(StubServer.copy(requests.getJSONObject(i)));
        }
        return out;
    }

    /** The shop's newest message with a price on the request, or null. */
    private JSONObject lastOffer(int requestId) throws Exception {
        JSONObject last = null;
        for (int i = 0; i < requests.length(); i++) {
            JSONObject m = requests.getJSONObject(i);
            if (m.optInt("parent_id") == requestId && m.optInt("user_type") != 2 && m.optInt("price") > 0) last = m;
        }
        return last;
    }

    private JSONObject own(Users.User user, int id) throws Exception {
        JSONObject a = byId(id);
        if (a == null || a.optInt("parent_id") != 0 || a.optInt("user_id") != user.id) throw new ApiError("استعلام قیمت یافت نشد.");
        return a;
    }

    private JSONObject byId(int id) throws Exception {
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).optInt("id") == id) return requests.getJSONObject(i);
        }
        return null;
    }
}
