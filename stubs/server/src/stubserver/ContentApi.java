/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the home screen's content, per company. Slide shows (Banner.fetch), the site's
 * static pages with the article, news and template counts (Category.fetchSiteContent), one page by
 * id (Category.fetchArticle) and the article, news and template lists (Category.fetchArticles,
 * fetchNews, fetchTemplates). Data from seed.json's "content": slides, pages (each with company_id;
 * type "page", "article", "news" or "template"; parent_id links a page under another).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentApi {
    private final JSONArray slides;
    private final JSONArray pages;

    public ContentApi(StubServer server) {
        JSONObject seed = server.seed("content");
        slides = StubServer.copy(seed.optJSONArray("slides") != null ? seed.optJSONArray("slides") : new JSONArray());
        pages = StubServer.copy(seed.optJSONArray("pages") != null ? seed.optJSONArray("pages") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/slide-show/get-slide-shows", this::slideShows);              // GET_SLIDE_SHOWS_URL
        server.route("/api/static-page/get-pages-and-counts", this::pagesAndCounts);    // GET_PAGES_AND_COUNTS_URL
        server.route("/api/static-page/get-page", this::page);                          // GET_PAGE_URL
        server.route("/api/static-page/get-articles", r -> ofCompany(pages, r.companyId(), "article"));    // GET_ARTICLES_URL
        server.route("/api/static-page/get-news", r -> ofCompany(pages, r.companyId(), "news"));           // GET_NEWS_URL
        server.route("/api/static-page/get-templates", r -> ofCompany(pages, r.companyId(), "template"));  // GET_TEMPLATES_URL
    }

    /** The company's page (of any type) whose id was sent. */
    private Object page(Request r) throws Exception {
        int id = r.intParam("id");
        JSONArray all = ofCompany(pages, r.companyId(), null);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("id") == id) return all.getJSONObject(i);
        }
        throw new ApiError(404, "صفحه مورد نظر یافت نشد.");
    }

    /** The company's slides, in their order. */
    private Object slideShows(Request r) throws Exception {
        return ofCompany(slides, r.companyId(), null);
    }

    /**
     * {static_pages: the company's pages shown at home (flat; the app builds the tree by parent_id),
     * article_count, news_count, template_count}.
     */
    private Object pagesAndCounts(Request r) throws Exception {
        int company = r.companyId();
        JSONArray home = new JSONArray();
        JSONArray all = ofCompany(pages, company, "page");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("show_in_home", 1) == 1) home.put(all.getJSONObject(i));
        }
        return new JSONObject().put("static_pages", home)
                .put("article_count", ofCompany(pages, company, "article").length())
                .put("news_count", ofCompany(pages, company, "news").length())
                .put("template_count", ofCompany(pages, company, "template").length());
    }

    /** The items of a company (and of a type, when given), sorted by "order". */
    JSONArray ofCompany(JSONArray items, int companyId, String type) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optInt("company_id") == companyId && (type == null || type.equals(item.optString("type"))))
                list.add(StubServer.copy(item));
        }
        list.sort(java.util.Comparator.comparingInt(o -> o.optInt("order")));
        return new JSONArray(list);
    }
}
