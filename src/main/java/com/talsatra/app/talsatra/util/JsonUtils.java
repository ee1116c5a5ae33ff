/*
 * Reads typed values from an org.json JSONObject without letting exceptions escape. Each getter
 * checks for the key, reads the value as a string and parses it. It returns a default of empty
 * string, 0 or false when the key is absent, the text cannot be parsed or anything else throws,
 * including a null object. Two helpers apply the same parse-or-zero rule to a bare string.
 */
package com.talsatra.app.talsatra.util;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * Get String from json
     * @param obj json
     * @param key key
     */
    public static String getString(JSONObject obj, String key) {
        // The text "null" in any letter case is returned as "", the same as a missing key, so a
        // JSON null and an absent field look alike to callers.
        String result = "";
        try {
            if (obj.has(key)) {
                result = obj.getString(key);

                if (result.equalsIgnoreCase("null"))
                    result = "";
            }

        } catch (Exception e) {
            // ignore it
        }

        return result;
    }

    public static long getLong(JSONObject obj, String key) {
        long result = 0;
        try {
            if (obj.has(key)) {
                // getString also accepts numeric JSON values by converting them to text first, so
                // both 42 and "42" parse here.
                String strVal = obj.getString(key);
                // A fraction such as "4.5" fails Long.parseLong and yields 0, as does a value
                // outside the long range.
                result = Long.parseLong(strVal);
            }

        } catch (Exception e) {
            // ignore it
        }

        return result;
    }

    public static int getInt(JSONObject obj, String key) {
        int result = 0;
        try {
            if (obj.has(key)) {
                String strVal = obj.getString(key);
                // Values outside the int range or with a fraction fall back to 0 rather than being
                // rounded or clamped.
                result = Integer.parseInt(strVal);
            }

        } catch (Exception e) {
            // ignore it
        }

        return result;
    }

    public static float getFloat(JSONObject obj, String key) {
        float result = 0;
        try {
            if (obj.has(key)) {
                String strVal = obj.getString(key);
                result = Float.parseFloat(strVal);
            }

        } catch (Exception e) {
            // ignore it
        }

        return result;
    }

    public static boolean getBoolean(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {

                String value = obj.getString(key);
                int intVal = 0;

                try {

                    // Non-numeric text leaves intVal at 0, which sends the value on to the boolean
                    // branch below.
                    intVal = Integer.parseInt(value);

                } catch (Exception ex) {

                    // ignore it
                }

                // Example: "1" or "7" give true; "0", "-1" and "true" go to parseBoolean, which
                // returns true only for "true" in any case.
                if (intVal > 0) {
                    return true;

                } else {

                    return Boolean.parseBoolean(obj.getString(key));
                }
            }

        } catch (Exception e) {
            // ignore it
        }

        return false;
    }

    public static double getDouble(JSONObject obj, String key) {

        double result = 0;

        try {

            if (obj.has(key)) {
                String strVal = obj.getString(key);

                result = Double.parseDouble(strVal);
            }

        } catch (Exception e) {
            // Ignore
        }

        return result;

    }

    /**
     * A null string also returns 0, because the NullPointerException is caught together with the
     * format error.
     */
    public static double parseDoubleOrZero(String strVal){
        try{
            return Double.parseDouble(strVal);
        }catch (Exception ex){
            return 0;
        }
    }

    public static int parseIntOrZero(String strVal){
        try{
            return Integer.parseInt(strVal);
        }catch (Exception ex){
            return 0;
        }
    }
}
