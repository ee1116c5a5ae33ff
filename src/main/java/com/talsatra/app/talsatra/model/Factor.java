/*
 * Parses factor records from server JSON. fromJson reads one object, and parseList builds a list
 * from an array, leaving out entries that fail to parse.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class Factor {
	public int factorId;
    public String factorCode;
    public String fileName;
    public String factorTitle;
    
    /**
     * Returns null instead of throwing when a field read fails.
     */
    public static Factor fromJson(JSONObject json) {
        try {
        	Factor factor = new Factor();
        	factor.factorId = JsonUtils.getInt(json, "factor_id");
        	factor.factorCode = JsonUtils.getString(json, "factor_code");
        	factor.fileName = JsonUtils.getString(json, "file_name");
        	JsonUtils.getString(json, "product_filename");
        	factor.factorTitle = JsonUtils.getString(json, "factor_title");
            return factor;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns null when an element can't be read as a JSON object; an empty array gives an empty
     * list.
     */
    public static List<Factor> parseList(JSONArray array) {
        try {
        	List<Factor> list = new ArrayList<Factor>();
            int count = array.length();
            for (int i = 0; i < count; i++) {
            	Factor factor = fromJson(array.getJSONObject(
                        i));
            	if (factor != null)
                    list.add(factor);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }
}
