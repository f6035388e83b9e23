/*
 * Parses one HTTP exchange once, in the constructor: the query string, the cookies, and a body
 * read by its content type (JSON, multipart or url-encoded form) go into private maps. The
 * accessors only read from those maps. is() matches a path pattern and stores its {name} values,
 * so var() only returns values after a successful is() call. userId resolves the session cookie
 * through Store and otherwise falls back to an id parameter.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend server: one HTTP request, with its query and form parameters
 * (url-encoded or multipart, files included) and the signed-in user that its session cookie names.
 */
public class Request {

    public final String method;
    /** The path below /ralnolin/rest (or the whole path for other hosts). */
    public final String path;
    public final String host;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> cookies = new HashMap<String, String>();
    private final Map<String, String> vars = new HashMap<String, String>();
    final Map<String, String> newCookies = new HashMap<String, String>();
    private com.google.gson.JsonElement json;
    private final Store store;

    Request(HttpExchange exchange, String path, Store store) throws IOException {
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        this.store = store;
        String h = exchange.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
        parseForm(exchange.getRequestURI().getRawQuery());
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            if (type != null && type.startsWith("application/json")) {
                json = com.google.gson.JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Whether this request has the method ("*" for any) and matches the path pattern, whose
     * {name} segments match one segment each; their values are then read with var(name).
     */
    public boolean is(String method, String pattern) {
        if (!"*".equals(method) && !method.equals(this.method)) {
            return false;
        }
        String[] want = pattern.split("/");
        String[] have = path.replaceAll("/+$", "").split("/");
        if (want.length != have.length) {
            return false;
        }
        Map<String, String> found = new HashMap<String, String>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{")) {
                found.put(want[i].substring(1, want[i].length() - 1), have[i]);
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        vars.clear();
        vars.putAll(found);
        return true;
    }

    public String var(String name) {
        return vars.get(name);
    }

    /** A parameter, URL-decoded (the app sometimes encodes a value twice: the second layer stays). */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.length() == 0 ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public double doubleParam(String name, double fallback) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** A parameter that the app URL-encoded before the form encoding (nick, gender ...). */
    public String decodedParam(String name) {
        String v = params.get(name);
        if (v == null) {
            return null;
        }
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    /** The body of a request that sends JSON (order submission), else null. */
    public com.google.gson.JsonElement json() {
        return json;
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    /** Sends a cookie with the answer (the session cookie after a login). */
    public void setCookie(String name, String value) {
        newCookies.put(name, value);
    }

    /** The user that the session cookie names, else the one the request names by id. */
    public String userId() {
        String session = cookies.get(BackendServer.SESSION_COOKIE);
        String id = session == null ? null : store.sessionUser(session);
        if (id == null) {
            id = param("userId", param("user_id", param("userid", null)));
        }
        return id;
    }

    private void parseForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                files.put(name.group(1), bytes);
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
