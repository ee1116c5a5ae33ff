/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): states, cities, company search and company info (Region, State and Company in the
 * app). Data from seed.json's "company": states, cities, companies.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class CompanyApi {
    private final JSONArray states;
    private final JSONArray cities;
    private final JSONArray companies;

    public CompanyApi(StubServer server) {
        JSONObject seed = server.seed("company");
        states = StubServer.copy(seed.optJSONArray("states") != null ? seed.optJSONArray("states") : new JSONArray());
        cities = StubServer.copy(seed.optJSONArray("cities") != null ? seed.optJSONArray("cities") : new JSONArray());
        companies = StubServer.copy(seed.optJSONArray("companies") != null ? seed.optJSONArray("companies") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/city/get-states", this::states);                 // GET_STATES_URL
        server.route("/api/city/get-cities", this::cities);                 // GET_CITIES_URL
        server.route("/api/search-company/search", this::search);           // SEARCH_COMPANY_URL
        server.route("/api/company/get-company-info", this::companyInfo);   // GET_COMPANY_INFO_URL
    }

    /** Every state as {id, name, code}; POST with company_id or a GET with no params. */
    private Object states(Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < states.length(); i++) {
            JSONObject s = states.getJSONObject(i);
            out.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")).put("code", s.optInt("code")));
        }
        return out;
    }

    /** The cities of state_id as {id, code, name, ostan, show}; none for state 0. */
    private Object cities(Request r) throws Exception {
        int stateId = r.intParam("state_id");
        JSONArray out = new JSONArray();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (c.getInt("ostan") == stateId) out.put(StubServer.copy(c));
        }
        return out;
    }

    /** Companies whose name holds `name` and that lie in city_id and state_id; "" and 0 match any. */
    private Object search(Request r) throws Exception {
        String name = r.param("name", "").trim().toLowerCase(Locale.ROOT);
        int cityId = r.intParam("city_id");
        int stateId = r.intParam("state_id");
        JSONArray out = new JSONArray();
        for (int i = 0; i < companies.length(); i++) {
            JSONObject c = companies.getJSONObject(i);
            if (!name.isEmpty() && !c.getString("name").toLowerCase(Locale.ROOT).contains(name)) continue;
            if (cityId != 0 && c.getInt("city") != cityId) continue;
            if (stateId != 0 && c.getInt("ostan") != stateId) continue;
            out.put(describe(c));
        }
        if (out.length() == 0) throw new ApiError(404, "چاپخانه‌ای با این مشخصات یافت نشد.");
        return out;
    }

    /** The company of company_id, with its state and city names. */
    private Object companyInfo(Request r) throws Exception {
        JSONObject c = company(r.companyId());
        if (c == null) throw new ApiError(404, "چاپخانه مورد نظر یافت نشد.");
        return describe(c);
    }

    /** The stored company (live state, for other areas), or null. */
    public JSONObject company(int id) {
        for (int i = 0; i < companies.length(); i++) {
            JSONObject c = companies.optJSONObject(i);
            if (c.optInt("id") == id) return c;
        }
        return null;
    }

    /** A company as the app reads it: its stored keys plus state_name and city_name. */
    public JSONObject describe(JSONObject company) throws Exception {
        JSONObject out = StubServer.copy(company);
        out.put("state_name", nameOf(states, company.optInt("ostan")));
        out.put("city_name", nameOf(cities, company.optInt("city")));
        return out;
    }

    private static String nameOf(JSONArray list, int id) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o.optInt("id") == id) return o.optString("name");
        }
        return "";
    }
}
