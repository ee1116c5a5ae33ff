/*
 * Parses the gallery images attached to a factor item, keeping the image path, image name and
 * gallery name. FactorItem.fromJson calls fromJsonArray, which calls fromJson for each entry.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductGallery extends BaseModel {
    public String imagePath;
    public String imageName;
    public String galleryName;

    /**
     * Only the three string fields are kept; an exception while reading any key returns null.
     */
    public static ProductGallery fromJson(JSONObject jsonObject) {
        try {
            ProductGallery object = new ProductGallery();
            JsonUtils.getInt(jsonObject, "id");
            JsonUtils.getInt(jsonObject, "factor_item_id");
            JsonUtils.getInt(jsonObject, "gallery_id");
            JsonUtils.getInt(jsonObject, "company_id");
            JsonUtils.getInt(jsonObject, "product_gallery_id");
            object.imagePath = JsonUtils.getString(jsonObject, "gallery_image_path");
            object.imageName = JsonUtils.getString(jsonObject, "gallery_image_name");
            object.galleryName = JsonUtils.getString(jsonObject, "product_gallery_name");
            return object;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null if reading the array fails, so FactorItem.galleries ends up null whether this
     * returns null or throws.
     */
    public static List<ProductGallery> fromJsonArray(JSONArray jsonArray) {
        try {
            ProductGallery object;
            List<ProductGallery> list = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                object = fromJson(jsonArray.getJSONObject(i));
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }
}
