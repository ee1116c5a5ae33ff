/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): reads a request's fields and files. ApiClient sends every POST as
 * multipart/form-data (text fields and file parts); a GET carries its parameters, if any, in the
 * query string.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Multipart {

    private Multipart() {
    }

    static Request read(StubServer server, HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Request.Part> files = new LinkedHashMap<>();
        urlEncoded(ex.getRequestURI().getRawQuery(), fields);

        byte[] body = StubServer.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            parse(body, boundary(type), fields, files);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            urlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }
        return new Request(server, fields, files);
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) return unquote(p.substring(9));
        }
        throw new IllegalArgumentException("multipart body without a boundary");
    }

    /** Splits the body at "--boundary" lines; each part is headers, a blank line, then content. */
    static void parse(byte[] body, String boundary, Map<String, String> fields, Map<String, Request.Part> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new IllegalArgumentException("multipart body without its boundary");
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos = skipLineEnd(body, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) throw new IllegalArgumentException("multipart part without headers end");
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int start = headersEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) throw new IllegalArgumentException("multipart part without its closing boundary");
            byte[] content = new byte[end - start];
            System.arraycopy(body, start, content, 0, content.length);
            addPart(headers, content, fields, files);
            pos = end + next.length;
        }
    }

    private static void addPart(String headers, byte[] content, Map<String, String> fields, Map<String, Request.Part> files) {
        String name = null;
        String fileName = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                name = dispositionParam(value, "name");
                fileName = dispositionParam(value, "filename");
            }
        }
        if (name == null) return;
        if (fileName != null) files.put(name, new Request.Part(name, fileName, content));
        else fields.put(name, new String(content, StandardCharsets.UTF_8));
    }

    /** A parameter of Content-Disposition; OkHttp writes " as %22, CR as %0D and LF as %0A. */
    private static String dispositionParam(String disposition, String param) {
        for (String p : disposition.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                return unquote(p.substring(eq + 1).trim())
                        .replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
            }
        }
        return null;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static void urlEncoded(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int skipLineEnd(byte[] b, int pos) {
        while (pos < b.length && (b[pos] == ' ' || b[pos] == '\t')) pos++;
        if (pos + 1 < b.length && b[pos] == '\r' && b[pos + 1] == '\n') return pos + 2;
        if (pos < b.length && b[pos] == '\n') return pos + 1;
        return pos;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
