/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' carts. An order submitted from a product or banner form lands in the
 * user's open cart through addOrder; the app's cart badge reads the count.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CartApi {
    /** Open cart per user id: the orders (factors, with the keys UserOrder.fromJson reads). */
    private final Map<Integer, JSONArray> openCarts = new HashMap<>();
    private int nextOrderId = 1001;

    public CartApi(StubServer server) throws Exception {
        JSONObject seed = server.seed("cart");
        JSONObject carts = seed.optJSONObject("open_carts");
        if (carts != null) {
            for (java.util.Iterator<String> keys = carts.keys(); keys.hasNext(); ) {
                String userId = keys.next();
                JSONArray orders = StubServer.copy(carts.getJSONArray(userId));
                openCarts.put(Integer.parseInt(userId), orders);
                for (int i = 0; i < orders.length(); i++) nextOrderId = Math.max(nextOrderId, orders.getJSONObject(i).optInt("id") + 1);
            }
        }
    }

    public void register(StubServer server) {
        server.route("/api/cart/get-cart-count", this::count);   // GET_CART_COUNT_URL
    }

    /** Puts an order into the user's open cart, giving it the next order id; returns the stored order. */
    public JSONObject addOrder(Users.User user, JSONObject order) throws Exception {
        JSONObject stored = StubServer.copy(order).put("id", nextOrderId++);
        cart(user).put(stored);
        return stored;
    }

    /** The user's open cart (created empty on first use). */
    public JSONArray cart(Users.User user) {
        return openCarts.computeIfAbsent(user.id, k -> new JSONArray());
    }

    private Object count(Request r) throws Exception {
        return new JSONObject().put("count", cart(r.requireUser()).length());
    }
}
