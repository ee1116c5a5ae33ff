/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users and their session tokens, seeded from seed.json's "account.users".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Users {

    /** A user: id, username and current token (null when logged out); data keeps the whole seed entry. */
    public static class User {
        public final int id;
        public final String username;
        public String token;
        public final JSONObject data;

        User(int id, String username, String token, JSONObject data) {
            this.id = id;
            this.username = username;
            this.token = token;
            this.data = data;
        }
    }

    private final List<User> all = new ArrayList<>();

    Users(JSONObject accountSeed) {
        JSONArray seeded = accountSeed.optJSONArray("users");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject u = StubServer.copy(seeded.optJSONObject(i));
            all.add(new User(u.optInt("id"), u.optString("username"), u.isNull("token") ? null : u.optString("token"), u));
        }
    }

    public List<User> all() {
        return all;
    }

    public User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : all) if (token.equals(u.token)) return u;
        return null;
    }

    public User byUsername(String username) {
        for (User u : all) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    public User byId(int id) {
        for (User u : all) if (u.id == id) return u;
        return null;
    }

    /** Adds a user with the next free id; data holds its other fields. */
    public User add(String username, JSONObject data) {
        int id = 1;
        for (User u : all) id = Math.max(id, u.id + 1);
        User user = new User(id, username, null, data != null ? data : new JSONObject());
        all.add(user);
        return user;
    }

    /** Gives the user a new session token and returns it. */
    public String login(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }

    public void logout(User user) {
        user.token = null;
    }
}
