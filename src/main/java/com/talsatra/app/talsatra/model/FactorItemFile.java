/*
 * Reads the file name of a factor item from server JSON. parseList maps an array of such objects
 * into a list and leaves out entries that fail to parse.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class FactorItemFile extends BaseModel {
    public String fileName;
    
    /**
     * Only file_name is kept on the object; a failing read returns null.
     */
    public static FactorItemFile fromJson(JSONObject json) {
        try {
        	FactorItemFile factorItemFile = new FactorItemFile();
        	JsonUtils.getInt(json, "id");
        	JsonUtils.getInt(json, "company_id");
        	JsonUtils.getInt(json, "factor_item_id");
        	factorItemFile.fileName = JsonUtils.getString(json, "file_name");
        	JsonUtils.getString(json, "product_filename");

            return factorItemFile;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Null comes back only when an element isn't a readable JSON object; otherwise the list may be
     * shorter than the array.
     */
    public static List<FactorItemFile> parseList(JSONArray array) {
        try {
        	List<FactorItemFile> list = new ArrayList<FactorItemFile>();
            int count = array.length();
            for (int i = 0; i < count; i++) {
            	FactorItemFile factorItemFile = fromJson(array.getJSONObject(
                        i));
            	if (factorItemFile != null)
                    list.add(factorItemFile);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

}
