/*
 * Maps a gallery category, including its nested list of gallery images, from the server's JSON and
 * offers a filtered view of those images. listFromJson walks a JSON array through fromJson and
 * drops entries that fail to parse. getNonEmptyGalleries later reads the galleries list that
 * fromJson filled.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryCategory extends BaseModel {

    public int id;
    public int galleryCategoryId;
    public String name;
    /**
     * Read from the require key.
     */
    public boolean required;
    public boolean multi;
    /**
     * Stays null when the JSON had no galleries key. Becomes an empty list when that key was
     * present but could not be parsed.
     */
    public List<GalleryImage> galleries;

    /**
     * Returns null if reading any field throws. Only some of the keys it reads are kept on the
     * object.
     */
    public static GalleryCategory fromJson(JSONObject jsonObj) {

        try {
            GalleryCategory item = new GalleryCategory();
            item.id                                 = JsonUtils.getInt(jsonObj, "id");
            int companyId                           = JsonUtils.getInt(jsonObj, "company_id");
            item.galleryCategoryId                  = JsonUtils.getInt(jsonObj, "gallery_category_id");
            int productId                           = JsonUtils.getInt(jsonObj, "product_id");

            item.name                               = JsonUtils.getString(jsonObj, "name");

            item.required                          = JsonUtils.getBoolean(jsonObj, "require");
            int status                              = JsonUtils.getInt(jsonObj, "status");

            item.multi                              = JsonUtils.getBoolean(jsonObj, "multi");

            // The inner try stops one bad galleries array from discarding the whole category. This
            // category's own id is passed to GalleryImage.fromJsonArray along with the array.
            if (jsonObj.has("galleries")){
                try {
                    item.galleries = GalleryImage.fromJsonArray(jsonObj.getJSONArray("galleries"), item.id);
                }catch (Exception e){
                    item.galleries = new ArrayList<>();
                }
            }

            return item;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Entries for which fromJson returns null are skipped; for example, three objects with one
     * unreadable give a list of two. A null array or a non-object element throws and makes the
     * whole result null.
     */
    public static List<GalleryCategory> listFromJson(JSONArray jsonArray) {
        try {

            List<GalleryCategory> data = new ArrayList<>();

            int mCount = jsonArray.length();
            for (int i = 0; i < mCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GalleryCategory post = GalleryCategory.fromJson(jsonObject);
                if (post != null)
                    data.add(post);
            }

            return data;
        } catch (Exception ex) {

            return null;
        }
    }

    public int getGalleryCategoryId() {
        return galleryCategoryId;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps only images whose sizes list is non-empty, in their original order. galleries must be
     * non-null, so the category must come from JSON that had a galleries key.
     */
    public List<GalleryImage> getNonEmptyGalleries() {

        List<GalleryImage> items = new ArrayList<>();

        for (int i = 0; i < galleries.size(); i++) {
            if (galleries.get(i).sizes.size() > 0)
                items.add(galleries.get(i));
        }

        return items;
    }
}
