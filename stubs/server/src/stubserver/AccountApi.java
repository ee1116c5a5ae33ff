/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): log in, the logged-in user's profile (User.login, User.refreshProfile) and the user's
 * addresses (User.fetchList). The users are seed.json's "account.users"; each entry's "password" is
 * checked and never sent back. Addresses are "account.addresses", each with its user_id.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi {
    private final StubServer server;
    final JSONArray addresses;

    public AccountApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("account");
        addresses = StubServer.copy(seed.optJSONArray("addresses") != null ? seed.optJSONArray("addresses") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/login", this::login);              // LOGIN_URL
        server.route("/api/user/get-user", this::getUser);    // GET_USER_URL
        server.route("/api/user/get-addresses", this::addresses);   // GET_ADDRESSES_URL
    }

    /** The logged-in user's addresses. */
    private Object addresses(Request r) throws Exception {
        return addressesOf(r.requireUser());
    }

    JSONArray addressesOf(Users.User user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).optInt("user_id") == user.id) out.put(StubServer.copy(addresses.getJSONObject(i)));
        }
        return out;
    }

    /** username and password → {token, user}; a new token per login. */
    private Object login(Request r) throws Exception {
        Users.User user = server.users().byUsername(r.param("username", "").trim());
        if (user == null || !user.data.optString("password").equals(r.param("password", "")))
            throw new ApiError("نام کاربری یا رمز عبور اشتباه است.");
        server.users().login(user);
        return session(user);
    }

    private Object getUser(Request r) throws Exception {
        return session(r.requireUser());
    }

    /** The reply of login and get-user: the token and the user's profile without the password. */
    JSONObject session(Users.User user) throws Exception {
        JSONObject profile = StubServer.copy(user.data);
        profile.remove("password");
        profile.remove("id");
        profile.put("user_id", user.id).put("username", user.username);
        return new JSONObject().put("token", user.token).put("user", profile);
    }
}
