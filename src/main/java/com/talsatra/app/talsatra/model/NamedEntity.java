/*
 * Parses JSON arrays of id and name objects into NamedEntity lists; toString returns the name, so
 * the object prints as its name.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NamedEntity extends BaseModel {

    public int id;
    public String name;

    /**
     * Any exception while reading turns into null, which fromJsonArray then skips.
     */
    private static NamedEntity fromJson(JSONObject object) {
        try {
            NamedEntity entity = new NamedEntity();
            entity.id = JsonUtils.getInt(object, "id");
            entity.name = JsonUtils.getString(object, "name");
            return entity;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Entries that parse to null are left out; if any element is not a JSON object, getJSONObject
     * throws and the whole call returns null instead of a partial list.
     */
    public static List<NamedEntity> fromJsonArray(JSONArray array) {
        try {
            List<NamedEntity> list = new ArrayList<>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                NamedEntity c = NamedEntity.fromJson(jsonObject);
                if (c != null) {
                    list.add(c);
                }
            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

}
