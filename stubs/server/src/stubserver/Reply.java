/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the reply envelope {"success","result","message":[...],"code"} every parser reads,
 * or a file's own bytes for the files host.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

public class Reply {
    final boolean success;
    final Object result;
    final String[] messages;
    final int code;
    private final JSONObject extra = new JSONObject();
    private byte[] file;
    private String fileType;

    private Reply(boolean success, Object result, int code, String... messages) {
        this.success = success;
        this.result = result;
        this.code = code;
        this.messages = messages;
    }

    public static Reply ok(Object result) {
        return new Reply(true, result, 200);
    }

    public static Reply fail(int code, String... messages) {
        return new Reply(false, null, code, messages);
    }

    /** A file answered as it is, with its content type, instead of the envelope. */
    public static Reply file(byte[] bytes, String type) {
        Reply r = ok(null);
        r.file = bytes;
        r.fileType = type;
        return r;
    }

    /** A failure that still carries a result (e.g. the e-mail text of a 403 feedback reply). */
    public static Reply failWith(int code, Object result, String... messages) {
        return new Reply(false, result, code, messages);
    }

    /** Adds a top-level key beside the envelope's own. */
    public Reply with(String key, Object value) {
        try {
            extra.put(key, json(value));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    static Reply of(Object handled) {
        return handled instanceof Reply ? (Reply) handled : ok(handled);
    }

    /** The code of a failure as the HTTP status when it is an error status; a 2xx/3xx code (205 …) goes on 200 so the body stays. */
    int httpStatus() {
        return success || code < 400 ? 200 : code;
    }

    String contentType() {
        return file != null ? fileType : "application/json; charset=utf-8";
    }

    byte[] body() {
        if (file != null) return file;
        try {
            JSONObject o = new JSONObject();
            o.put("success", success);
            o.put("result", json(result));
            JSONArray m = new JSONArray();
            for (String s : messages) m.put(s);
            o.put("message", m);
            o.put("code", code);
            JSONArray keys = extra.names();
            for (int i = 0; keys != null && i < keys.length(); i++)
                o.put(keys.getString(i), extra.get(keys.getString(i)));
            return o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON value of a result: JSON types as they are, collections and maps wrapped, null as null. */
    static Object json(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Collection || value instanceof Map) return JSONObject.wrap(value);
        return value;
    }
}
