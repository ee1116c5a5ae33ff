/*
 * Parses an upload response object into an UploadedFile, keeping only the server path. fileId and
 * optionId are declared, but fromJson leaves them at 0.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import org.json.JSONObject;

public class UploadedFile extends BaseModel {

    public String path;
    public int fileId;
    public int optionId;

    /**
     * Because every key is still read, a throw from any of those reads makes this return null,
     * even though only "path" ends up in the object.
     */
    public static UploadedFile fromJson(JSONObject source) {
        try {
            UploadedFile obj = new UploadedFile();
            // Only the path is stored; the other fields are read and discarded.
            JsonUtils.getInt(source, "name");
            JsonUtils.getString(source, "type");
            JsonUtils.getString(source, "tempName");
            JsonUtils.getInt(source, "error");
            JsonUtils.getDouble(source, "size");
            JsonUtils.getString(source, "fileName");
            JsonUtils.getString(source, "realFileName");
            JsonUtils.getString(source, "extension");
            obj.path = JsonUtils.getString(source, "path");
            JsonUtils.getInt(source, "file_id");
            JsonUtils.getInt(source, "option_id");
            return obj;
        } catch (Exception ex) {
            return null;
        }
    }
}
