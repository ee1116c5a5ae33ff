/*
 * Describes a file that a product order needs, along with its allowed formats, and sends files,
 * option values and removals to the server. fromJson and listFromJson map requirement entries from
 * JSON. getFormats parses the format field as a JSON array, and getValidFormatsText builds a label
 * from it. The four network methods share one pattern: each builds a form with the company id, its
 * request fields and the user's token when signed in, posts it asynchronously, and parses the
 * reply in a wrapper callback. That callback's String overload produces the ApiResponse passed to
 * the caller. The upload replies carry an UploadedFile, while submitTarget only reports success.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductFileRequirement extends BaseModel{

    public int id;
    public String name;
    /**
     * JSON array text listing the allowed formats, read back by getFormats.
     */
    public String format;
    public boolean isRequired;
    public boolean fileMatching;

    /**
     * Not filled by fromJson.
     */
    public UploadedFile file;

    /**
     * Any exception while reading yields null. The is_required and file_matching keys feed the two
     * flags.
     */
    public static ProductFileRequirement fromJson(JSONObject jsonObject){
        try{

            ProductFileRequirement item                  = new ProductFileRequirement();
            item.id                                     = JsonUtils.getInt(jsonObject, "id");

            int productTypeId                           = JsonUtils.getInt(jsonObject, "product_type_id");
            int productId                               = JsonUtils.getInt(jsonObject, "product_id");

            item.name                                   = JsonUtils.getString(jsonObject, "name");

            int companyId                               = JsonUtils.getInt(jsonObject, "company_id");
            item.format                                 = JsonUtils.getString(jsonObject, "format");
            item.isRequired                             = JsonUtils.getBoolean(jsonObject, "is_required");
            item.fileMatching                           = JsonUtils.getBoolean(jsonObject, "file_matching");

            return item;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Skips entries that fail in fromJson. A null array or a non-object element makes the whole
     * result null.
     */
    public static List<ProductFileRequirement> listFromJson(JSONArray jsonArray){
        try {

            List<ProductFileRequirement> data = new ArrayList<>();

            int mCount = jsonArray.length();
            for (int i = 0; i < mCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductFileRequirement post = ProductFileRequirement.fromJson(jsonObject);
                if (post != null)
                    data.add(post);
            }

            return data;
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Sends a file for validation against the product and the given width and height. uploadInfo
     * may be null, and then a null name and a null file are passed on to postFileAsync.
     */
    public static void uploadFile(int productId, int productTypeId, double width, double height, UploadInfo uploadInfo, Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.VALIDATE_FILE_URL;

        UploadCallback callbackJson = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

            }

            @Override
            public void onResult(String responseString) {

                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    apiResponse.success = jsonObject.getBoolean("success");
                    if (apiResponse.success){

                        // On success, the nested file_upload_result object becomes an
                        // UploadedFile. The file_id next to it in result is then copied onto that
                        // object.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("result");

                        JSONObject jsonObject3 = jsonObject2.getJSONObject("file_upload_result");

                        UploadedFile item = UploadedFile.fromJson(jsonObject3);

                        item.fileId = JsonUtils.getInt(jsonObject2, "file_id");

                        apiResponse.result = item;

                    }else{
                        // On failure, the server's messages are copied in order.
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }

                }
                catch (Exception ex){
                    // Parse errors, missing keys and any exception while building the UploadedFile
                    // all end here as a failed response carrying the exception text.
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);

            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        contentForm.put("product_id", String.valueOf(productId));
        // The productTypeId argument is sent in the file_id field.
        contentForm.put("file_id", String.valueOf(productTypeId));
        // Doubles are sent in Java's text form, so a width of 21.0 goes out as 21.0.
        contentForm.put("width", String.valueOf(width));
        contentForm.put("height", String.valueOf(height));


        User user = User.getCurrentUser(context);
        if (user != null)
            contentForm.put("token", user.token);

        // postFileAsync receives the file's name and data separately from the form fields.
        apiClient.postFileAsync(callbackJson, url, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, contentForm);
    }

    /**
     * Uploads a file for one product option to the option upload endpoint.
     */
    public static void uploadOptionFile(int productId, final int optionId, UploadInfo uploadInfo, Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.UPLOAD_FILE_OPTION_URL;

        UploadCallback callbackJson = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

            }

            @Override
            public void onResult(String responseString) {

                ApiResponse apiResponse = new ApiResponse();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    apiResponse.success = jsonObject.getBoolean("success");
                    // status carries optionId back so the caller can tell which option answered.
                    // It is set only after the success flag parses, so on a malformed reply this
                    // code leaves it unset.
                    apiResponse.status = optionId;

                    if (apiResponse.success){

                        JSONObject jsonObject2 = jsonObject.getJSONObject("result");

                        JSONObject jsonObject3 = jsonObject2.getJSONObject("file_upload_result");

                        UploadedFile item = UploadedFile.fromJson(jsonObject3);

                        // The option_id from the result object is copied onto the parsed file.
                        item.optionId = JsonUtils.getInt(jsonObject2, "option_id");

                        apiResponse.result = item;

                    }else{
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }

                }
                catch (Exception ex){
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);

            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        contentForm.put("product_id", String.valueOf(productId));
        contentForm.put("option_id", String.valueOf(optionId));


        User user = User.getCurrentUser(context);
        if (user != null)
            contentForm.put("token", user.token);

        apiClient.postFileAsync(callbackJson, url, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, contentForm);
    }

    /**
     * Posts to the same option upload endpoint as uploadOptionFile and parses the reply the same
     * way. It also echoes value back to the caller in note.
     */
    public static void submitOptionValue(int productId, final int optionId, final String value, final UploadInfo uploadInfo, Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.UPLOAD_FILE_OPTION_URL;

        UploadCallback callbackJson = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

            }

            @Override
            public void onResult(String responseString) {

                ApiResponse apiResponse = new ApiResponse();
                // Set before the try, unlike in uploadOptionFile, so optionId and value reach the
                // caller even when the reply fails to parse.
                apiResponse.status = optionId;
                apiResponse.note = value;

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    apiResponse.success = jsonObject.getBoolean("success");
                    if (apiResponse.success){

                        JSONObject jsonObject2 = jsonObject.getJSONObject("result");

                        JSONObject jsonObject3 = jsonObject2.getJSONObject("file_upload_result");

                        UploadedFile item = UploadedFile.fromJson(jsonObject3);

                        item.optionId = JsonUtils.getInt(jsonObject2, "option_id");

                        apiResponse.result = item;

                    }else{
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }

                }
                catch (Exception ex){
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);

            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        contentForm.put("product_id", String.valueOf(productId));
        contentForm.put("option_id", String.valueOf(optionId));


        User user = User.getCurrentUser(context);
        if (user != null)
            contentForm.put("token", user.token);

        apiClient.postFileAsync(callbackJson, url, uploadInfo != null ? uploadInfo.name : null, uploadInfo != null ? uploadInfo.file : null, contentForm);
    }

    /**
     * Posts target to the remove option endpoint. The reply only signals success, so on success
     * result is just true.
     */
    public static void submitTarget(int optionId, final int status, final String filename, final String target, Context context, final UploadCallback callback){

        ApiClient apiClient = new ApiClient(context);

        String url = Endpoints.REMOVE_FILE_OPTION_URL;

        UploadCallback callbackJson = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

            }

            @Override
            public void onResult(String responseString) {

                ApiResponse apiResponse = new ApiResponse();

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    apiResponse.success = jsonObject.getBoolean("success");
                    // status and filename are echoed back so the caller can match this reply to
                    // the item it removed. They are set only after the success flag parses.
                    apiResponse.status = status;
                    apiResponse.note = filename;

                    if (apiResponse.success){

                        apiResponse.result = true;

                    }else{
                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        int mCount = jsonArray.length();
                        for (int i = 0; i < mCount; i++) {
                            final String message = jsonArray.getString(i);
                            apiResponse.messages.add(message);
                        }
                    }

                }
                catch (Exception ex){
                    apiResponse.success = false;
                    apiResponse.messages.add(ex.getMessage());
                }

                callback.onResult(apiResponse);

            }
        };

        ContentValues contentForm = new ContentValues();

        contentForm.put("company_id", Company.loadCompanyId(context));

        contentForm.put("target", String.valueOf(target));
        User user = User.getCurrentUser(context);
        if (user != null)
            contentForm.put("token", user.token);

        apiClient.postFormAsync(callbackJson, url, contentForm, false);
    }

    /**
     * Builds a label followed by the formats joined with a comma and a space; for example, formats
     * pdf and jpg give the label, a colon, then pdf, jpg. If getFormats returns null the result is
     * an empty string, while an empty array gives the label with nothing after it.
     */
    public String getValidFormatsText(Context context){

        List<String> items = getFormats();

        if (items == null)
            return "";

        String result = String.format("%s : ", context.getString(R.string.valid_formats));

        int mCount = items.size();
        for (int i = 0; i < mCount; i++) {
            // The last format gets no trailing separator
            String item = i + 1 == mCount ? items.get(i) : String.format("%s, ", items.get(i));

            result += item;
        }

        return result;
    }

    /**
     * Returns null rather than an empty list when format is null, empty or not a JSON array. A
     * valid array keeps its order.
     */
    public List<String> getFormats(){

        if (format != null && !format.equalsIgnoreCase("")){
            try {

                JSONArray jsonArray = new JSONArray(format);

                List<String> items = new ArrayList<>();
                int mCount = jsonArray.length();
                for (int i = 0; i < mCount; i++) {

                    String item = jsonArray.getString(i);

                    items.add(item);
                }

                return items;
            }
            catch (Exception e){
                return null;
            }
        }

        return null;
    }

}
