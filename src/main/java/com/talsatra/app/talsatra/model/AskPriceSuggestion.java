/*
 * Holds one reply or offer within a price request, read from the "child" array that
 * AskPrice.fromJson passes to parseList. fromJson fills the price, deposit, count, size and file
 * fields along with the poster's details. fromAskPrice builds a suggestion from the request
 * itself, so the opening message can be handled in the same shape as its replies.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class AskPriceSuggestion extends BaseModel {

	public int id;
	public int userType;
	public String content;
	public int price;
	public int depositPrice;
	public int count;
	public int width;
	public int height;
	public String file;
	public String suggestionFile;
	public String username;
	public String userPic;
	public String datePersian;
	public boolean lastSuggest;

	/**
	 * Copies only id, userType, content, username, userPic and datePersian into the new
	 * suggestion; price, size and file fields keep their defaults of 0 and null, and lastSuggest
	 * stays false.
	 */
	public static AskPriceSuggestion fromAskPrice(AskPrice askPrice) {
		AskPriceSuggestion suggestion = new AskPriceSuggestion();
		suggestion.id = askPrice.id;
		askPrice.companyId = askPrice.companyId;
		askPrice.userId = askPrice.userId;
		suggestion.userType = askPrice.userType;
		askPrice.title = askPrice.title;
		suggestion.content = askPrice.content;
		askPrice.createDate = askPrice.createDate;
		askPrice.parentId = askPrice.parentId;
		askPrice.status = askPrice.status;
		askPrice.userSeen = askPrice.userSeen;
		suggestion.username = askPrice.username;
		suggestion.userPic = askPrice.userPic;
		suggestion.datePersian = askPrice.datePersian;
		return suggestion;
	}

	/**
	 * Any exception while reading the fields makes the result null, which parseList treats as an
	 * item to skip.
	 */
	public static AskPriceSuggestion fromJson(JSONObject json) {
		try {
			AskPriceSuggestion suggestion = new AskPriceSuggestion();
			suggestion.id = JsonUtils.getInt(json, "id");
			JsonUtils.getInt(json, "company_id");
			JsonUtils.getInt(json, "user_id");
			suggestion.userType = JsonUtils.getInt(json, "user_type");
			JsonUtils.getString(json, "title");
			suggestion.content = JsonUtils.getString(json, "content");
			JsonUtils.getInt(json, "create_date");
			JsonUtils.getInt(json, "parent_id");
			JsonUtils.getInt(json, "status");
			JsonUtils.getInt(json, "user_seen");
			JsonUtils.getInt(json, "last_answer_date");
			suggestion.price = JsonUtils.getInt(json, "price");
			suggestion.depositPrice = JsonUtils.getInt(json, "deposit_price");
			suggestion.count = JsonUtils.getInt(json, "count");
			suggestion.width = JsonUtils.getInt(json, "width");
			suggestion.height = JsonUtils.getInt(json, "height");
			suggestion.file = JsonUtils.getString(json, "file");
			suggestion.suggestionFile = JsonUtils.getString(json,
					"suggestion_file");
			suggestion.username = JsonUtils.getString(json, "username");
			suggestion.userPic = JsonUtils.getString(json, "user_pic");
			suggestion.datePersian = JsonUtils.getString(json, "date_persian");
			suggestion.lastSuggest = JsonUtils
					.getBoolean(json, "last_suggest");
			return suggestion;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Skips unreadable items and returns null only when an element can't be fetched from the
	 * array, e.g. one that isn't a JSON object.
	 */
	public static List<AskPriceSuggestion> parseList(JSONArray array) {
		try {
			List<AskPriceSuggestion> list = new ArrayList<AskPriceSuggestion>();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				AskPriceSuggestion item = fromJson(array.getJSONObject(i));
				if (item != null)
					list.add(item);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}
}
