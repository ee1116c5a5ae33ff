/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' carts, orders and shipments. An order submitted from a product or banner
 * form lands in the user's open cart through addOrder; the cart is edited, priced (items, discount,
 * shipping) and paid from the credit or at the bank; paid orders are listed, cancelled and sent in
 * send carts. Data from seed.json's "cart": open_carts (user id → orders), carts and orders of the
 * past, send_carts, send_types (categories and methods) and discounts.
 *
 * An order has the keys UserOrder.fromJson reads (with "product" as Product.fromJson reads it, its
 * count rows and option groups, and "items" as FactorItem reads them) plus the server's own:
 * user_id, cart_id, send_cart_id, paid_amount. Its price is the product area's (ProductApi) for its
 * count, size, edition and options; a seeded order names its catalogue product by product_id and
 * gets its price, and its cart the amount paid, when the server starts.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartApi {
    /** Order statuses (item_status_id) and their names. */
    static final String[] STATUS_NAMES = {"", "در انتظار تایید", "تحویل شده", "لغو شده", "در حال انجام",
            "آماده تحویل", "در انتظار پرداخت", "در انتظار بررسی فایل"};
    /** Cart statuses: 1 unpaid, 2 paid, 3 cancelled, 4 sent. */
    static final int CART_PAID = 2;

    private final StubServer server;
    /** Open cart per user id: the orders (factors, with the keys UserOrder.fromJson reads). */
    private final Map<Integer, JSONArray> openCarts = new HashMap<>();
    /** Open cart id per user id, and what the user asked for when submitting it (bank pending). */
    private final Map<Integer, Integer> openCartIds = new HashMap<>();
    private final Map<Integer, JSONObject> submitted = new HashMap<>();
    /** Orders of submitted carts, past carts and send carts (public: the state an admin sees). */
    public final JSONArray orders;
    public final JSONArray carts;
    public final JSONArray sendCarts;
    private final JSONObject sendTypes;
    private final JSONArray discounts;
    private int nextOrderId = 1001;
    private int nextCartId = 1;
    private int nextSendCartId = 1;

    public CartApi(StubServer server) throws Exception {
        this.server = server;
        JSONObject seed = server.seed("cart");
        orders = StubServer.copy(array(seed, "orders"));
        carts = StubServer.copy(array(seed, "carts"));
        sendCarts = StubServer.copy(array(seed, "send_carts"));
        discounts = StubServer.copy(array(seed, "discounts"));
        sendTypes = StubServer.copy(seed.optJSONObject("send_types") != null ? seed.optJSONObject("send_types") : new JSONObject());
        for (int i = 0; i < orders.length(); i++) nextOrderId = Math.max(nextOrderId, orders.getJSONObject(i).optInt("id") + 1);
        for (int i = 0; i < carts.length(); i++) nextCartId = Math.max(nextCartId, carts.getJSONObject(i).optInt("id") + 1);
        for (int i = 0; i < sendCarts.length(); i++) nextSendCartId = Math.max(nextSendCartId, sendCarts.getJSONObject(i).optInt("id") + 1);
        JSONObject open = seed.optJSONObject("open_carts");
        if (open != null) {
            for (java.util.Iterator<String> keys = open.keys(); keys.hasNext(); ) {
                String userId = keys.next();
                JSONArray cart = StubServer.copy(open.getJSONArray(userId));
                openCarts.put(Integer.parseInt(userId), cart);
                for (int i = 0; i < cart.length(); i++) nextOrderId = Math.max(nextOrderId, cart.getJSONObject(i).optInt("id") + 1);
                for (int i = 0; i < cart.length(); i++) priced(cart.getJSONObject(i));
            }
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = priced(orders.getJSONObject(i));
            order.put("paid_amount", order.optInt("item_status_id") == 3 ? 0 : order.getDouble("user_payment_amount"));
        }
        for (int i = 0; i < carts.length(); i++) {
            JSONObject cart = carts.getJSONObject(i);
            JSONArray list = ordersOf(cart);
            JSONObject send = find(sendCarts, cart.optInt("sendCartId"));
            double discount = discount(cart.optString("discount_code"), 0, list);
            cart.put("discount_amount", discount).put("payment_amount", sum(list, "user_payment_amount")
                    + (send != null ? send.optDouble("price", 0) : 0) - discount);
        }
    }

    /**
     * A seeded order gets its catalogue product (by product_id) and, unless it has them, its price
     * (the product area's, for its count, size, edition and options), payable total and deposit.
     */
    private JSONObject priced(JSONObject order) throws Exception {
        ProductApi products = server.area(ProductApi.class);
        for (int i = 0; products != null && !order.has("product") && i < products.products.length(); i++)
            if (products.products.getJSONObject(i).optInt("id") == order.optInt("product_id"))
                order.put("product", StubServer.copy(products.products.getJSONObject(i)));
        if (!order.has("total_amount") && order.optJSONArray("items") != null && order.getJSONArray("items").length() > 0) {
            JSONObject item = order.getJSONArray("items").getJSONObject(0);
            double total = productPrice(order, countParam(order, item.optInt("count")));
            order.put("total_amount", total).put("total_paid", total - order.optDouble("discount_price", 0))
                    .put("user_payment_amount", deposit(order, total - order.optDouble("discount_price", 0)));
        }
        return order;
    }

    public void register(StubServer server) {
        server.route("/api/cart/get-cart-count", this::count);                    // GET_CART_COUNT_URL
        server.route("/api/cart/get-user-cart", this::openCart);                  // GET_USER_CART_URL
        server.route("/api/cart/user-update-order", this::updateCount);           // UPDATE_USER_ORDER_URL
        server.route("/api/cart/user-delete-order", this::removeOrder);           // DELETE_USER_ORDER_URL
        server.route("/api/order/check-discount-for-basket", this::checkDiscount); // CHECK_DISCOUNT_URL
        server.route("/api/cart/submit-cart", this::submitCart);                  // SUBMIT_CART_URL
        server.route("/api/cart/cart-bank-payment", this::cartBankPayment);       // CART_BANK_PAYMENT_URL
        server.route("/api/cart/get-user-paid-carts", this::paidCarts);           // GET_USER_PAID_CARTS_URL
        server.route("/api/cart/get-user-paid-cart-detail", this::paidCart);      // GET_USER_PAID_CART_DETAIL_URL
        server.route("/api/user/get-factors", this::factors);                     // GET_FACTORS_URL
        server.route("/api/user/get-factor-detail", this::factorDetail);          // GET_FACTOR_DETAIL_URL
        server.route("/api/user/cancel-factor", this::cancelFactor);              // CANCEL_FACTOR_URL
        server.route("/api/user/dashboard-data", this::dashboard);                // DASHBOARD_DATA_URL
        server.route("/api/send-type/get-address-send-type", this::sendTypeCategories);            // GET_ADDRESS_SEND_TYPE_URL
        server.route("/api/send-type/get-send-type-category-send-type", this::sendTypeMethods);   // SEND_TYPE_CATEGORY_URL
        server.route("/api/send-cart/create-send-cart", this::createSendCart);    // CREATE_SEND_CART_URL
        server.route("/api/send-cart/pay-send-cart", this::paySendCart);          // PAY_SEND_CART_URL
        server.route("/api/send-cart/get-user-send-carts", this::userSendCarts);  // GET_USER_SEND_CARTS_URL
        server.route("/api/send-cart/get-details", this::sendCartDetails);        // GET_SEND_CART_DETAILS_URL
    }

    /** Puts an order into the user's open cart, giving it the next order id; returns the stored order. */
    public JSONObject addOrder(Users.User user, JSONObject order) throws Exception {
        JSONObject stored = StubServer.copy(order).put("id", nextOrderId++).put("user_id", user.id);
        JSONArray items = stored.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i).put("factor_id", stored.getInt("id"));
            if (item.optInt("id") == 0) item.put("id", stored.getInt("id") * 10 + i);
        }
        priced(stored);
        // In the cart an order's total_paid is what it costs: its price less its own discount.
        stored.put("total_paid", stored.optDouble("total_amount", 0) - stored.optDouble("discount_price", 0));
        if (!stored.has("user_payment_amount")) stored.put("user_payment_amount", deposit(stored, stored.getDouble("total_paid")));
        cart(user).put(stored);
        return stored;
    }

    /** The user's open cart (created empty on first use). */
    public JSONArray cart(Users.User user) {
        return openCarts.computeIfAbsent(user.id, k -> new JSONArray());
    }

    // ---- the open cart ----

    private Object count(Request r) throws Exception {
        return new JSONObject().put("count", cart(r.requireUser()).length());
    }

    private int openCartId(Users.User user) {
        return openCartIds.computeIfAbsent(user.id, k -> nextCartId++);
    }

    /** The open cart as an Invoice: id, status 1 and its items. */
    private Object openCart(Request r) throws Exception {
        Users.User user = r.requireUser();
        int id = openCartId(user);
        return new JSONObject().put("id", id).put("code", "C-" + id).put("status", 1)
                .put("creation_date", FinanceApi.today()).put("payment_amount", sum(cart(user), "user_payment_amount"))
                .put("items", items(cart(user)));
    }

    /**
     * order_id and count (the count entry's id for a product priced by a fixed list of counts):
     * the order is priced again by the product's rules for the new count. Code 205 refuses a count
     * below the count row's min_count or one its list does not hold.
     */
    private Object updateCount(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject order = openOrder(user, r.intParam("order_id"));
        JSONObject row = priceRow(order.optJSONObject("product"), user);
        JSONObject item = order.getJSONArray("items").getJSONObject(0);
        int param = r.intParam("count");
        int count = param;
        if (row != null && row.optInt("count_type") == 2) {
            count = -1;
            JSONArray entries = row.optJSONArray("prices");
            for (int i = 0; entries != null && i < entries.length(); i++)
                if (entries.getJSONObject(i).optInt("id") == param) count = entries.getJSONObject(i).optInt("count");
            if (count < 0) return refused("تعداد انتخاب شده برای این محصول تعریف نشده است.");
        }
        int min = Math.max(1, row != null ? row.optInt("min_count", 1) : 1);
        if (count < min) return refused("حداقل تعداد سفارش این محصول " + min + " است.");
        double before = productPrice(order, countParam(order, item.optInt("count")));
        double after = productPrice(order, param);
        double total = before > 0 || after > 0
                ? order.optDouble("total_amount", 0) + after - before
                : Math.round(order.optDouble("total_amount", 0) / Math.max(1, item.optInt("count")) * count);
        item.put("count", count);
        double paid = total - order.optDouble("discount_price", 0);
        order.put("total_amount", total).put("total_paid", paid).put("user_payment_amount", deposit(order, paid));
        return new JSONObject().put("factor", new JSONObject().put("id", order.getInt("id"))
                        .put("total_paid", Math.round(paid)).put("user_payment_amount", order.getDouble("user_payment_amount")))
                .put("factor_item", new JSONObject().put("count", count));
    }

    /** Code 205: a refused change. */
    private static Reply refused(String message) {
        return Reply.fail(205, message);
    }

    private Object removeOrder(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject order = openOrder(user, r.intParam("order_id"));
        JSONArray cart = cart(user);
        for (int i = 0; i < cart.length(); i++) if (cart.getJSONObject(i) == order) cart.remove(i);
        return new JSONObject().put("count", cart.length());
    }

    /** The open cart's totals with the code's discount: total_price, discount_price, discounted_price. */
    private Object checkDiscount(Request r) throws Exception {
        Users.User user = r.requireUser();
        String code = r.param("discount_code", "").trim();
        double total = sum(cart(user), "total_paid");
        double discount = discount(code, r.companyId(), cart(user));
        return new JSONObject().put("total_price", total).put("discount_price", discount)
                .put("discounted_price", total - discount).put("total_discount_price", discount);
    }

    /**
     * discount_code ("" for none), and send_type_id with user_address_id unless the sending is
     * decided later. Payable = deposits + shipping − discount: paid from the credit when it covers
     * it (code 200), else code 201 with the credit, and the bank pays the rest.
     */
    private Object submitCart(Request r) throws Exception {
        Users.User user = r.requireUser();
        if (cart(user).length() == 0) throw new ApiError("سبد خرید شما خالی است.");
        JSONObject terms = new JSONObject().put("discount_code", r.param("discount_code", "").trim())
                .put("company_id", r.companyId());
        discount(terms.getString("discount_code"), r.companyId(), cart(user));
        if (r.has("send_type_id")) {
            JSONObject address = address(user, r.intParam("user_address_id"));
            JSONObject method = method(address, 0, r.intParam("send_type_id"));
            if (method == null) throw new ApiError("روش ارسال برای این آدرس معتبر نیست.");
            terms.put("address", address).put("method", method);
        }
        submitted.put(user.id, terms);
        double payable = payable(user, terms);
        FinanceApi finance = server.area(FinanceApi.class);
        if (finance.credit(user) >= payable) {
            int id = payCart(user, terms);
            return Reply.ok(new JSONObject().put("cart_id", id).put("user_credit", credit(user)));
        }
        return Reply.ok(new JSONObject().put("user_credit", credit(user))).with("code", 201);
    }

    /** bank_module_id and cart_id (the submitted open cart): the bank pays what the credit does not. */
    private Object cartBankPayment(Request r) throws Exception {
        Users.User user = r.requireUser();
        int cartId = r.intParam("cart_id");
        JSONObject terms = submitted.get(user.id);
        if (r.intParam("bank_module_id") <= 0) throw new ApiError("درگاه پرداخت انتخاب نشده است.");
        if (terms == null || !openCartIds.containsKey(user.id) || openCartIds.get(user.id) != cartId || cart(user).length() == 0)
            throw new ApiError("سبد خرید برای پرداخت یافت نشد.");
        double payable = payable(user, terms);
        double bank = payable - server.area(FinanceApi.class).credit(user);
        Payments.Payment payment = server.payments().open("cart-payment", "&id=" + cartId, () -> {
            try {
                if (openCartIds.containsKey(user.id) && openCartIds.get(user.id) == cartId) {
                    server.area(FinanceApi.class).record(user, bank, "online", "پرداخت آنلاین سبد خرید C-" + cartId);
                    payCart(user, terms);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return payment.id;
    }

    /** Closes the open cart as paid: its orders await approval, the spend goes to the ledger. */
    private int payCart(Users.User user, JSONObject terms) throws Exception {
        int id = openCartId(user);
        double payable = payable(user, terms);
        double discount = discount(terms.getString("discount_code"), terms.optInt("company_id"), cart(user));
        JSONArray paid = openCarts.remove(user.id);
        openCartIds.remove(user.id);
        submitted.remove(user.id);
        JSONObject cart = new JSONObject().put("id", id).put("user_id", user.id).put("code", "C-" + id)
                .put("status", CART_PAID).put("creation_date", FinanceApi.today()).put("pay_date", FinanceApi.today())
                .put("discount_code", discount > 0 ? terms.getString("discount_code") : "")
                .put("discount_amount", discount).put("payment_amount", payable).put("file", "").put("sendCartId", 0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < paid.length(); i++) {
            JSONObject order = paid.getJSONObject(i);
            order.put("cart_id", id).put("paid_amount", order.optDouble("user_payment_amount", 0))
                    .put("order_date_persian", FinanceApi.today());
            status(order, 1);
            orders.put(order);
            ids.add(order.getInt("id"));
            JSONArray files = order.optJSONArray("files");
            if (cart.getString("file").isEmpty() && files != null && files.length() > 0)
                cart.put("file", files.getJSONObject(0).optString("file_name"));
        }
        cart.put("orders", new JSONArray(ids));
        if (terms.has("method")) {
            JSONObject send = sendCart(user, terms.getJSONObject("address"), terms.getJSONObject("method"), ids);
            send.put("status", 1);
            cart.put("sendCartId", send.getInt("id"));
        }
        carts.put(cart);
        server.area(FinanceApi.class).record(user, -payable, "buy_cart", "پرداخت سبد خرید " + cart.getString("code"));
        NotificationApi notifications = server.area(NotificationApi.class);
        if (notifications != null)
            notifications.notify(user, terms.optInt("company_id"), 16, new JSONObject().put("code", cart.getString("code")), id);
        return id;
    }

    // ---- paid carts ----

    private Object paidCarts(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = carts.length() - 1; i >= 0; i--)
            if (carts.getJSONObject(i).optInt("user_id") == user.id) out.put(invoice(carts.getJSONObject(i)));
        return out;
    }

    private Object paidCart(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject cart = find(carts, r.intParam("cart_id"));
        if (cart == null || cart.optInt("user_id") != user.id) throw new ApiError("سبد خرید یافت نشد.");
        return invoice(cart);
    }

    /** A cart as Invoice.fromJson reads it: its items and its send cart as a Shipment. */
    private JSONObject invoice(JSONObject cart) throws Exception {
        JSONObject out = StubServer.copy(cart);
        out.put("items", items(ordersOf(cart)));
        JSONObject send = find(sendCarts, cart.optInt("sendCartId"));
        if (send != null) out.put("sendCart", shipment(send));
        return out;
    }

    // ---- orders ----

    /**
     * status (one), notInStatus (a list), show_has_send_cart=false (only orders with no send cart),
     * page and limit (pages of the newest first).
     */
    private Object factors(Request r) throws Exception {
        Users.User user = r.requireUser();
        List<String> notIn = Arrays.asList(r.param("notInStatus", "").split(","));
        List<JSONObject> found = new ArrayList<>();
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject o = orders.getJSONObject(i);
            String status = String.valueOf(o.optInt("item_status_id"));
            if (o.optInt("user_id") != user.id || notIn.contains(status)) continue;
            if (r.has("status") && !r.param("status").trim().equals(status)) continue;
            if ("false".equals(r.param("show_has_send_cart")) && o.optInt("send_cart_id") > 0) continue;
            found.add(o);
        }
        int limit = r.has("limit") ? Math.max(1, r.intParam("limit")) : found.size();
        int from = r.has("page") ? (Math.max(1, r.intParam("page")) - 1) * limit : 0;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + limit); i++) out.put(StubServer.copy(found.get(i)));
        return out;
    }

    /** An order of the user's, paid or still in the open cart (a cart row opens its detail). */
    private Object factorDetail(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject open = find(cart(user), r.intParam("factor_id"));
        return StubServer.copy(open != null ? open : userOrder(user, r.intParam("factor_id")));
    }

    /** Orders awaiting approval, payment or a file check (1, 7, 6) may be cancelled; what was paid returns to the credit. */
    private Object cancelFactor(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject order = userOrder(user, r.intParam("factor_id"));
        int status = order.optInt("item_status_id");
        if (status != 1 && status != 6 && status != 7) throw new ApiError("این سفارش در وضعیت «" + STATUS_NAMES[status] + "» قابل لغو نیست.");
        status(order, 3);
        double paid = order.optDouble("paid_amount", 0);
        if (paid > 0) {
            server.area(FinanceApi.class).record(user, paid, "cancel", "لغو سفارش " + code(order));
            order.put("paid_amount", 0);
        }
        NotificationApi notifications = server.area(NotificationApi.class);
        if (notifications != null)
            notifications.notify(user, r.companyId(), 6, new JSONObject().put("factor_title", order.optString("title"))
                    .put("factor_id", code(order)).put("factor_new_status_text", STATUS_NAMES[3])
                    .put("master_factor_id", order.getInt("id")), order.getInt("id"));
        return factor(order);
    }

    /** An order as Factor reads it: {factor_id, factor_code, file_name, product_filename, factor_title} of its first file. */
    private static JSONObject factor(JSONObject order) throws Exception {
        JSONArray files = order.optJSONArray("files");
        JSONObject file = files != null && files.length() > 0 ? files.getJSONObject(0) : new JSONObject();
        return new JSONObject().put("factor_id", order.getInt("id")).put("factor_code", order.optString("code"))
                .put("file_name", file.optString("file_name")).put("product_filename", file.optString("product_filename"))
                .put("factor_title", order.optString("title"));
    }

    // ---- dashboard ----

    /**
     * The user's cheques and receipts awaiting the shop's check (status 0), the orders in progress,
     * awaiting approval and ready, the ready ones with no send cart, and the orders of each month
     * of this Persian year.
     */
    private Object dashboard(Request r) throws Exception {
        Users.User user = r.requireUser();
        int[] byStatus = new int[STATUS_NAMES.length];
        int[] months = new int[12];
        int requireSendCart = 0;
        String year = FinanceApi.today().substring(0, 5);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.optInt("user_id") != user.id) continue;
            byStatus[o.optInt("item_status_id")]++;
            if (o.optInt("item_status_id") == 5 && o.optInt("send_cart_id") == 0) requireSendCart++;
            String date = o.optString("order_date_persian");
            if (date.startsWith(year) && date.length() >= 7) months[Integer.parseInt(date.substring(5, 7)) - 1]++;
        }
        JSONArray userFactors = new JSONArray();
        for (int m : months) userFactors.put(m);
        int cheques = 0;
        int receipts = 0;
        JSONArray submitted = server.area(FinanceApi.class).receiptsOf(user);
        for (int i = 0; i < submitted.length(); i++) {
            JSONObject o = submitted.getJSONObject(i);
            if (o.optInt("status") == 0 && o.optInt("company_id") == r.companyId()) {
                if (o.optInt("type") == 1) cheques++;
                else receipts++;
            }
        }
        return new JSONObject().put("cheque_count", cheques).put("receipt_count", receipts)
                .put("orderRequireSendCart", requireSendCart).put("userFactors", userFactors)
                .put("order_in_process_count", byStatus[4]).put("order_new_count", byStatus[1]).put("order_ready_count", byStatus[5]);
    }

    // ---- send types ----

    /** user_address_id: the categories that have a method serving the address. */
    private Object sendTypeCategories(Request r) throws Exception {
        JSONObject address = address(r.requireUser(), r.intParam("user_address_id"));
        JSONArray out = new JSONArray();
        JSONArray categories = array(sendTypes, "categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (!methods(address, c.getInt("id")).isEmpty()) out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name")));
        }
        return out;
    }

    /** user_address_id and category_id: the category's methods serving the address, with their prices. */
    private Object sendTypeMethods(Request r) throws Exception {
        JSONObject address = address(r.requireUser(), r.intParam("user_address_id"));
        JSONArray out = new JSONArray();
        for (JSONObject m : methods(address, r.intParam("category_id")))
            out.put(new JSONObject().put("id", m.getInt("id")).put("name", m.optString("name"))
                    .put("description", m.optString("description")).put("price", m.optDouble("price", 0)));
        return out;
    }

    private List<JSONObject> methods(JSONObject address, int categoryId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray methods = array(sendTypes, "methods");
        for (int i = 0; i < methods.length(); i++) {
            JSONObject m = methods.getJSONObject(i);
            if (categoryId > 0 && m.optInt("category_id") != categoryId) continue;
            if (!serves(m.optJSONArray("state_ids"), address.optInt("state_id")) || !serves(m.optJSONArray("city_ids"), address.optInt("city_id"))) continue;
            out.add(m);
        }
        return out;
    }

    private JSONObject method(JSONObject address, int categoryId, int methodId) throws Exception {
        for (JSONObject m : methods(address, categoryId)) if (m.getInt("id") == methodId) return m;
        return null;
    }

    // ---- send carts ----

    /**
     * user_address_id, send_type_id and items ([{factor_id}] of ready orders with no send cart):
     * paid from the credit when it covers the price (code 200), else code 201 and the bank pays it.
     * Either way the result is {id, price}.
     */
    private Object createSendCart(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject address = address(user, r.intParam("user_address_id"));
        JSONObject method = method(address, 0, r.intParam("send_type_id"));
        if (method == null) throw new ApiError("روش ارسال برای این آدرس معتبر نیست.");
        JSONArray items = new JSONArray(r.param("items", "[]"));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject order = userOrder(user, items.getJSONObject(i).optInt("factor_id"));
            if (order.optInt("item_status_id") != 5 || order.optInt("send_cart_id") > 0)
                throw new ApiError("سفارش " + code(order) + " آماده ارسال نیست.");
            ids.add(order.getInt("id"));
        }
        if (ids.isEmpty()) throw new ApiError("سفارشی برای ارسال انتخاب نشده است.");
        JSONObject send = sendCart(user, address, method, new ArrayList<>());
        send.put("status", 0).put("pending_orders", new JSONArray(ids));
        JSONObject result = new JSONObject().put("id", send.getInt("id")).put("price", send.getDouble("price"));
        if (server.area(FinanceApi.class).credit(user) >= send.getDouble("price")) {
            paySendCartFromCredit(user, send);
            return result;
        }
        return Reply.ok(result).with("code", 201);
    }

    /** bank_module_id and send_cart_id (awaiting payment): the bank pays its price. */
    private Object paySendCart(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject send = find(sendCarts, r.intParam("send_cart_id"));
        if (r.intParam("bank_module_id") <= 0) throw new ApiError("درگاه پرداخت انتخاب نشده است.");
        if (send == null || send.optInt("user_id") != user.id || send.optInt("status") != 0)
            throw new ApiError("سبد ارسال برای پرداخت یافت نشد.");
        double price = send.getDouble("price");
        Payments.Payment payment = server.payments().open("send-cart", "", () -> {
            try {
                server.area(FinanceApi.class).record(user, price, "online", "پرداخت آنلاین سبد ارسال " + send.getInt("id"));
                paySendCartFromCredit(user, send);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new JSONObject().put("id", payment.id);
    }

    private void paySendCartFromCredit(Users.User user, JSONObject send) throws Exception {
        if (send.optInt("status") != 0) return;
        server.area(FinanceApi.class).record(user, -send.getDouble("price"), "send_cart", "هزینه ارسال سبد ارسال " + send.getInt("id"));
        JSONArray ids = send.getJSONArray("pending_orders");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject order = find(orders, ids.getInt(i));
            if (order != null && order.optInt("send_cart_id") == 0) {
                order.put("send_cart_id", send.getInt("id"));
                send.getJSONArray("orders").put(order.getInt("id"));
            }
        }
        send.remove("pending_orders");
        send.put("status", 1);
    }

    /** status: 1 sending, 2 sent. */
    private Object userSendCarts(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = sendCarts.length() - 1; i >= 0; i--) {
            JSONObject s = sendCarts.getJSONObject(i);
            if (s.optInt("user_id") == user.id && s.optInt("status") == r.intParam("status")) out.put(shipment(s));
        }
        return out;
    }

    /** id: the send cart's orders as factors. */
    private Object sendCartDetails(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject send = find(sendCarts, r.intParam("id"));
        if (send == null || send.optInt("user_id") != user.id) throw new ApiError("سبد ارسال یافت نشد.");
        JSONArray out = new JSONArray();
        JSONArray ids = send.getJSONArray("orders");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject order = find(orders, ids.getInt(i));
            if (order != null) out.put(factor(order));
        }
        return out;
    }

    /** A new send cart of the orders to the address by the method; its price is the method's. */
    private JSONObject sendCart(Users.User user, JSONObject address, JSONObject method, List<Integer> ids) throws Exception {
        JSONObject send = new JSONObject().put("id", nextSendCartId++).put("user_id", user.id)
                .put("send_type_id", method.getInt("id")).put("send_type_name", method.optString("name"))
                .put("price", method.optDouble("price", 0)).put("tracking_code", "").put("tracking_code_date", "")
                .put("user_address_id", address.getInt("id")).put("address_name", address.optString("username"))
                .put("address_phone", address.optString("phone")).put("state_name", address.optString("ostan_name"))
                .put("city_name", address.optString("city_name")).put("address", address.optString("address"))
                .put("orders", new JSONArray(ids));
        for (int id : ids) find(orders, id).put("send_cart_id", send.getInt("id"));
        sendCarts.put(send);
        return send;
    }

    private static JSONObject shipment(JSONObject send) throws Exception {
        JSONObject out = StubServer.copy(send);
        out.remove("orders");
        return out;
    }

    // ---- amounts ----

    /** Deposits + shipping − discount. */
    private double payable(Users.User user, JSONObject terms) throws Exception {
        double shipping = terms.has("method") ? terms.getJSONObject("method").optDouble("price", 0) : 0;
        return sum(cart(user), "user_payment_amount") + shipping
                - discount(terms.getString("discount_code"), terms.optInt("company_id"), cart(user));
    }

    /**
     * The code's discount on the cart's total: a percent (up to its max) or an amount, never more
     * than the deposits paid now. "" gives 0; an unknown code is refused.
     */
    private double discount(String code, int companyId, JSONArray cart) throws Exception {
        if (code.isEmpty()) return 0;
        for (int i = 0; i < discounts.length(); i++) {
            JSONObject d = discounts.getJSONObject(i);
            if (!d.optString("code").equalsIgnoreCase(code) || (companyId > 0 && d.optInt("company_id") != companyId)) continue;
            double total = sum(cart, "total_paid");
            double off = d.has("percent") ? Math.round(total * d.getDouble("percent") / 100) : d.optDouble("amount", 0);
            if (d.has("max")) off = Math.min(off, d.getDouble("max"));
            return Math.min(off, sum(cart, "user_payment_amount"));
        }
        throw new ApiError("کد تخفیف معتبر نمی باشد.");
    }

    /**
     * The product area's price of the order with this count (the count entry's id for a fixed
     * list), its size, edition and chosen options; 0 for a product without count rows.
     */
    private double productPrice(JSONObject order, int count) throws Exception {
        ProductApi products = server.area(ProductApi.class);
        JSONObject product = order.optJSONObject("product");
        if (products == null || product == null) return 0;
        JSONObject item = order.getJSONArray("items").getJSONObject(0);
        Map<Integer, JSONObject> rows = ProductApi.optionRows(product);
        Map<Integer, int[]> chosen = new HashMap<>();
        JSONArray options = item.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (!rows.containsKey(o.optInt("product_option_price_id"))) continue;
            String value = o.optString("value");
            int values = o.optInt("option_group_type") == 8 && value.startsWith("{") ? new JSONObject(value).length() : value.isEmpty() ? 0 : 1;
            chosen.put(o.optInt("product_option_price_id"), new int[]{1, values});
        }
        return products.orderPrice(product, count, item.optDouble("width", 0), item.optDouble("height", 0), Math.max(1, order.optInt("edition")), chosen);
    }

    /** What orderPrice takes for a count: the count itself, or the id of its entry in a fixed list. */
    private static int countParam(JSONObject order, int count) throws Exception {
        JSONArray rows = order.optJSONObject("product") != null ? order.getJSONObject("product").optJSONArray("counts") : null;
        JSONObject row = rows != null && rows.length() > 0 ? rows.getJSONObject(0) : null;
        if (row == null || row.optInt("count_type") != 2) return count;
        JSONArray entries = row.getJSONArray("prices");
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).optInt("count") == count) return entries.getJSONObject(i).optInt("id");
        return 0;
    }

    /** The deposit due now: the product's deposit percent of the amount, else all of it. */
    private static double deposit(JSONObject order, double amount) {
        JSONObject product = order.optJSONObject("product");
        double percent = product != null ? product.optDouble("deposit_percent", 0) : 0;
        return percent > 0 ? Math.round(amount * percent / 100) : amount;
    }

    /** The product's count row for the user: the customer's own, else the role's, else the default. */
    private static JSONObject priceRow(JSONObject product, Users.User user) throws Exception {
        JSONArray rows = product != null ? product.optJSONArray("counts") : null;
        for (int pass = 3; pass >= 1 && rows != null; pass--) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                int source = pass == 3 ? user.id : pass == 2 ? user.data.optInt("role_id") : row.optInt("source_id");
                if (row.optInt("group_type_id") == pass && row.optInt("source_id") == source) return row;
            }
        }
        return null;
    }

    private JSONObject credit(Users.User user) throws Exception {
        double usable = server.area(FinanceApi.class).credit(user);
        return new JSONObject().put("credit", usable).put("remained", usable).put("usable", usable)
                .put("credit_expire_date", "").put("expire_date_persian", "");
    }

    // ---- helpers ----

    /** The cart lines as Invoice items: {id, factorId, factor, product}. */
    private static JSONArray items(JSONArray list) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject order = StubServer.copy(list.getJSONObject(i));
            order.put("summary", summary(order));
            JSONObject product = order.optJSONObject("product") != null ? order.getJSONObject("product") : new JSONObject();
            // A product priced without count rows (a banner) is counted freely, from one.
            if (product.optJSONArray("counts") == null)
                product.put("counts", new JSONArray().put(new JSONObject().put("group_type_id", 1).put("count_type", 1).put("prices", new JSONArray())));
            out.put(new JSONObject().put("id", order.getInt("id")).put("factorId", order.getInt("id"))
                    .put("factor", order).put("product", product));
        }
        return out;
    }

    /**
     * "count unit" followed by the chosen options but those of hidden groups and images, e.g.
     * "1000 عدد، گلاسه ۳۰۰ گرم، دو رو".
     */
    private static String summary(JSONObject order) throws Exception {
        JSONObject item = order.optJSONArray("items") != null ? order.getJSONArray("items").optJSONObject(0) : null;
        if (item == null) return "";
        StringBuilder text = new StringBuilder((item.optInt("count") + " " + item.optString("count_unit")).trim());
        JSONArray options = item.optJSONArray("options");
        JSONObject groups = order.optJSONObject("product") != null ? order.getJSONObject("product").optJSONObject("options") : null;
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            int type = option.optInt("option_group_type");
            if (type != 6 && type != 8 && !hidden(groups, option.optInt("product_option_price_id")))
                text.append("، ").append(option.optString("option_name"));
        }
        return text.toString();
    }

    private static boolean hidden(JSONObject groups, int priceId) throws Exception {
        for (java.util.Iterator<String> keys = groups != null ? groups.keys() : java.util.Collections.<String>emptyIterator(); keys.hasNext(); ) {
            JSONArray prices = groups.getJSONArray(keys.next());
            for (int i = 0; i < prices.length(); i++)
                if (prices.getJSONObject(i).optInt("id") == priceId) return prices.getJSONObject(i).optInt("option_group_hidden") > 0;
        }
        return false;
    }

    private JSONArray ordersOf(JSONObject cart) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray ids = cart.optJSONArray("orders");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject order = find(orders, ids.getInt(i));
            if (order != null) list.put(order);
        }
        return list;
    }

    private JSONObject openOrder(Users.User user, int id) throws Exception {
        JSONArray cart = cart(user);
        for (int i = 0; i < cart.length(); i++) if (cart.getJSONObject(i).optInt("id") == id) return cart.getJSONObject(i);
        throw new ApiError("این سفارش در سبد خرید شما نیست.");
    }

    private JSONObject userOrder(Users.User user, int id) throws Exception {
        JSONObject order = find(orders, id);
        if (order == null || order.optInt("user_id") != user.id) throw new ApiError("سفارش یافت نشد.");
        return order;
    }

    private JSONObject address(Users.User user, int id) throws Exception {
        JSONArray list = server.area(AccountApi.class).addressesOf(user);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optInt("id") == id) return list.getJSONObject(i);
        throw new ApiError("آدرس انتخاب شده یافت نشد.");
    }

    private static void status(JSONObject order, int status) throws Exception {
        order.put("item_status_id", status).put("status_name", STATUS_NAMES[status]);
    }

    private static String code(JSONObject order) {
        return order.optString("code").isEmpty() ? String.valueOf(order.optInt("id")) : order.optString("code");
    }

    private static boolean serves(JSONArray ids, int id) throws Exception {
        if (ids == null || ids.length() == 0) return true;
        for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }

    private static double sum(JSONArray list, String key) throws Exception {
        double sum = 0;
        for (int i = 0; i < list.length(); i++) sum += list.getJSONObject(i).optDouble(key, 0);
        return sum;
    }

    private static JSONObject find(JSONArray list, int id) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optInt("id") == id) return list.getJSONObject(i);
        return null;
    }

    private static JSONArray array(JSONObject o, String key) {
        return o.optJSONArray(key) != null ? o.optJSONArray(key) : new JSONArray();
    }
}
