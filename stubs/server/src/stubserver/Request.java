/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): one request as the handlers see it, its text fields, its file parts and its user.
 */
package stubserver;

import java.util.Map;

public class Request {

    /** One file part of a multipart body. */
    public static class Part {
        public final String field;
        public final String fileName;
        public final byte[] bytes;

        Part(String field, String fileName, byte[] bytes) {
            this.field = field;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private final StubServer server;
    private final Map<String, String> fields;
    private final Map<String, Part> files;

    Request(StubServer server, Map<String, String> fields, Map<String, Part> files) {
        this.server = server;
        this.fields = fields;
        this.files = files;
    }

    /** Text fields (multipart, url-encoded body and query string), by name. */
    public Map<String, String> fields() {
        return fields;
    }

    /** File parts, by field name (postFile sends the generated file name as the field name). */
    public Map<String, Part> files() {
        return files;
    }

    public boolean has(String name) {
        return fields.containsKey(name);
    }

    /** The field's text, or null when it was not sent. */
    public String param(String name) {
        return fields.get(name);
    }

    public String param(String name, String fallback) {
        String v = fields.get(name);
        return v != null ? v : fallback;
    }

    /** The field as an int; 0 when missing or not a whole number. */
    public int intParam(String name) {
        try {
            return Integer.parseInt(fields.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The field as a double; 0 when missing or not a number. */
    public double doubleParam(String name) {
        try {
            return Double.parseDouble(fields.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The company_id field; 0 when missing. */
    public int companyId() {
        return intParam("company_id");
    }

    /** The user whose token was sent, or null. */
    public Users.User user() {
        return server.users().byToken(param("token"));
    }

    /** The user whose token was sent; a missing or unknown token answers code 403. */
    public Users.User requireUser() {
        Users.User user = user();
        if (user == null) throw ApiError.forbidden();
        return user;
    }
}
