/*
 * Parses location entries that carry an id and a name, and fetches a list of them from the cities
 * endpoint. fetchStates posts a state id, adds the stored company id when the stored company
 * loads, parses the reply in a wrapping UploadCallback, and passes an ApiResponse to the caller in
 * every case.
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

public class State extends BaseModel {
    public int id;
    public String name;

    public State()
    {
    }

    /**
     * Returns null only if a JsonUtils read throws.
     */
    public static State fromJson(JSONObject jObject)
    {
        try
        {
            State result = new State();

            result.id = JsonUtils.getInt(jObject, "id");
            // read but not kept
            JsonUtils.getInt(jObject, "code");
            result.name = JsonUtils.getString(jObject, "name");
            JsonUtils.getInt(jObject, "ostan");
            JsonUtils.getBoolean(jObject, "show");

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Entries that parse to null are skipped. A non-object element or a null array returns null
     * for the whole list.
     */
    public static List<State> fromJsonArray(JSONArray jArray)
    {
        try
        {
            List<State> result = new ArrayList<State>();

            int length = jArray.length();

            for (int i = 0; i < length; i++)
            {
                JSONObject jObject = jArray.getJSONObject(i);
                State model = State.fromJson(jObject);

                if (model != null)
                    result.add(model);
            }

            return result;
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * The cityId argument is sent under the form key state_id. On success the result is a
     * List<State>, which is null if any element fails to parse as an object.
     */
    public static void fetchStates(int cityId, final Context context, final UploadCallback callback)
    {
        ApiClient client = new ApiClient(context);

        String url = Endpoints.GET_CITIES_URL;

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
                        // For this endpoint the success payload is an array of entries.
                        JSONArray jArray = jObject.getJSONArray("result");
                        result.result = State.fromJsonArray(jArray);
                    }
                    else
                    {
                        // On failure each string in the server's "message" array is added. A
                        // missing "message" array throws and is handled by the catch.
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
                    // A body that is not JSON, or any other parse error, becomes a failure
                    // carrying the exception text.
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
        params.put("state_id", String.valueOf(cityId));

        // company_id is added only when the stored company JSON parses. Its value comes from the
        // separately stored id, not from company.id.
        Company company = Company.loadCompany(context);
        if (company != null) params.put("company_id", Company.loadCompanyId(context));

        client.postFormAsync(uCallback, url, params, false);
    }
}
