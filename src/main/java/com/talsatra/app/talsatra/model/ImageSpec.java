/*
 * Builds an image spec from a JSON object: a target string, a JPG flag, and an optional width and
 * height. The getters only return what fromJson stored.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONObject;

public class ImageSpec {

    private String target;
    private boolean jpg;
    private double width;
    private double height;

    public double getHeight() {
        return height;
    }

    public String getTarget() {
        return target;
    }

    public double getWidth() {
        return width;
    }

    public boolean isJpg() {
        return jpg;
    }

    /**
     * Returns null if reading target or jpg throws. Problems inside the dimensions block do not
     * reach this outer catch.
     */
    public static ImageSpec fromJson(JSONObject source) {
        try {
            ImageSpec dto = new ImageSpec();
            dto.target = JsonUtils.getString(source, "target");
            dto.jpg = JsonUtils.getBoolean(source, "jpg");
            // Dimensions are optional. If the key is absent or its reads throw, width and height
            // stay 0.0 and the spec is still returned.
            if (source.has("dimensions"))
                try {
                    JSONObject dim = source.getJSONObject("dimensions");
                    // Incoming values are divided by 100, so a width of 250 is stored as 2.5.
                    dto.width = JsonUtils.getDouble(dim, "width") / 100;
                    dto.height = JsonUtils.getDouble(dim, "height") / 100;
                } catch (Exception exInner) {}
            return dto;
        } catch (Exception ex) {
            return null;
        }
    }
}
