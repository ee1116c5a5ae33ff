/*
 * Describes one stored size of a gallery image, built from JSON during GalleryImage parsing or
 * rebuilt from a Parcel. fromJsonArray walks the array, calls the private fromJson for each object
 * and keeps only the entries that parse.
 */
package com.talsatra.app.talsatra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class GallerySize implements Parcelable, Serializable {

    public int id;
    public int galleryId;
    public double width;
    public double height;
    public int imageId;
    public boolean visible;
    public boolean original;
    public boolean thumbnail;

    public GallerySize() {

    }

    /**
     * Mirrors writeToParcel field for field. imageId and visible are not in the parcel, so a
     * rebuilt copy has them at 0 and false.
     */
    protected GallerySize(Parcel in) {
        id = in.readInt();
        galleryId = in.readInt();
        width = in.readDouble();
        height = in.readDouble();
        original = in.readByte() != 0;
        thumbnail = in.readByte() != 0;
    }

    /**
     * Width and height arrive scaled by 100, so a JSON width of 1920 becomes 19.2. imageId is set
     * from the companyId argument, not from the JSON. Any parse error returns null.
     */
    private static GallerySize fromJson(JSONObject json, int companyId) {

        try {
            GallerySize image = new GallerySize();
            image.id = JsonUtils.getInt(json, "id");
            image.galleryId = JsonUtils.getInt(json, "gallery_id");
            image.width = JsonUtils.getDouble(json, "width") / 100D;
            image.height = JsonUtils.getDouble(json, "height") / 100D;
            image.imageId = companyId;
            return image;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Entries that fail to parse are dropped. An exception while reading the array itself, such as
     * a non-object element, returns null for the whole list.
     */
    public static List<GallerySize> fromJsonArray(JSONArray json, int companyId) {
        try {
            List<GallerySize> sizes = new ArrayList<>();

            int j = json.length();
            for (int i = 0; i < j; i++) {
                GallerySize ga = GallerySize.fromJson(json.getJSONObject(i), companyId);
                if(ga!=null) {
                    sizes.add(ga);
                }
            }
            return sizes;
        } catch (Exception e) {

        }

        return null;
    }



    public void setHeight(double height) {
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(galleryId);
        dest.writeDouble(width);
        dest.writeDouble(height);
        // Booleans go out as single bytes, 1 for true and 0 for false, and are read back as true
        // when nonzero.
        dest.writeByte((byte) (original ? 1 : 0));
        dest.writeByte((byte) (thumbnail ? 1 : 0));
    }

    public static final Creator<GallerySize> CREATOR = new Creator<GallerySize>() {
        @Override
        public GallerySize createFromParcel(Parcel in) {
            return new GallerySize(in);
        }

        @Override
        public GallerySize[] newArray(int size) {
            return new GallerySize[size];
        }
    };

}
