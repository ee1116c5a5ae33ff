/*
 * Loads the list of regions from the server as objects holding an id and a name. fetchAll chooses
 * the kind of request by whether a company is stored. Its callback turns the JSON reply into an
 * ApiResponse whose result is the parsed list.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.callback.UploadCallback;

public class Region extends BaseModel {

	public int id;
	public String name;

	/**
	 * Any failure reading id or name gives null, which parseList skips.
	 */
	public static Region fromJson(JSONObject json) {
		try {
			Region state = new Region();
			state.id = JsonUtils.getInt(json, "id");
			state.name = JsonUtils.getString(json, "name");
			JsonUtils.getInt(json, "code");
			return state;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when an element isn't a readable JSON object.
	 */
	public static List<Region> parseList(JSONArray array) {
		try {
			List<Region> list = new ArrayList<Region>();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				Region item = fromJson(array.getJSONObject(i));
				if (item != null)
					list.add(item);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void fetchAll(Context context, final UploadCallback callback) {
		ApiClient api = new ApiClient(context);
		String url = Endpoints.GET_STATES_URL;
		UploadCallback cb = new UploadCallback() {
			
			@Override
			public void onResult(ApiResponse resp) {
			}
			
			@Override
			public void onResult(String text) {
				ApiResponse resp = new ApiResponse();
				try {
					JSONObject json = new JSONObject(text);
					resp.success = json.getBoolean("success");
					// result holds the parsed list, which can be null if the array's elements
					// can't be read even though success is true.
					if (resp.success) {
						resp.result = parseList(json.getJSONArray("result"));
					} else {
						JSONArray array = json.getJSONArray("message");
						int count = array.length();
						for (int i = 0; i < count; i++)
							resp.messages.add(array.getString(i));
					}
				
				} catch (Exception e) {
					resp.success = false;
					resp.messages.add(e.getMessage());
				}
				callback.onResult(resp);
			}
		};
		// With a stored company the request is a POST carrying company_id; otherwise a plain GET
		// with no parameters is sent.
		if(Company.loadCompany(context) != null){
			ContentValues params = new ContentValues();
			params.put("company_id", Company.loadCompanyId(context));
			api.postFormAsync(cb, url, params, false);
		} else {
			api.getAsync(cb, url);
		}
	}
}
