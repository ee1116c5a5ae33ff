/*
 * Holds one gallery image's record and moves it three ways: parsed from a server JSON object,
 * rebuilt from an Android Parcel, or fetched as a list for a category. fetchByCategory posts the
 * company and category ids and parses the reply through fromJsonArray and fromJson. It then hands
 * the callback an ApiResponse whose result is the image list or whose messages explain the
 * failure. Each image owns a list of GallerySize entries that are parsed and parcelled along with
 * it. The Parcel constructor and writeToParcel must keep the same field order, since the stream
 * carries no field names.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

public class GalleryImage extends BaseModel implements Serializable, Parcelable {

    public int id;
    public int companyId;
    public String realName;
    public String fileName;
    public int status;
    public int creationDate;
    public String mimeType;
    public String extension;
    public String path;
    public int order;

    /**
     * Starts empty, so an image parsed from JSON without a "sizes" key still has a usable list.
     */
    public List<GallerySize> sizes = new ArrayList<>();

    /**
     * Not read from JSON; it only travels through the parcel.
     */
    public String note;

    public GalleryImage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected GalleryImage(Parcel in) {
        id = in.readInt();
        companyId = in.readInt();
        realName = in.readString();
        fileName = in.readString();
        status = in.readInt();
        creationDate = in.readInt();
        mimeType = in.readString();
        extension = in.readString();
        path = in.readString();
        order = in.readInt();
        note = in.readString();
        sizes = new ArrayList<>();
        in.readList(sizes, GallerySize.class.getClassLoader());
    }


    /**
     * The image's own companyId comes from the JSON "company_id" key; the companyId argument is
     * only passed on to each GallerySize. Any exception outside the sizes block returns null
     * instead of a partial image.
     */
    public static GalleryImage fromJson(JSONObject json, int companyId) {
        try {
            GalleryImage image = new GalleryImage();
            image.id = JsonUtils.getInt(json, "id");
            image.companyId = JsonUtils.getInt(json, "company_id");
            image.realName = JsonUtils.getString(json, "real_name");
            image.fileName = JsonUtils.getString(json, "file_name");
            image.status = JsonUtils.getInt(json, "status");
            image.creationDate = JsonUtils.getInt(json, "creation_date");
            image.mimeType = JsonUtils.getString(json, "mime_type");
            image.extension = JsonUtils.getString(json, "extension");
            image.path = JsonUtils.getString(json, "path");
            image.order = JsonUtils.getInt(json, "order");

            if(json.has("sizes")){
                // If "sizes" is not an array, the image keeps an empty list instead of being
                // discarded as a whole.
                try{

                    image.sizes = GallerySize.fromJsonArray(json.getJSONArray("sizes"), companyId);
                }catch (Exception e){
                    image.sizes = new ArrayList<>();
                }

            }

            return image;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Entries that parse to null are skipped. An exception while reading the array itself, such as
     * a non-object element, makes the whole result null.
     */
    public static List<GalleryImage> fromJsonArray(JSONArray json, int companyId) {
        try {
            List<GalleryImage> images = new ArrayList<>();

            int j = json.length();
            for (int i = 0; i < j; i++) {

                JSONObject jsonObject = json.getJSONObject(i);

                GalleryImage image = GalleryImage.fromJson(jsonObject, companyId);
                if(image!=null){

                    images.add(image);

                }
            }

            return images;
        } catch (Exception e) {

        }

        return null;
    }


    /**
     * The parsed reply reaches the caller only through callback.onResult(ApiResponse); the String
     * overload below does the parsing and then makes that call.
     */
    public static void fetchByCategory(int categoryId, Context context, final UploadCallback callback) {

        ApiClient api = new ApiClient(context);

        String url = Endpoints.GET_GALLERY_IMAGES_URL;
        UploadCallback cb = new UploadCallback() {

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                try {
                    JSONObject json = new JSONObject(data);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        // Sizes are parsed with companyId 0, so every GallerySize from this
                        // request gets imageId 0.
                        response.result = fromJsonArray(json.getJSONArray("result"), 0);
                    } else {
                        // On failure, the server's "message" array is copied entry by entry into
                        // response.messages.
                        JSONArray ar = json.getJSONArray("message");
                        for (int i = 0, j = ar.length(); i < j; i++) {
                            String message = ar.getString(i);
                            response.messages.add(message);
                        }
                    }

                } catch (Exception e) {
                    // A malformed reply or a missing key becomes a failed response carrying the
                    // exception text, so the callback is still called.
                    response.success = false;
                    response.messages.add(e.getMessage());
                }

                callback.onResult(response);

            }

            // Left empty because this request's reply arrives through the String overload above.
            @Override
            public void onResult(ApiResponse response) {

            }
        };

        ContentValues data = new ContentValues();
        data.put("company_id", Company.loadCompanyId(context));
        data.put("category_id", String.valueOf(categoryId));

        api.postFormAsync(cb, url,data, false);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeInt(companyId);
        dest.writeString(realName);
        dest.writeString(fileName);
        dest.writeInt(status);
        dest.writeInt(creationDate);
        dest.writeString(mimeType);
        dest.writeString(extension);
        dest.writeString(path);
        dest.writeInt(order);
        dest.writeString(note);
        dest.writeList(sizes);
    }


    public static final Parcelable.Creator<GalleryImage> CREATOR = new Parcelable.Creator<GalleryImage>() {
        @Override
        public GalleryImage createFromParcel(Parcel in) {
            return new GalleryImage(in);
        }

        @Override
        public GalleryImage[] newArray(int size) {
            return new GalleryImage[size];
        }
    };

}
