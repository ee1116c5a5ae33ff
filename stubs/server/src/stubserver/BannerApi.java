/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): banners and the shop's image gallery. The gallery (categories with parent_id,
 * images with their print sizes in cm) is seed.json's "banner.gallery_categories" and
 * "banner.gallery_images"; a product's galleries (its "galleries" rows in "catalogue.products")
 * each name one gallery category. A banner's price is computed from the product's seeded prices:
 * print = area (m²) × price × count; waste = the area below the product's smallest printable size
 * (min_width_for_print × min_height_for_print, cm) at the same rate; punch = holes × price; white
 * = margins × the side's length (m) × price; lifa = the side's length (m) × price (a special
 * option's "side" names the banner's width or height); product options by the app's option rule
 * on the print price; the deposit is deposit_percent of the total.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves the banner and image-gallery routes of the local server, building banner prices and
 * submit-order bodies from the request's width, height, count and options. Gallery categories form
 * a tree through parent_id; images are collected under a root by walking each image's category up
 * that chain. An uploaded design is measured in cm from its pixels. Product lookup, option rows,
 * chosen options, option prices and per-company rounding come from ProductApi. bannerOrder runs
 * summary first, so a request that fails the price checks is refused before its design is
 * examined.
 */
public class BannerApi {
    private final StubServer server;
    /**
     * Seeded categories, each with id, company_id and parent_id; a missing parent_id reads as 0,
     * which is where under stops climbing.
     */
    private final JSONArray categories;
    private final JSONArray images;

    public BannerApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("banner");
        categories = StubServer.copy(ProductApi.array(seed, "gallery_categories"));
        images = StubServer.copy(ProductApi.array(seed, "gallery_images"));
    }

    public void register(StubServer server) {
        server.route("/api/product/product-gallery", this::productGallery);                        // PRODUCT_GALLERY_URL
        server.route("/api/image-gallery/get-gallery-categories", this::galleryCategories);        // GET_GALLERY_CATEGORIES_URL
        server.route("/api/image-gallery/get-gallery-images", this::galleryImages);                // GET_GALLERY_IMAGES_URL
        server.route("/api/product/upload-banner-image", this::uploadBannerImage);                 // UPLOAD_BANNER_IMAGE_URL
        server.route("/api/product/calculate-banner-order-price", this::calculateBannerPrice);     // CALCULATE_BANNER_PRICE_URL
    }

    // ---------------------------------------------------------------- gallery

    private JSONObject galleryCategory(int id, int companyId) throws Exception {
        // Both the id and the request's company must match, so another company's category counts
        // as missing (null), which the handlers turn into an ApiError.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.optInt("id") == id && c.optInt("company_id") == companyId) return c;
        }
        return null;
    }

    /** The category with its sub-categories under "child", recursively. */
    private JSONObject tree(JSONObject category) throws Exception {
        // Each level rescans the whole category list, so children keep the seed's order, and every
        // node returned is a copy carrying its own child array.
        JSONArray child = new JSONArray();
        for (int i = 0; i < categories.length(); i++)
            if (categories.getJSONObject(i).optInt("parent_id") == category.optInt("id")) child.put(tree(categories.getJSONObject(i)));
        return StubServer.copy(category).put("child", child);
    }

    /**
     * Climbs from categoryId through parent_id until it meets rootId (true), or reaches 0, an
     * unknown id or 20 steps (false). A category is under itself. Example: with 7→3→1 and rootId
     * 1, ids 7, 3 and 1 are checked and the third matches.
     */
    private boolean under(int categoryId, int rootId) throws Exception {
        for (int id = categoryId, n = 0; id != 0 && n < 20; n++) {
            if (id == rootId) return true;
            JSONObject c = null;
            // The loop does not break, so if an id appears twice the last such category decides
            // the parent.
            for (int i = 0; i < categories.length(); i++) if (categories.getJSONObject(i).optInt("id") == id) c = categories.getJSONObject(i);
            id = c == null ? 0 : c.optInt("parent_id");
        }
        return false;
    }

    /** The images of a gallery category and its sub-categories; each size names its image (gallery_id). */
    private JSONArray imagesUnder(int rootId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            // Images are kept when their category is the root or any descendant of it.
            if (!under(image.optInt("category_id"), rootId)) continue;
            JSONObject copy = StubServer.copy(image);
            // An image without sizes is still returned, with an empty size list.
            JSONArray sizes = copy.optJSONArray("sizes") != null ? copy.getJSONArray("sizes") : new JSONArray();
            for (int j = 0; j < sizes.length(); j++) sizes.getJSONObject(j).put("gallery_id", image.optInt("id"));
            out.put(copy);
        }
        return out;
    }

    /**
     * Returns the stored seed object itself, not a copy; bannerOrder only reads it.
     */
    JSONObject image(int id) throws Exception {
        for (int i = 0; i < images.length(); i++) if (images.getJSONObject(i).optInt("id") == id) return images.getJSONObject(i);
        return null;
    }

    private Object galleryCategories(Request r) throws Exception {
        JSONObject root = galleryCategory(r.intParam("category_id"), r.companyId());
        if (root == null) throw new ApiError("گالری یافت نشد.");
        // The reply is a one-element array holding the root's whole subtree.
        return new JSONArray().put(tree(root));
    }

    private Object galleryImages(Request r) throws Exception {
        // Only the root is checked against the company; descendants are found by the parent chain
        // whatever their own company_id.
        if (galleryCategory(r.intParam("category_id"), r.companyId()) == null) throw new ApiError("گالری یافت نشد.");
        return imagesUnder(r.intParam("category_id"));
    }

    /** The product's galleries, each with all the images of its gallery category. */
    private Object productGallery(Request r) throws Exception {
        JSONObject p = server.area(ProductApi.class).productOf(r);
        // A product without galleries gives an empty array; each gallery row gets its images under
        // the key "galleries".
        JSONArray galleries = p.optJSONArray("galleries") != null ? StubServer.copy(p.getJSONArray("galleries")) : new JSONArray();
        for (int i = 0; i < galleries.length(); i++)
            galleries.getJSONObject(i).put("galleries", imagesUnder(galleries.getJSONObject(i).optInt("gallery_category_id")));
        return galleries;
    }

    // ---------------------------------------------------------------- the design file

    /** A banner design: kept like other uploads; its size in cm from the pixels at the product's dpi_resolution. */
    private Object uploadBannerImage(Request r) throws Exception {
        ProductApi products = server.area(ProductApi.class);
        JSONObject p = products.productOf(r);
        // The returned path is both the target sent back to the app and the key bannerOrder later
        // uses to find this upload, where it must be of kind "banner" and belong to this product.
        String path = products.store(r, p.optInt("id"), "banner", p.optInt("id"), "jpg", "jpeg", "png");
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(products.upload(path).bytes));
        // ImageIO.read gives null when no installed reader can decode the bytes.
        if (picture == null) throw new ApiError("فایل ارسال شده تصویر نیست.");
        // Without dpi_resolution, 72 is used.
        double dpi = p.optDouble("dpi_resolution", 72);
        // cm = pixels ÷ dpi × 2.54, rounded to one decimal. Example: 1181 px at 300 dpi → 3.937 in
        // → 9.999 cm → 99.99 × 10 rounds to 100 → 10.0 cm.
        double width = Math.round(picture.getWidth() / dpi * 2.54 * 10) / 10d;
        double height = Math.round(picture.getHeight() / dpi * 2.54 * 10) / 10d;
        // The jpg flag is false only for a path ending in ".png".
        return new JSONObject().put("target", path).put("jpg", !path.endsWith(".png"))
                .put("dimensions", new JSONObject().put("width", width).put("height", height));
    }

    // ---------------------------------------------------------------- prices

    /** The special options (punch, white, lifa) of a banner product, by id. */
    private static Map<Integer, JSONObject> specialOptions(JSONObject p) throws Exception {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        JSONObject groups = p.optJSONObject("special_options");
        // special_options is an object of groups, each an object of options; iterating an empty
        // object's keys covers a product without them, and a repeated option id keeps the last one
        // seen.
        for (Iterator<String> g = groups != null ? groups.keys() : new JSONObject().keys(); g.hasNext(); ) {
            JSONObject group = groups.getJSONObject(g.next());
            for (Iterator<String> k = group.keys(); k.hasNext(); ) {
                JSONObject o = group.getJSONObject(k.next());
                out.put(o.optInt("id"), o);
            }
        }
        return out;
    }

    /** Print price of w x h cm, count pieces. */
    double printPrice(JSONObject p, double w, double h, int count) {
        // Each side is turned from cm to m. Example: 200 × 100 cm, price 50000, count 2 → 2 × 1 ×
        // 50000 × 2 = 200000, rounded to a whole amount.
        return Math.round(w / 100 * h / 100 * p.optDouble("price", 0) * count);
    }

    /** The price summary (PriceSummary's keys) of the banner the request describes. */
    JSONObject summary(Request r, JSONObject p) throws Exception {
        int count = r.intParam("count");
        double w = r.doubleParam("width"), h = r.doubleParam("height");
        if (count < 1) throw new ApiError("تعداد سفارش وارد نشده است.");
        if (w <= 0 || h <= 0) throw new ApiError("ابعاد سفارش وارد نشده است.");
        ProductApi products = server.area(ProductApi.class);
        Map<Integer, JSONObject> special = specialOptions(p);
        Map<Integer, JSONObject> rows = ProductApi.optionRows(p);
        // Special options overwrite option rows with the same id; chosenOptions reads the request
        // against both kinds at once.
        Map<Integer, JSONObject> all = new LinkedHashMap<>(rows);
        all.putAll(special);
        Map<Integer, int[]> chosen = ProductApi.chosenOptions(r, all);

        double print = printPrice(p, w, h, count);
        // Each side is raised to the product's minimum. Example: 80 × 150 cm with minimums 100 ×
        // 100 → (100 × 150 − 80 × 150) / 10000 = 0.3 m² of waste per piece; it is 0 once both
        // sides meet their minimums.
        double minW = Math.max(w, p.optDouble("min_width_for_print", 0)), minH = Math.max(h, p.optDouble("min_height_for_print", 0));
        double useless = Math.round((minW * minH - w * h) / 10000 * p.optDouble("price", 0) * count);
        double punch = 0, white = 0, lifa = 0, other = 0;
        for (Map.Entry<Integer, int[]> e : chosen.entrySet()) {
            JSONObject o = special.get(e.getKey());
            String value = r.param("options[" + e.getKey() + "]", "");
            if (o == null) {
                JSONObject row = rows.get(e.getKey());
                // For option group type 8 the quantity is the second number of the chosen pair,
                // otherwise 1; the option is priced on the print price.
                int qty = row.optInt("option_group_type") == 8 ? e.getValue()[1] : 1;
                other += ProductApi.optionPrice(row, qty, print, 1, count, 1);
                continue;
            }
            // Any side other than "height" means the width; the length is in metres.
            double side = (o.optString("side").equals("height") ? h : w) / 100;
            String key = o.optString("option_group_key");
            // The request's options[id] value is the hole count for punch and the margin count for
            // white. Example for white: 2 margins on a 300 cm width at price 1000, count 1 → 2 × 3
            // × 1000 × 1 = 6000. A special option with any other key adds nothing.
            if (key.equals("key_banner_punch")) punch += ProductApi.parseInt(value) * o.optDouble("price") * count;
            else if (key.equals("key_banner_white")) white += ProductApi.parseInt(value) * side * o.optDouble("price") * count;
            else if (key.equals("key_banner_lifa") && value.equals("true")) lifa += side * o.optDouble("price") * count;
        }
        int company = p.optInt("company_id");
        // Each extra is rounded by the company's rule, and the total is rounded again over the sum
        // of the parts. Print and waste keep only their own Math.round.
        punch = products.round(company, punch);
        white = products.round(company, white);
        lifa = products.round(company, lifa);
        other = products.round(company, other);
        double total = products.round(company, print + useless + punch + white + lifa + other);
        double deposit = p.optDouble("deposit_percent", 0);
        // Example: a total of 1000000 with deposit_percent 30 pays 300000 now (before the
        // company's rounding); with no deposit the whole total is paid.
        double payment = deposit > 0 ? products.round(company, total * deposit / 100) : total;
        // order_price and pure_amount both carry the same total; product_deposit is the percent
        // cut to an int.
        return new JSONObject().put("print_price", print).put("useless_price", useless).put("punch_total_price", punch)
                .put("white_total_price", white).put("lifa_total_price", lifa).put("order_option_price", other)
                .put("order_price", total).put("pure_amount", total).put("payment_amount", payment)
                .put("has_deposit", deposit > 0).put("product_deposit", (int) deposit);
    }

    private Object calculateBannerPrice(Request r) throws Exception {
        JSONObject p = server.area(ProductApi.class).productOf(r);
        // Only type 1 is refused; every other product type is priced as a banner.
        if (p.optInt("type") == 1) throw new ApiError("این محصول بنر نیست.");
        return summary(r, p);
    }

    /**
     * The banner's shape of submit-order: its price summary, and the design as files[req] (an
     * uploaded banner image) or galleries[productGallery][] = image id.
     */
    JSONObject bannerOrder(Request r, JSONObject p) throws Exception {
        // Calling summary first refuses a missing count or size before any file or gallery is
        // checked, and its pure_amount becomes the order's total_amount.
        JSONObject summary = summary(r, p);
        ProductApi products = server.area(ProductApi.class);
        JSONArray files = new JSONArray();
        JSONArray galleries = new JSONArray();
        // Every request field is scanned: "files[…]" values are upload paths, and
        // "galleries[id][]" values are image ids, with the product gallery's id between the first
        // brackets.
        for (Map.Entry<String, String> f : r.fields().entrySet()) {
            if (f.getKey().startsWith("files[")) {
                ProductApi.Upload u = products.upload(f.getValue());
                if (u == null || !u.kind.equals("banner") || u.productId != p.optInt("id")) throw new ApiError("فایل طرح یافت نشد.");
                files.put(new JSONObject().put("file_name", f.getValue()).put("product_filename", u.name));
            } else if (f.getKey().startsWith("galleries[")) {
                // The 10 characters of "galleries[" are skipped. Example: "galleries[4][]" → "4".
                int galleryId = ProductApi.parseInt(f.getKey().substring(10, f.getKey().indexOf(']')));
                JSONObject image = image(ProductApi.parseInt(f.getValue()));
                JSONObject pg = null;
                JSONArray pgs = p.optJSONArray("galleries") != null ? p.getJSONArray("galleries") : new JSONArray();
                for (int i = 0; i < pgs.length(); i++) if (pgs.getJSONObject(i).optInt("id") == galleryId) pg = pgs.getJSONObject(i);
                // The image must lie under the product gallery's category by the same parent walk
                // the gallery routes use.
                if (pg == null || image == null || !under(image.optInt("category_id"), pg.optInt("gallery_category_id")))
                    throw new ApiError("طرح انتخاب شده از گالری یافت نشد.");
                galleries.put(new JSONObject().put("gallery_id", image.optInt("id")).put("gallery_image_path", image.optString("path"))
                        .put("gallery_image_name", image.optString("real_name")).put("product_gallery_name", pg.optString("name")));
            }
        }
        // At least one design is required; uploaded files and gallery images may be given
        // together.
        if (files.length() == 0 && galleries.length() == 0) throw new ApiError("طرح بنر انتخاب نشده است.");

        JSONArray options = new JSONArray();
        Map<Integer, JSONObject> all = new LinkedHashMap<>(ProductApi.optionRows(p));
        all.putAll(specialOptions(p));
        for (Map.Entry<Integer, int[]> e : ProductApi.chosenOptions(r, all).entrySet()) {
            JSONObject o = all.get(e.getKey());
            // The group name falls back to option_group_key, which the special options carry, and
            // the group type defaults to 4. The value is the request's raw string.
            options.put(new JSONObject().put("product_option_price_id", e.getKey()).put("option_name", o.optString("option_name"))
                    .put("option_group_name", o.optString("option_group_name", o.optString("option_group_key")))
                    .put("option_group_type", o.optInt("option_group_type", 4)).put("value", r.param("options[" + e.getKey() + "]", "")));
        }
        double w = r.doubleParam("width"), h = r.doubleParam("height");
        JSONObject item = new JSONObject().put("product_id", p.optInt("id")).put("product_name", p.optString("name"))
                .put("count", r.intParam("count")).put("width", w).put("height", h).put("count_unit", p.optString("unit"))
                .put("description", r.param("description", "")).put("options", options).put("galleries", galleries);
        // The body always has edition 1 and a single item.
        return new JSONObject().put("edition", 1).put("description", r.param("description", ""))
                .put("total_amount", summary.getDouble("pure_amount")).put("files", files).put("items", new JSONArray().put(item));
    }
}
