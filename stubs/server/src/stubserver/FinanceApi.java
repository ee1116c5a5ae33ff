/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' credit and the ledger of what changed it (User.fetchDetails). Other areas
 * pay from credit and record charges through credit() and record(). Data from seed.json's
 * "finance": credits (user_id, credit, expire dates) and transactions (user_id, amount, type,
 * description).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceApi {
    final JSONArray credits;
    final JSONArray transactions;

    public FinanceApi(StubServer server) {
        JSONObject seed = server.seed("finance");
        credits = StubServer.copy(seed.optJSONArray("credits") != null ? seed.optJSONArray("credits") : new JSONArray());
        transactions = StubServer.copy(seed.optJSONArray("transactions") != null ? seed.optJSONArray("transactions") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/user/get-credit", this::credit);   // GET_CREDIT_URL
    }

    /** {credit, remained, usable, credit_expire_date, expire_date_persian}: remained is the balance of the ledger. */
    private Object credit(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject account = account(user);
        double balance = balance(user);
        return new JSONObject().put("credit", account.optDouble("credit", 0))
                .put("remained", balance)
                .put("usable", balance + account.optDouble("credit", 0))
                .put("credit_expire_date", account.optString("credit_expire_date"))
                .put("expire_date_persian", account.optString("expire_date_persian"));
    }

    /** What the user can spend: the ledger's balance plus the credit line the shop gave. */
    public double credit(Users.User user) throws Exception {
        return balance(user) + account(user).optDouble("credit", 0);
    }

    /** Adds a ledger row: a positive amount puts money in, a negative one spends it. */
    public JSONObject record(Users.User user, double amount, String type, String description) throws Exception {
        JSONObject row = new JSONObject().put("id", transactions.length() + 1).put("user_id", user.id)
                .put("amount", amount).put("type", type).put("description", description);
        transactions.put(row);
        return row;
    }

    double balance(Users.User user) throws Exception {
        double sum = 0;
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.optInt("user_id") == user.id) sum += t.optDouble("amount", 0);
        }
        return sum;
    }

    private JSONObject account(Users.User user) throws Exception {
        for (int i = 0; i < credits.length(); i++) {
            if (credits.getJSONObject(i).optInt("user_id") == user.id) return credits.getJSONObject(i);
        }
        return new JSONObject();
    }
}
