/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the shop's catalogue. The menus (Category2.fetchAllCategories) are the company's
 * top categories, each with its sub-categories and products. Data from seed.json's "catalogue":
 * categories (id, company_id, parent_id, name, order, image_path) and products (id, company_id,
 * category_id, name, type (1 order form, 2 banner), image_path, …).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogueApi {
    final JSONArray categories;
    final JSONArray products;

    public CatalogueApi(StubServer server) {
        JSONObject seed = server.seed("catalogue");
        categories = StubServer.copy(seed.optJSONArray("categories") != null ? seed.optJSONArray("categories") : new JSONArray());
        products = StubServer.copy(seed.optJSONArray("products") != null ? seed.optJSONArray("products") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/product/get-menus-v2", this::menus);   // GET_MENUS_URL
    }

    /** The company's top categories, each with "categories" (its children) and "products". */
    private Object menus(Request r) throws Exception {
        int company = r.companyId();
        JSONArray out = new JSONArray();
        for (JSONObject top : children(company, 0)) {
            JSONArray subs = new JSONArray();
            for (JSONObject sub : children(company, top.getInt("id"))) subs.put(sub);
            out.put(StubServer.copy(top).put("categories", subs).put("products", productsOf(top.getInt("id"))));
        }
        return out;
    }

    /** The company's categories under parentId (0 = top), sorted by "order". */
    java.util.List<JSONObject> children(int companyId, int parentId) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.optInt("company_id") == companyId && c.optInt("parent_id") == parentId) list.add(StubServer.copy(c));
        }
        list.sort(java.util.Comparator.comparingInt(o -> o.optInt("order")));
        return list;
    }

    /** The products of a category. */
    JSONArray productsOf(int categoryId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.optInt("category_id") == categoryId) out.put(StubServer.copy(p));
        }
        return out;
    }
}
