/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the shop's catalogue. The menus (Category2.fetchAllCategories) are the company's
 * top categories, each with its sub-categories and products; one category's contents
 * (Category2.fetchCategoryContents) and its path from the top (Category2.fetchChildCategories, the
 * breadcrumb). Data from seed.json's "catalogue":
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
        server.route("/api/product/get-categories-and-products", this::contents);   // GET_CATEGORIES_AND_PRODUCTS_URL
        server.route("/api/product/get-category-parents", this::parents);            // GET_CATEGORY_PARENTS_URL
    }

    /** {categories, products} directly under category_id (no category_id = the top of the company). */
    private Object contents(Request r) throws Exception {
        int company = r.companyId();
        int id = r.intParam("category_id");
        if (id != 0 && category(company, id) == null) throw new ApiError(404, "دسته‌بندی مورد نظر یافت نشد.");
        return new JSONObject().put("categories", new JSONArray(children(company, id))).put("products", productsOf(id));
    }

    /** The categories from the top down to category_id, that one last. */
    private Object parents(Request r) throws Exception {
        int company = r.companyId();
        java.util.LinkedList<JSONObject> path = new java.util.LinkedList<>();
        for (JSONObject c = category(company, r.intParam("category_id")); c != null; c = category(company, c.optInt("parent_id")))
            path.addFirst(c);
        if (path.isEmpty()) throw new ApiError(404, "دسته‌بندی مورد نظر یافت نشد.");
        return new JSONArray(path);
    }

    /** The company's category of that id (a copy), or null. */
    JSONObject category(int companyId, int id) throws Exception {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.optInt("company_id") == companyId && c.optInt("id") == id) return StubServer.copy(c);
        }
        return null;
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
