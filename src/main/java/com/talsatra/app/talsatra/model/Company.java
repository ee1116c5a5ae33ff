/*
 * Holds a company's settings parsed from server JSON and keeps the current company in the
 * "talsatra_app" preferences in two forms: as an id string under "company_id" and as raw JSON
 * under "company_info". fetchCompanyById fills both on success. After that, loadCompany re-parses
 * the stored JSON, and loadCompanyId supplies the company_id sent by fetchCompanyPath here and by
 * the fetch methods of other models. searchCompanies and fetchCompanyPath follow the same pattern
 * as the other fetch methods: they post a form, parse the JSON reply in a wrapping UploadCallback,
 * and hand the caller an ApiResponse in every case. loadCompanyId and loadCompany only reflect a
 * company once fetchCompanyById has succeeded or the save methods have been called.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

public class Company extends BaseModel {

    public int id;

    public String name;

    /**
     * This and the fields below mirror the setting and flag keys of the company JSON. fromJson
     * shows the exact key for each; for example, settingUnitName comes from "setting_unitName".
     */
    public boolean noCopyRight;

    public String settingAddress;

    public String settingEmail;

    public String settingName;

    public String settingPhone;

    public String settingSocialFacebook;

    public String settingSocialInstagram;

    public String settingSocialTwitter;

    public String settingSocialLinkedin;

    public String settingSocialTelegram;

    public boolean settingPartnerDisable;

    public double settingRoundAmount;

    public String settingSiteLaw;

    public String masterDomain;

    public String stateName;

    public String cityName;

    public String settingHeaderLogo;

    public float settingUnit;

    public String settingUnitName;

    public boolean disableSendLater;

    public boolean milliSize;

    public boolean dynamicList;

    public boolean disableSendCart;

    public Company ()
    {

    }

    /**
     * Returns the id saved by saveCompanyId as a String, not an int, so callers can put it
     * straight into form params. The cast relies on the preference holding a String, which
     * saveCompanyId provides by storing String.valueOf(id).
     */
    public static String loadCompanyId(Context context)
    {
        String companyId = (String) UiHelper.getPreference(context, "talsatra_app", "company_id", 1);
        return companyId;
    }

    /**
     * Returns null only if a JsonUtils read throws. What JsonUtils returns for a missing key
     * decides whether a sparse object still parses.
     */
    public static Company fromJson(JSONObject jObject)
    {
        try
        {
            Company result = new Company();

            result.id = JsonUtils.getInt(jObject, "id");
            // fields read without being kept are still parsed
            JsonUtils.getInt(jObject, "user_id");
            result.name = JsonUtils.getString(jObject, "name");
            JsonUtils.getString(jObject, "address");
            JsonUtils.getString(jObject, "phone");
            JsonUtils.getInt(jObject, "status");
            JsonUtils.getInt(jObject, "max_order");
            JsonUtils.getInt(jObject, "city");
            JsonUtils.getInt(jObject, "ostan");
            JsonUtils.getBoolean(jObject, "has_app");
            JsonUtils.getBoolean(jObject, "send_sms");

            result.noCopyRight = JsonUtils.getBoolean(jObject, "no_copy_right");
            result.settingAddress = JsonUtils.getString(jObject, "setting_address");
            result.settingEmail = JsonUtils.getString(jObject, "setting_email");
            result.settingName = JsonUtils.getString(jObject, "setting_name");
            result.settingPhone = JsonUtils.getString(jObject, "setting_phone");
            JsonUtils.getString(jObject, "setting_fav_icon");
            JsonUtils.getString(jObject, "setting_footer_js");
            JsonUtils.getString(jObject, "setting_header_js");
            JsonUtils.getBoolean(jObject, "setting_guest_access");
            JsonUtils.getBoolean(jObject, "setting_hide_header_factor");
            JsonUtils.getBoolean(jObject, "setting_hide_order_price");
            JsonUtils.getBoolean(jObject, "setting_hide_order_zink");
            JsonUtils.getString(jObject, "setting_home_description");
            result.settingSocialFacebook = JsonUtils.getString(jObject, "setting_social_facebook");
            result.settingSocialInstagram = JsonUtils.getString(jObject, "setting_social_instagram");
            result.settingSocialTwitter = JsonUtils.getString(jObject, "setting_social_twitter");
            JsonUtils.getString(jObject, "setting_social_google");
            result.settingSocialLinkedin = JsonUtils.getString(jObject, "setting_social_linkedin");
            result.settingSocialTelegram = JsonUtils.getString(jObject, "setting_social_telegram");
            result.settingPartnerDisable = JsonUtils.getBoolean(jObject, "setting_partner_disable");
            JsonUtils.getString(jObject, "setting_partner_role");
            JsonUtils.getString(jObject, "setting_user_role");
            JsonUtils.getBoolean(jObject, "setting_register_confirm");
            result.settingSiteLaw = JsonUtils.getString(jObject, "setting_site_law");
            result.masterDomain = JsonUtils.getString(jObject, "master_domain");
            JsonUtils.getInt(jObject, "setting_send_type");
            JsonUtils.getBoolean(jObject, "setting_send_map_disable");
            // The round amount is kept as a double, while setting_unit is read through getFloat
            // into a float field.
            result.settingRoundAmount = JsonUtils.getDouble(jObject, "setting_round_amount");
            result.settingUnit = JsonUtils.getFloat(jObject, "setting_unit");
            // This key is camel-cased, unlike the snake_case keys around it; both sides must match
            // exactly for the value to be found.
            result.settingUnitName = JsonUtils.getString(jObject, "setting_unitName");
            result.stateName = JsonUtils.getString(jObject, "state_name");
            result.cityName = JsonUtils.getString(jObject, "city_name");
            result.settingHeaderLogo = JsonUtils.getString(jObject, "setting_header_logo");

            result.disableSendLater = JsonUtils.getBoolean(jObject, "disable_send_later");
            result.milliSize = JsonUtils.getBoolean(jObject, "milli_size");
            result.dynamicList = JsonUtils.getBoolean(jObject, "dynamic_list");
            result.disableSendCart = JsonUtils.getBoolean(jObject, "disable_send_cart");

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Entries that parse to null are skipped. A non-object element or a null array makes the whole
     * method return null instead of a partial list.
     */
    public static List<Company> fromJsonArray(JSONArray jArray)
    {
        try
        {
            List<Company> result = new ArrayList<Company>();

            int length = jArray.length();

            for (int i = 0; i < length; i++)
            {
                JSONObject jObject = jArray.getJSONObject(i);
                Company c = Company.fromJson(jObject);

                if (c != null)
                    result.add(c);
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Stored as a String so that the String cast in loadCompanyId holds.
     */
    public static void saveCompanyId(int companyId, Context context)
    {
        UiHelper.putPreference(context, "talsatra_app", "company_id", String.valueOf(companyId), 1);
    }

    /**
     * Requests one company by the id passed in, not the stored one, and on success makes it the
     * current company.
     */
    public static void fetchCompanyById(int companyId, final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_COMPANY_INFO_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        // For this endpoint the success payload is a single object, not an array.
                        JSONObject jResult = jObject.getJSONObject("result");

                        Company company = Company.fromJson(jResult);

                        // The JSON is saved exactly as received and before the id, so loadCompany
                        // later re-parses the same text rather than a re-serialized Company.
                        Company.saveCompanyInfo(jResult.toString(), context);

                        // If fromJson returned null, reading company.id throws here and the catch
                        // reports failure, but the JSON saved on the line above stays stored.
                        Company.saveCompanyId(company.id, context);

                        result.result = company;
                    }
                    else
                    {
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", String.valueOf(companyId));

        client.postFormAsync(uCallback, url, params, false);
    }

    /**
     * Posts to the price-list endpoint for the stored company. On success the result is the "path"
     * string from the reply.
     */
    public static void fetchCompanyPath(final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_PRICE_LIST_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        JSONObject jResult = jObject.getJSONObject("result");
                        // Whatever JsonUtils returns for "path", including for a missing key,
                        // becomes the result as is.
                        String path = JsonUtils.getString(jResult, "path");
                        result.result = path;
                    }
                    else
                    {
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));

        // The token is sent only when User.getCurrentUser returns a user whose userId is above 0.
        // Otherwise the request carries company_id alone.
        User currentUser = User.getCurrentUser(context);
        if (currentUser != null && currentUser.userId > 0)
            params.put("token", currentUser.token);

        client.postFormAsync(uCallback, url, params, false);
    }

    /**
     * Searches companies by name and location. On success the result is a List<Company>, which is
     * null if any element fails to parse as an object.
     */
    public static void searchCompanies(String name, int cityId, int stateId, final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.SEARCH_COMPANY_URL;

        UploadCallback uCallback = new UploadCallback() {
            @Override
            public void onResult(String response)
            {
                ApiResponse result = new ApiResponse();

                try
                {
                    JSONObject jObject = new JSONObject(response);

                    result.success = jObject.getBoolean("success");

                    if (result.success)
                    {
                        JSONArray jArray = jObject.getJSONArray("result");
                        result.result = Company.fromJsonArray(jArray);
                    }
                    else
                    {
                        JSONArray messages = jObject.getJSONArray("message");
                        int length = messages.length();

                        for (int i = 0; i < length; i++)
                        {
                            String message = messages.getString(i);

                            result.messages.add(message);
                        }
                    }
                }
                catch (Exception ex)
                {
                    result.success = false;
                    result.messages.add(ex.getMessage());
                }

                callback.onResult(result);
            }

            @Override
            public void onResult(ApiResponse response) {
            }
        };

        ContentValues params = new ContentValues();
        // The name goes in as given, and cityId and stateId are always sent, including when they
        // are 0.
        params.put("name", name);
        params.put("city_id", String.valueOf(cityId));
        params.put("state_id", String.valueOf(stateId));

        client.postFormAsync(uCallback, url, params, false);
    }

    /**
     * Stores whatever text it is given; loadCompany expects that text to be a JSON object.
     */
    public static void saveCompanyInfo(String json, Context context)
    {
        UiHelper.putPreference(context, "talsatra_app", "company_info", json, 1);
    }

    /**
     * Rebuilds the current company from the stored JSON without a network call. Any exception,
     * such as stored text that is not a JSON object, is swallowed and yields null.
     */
    public static Company loadCompany(Context context)
    {
        String companyJson = (String) UiHelper.getPreference(context, "talsatra_app", "company_info", 1);

        try
        {
            JSONObject jObject = new JSONObject(companyJson);
            Company company = Company.fromJson(jObject);

            return company;
        }
        catch (Exception ex)
        {
        }

        return null;
    }
}
