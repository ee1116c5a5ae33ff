/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the products and their orders. A product (Product for the order form, Product2 for
 * a banner) comes from seed.json's "catalogue.products"; its price is computed here by the rules
 * the app applies itself (Product.calculateTotalPrice, ProductOptionPrice.calculatePrice), so the
 * login path's price check (calculate-order-price) and the cart agree with the form. An order
 * (both the form's and the banner's shape of submit-order) lands in the user's open cart through
 * CartApi.addOrder. Uploaded files (a requirement's file, a file option, a banner design) are kept
 * in memory under the path the app later sends back. Also the dynamic price list (units from
 * "banner.dynamic_units", rows priced from the products), the price-list file of a company
 * ("banner.price_lists"; the file itself from data/, under the same path) and the breadcrumb of a
 * product's category (read from "catalogue.categories").
 */
package stubserver;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ProductApi {
    private final StubServer server;
    final JSONArray products;
    private final JSONArray categories;
    private final JSONArray units;
    private final JSONArray priceLists;
    /** Uploaded files by the path given back to the app. */
    private final Map<String, Upload> uploads = new HashMap<>();

    /** One uploaded file: what it was sent for and its bytes. */
    static class Upload {
        final int productId;
        final String kind;
        final int ownerId;
        final String name;
        final byte[] bytes;

        Upload(int productId, String kind, int ownerId, String name, byte[] bytes) {
            this.productId = productId;
            this.kind = kind;
            this.ownerId = ownerId;
            this.name = name;
            this.bytes = bytes;
        }
    }

    public ProductApi(StubServer server) {
        this.server = server;
        JSONObject catalogue = server.seed("catalogue");
        JSONObject banner = server.seed("banner");
        products = StubServer.copy(array(catalogue, "products"));
        categories = StubServer.copy(array(catalogue, "categories"));
        units = StubServer.copy(array(banner, "dynamic_units"));
        priceLists = StubServer.copy(array(banner, "price_lists"));
    }

    static JSONArray array(JSONObject o, String key) {
        return o.optJSONArray(key) != null ? o.optJSONArray(key) : new JSONArray();
    }

    public void register(StubServer server) {
        server.route("/api/product/get-product", this::product);                       // GET_PRODUCT_URL
        server.route("/api/order/calculate-order-price", this::calculateOrderPrice);   // CALCULATE_ORDER_PRICE_URL
        server.route("/api/order/submit-order", this::submitOrder);                    // SUBMIT_ORDER_URL
        server.route("/api/product/validate-file", this::validateFile);                // VALIDATE_FILE_URL
        server.route("/api/product/upload-file-option", this::uploadFileOption);       // UPLOAD_FILE_OPTION_URL
        server.route("/api/product/remove-file-option", this::removeFileOption);       // REMOVE_FILE_OPTION_URL
        server.route("/api/dynamic-price", this::dynamicUnits);                        // DYNAMIC_PRICE_URL
        server.route("/api/dynamic-price/get", this::dynamicPrices);                   // GET_DYNAMIC_PRICE_URL
        server.route("/api/company/get-price-list", this::priceList);                  // GET_PRICE_LIST_URL
        for (int i = 0; i < priceLists.length(); i++) {                                 // PRICE_LIST_FILES_URL + path
            String path = priceLists.optJSONObject(i).optString("path");
            server.route("/" + path, r -> priceListFile(path));
        }
    }

    // ---------------------------------------------------------------- products and categories

    /** The company's product with this id; a failure naming it when there is none. */
    JSONObject productOf(Request r) throws Exception {
        int id = r.intParam("product_id");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.optInt("id") == id && p.optInt("company_id") == r.companyId()) return p;
        }
        throw new ApiError("محصول مورد نظر یافت نشد.");
    }

    private Object product(Request r) throws Exception {
        return StubServer.copy(productOf(r));
    }

    private JSONObject category(int id) throws Exception {
        for (int i = 0; i < categories.length(); i++)
            if (categories.getJSONObject(i).optInt("id") == id) return categories.getJSONObject(i);
        return null;
    }

    /** The category's ancestors, root first, the category itself last. */
    private List<JSONObject> chain(int categoryId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c = category(categoryId); c != null && out.size() < 20; c = category(c.optInt("parent_id")))
            out.add(0, c);
        return out;
    }

    // ---------------------------------------------------------------- prices (the app's rules)

    /** The option price rows of a product by id (the arrays of its "options" object). */
    static Map<Integer, JSONObject> optionRows(JSONObject product) throws Exception {
        Map<Integer, JSONObject> rows = new LinkedHashMap<>();
        JSONObject options = product.optJSONObject("options");
        if (options == null) return rows;
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            JSONArray group = options.getJSONArray(keys.next());
            for (int i = 0; i < group.length(); i++) rows.put(group.getJSONObject(i).optInt("id"), group.getJSONObject(i));
        }
        return rows;
    }

    /** ProductOptionPrice.calculatePrice for one chosen option; qty is the number of values (type 8). */
    static double optionPrice(JSONObject o, int qty, double basePrice, int baseQuantity, int optionQuantity, int mainQuantity) {
        JSONArray countPrices = o.optJSONArray("count_prices");
        for (int i = 0; countPrices != null && i < countPrices.length(); i++)
            if (countPrices.optJSONObject(i).optInt("count") == optionQuantity) return countPrices.optJSONObject(i).optDouble("price");
        double price = o.optDouble("price", 0);
        double amount = o.optInt("price_type") == 1 ? qty * price / 100d * basePrice : qty * price;
        if (o.optInt("count_related") == 2) amount = amount * mainQuantity;
        else if (o.optInt("count_related") == 1) amount = amount * (optionQuantity / (double) baseQuantity);
        return o.optInt("balance") == 1 ? amount : -amount;
    }

    /** The rounding of Product.roundPrice: to the company's round amount, then to a whole number. */
    double round(int companyId, double price) throws Exception {
        double amount = 0;
        JSONArray companies = array(server.seed("company"), "companies");
        for (int i = 0; i < companies.length(); i++)
            if (companies.getJSONObject(i).optInt("id") == companyId)
                amount = companies.getJSONObject(i).optDouble("setting_round_amount", 0);
        if (amount != 0) price = Math.round(price / amount) * amount;
        return Math.round(price);
    }

    /** Base sheets that cover w x h (Product.calculateUnits). */
    private static double units(JSONObject p, double w, double h) {
        float bw = (float) p.optDouble("base_width", 0), bh = (float) p.optDouble("base_height", 0);
        if (p.optInt("best_lat") == 1) return Math.min(remainderUnits(bw, bh, w, h), remainderUnits(bw, bh, h, w));
        double u0 = Math.ceil((float) w / bw) * Math.ceil((float) h / bh);
        double u1 = Math.ceil(h / bw) * Math.ceil(w / bh);
        return Math.min(u0, u1);
    }

    private static double remainderUnits(double bw, double bh, double w, double h) {
        double d0 = Math.ceil(w / bw), d1 = Math.ceil(h / bh);
        double u = d0 * d1;
        double t0 = bw * d0 > w ? bw * d0 % w : 0;
        double t1 = bh * d1 > h ? bh * d1 % h : 0;
        u -= Math.floor(d1 * bh / bw) * Math.floor(t0 / bh);
        u -= Math.floor(d0 * bw / bh) * Math.floor(t1 / bw);
        return u;
    }

    /**
     * The order form's price (Product.calculateTotalPrice): width and height in cm, countId the
     * count (a tier id for count type 2), lp the edition count; chosen maps an option price id to
     * {quantity, number of values}.
     */
    double orderPrice(JSONObject p, int countId, double w, double h, int lp, Map<Integer, int[]> chosen) throws Exception {
        JSONArray counts = p.optJSONArray("counts");
        if (counts == null || counts.length() == 0) return 0;
        JSONObject count = counts.getJSONObject(0);
        JSONArray tiers = count.getJSONArray("prices");
        double scale = 1;
        JSONArray sizes = p.optJSONArray("sizes");
        for (int i = 0; sizes != null && i < sizes.length(); i++) {
            JSONObject s = sizes.getJSONObject(i);
            if (s.optDouble("width") == w && s.optDouble("height") == h) scale = s.optDouble("price_coefficient", 1);
        }
        if (p.optInt("check_order_size") == 1) {
            w = Math.max(p.optDouble("min_width", 0), w);
            h = Math.max(p.optDouble("min_length", 0), h);
        }
        double price = (float) p.optDouble("price", 0);
        double base = 0;
        if (p.optInt("size_type") == 2) base = price;
        else if (p.optInt("size_type") == 1) base = p.optInt("set_base_dimension") == 1 ? price * units(p, w, h) : price * w * h * scale;

        int type = count.optInt("count_type");
        double productPrice = 0;
        int numberOfUnit = countId;
        if (type == 0) {
            productPrice = lp * countId * base * tiers.getJSONObject(0).optDouble("price");
        } else if (type == 2) {
            numberOfUnit = 0;
            for (int i = 0; i < tiers.length(); i++) {
                if (tiers.getJSONObject(i).optInt("id") != countId) continue;
                productPrice = base * tiers.getJSONObject(i).optInt("count") * tiers.getJSONObject(i).optDouble("price") * lp;
                numberOfUnit = tiers.getJSONObject(i).optInt("count");
                break;
            }
        } else if (type == 1) {
            JSONObject tier = tiers.getJSONObject(tiers.length() - 1);
            for (int i = 0; i < tiers.length(); i++) {
                if (countId <= tiers.getJSONObject(i).optInt("count")) {
                    tier = tiers.getJSONObject(i);
                    break;
                }
            }
            productPrice = base * countId * tier.optDouble("price") * lp;
        }
        int selectedCount = type == 2 ? tiers.getJSONObject(0).optInt("count") : 1;

        double options = 0;
        Map<Integer, JSONObject> rows = optionRows(p);
        for (Map.Entry<Integer, int[]> e : chosen.entrySet()) {
            JSONObject row = rows.get(e.getKey());
            int qty = row.optInt("option_group_type") == 8 ? e.getValue()[1] : 1;
            options += optionPrice(row, qty, productPrice, selectedCount, numberOfUnit, lp) * e.getValue()[0];
        }
        return round(p.optInt("company_id"), productPrice + options);
    }

    /**
     * The options a request chose: options[id] (calculate-order-price: the value's text, a type-8
     * list as "[a, b]"), options[id][count] and options[id][value] (submit-order), and
     * options[id][value][n] or options[id][n] (one per file of a type-8 option). id → {quantity,
     * number of values}.
     */
    static Map<Integer, int[]> chosenOptions(Request r, Map<Integer, JSONObject> rows) {
        Map<Integer, int[]> chosen = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : r.fields().entrySet()) {
            String key = f.getKey();
            if (!key.startsWith("options[")) continue;
            String[] parts = key.substring(8, key.length() - 1).split("\\]\\[");
            int id;
            try {
                id = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                throw new ApiError("گزینه نامعتبر است.");
            }
            if (!rows.containsKey(id)) throw new ApiError("گزینه انتخاب شده برای این محصول نیست.");
            int[] c = chosen.computeIfAbsent(id, k -> new int[]{1, 0});
            String value = f.getValue().trim();
            if (parts.length == 2 && parts[1].equals("count")) c[0] = Math.max(1, parseInt(value));
            else if (parts.length == 1 && value.startsWith("[") && value.endsWith("]"))
                c[1] = value.length() == 2 ? 0 : value.split(",").length;
            else if (parts.length == 3 || (parts.length == 2 && !parts[1].equals("value"))) c[1]++;
            else if (!value.isEmpty()) c[1] = Math.max(c[1], 1);
        }
        return chosen;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private Object calculateOrderPrice(Request r) throws Exception {
        r.requireUser();
        JSONObject p = productOf(r);
        int lp = r.has("edition") ? Math.max(1, r.intParam("edition")) : 1;
        return orderPrice(p, r.intParam("count"), r.doubleParam("width"), r.doubleParam("height"), lp, chosenOptions(r, optionRows(p)));
    }

    // ---------------------------------------------------------------- the order into the cart

    private Object submitOrder(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject p = productOf(r);
        if (p.optInt("status") == 3) throw new ApiError("سفارش این محصول در حال حاضر امکان‌پذیر نیست.");
        if (r.param("title", "").trim().isEmpty()) throw new ApiError("عنوان سفارش وارد نشده است.");
        JSONObject order = p.optInt("type") == 1 ? formOrder(r, p) : server.area(BannerApi.class).bannerOrder(r, p);
        order.put("user_id", user.id).put("company_id", p.optInt("company_id")).put("product_id", p.optInt("id"))
                .put("product_type_id", p.optInt("type")).put("title", r.param("title").trim())
                .put("total_paid", 0).put("discount_price", 0).put("item_status_id", 1).put("status_name", "در انتظار پرداخت")
                .put("order_type", 1).put("is_special", 0).put("deposit_percent", p.optDouble("deposit_percent", 0))
                .put("delivery_time", deliveryDate(p.optInt("delivery_time"))).put("product", StubServer.copy(p))
                .put("mobile", user.data.optString("mobile")).put("user_name", user.data.optString("name"));
        double total = order.getDouble("total_amount");
        order.put("user_payment_amount", p.optDouble("deposit_percent", 0) > 0 ? round(p.optInt("company_id"), total * p.optDouble("deposit_percent") / 100) : total);
        JSONObject stored = server.area(CartApi.class).addOrder(user, order);
        JSONArray items = stored.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("factor_id", stored.getInt("id"));
        return stored;
    }

    /**
     * When an order made today is ready: the product's delivery hours as working days (one for each
     * 24 hours begun, Fridays off) after today, a Jalali date; empty for a product with none.
     */
    static String deliveryDate(int hours) {
        if (hours < 1) return "";
        PersianCalendar c = new PersianCalendar();
        for (int days = (hours + 23) / 24; days > 0; ) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) days--;
        }
        return FinanceApi.date(c);
    }

    /** The order form's submit: files[req], options[id][…], galleries[cat][img], count, size, edition. */
    private JSONObject formOrder(Request r, JSONObject p) throws Exception {
        int countId = r.intParam("count");
        int count = countId;
        JSONObject counts = p.optJSONArray("counts") != null ? p.getJSONArray("counts").optJSONObject(0) : null;
        if (counts == null) throw new ApiError("تعداد سفارش برای این محصول تعریف نشده است.");
        if (counts.optInt("count_type") == 2) {
            count = 0;
            JSONArray tiers = counts.getJSONArray("prices");
            for (int i = 0; i < tiers.length(); i++)
                if (tiers.getJSONObject(i).optInt("id") == countId) count = tiers.getJSONObject(i).optInt("count");
        }
        if (count <= 0) throw new ApiError("تعداد سفارش وارد نشده است.");
        double w = r.doubleParam("width"), h = r.doubleParam("height");
        if (w <= 0 || h <= 0) throw new ApiError("ابعاد سفارش وارد نشده است.");
        int lp = Math.max(1, r.intParam("edition"));

        JSONArray files = new JSONArray();
        JSONArray requirements = p.optJSONArray("files") != null ? p.getJSONArray("files") : new JSONArray();
        for (int i = 0; i < requirements.length(); i++) {
            JSONObject req = requirements.getJSONObject(i);
            String path = r.param("files[" + req.optInt("id") + "]");
            Upload upload = path != null ? uploads.get(path) : null;
            if (upload == null || upload.productId != p.optInt("id") || upload.ownerId != req.optInt("id")) {
                if (req.optInt("is_required") == 1) throw new ApiError(String.format("فایل %s ارسال نشده است.", req.optString("name")));
                continue;
            }
            files.put(new JSONObject().put("file_name", path).put("product_filename", req.optString("name")));
        }

        Map<Integer, JSONObject> rows = optionRows(p);
        Map<Integer, int[]> chosen = chosenOptions(r, rows);
        JSONArray invoiceOptions = new JSONArray();
        for (Map.Entry<Integer, int[]> e : chosen.entrySet()) {
            JSONObject row = rows.get(e.getKey());
            String value = r.param("options[" + e.getKey() + "][value]", "");
            if (row.optInt("option_group_type") == 8) {
                JSONObject paths = new JSONObject();
                for (Map.Entry<String, String> f : r.fields().entrySet())
                    if (f.getKey().startsWith("options[" + e.getKey() + "][value][")) paths.put(f.getKey(), f.getValue());
                value = paths.toString();
            }
            invoiceOptions.put(new JSONObject().put("product_option_price_id", e.getKey()).put("option_name", row.optString("option_name"))
                    .put("option_group_name", row.optString("option_group_name")).put("option_group_type", row.optInt("option_group_type")).put("value", value));
        }
        JSONObject options = p.optJSONObject("options");
        for (Iterator<String> keys = options != null ? options.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            JSONArray group = options.getJSONArray(keys.next());
            boolean any = false;
            for (int i = 0; i < group.length(); i++) any |= chosen.containsKey(group.getJSONObject(i).optInt("id"));
            if (group.getJSONObject(0).optInt("option_group_require") == 1 && !any)
                throw new ApiError(String.format("انتخاب %s الزامی است.", group.getJSONObject(0).optString("option_group_name")));
        }

        JSONArray galleries = new JSONArray();
        JSONArray productGalleries = p.optJSONArray("galleries") != null ? p.getJSONArray("galleries") : new JSONArray();
        for (Map.Entry<String, String> f : r.fields().entrySet()) {
            if (!f.getKey().startsWith("galleries[")) continue;
            int galleryId = parseInt(f.getKey().substring(10, f.getKey().indexOf(']')));
            JSONObject pg = null;
            for (int i = 0; i < productGalleries.length(); i++)
                if (productGalleries.getJSONObject(i).optInt("id") == galleryId) pg = productGalleries.getJSONObject(i);
            JSONObject image = server.area(BannerApi.class).image(parseInt(f.getValue()));
            if (pg == null || image == null) throw new ApiError("طرح انتخاب شده از گالری یافت نشد.");
            galleries.put(new JSONObject().put("gallery_id", image.optInt("id")).put("gallery_image_path", image.optString("path"))
                    .put("gallery_image_name", image.optString("real_name")).put("product_gallery_name", pg.optString("name")));
        }

        JSONObject item = new JSONObject().put("product_id", p.optInt("id")).put("product_name", p.optString("name"))
                .put("count", count).put("width", w).put("height", h).put("count_unit", p.optString("unit"))
                .put("description", r.param("description", "")).put("options", invoiceOptions).put("galleries", galleries);
        return new JSONObject().put("edition", lp).put("description", r.param("description", ""))
                .put("total_amount", orderPrice(p, countId, w, h, lp, chosen))
                .put("files", files).put("items", new JSONArray().put(item));
    }

    // ---------------------------------------------------------------- uploads

    /** Keeps an uploaded file under a new path; the first file part of the request, whatever its name. */
    String store(Request r, int productId, String kind, int ownerId, String... formats) {
        if (r.files().isEmpty()) throw new ApiError("فایلی ارسال نشده است.");
        Request.Part part = r.files().values().iterator().next();
        String name = part.fileName != null ? part.fileName : part.field;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        boolean allowed = formats.length == 0;
        for (String f : formats) allowed |= f.equalsIgnoreCase(ext);
        if (!allowed) throw new ApiError(String.format("فرمت فایل مجاز نیست. فرمت‌های مجاز: %s", String.join("، ", formats)));
        if (!matches(ext, part.bytes)) throw new ApiError("فایل ارسال شده معتبر نیست.");
        String path = String.format("uploads/%s/%s/%s.%s", r.companyId(), kind, UUID.randomUUID().toString().replace("-", ""), ext);
        uploads.put(path, new Upload(productId, kind, ownerId, name, part.bytes));
        return path;
    }

    Upload upload(String path) {
        return path == null ? null : uploads.get(path);
    }

    /** The file's first bytes fit its extension (images and PDFs); other types are taken as sent. */
    private static boolean matches(String ext, byte[] b) {
        switch (ext) {
            case "png":
                return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            case "jpg":
            case "jpeg":
                return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
            case "pdf":
                return b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F';
            default:
                return b.length > 0;
        }
    }

    private static JSONObject uploadResult(String path, Upload u, int fileId, int optionId) throws Exception {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return new JSONObject().put("path", path).put("file_id", fileId).put("option_id", optionId).put("name", u.name)
                .put("type", ext).put("tempName", "").put("error", 0).put("size", u.bytes.length)
                .put("fileName", path.substring(path.lastIndexOf('/') + 1)).put("realFileName", u.name).put("extension", ext);
    }

    /** A requirement's file: its formats from the requirement's "format" (a JSON array as text). */
    private Object validateFile(Request r) throws Exception {
        JSONObject p = productOf(r);
        JSONArray requirements = p.optJSONArray("files") != null ? p.getJSONArray("files") : new JSONArray();
        JSONObject req = null;
        for (int i = 0; i < requirements.length(); i++)
            if (requirements.getJSONObject(i).optInt("id") == r.intParam("file_id")) req = requirements.getJSONObject(i);
        if (req == null) throw new ApiError("فایل خواسته شده برای این محصول نیست.");
        if (r.doubleParam("width") <= 0 || r.doubleParam("height") <= 0) throw new ApiError("ابعاد سفارش وارد نشده است.");
        JSONArray format = new JSONArray(req.optString("format", "[]"));
        String[] formats = new String[format.length()];
        for (int i = 0; i < formats.length; i++) formats[i] = format.getString(i);
        String path = store(r, p.optInt("id"), "order", req.optInt("id"), formats);
        return new JSONObject().put("file_id", req.optInt("id")).put("file_upload_result", uploadResult(path, uploads.get(path), req.optInt("id"), 0));
    }

    /** A file option (group type 6 or 8) of the product. */
    private Object uploadFileOption(Request r) throws Exception {
        JSONObject p = productOf(r);
        JSONObject row = optionRows(p).get(r.intParam("option_id"));
        if (row == null || (row.optInt("option_group_type") != 6 && row.optInt("option_group_type") != 8))
            throw new ApiError("گزینه فایل برای این محصول نیست.");
        String path = store(r, p.optInt("id"), "product_special", row.optInt("id"));
        return new JSONObject().put("option_id", row.optInt("id")).put("file_upload_result", uploadResult(path, uploads.get(path), 0, row.optInt("id")));
    }

    /** Removes an uploaded option file by its path (target). */
    private Object removeFileOption(Request r) throws Exception {
        Upload u = uploads.get(r.param("target", ""));
        if (u == null || !u.kind.equals("product_special")) throw new ApiError("فایل مورد نظر یافت نشد.");
        uploads.remove(r.param("target"));
        return true;
    }

    // ---------------------------------------------------------------- price lists

    private Object dynamicUnits(Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < units.length(); i++)
            if (units.getJSONObject(i).optInt("company_id") == r.companyId()) out.put(StubServer.copy(units.getJSONObject(i)));
        return out;
    }

    /** The rows of one unit: every product under the unit's category, priced for its first count and size. */
    private Object dynamicPrices(Request r) throws Exception {
        JSONObject unit = null;
        for (int i = 0; i < units.length(); i++)
            if (units.getJSONObject(i).optInt("id") == r.intParam("id") && units.getJSONObject(i).optInt("company_id") == r.companyId())
                unit = units.getJSONObject(i);
        if (unit == null) throw new ApiError("لیست قیمت یافت نشد.");
        JSONArray items = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            List<JSONObject> path = chain(p.optInt("category_id"));
            boolean under = false;
            for (JSONObject c : path) under |= c.optInt("id") == unit.optInt("category_id");
            if (!under || p.optInt("company_id") != r.companyId()) continue;
            items.put(priceRow(p, path));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject priceRow(JSONObject p, List<JSONObject> path) throws Exception {
        JSONArray parents = new JSONArray();
        for (int i = 0; i < path.size() - 1; i++) parents.put(new JSONObject().put("id", path.get(i).optInt("id")).put("name", path.get(i).optString("name")));
        JSONObject row = new JSONObject().put("product_id", p.optInt("id")).put("category_id", p.optInt("category_id"))
                .put("name", p.optString("name")).put("pedigree", new JSONObject().put("parent", parents.toString()).toString())
                .put("category_name", path.isEmpty() ? "" : path.get(path.size() - 1).optString("name"))
                .put("delivery_time", p.optInt("delivery_time")).put("sample_link", p.optString("sample_link", ""))
                .put("product_type", p.optInt("type"));
        if (p.optInt("type") != 1) {
            // a banner's row: the price of one square metre
            return row.put("count", "1").put("size", "1 × 1").put("price", server.area(BannerApi.class).printPrice(p, 100, 100, 1));
        }
        JSONObject count = p.getJSONArray("counts").getJSONObject(0);
        JSONObject tier = count.getJSONArray("prices").getJSONObject(0);
        int countId = count.optInt("count_type") == 2 ? tier.optInt("id") : count.optInt("count_type") == 1 ? tier.optInt("count") : 1;
        double w = p.optDouble("fixed_width", 0), h = p.optDouble("fixed_length", 0);
        if (p.optInt("size_type") == 1 && p.optJSONArray("sizes") != null && p.getJSONArray("sizes").length() > 0) {
            w = p.getJSONArray("sizes").getJSONObject(0).optDouble("width");
            h = p.getJSONArray("sizes").getJSONObject(0).optDouble("height");
        }
        return row.put("count", String.valueOf(count.optInt("count_type") == 0 ? 1 : tier.optInt("count")))
                .put("size", String.format(Locale.ROOT, "%s × %s", number(w), number(h)))
                .put("price", orderPrice(p, countId, w, h, 1, new HashMap<>()));
    }

    static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private Object priceList(Request r) throws Exception {
        for (int i = 0; i < priceLists.length(); i++)
            if (priceLists.getJSONObject(i).optInt("company_id") == r.companyId())
                return new JSONObject().put("path", priceLists.getJSONObject(i).optString("path"));
        throw new ApiError("لیست قیمت ثبت نشده است.");
    }

    /** A price-list file from data/ (the class path), under the path that get-price-list names. */
    private static Reply priceListFile(String path) throws Exception {
        try (java.io.InputStream in = ProductApi.class.getResourceAsStream("/" + path)) {
            if (in == null) throw new ApiError(404, "فایل یافت نشد: " + path);
            return Reply.file(StubServer.readAll(in), path.endsWith(".pdf") ? "application/pdf" : "image/png");
        }
    }
}
