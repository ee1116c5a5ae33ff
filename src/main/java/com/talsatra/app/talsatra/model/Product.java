/*
 * Models a product as sent by the server and prices an order for it. fromJson fills the fields and
 * nested lists from one JSON object, listFromJson filters a batch, and fetchProduct posts a form
 * request and passes the parsed product to a callback inside an ApiResponse. selectOption,
 * updateOptionCount and setFileUpload change the option and file state that calculateTotalPrice,
 * validateOptions and validateFiles later read, so the user's choices must be applied before
 * totals or validation are computed. calculateTotalPrice builds the total from the base price, the
 * count tier and the selected options, then rounds it using the company's settings.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product extends BaseModel {
    public int productId;
    public int categoryId;
    public String name;
    public int type;
    public String imagePath;
    public String templatePath;
    public boolean edition;
    public float price;
    public int status;
    public boolean showSize;
    public boolean checkOrderSize;
    /**
     * Selects the pricing rule in calculateBasePrice; any value other than 1 or 2 gives a base
     * price of zero, which makes every count price zero too.
     */
    public int sizeType;
    public boolean notShowSize;
    public float baseWidth;
    public float baseHeight;
    /**
     * When true, dimension-priced products are charged per tile of baseWidth by baseHeight,
     * counted by calculateUnits, instead of by raw area.
     */
    public boolean setBaseDimension;
    public float depositPercent;
    /**
     * Switches calculateUnits to the calculateRemainderUnits packing path, which can fit extra
     * rotated tiles into leftover space.
     */
    public boolean bestLat;
    public String unit;
    public String description;
    public String appDescription;
    public double minLength;
    public double maxLength;
    public double minWidth;
    public double maxWidth;
    public double fixedLength;
    public double fixedWidth;
    public List<ProductOptionGroup> options;
    public List<GalleryCategory> galleries;
    public List<ProductItem> sizes;
    /**
     * Pricing reads only the first element; its countType picks how countId is read (0 plain
     * multiplier, 1 quantity tiers, 2 id of a fixed count).
     */
    public List<ProductPrice> counts;
    public List<ProductFileRequirement> files;

    /**
     * Read only by the per-area branch of calculateBasePrice; calculateTotalPrice overwrites it on
     * each call, so later base-price calls reuse the last scale passed in.
     */
    public double scale = 1.0;
    public int lp;
    /**
     * listFromJson leaves out products with this flag, so they never reach a product list.
     */
    public boolean isPrivate;

    /**
     * Returns null rather than a partial list if any element access throws, for example when the
     * array is null. Entries that fromJson could not parse arrive as null and are skipped along
     * with private ones.
     */
    public static List<Product> listFromJson(JSONArray array) {
        try {
            List<Product> items = new ArrayList<>();
            for (int i = 0, l = array.length(); i < l; i++) {
                Product item = Product.fromJson(array.getJSONObject(i));
                if (item != null && !item.isPrivate)
                    items.add(item);
            }

            return items;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The whole product is discarded, returning null, only when reading a top-level field throws.
     * Each nested list below has its own try, so a malformed section leaves just that field null.
     */
    public static Product fromJson(JSONObject json) {
        try {
            Product product = new Product();
            product.productId = JsonUtils.getInt(json, "id");
            // Read but not stored
            JsonUtils.getInt(json, "company_id");
            JsonUtils.getInt(json, "user_id");
            JsonUtils.getInt(json, "zink_id");
            product.categoryId = JsonUtils.getInt(json, "category_id");
            product.name = JsonUtils.getString(json, "name");
            product.minLength = JsonUtils.getDouble(json, "min_length");
            product.maxLength = JsonUtils.getDouble(json, "max_length");
            product.minWidth = JsonUtils.getDouble(json, "min_width");
            product.maxWidth = JsonUtils.getDouble(json, "max_width");
            product.fixedLength = JsonUtils.getDouble(json, "fixed_length");
            product.fixedWidth = JsonUtils.getDouble(json, "fixed_width");
            JsonUtils.getInt(json, "count");
            product.type = JsonUtils.getInt(json, "type");
            JsonUtils.getInt(json, "count_type");
            JsonUtils.getFloat(json, "weight");
            product.price = JsonUtils.getFloat(json, "price");
            product.description = JsonUtils.getString(json, "description");
            product.appDescription = JsonUtils.getString(json, "app_description");
            JsonUtils.getLong(json, "create_date");
            JsonUtils.getLong(json, "update_date");
            product.status = JsonUtils.getInt(json, "status");
            JsonUtils.getInt(json, "order");
            JsonUtils.getInt(json, "side");
            product.edition = JsonUtils.getBoolean(json, "edition");
            product.imagePath = JsonUtils.getString(json, "image_path");
            product.templatePath = JsonUtils.getString(json, "template_file_path");
            JsonUtils.getBoolean(json, "dpi_check");
            JsonUtils.getInt(json, "dpi_tolerance");
            product.showSize = JsonUtils.getBoolean(json, "show_size");
            JsonUtils.getBoolean(json, "re_submit");
            product.checkOrderSize = JsonUtils.getBoolean(json, "check_order_size");
            product.sizeType = JsonUtils.getInt(json, "size_type");
            product.notShowSize = JsonUtils.getBoolean(json, "not_show_size");
            JsonUtils.getInt(json, "dpi_resolution");
            product.baseWidth = JsonUtils.getFloat(json, "base_width");
            product.baseHeight = JsonUtils.getFloat(json, "base_height");
            product.setBaseDimension = JsonUtils.getBoolean(json, "set_base_dimension");
            JsonUtils.getInt(json, "lp");
            product.depositPercent = JsonUtils.getFloat(json, "deposit_percent");
            JsonUtils.getBoolean(json, "color_mode_validation");
            product.bestLat = JsonUtils.getBoolean(json, "best_lat");
            product.unit = JsonUtils.getString(json, "unit");
            product.isPrivate = JsonUtils.getBoolean(json, "private");

            if (json.has("files")) {
                try {
                    product.files = ProductFileRequirement.listFromJson(json.getJSONArray("files"));
                } catch (Exception ignore) {
                }
            }

            if (json.has("sizes")) {
                try {
                    product.sizes = ProductItem.parseList(json.getJSONArray("sizes"));
                } catch (Exception ignore) {
                }
            }

            if (json.has("galleries")) {
                try {
                    product.galleries = GalleryCategory.listFromJson(json.getJSONArray("galleries"));
                } catch (Exception ignore) {
                }
            }

            if (json.has("counts")) {
                try {
                    product.counts = ProductPrice.fromJsonArray(json.getJSONArray("counts"));
                } catch (Exception ignore) {
                }
            }

            // Options arrive as an object whose keys each map to an array. If a later key fails,
            // for example with an empty array, where getJSONObject(0) throws, the groups already
            // added are kept and the rest are lost.
            if (json.has("options")) {
                try {
                    JSONObject optionsObj = json.getJSONObject("options");
                    product.options = new ArrayList<>();

                    Iterator<String> keys = optionsObj.keys();
                    while (keys.hasNext()) {
                        String currentKey = keys.next();
                        JSONArray arr = optionsObj.getJSONArray(currentKey);
                        // The first entry describes the group, the whole array holds its prices
                        ProductOptionGroup group = ProductOptionGroup.fromJson(arr.getJSONObject(0));
                        group.prices = ProductOptionPrice.fromJsonArray(arr);
                        product.options.add(group);
                    }
                } catch (Exception ignore) {
                }
            }

            return product;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * The response is handled in the inner onResult(String), which always ends by calling the
     * caller's onResult(ApiResponse). When success is true but fromJson fails, result is null
     * while success stays true, so callers should check result as well.
     */
    public static void fetchProduct(int productId, final Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_PRODUCT_URL;
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {
                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(response);
                    apiResponse.success = json.getBoolean("success");
                    if (apiResponse.success) {
                        apiResponse.result = Product.fromJson(json.getJSONObject("result"));
                    } else {
                        // The server's error text arrives as an array of strings, copied one by
                        // one into messages.
                        JSONArray messages = json.getJSONArray("message");
                        for (int i = 0, l = messages.length(); i < l; i++) {
                            String message = messages.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure, including a missing success key or a body that is not
                    // JSON, is reported as a failed response carrying the exception message.
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);
            }

            @Override
            public void onResult(ApiResponse apiResponse) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        params.put("product_id", String.valueOf(productId));
        User currentUser = User.getCurrentUser(context);

        // The token is sent only when a user is logged in; anonymous requests go out with company
        // and product id alone.
        if (currentUser != null) {
            params.put("token", currentUser.token);
        }

        client.postFormAsync(uploadCallback, url, params, false);
    }

    /**
     * With sizeType 1 and no base dimension the price is per area. For example, price 10, w 2, h 3
     * and scale 1 give 60.
     */
    public double calculateBasePrice(double w, double h) {
        // 2: fixed price, 1: priced by dimension
        if (sizeType == 2) {
            return price;
        }
        if (sizeType == 1) {
            if (setBaseDimension) {
                return price * calculateUnits(w, h);
            } else {
                return price * w * h * scale;
            }
        }
        return 0;
    }

    public double calculateTotalPrice(double w, double h, int countId, int count, double scale,
                                      Context context) {
        // The scale must be stored before any base price is computed, because calculateBasePrice
        // reads the field rather than the argument. The result of the next call is discarded;
        // calculateCountPrice computes the base price again.
        this.scale = scale;
        calculateBasePrice(w, h);
        double productPrice = calculateCountPrice(countId, w, h, count);
        // Unlike calculateCountPrice, these lines require counts and its first prices list to be
        // non-empty, or they throw. For countType 2 the first tier's count is passed to option
        // pricing; otherwise 1 is passed.
        int selectedCount = counts.get(0).countType == 2 ? counts.get(0).prices.get(0).count : 1;
        // For countType 1 the raw countId is used as the unit count, so resolveCount's tier
        // round-up is not applied here.
        int numberOfUnit = counts.get(0).countType == 1 ? countId : resolveCount(countId);
        double priceOption = 0.0;
        if (options != null && options.size() > 0) {
            for (ProductOptionGroup option : options) {
                if (option.prices == null || option.prices.size() <= 0) {
                    continue;
                }
                for (ProductOptionPrice optionPrice : option.prices) {
                    if (optionPrice.selected) {
                        List<String> values = null;
                        if (optionPrice.optionGroupType == 8) {
                            values = (List<String>) optionPrice.value;
                        }
                        // Only selected prices add to the total, each scaled by the quantity that
                        // updateOptionCount stored.
                        priceOption += optionPrice.calculatePrice(productPrice, selectedCount, numberOfUnit, count)
                                * optionPrice.getQuantity();
                    }
                }
            }
        }

        return roundPrice(context, productPrice + priceOption);
    }

    /**
     * Returns 0 for missing counts or an unknown countType. For countType 0, count 2, countId 100,
     * base 5 and first price 0.1 give 2·100·5·0.1 = 100.
     */
    public double calculateCountPrice(final int countId, double w, double h, int count) {
        double priceCount = 0.0;
        if (counts == null || counts.size() == 0) {
            return priceCount;
        }
        double basePrice = calculateBasePrice(w, h);
        if (counts.get(0).countType == 0) {
            priceCount = count * countId * basePrice * counts.get(0).prices.get(0).price;
        } else if (counts.get(0).countType == 2) {
            // Count chosen by id from the list
            for (ProductCountItem price : counts.get(0).prices) {
                if (price.id == countId) {
                    priceCount = basePrice * price.count * price.price * count;
                    break;
                }
            }
        } else if (counts.get(0).countType == 1) {
            // First tier whose count covers the requested count, else the last tier
            boolean found = false;
            // With tiers of 100, 500 and 1000 priced 0.2, 0.15 and 0.1, a countId of 300 matches
            // the 500 tier and is charged at 0.15, while 2000 matches none and falls to the last
            // tier's 0.1 below.
            for (ProductCountItem price : counts.get(0).prices) {
                if (countId <= price.count) {
                    priceCount = basePrice * countId * price.price * count;
                    found = true;
                    break;
                }
            }

            if (!found) {
                int lastItemIndex = counts.get(0).prices.size();
                priceCount = basePrice * countId * counts.get(0).prices.get(lastItemIndex - 1).price * count;
            }
        }
        return priceCount;
    }

    /**
     * Turns countId into the number of units the count represents. It returns 0 for missing
     * counts, an unknown countType, or a type 2 id that matches no entry.
     */
    public int resolveCount(int countId) {
        int numberOfUnit = 0;
        if (counts == null || counts.size() == 0) {
            return numberOfUnit;
        }

        switch (counts.get(0).countType) {
            case 2:
                for (ProductCountItem price : counts.get(0).prices) {
                    if (price.id == countId) {
                        numberOfUnit = price.count;
                        break;
                    }
                }
                break;
            // Rounds up to the first tier that covers countId. With tiers of 100 and 500, a
            // countId of 300 gives 500 and 700 gives 700, because no tier covers it and countId is
            // kept.
            case 1:
                numberOfUnit = countId;
                for (ProductCountItem price : counts.get(0).prices) {
                    if (price.count >= countId) {
                        numberOfUnit = price.count;
                        break;
                    }
                }
                break;
            case 0:
                numberOfUnit = countId;
                break;
        }

        return numberOfUnit;
    }

    /**
     * Rounds to the company's step, then to a whole number. With a step of 500, a price of 12340
     * gives 24.68 steps, rounded to 25, which is 12500. Without a company or with a step of 0, it
     * only rounds to the nearest integer.
     */
    public static double roundPrice(Context context, double price) {
        double totalPrice = price;
        Company company = Company.loadCompany(context);
        if (company != null && company.settingRoundAmount != 0.0) {
            totalPrice = (Math.round(totalPrice / company.settingRoundAmount) * company.settingRoundAmount);
        }
        long round = Math.round(totalPrice);
        return round;
    }

    public void updateOptionCount(int optionId, int count) {
        if (options == null || options.size() == 0)
            return;

        // The loop does not stop at the first match, so every price with this id in any group gets
        // the new quantity.
        for (ProductOptionGroup optionGroup : options) {
            for (int j = 0; j < optionGroup.prices.size(); j++) {
                if (optionGroup.prices.get(j).id == optionId) {
                    optionGroup.prices.get(j).setQuantity(count);
                }
            }
        }
    }

    /**
     * Attaches the file to the first requirement with this id; an unknown id is silently ignored.
     * validateFiles later checks these attachments.
     */
    public void setFileUpload(int fileRequirementId, UploadedFile uploadedFile) {
        if (files == null || files.size() == 0)
            return;

        for (int i = 0, len = files.size(); i < len; i++) {
            if (files.get(i).id == fileRequirementId) {
                files.get(i).file = uploadedFile;
                return;
            }
        }
    }

    /**
     * Stops after the first price whose id matches, searching groups in order. The value is
     * cleared first so a deselected price keeps no stale value.
     */
    public void selectOption(int optionId, boolean selected, Object value) {
        if (options == null || options.size() == 0)
            return;

        for (int i = 0, len = options.size(); i < len; i++) {
            if (options.get(i).prices == null || options.get(i).prices.size() == 0)
                continue;

            boolean isSelected = false;
            for (int j = 0, l = options.get(i).prices.size(); j < l; j++) {
                if (options.get(i).prices.get(j).id == optionId) {
                    options.get(i).prices.get(j).selected = selected;
                    options.get(i).prices.get(j).value = null;
                    if (selected)
                        options.get(i).prices.get(j).value = value;

                    // Single-choice groups: clear the other prices
                    if (options.get(i).type == 2 ||
                            options.get(i).type == 3) {
                        for (int k = 0; k < l; k++) {
                            if (options.get(i).prices.get(k).id != optionId) {
                                options.get(i).prices.get(k).value = null;
                                options.get(i).prices.get(k).selected = false;
                            }
                        }
                    }

                    isSelected = true;
                    break;
                }
            }

            if (isSelected)
                break;
        }
    }

    /**
     * Stops at the first required file that is missing and shows one toast naming it, so the user
     * sees one problem at a time.
     */
    public boolean validateFiles(Context context) {
        if (files == null || files.size() == 0)
            return true;

        for (ProductFileRequirement fileRequirement : files) {
            if (fileRequirement.isRequired && fileRequirement.file == null) {
                String error = String.format(context.getString(R.string.error_submit_order_validation), fileRequirement.name);
                UiHelper.showToast(context, error);
                return false;
            }
        }

        return true;
    }

    public boolean validateOptions(Context context) {
        if (options == null || options.size() == 0)
            return true;

        for (ProductOptionGroup optionGroup : options) {
            if (!optionGroup.required)
                continue;

            // A required group with no prices fails validation without showing any message.
            if (optionGroup.prices == null || optionGroup.prices.size() == 0)
                return false;

            boolean isSelected = false;
            for (ProductOptionPrice optionPrice : optionGroup.prices) {
                if (optionPrice.selected) {
                    isSelected = true;
                    break;
                }
            }

            if (!isSelected) {
                String error = String.format(context.getString(R.string.error_submit_order_validation), optionGroup.name);
                UiHelper.showToast(context, error);
                return false;
            }
        }

        return true;
    }

    /**
     * Counts base tiles needed to cover w by h. It tries both orientations and keeps the smaller.
     * For base 50 by 30 and size 120 by 70, the first gives 3·3 = 9, the rotated one gives 2·4 =
     * 8, so the result is 8.
     */
    public double calculateUnits(double w, double h) {
        if (!setBaseDimension)
            return 1.0;
        if (bestLat) {
            return calculateMinUnits(w, h);
        } else {
            double d0 = Math.ceil((float) w / baseWidth);
            double d1 = Math.ceil((float) h / baseHeight);
            double u0 = d0 * d1;
            double u1 = Math.ceil(h / baseWidth) * Math.ceil(w / baseHeight);
            return Math.min(u0, u1);
        }
    }

    /**
     * Runs the packing count for both orientations of the piece. For base 50 by 30 and size 120 by
     * 70, it returns the smaller of 8 and 6, which is 6.
     */
    public double calculateMinUnits(double w, double h) {
        double u0 = calculateRemainderUnits(w, h);
        double u1 = calculateRemainderUnits(h, w);
        return Math.min(u0, u1);
    }

    /**
     * Starts from the full grid of d0 by d1 tiles, then subtracts rotated tiles that fit into the
     * leftover lengths t0 and t1. For base 50 by 30 and size 70 by 120, the grid is 2 by 4, giving
     * 8, and t0 = 100 % 70 = 30. floor(4·30/50) = 2 times floor(30/30) = 1 removes 2, and t1 = 0
     * removes none, which gives 6.
     */
    public double calculateRemainderUnits(double w, double h) {
        double u = 0;
        double d0 = Math.ceil(w / baseWidth * 1.0d);
        double d1 = Math.ceil(h / baseHeight * 1.0d);
        u = d1 * d0;
        double t0 = 0;
        if (baseWidth * d0 > w) {
            t0 = baseWidth * d0 % w;
        }

        double t1 = 0;
        if (baseHeight * d1 > h) {
            t1 = baseHeight * d1 % h;
        }

        double ru0 = Math.floor(d1 * baseHeight / baseWidth);
        double ru1 = Math.floor(t0 / baseHeight);
        u -= (ru0 * ru1);

        ru0 = Math.floor(d0 * baseWidth / baseHeight);
        ru1 = Math.floor(t1 / baseWidth);
        u -= (ru0 * ru1);

        return u;
    }
}
