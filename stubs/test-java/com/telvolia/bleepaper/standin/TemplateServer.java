/*
 * Reads the JSON data file once in start, parses it with the nested Json class into LinkedHashMap,
 * ArrayList, String and BigDecimal values, and has the private constructor check its shape, so a
 * malformed file makes start throw IllegalArgumentException before any socket is bound. The
 * accounts, version, templates and items built there are only read afterwards, by every request.
 * Each request goes through handle, which first collapses repeated slashes and drops a trailing
 * slash, then decodes the query, checks Basic credentials before the method and path, and only
 * then hands the query and an empty result map to templates or itemGroups, which fill it and
 * return the status. Any RuntimeException raised along the way becomes 500 with the result
 * cleared, and Json.write then wraps the status and result into the body sent with that same HTTP
 * code. Each Json instance holds its own cursor and is used for a single parse.
 */
package com.telvolia.bleepaper.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN, not the real template server. The Online tab talks to a template server that cannot
 * be had here, so this small HTTP server (JDK only, no other dependencies) serves the four calls
 * the app makes (OnlineSettingFragment, OnlineNewFragment, OnlineUpdateFragment) from a JSON data file:
 * <ul>
 * <li>GET /esl/v1/accounts/login: result {"username"}.</li>
 * <li>GET /esl/v1/appinfo/version: result {"version"} as written in the file.</li>
 * <li>GET /esl/v1/templates/?pageSize=&amp;no=&amp;panelType=: result {"total", "templates":
 * [{"content"}]}, the templates naming that panel code, page "no" (from 1) of "pageSize".</li>
 * <li>GET /esl/v1/items/itemgroups?names=a,b: result {"items": [{code, name, location,
 * content}]}, where "name" is the item's group and "content" a string holding a JSON object.</li>
 * </ul>
 * Every answer is {"status": code, "result": {...}} with the same HTTP code. Each call needs HTTP
 * Basic auth matching an account in the file, otherwise 401 with an empty result. It listens on
 * 127.0.0.1 only. Repeated slashes in the path are tolerated, and query values are decoded
 * (%XX, "+" as space, unencoded UTF-8 kept; a raw space cannot arrive, see {@link #query}).
 * <p>
 * Data file: {"accounts": [{"username", "password"}], "version": "x.y.z", "templates":
 * [{"panelTypes": ["EPD-230", ...], "content": {...}}], "items": [{"code", "itemGroup",
 * "location", "content": {...} or "{...}"}]}. It is read once, at start.
 * <p>
 * Run: {@code java stubs/test-java/com/telvolia/bleepaper/standin/TemplateServer.java <port> <data.json>}.
 * In tests: {@code TemplateServer.start(0, file)}, then {@link #getPort()} and {@link #stop()}.
 */
public class TemplateServer {

    private HttpServer server;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final String version;
    private final List<Map<String, Object>> templates = new ArrayList<>();
    private final List<Map<String, Object>> items = new ArrayList<>();

    private TemplateServer(Map<String, Object> data) {
        for (Object o : list(data, "accounts")) {
            Map<String, Object> account = obj(o, "account");
            accounts.put(str(account, "username"), str(account, "password"));
        }
        version = str(data, "version");
        for (Object o : list(data, "templates")) {
            Map<String, Object> template = obj(o, "template");
            for (Object code : list(template, "panelTypes")) {
                if (!(code instanceof String))
                    throw new IllegalArgumentException("panelTypes must hold strings");
            }
            obj(template.get("content"), "template content");
            templates.add(template);
        }
        for (Object o : list(data, "items")) {
            Map<String, Object> item = obj(o, "item");
            str(item, "code");
            str(item, "itemGroup");
            Object content = item.get("content");
            if (!(content instanceof Map) && !(content instanceof String))
                throw new IllegalArgumentException("item content must be an object or a string");
            items.add(item);
        }
    }

    /** Starts serving the data file on 127.0.0.1; port 0 picks a free port. */
    public static TemplateServer start(int port, File data) throws IOException {
        Object parsed = Json.parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        TemplateServer ts = new TemplateServer(obj(parsed, "data file"));
        ts.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ts.server.createContext("/", ts::handle);
        ts.server.start();
        return ts;
    }

    /** The port actually bound. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL as the user would type it, e.g. "http://127.0.0.1:8080". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Stops at once. */
    public void stop() {
        server.stop(0);
    }

    /** Usage: TemplateServer &lt;port&gt; &lt;data.json&gt;. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: TemplateServer <port> <data.json>");
            System.exit(2);
        }
        TemplateServer ts = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Template stand-in serving " + args[1] + " on " + ts.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // "//esl/..." would parse as a URI with authority "esl", so split the raw text.
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            Map<String, String> query = query(q < 0 ? null : target.substring(q + 1));
            String user = user(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                status = 401;
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"templates\"");
            } else if (!"GET".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (path.equals("/esl/v1/accounts/login")) {
                result.put("username", user);
                status = 200;
            } else if (path.equals("/esl/v1/appinfo/version")) {
                result.put("version", version);
                status = 200;
            } else if (path.equals("/esl/v1/templates")) {
                status = templates(query, result);
            } else if (path.equals("/esl/v1/items/itemgroups")) {
                status = itemGroups(query, result);
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 500;
            result.clear();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("result", result);
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The account name for valid Basic credentials, else null. */
    private String user(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        String name = pair.substring(0, colon);
        String password = accounts.get(name);
        return password != null && password.equals(pair.substring(colon + 1)) ? name : null;
    }

    /** Templates naming the panel code (all when none is given), paged; 400 on a bad page. */
    private int templates(Map<String, String> query, Map<String, Object> result) {
        String panel = query.get("panelType");
        int pageSize, no;
        try {
            pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize").trim()) : Integer.MAX_VALUE;
            no = query.containsKey("no") ? Integer.parseInt(query.get("no").trim()) : 1;
        } catch (NumberFormatException e) {
            return 400;
        }
        if (pageSize < 1 || no < 1)
            return 400;
        List<Object> matching = new ArrayList<>();
        for (Map<String, Object> template : templates) {
            if (panel == null || panel.isEmpty() || list(template, "panelTypes").contains(panel)) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("content", template.get("content"));
                matching.add(entry);
            }
        }
        long from = (long) (no - 1) * pageSize;
        List<Object> page = from >= matching.size() ? new ArrayList<>()
                : matching.subList((int) from, (int) Math.min(matching.size(), from + pageSize));
        result.put("total", matching.size());
        result.put("templates", page);
        return 200;
    }

    /** Items whose group is one of the comma-separated names. */
    private int itemGroups(Map<String, String> query, Map<String, Object> result) {
        Set<String> names = new HashSet<>();
        String raw = query.get("names");
        if (raw != null)
            names.addAll(Arrays.asList(raw.split(",")));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (!names.contains(str(item, "itemGroup")))
                continue;
            Object content = item.get("content");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("code", str(item, "code"));
            entry.put("name", str(item, "itemGroup"));
            Object location = item.get("location");
            entry.put("location", location instanceof String ? location : "");
            entry.put("content", content instanceof String ? content : Json.write(content));
            found.add(entry);
        }
        result.put("items", found);
        return 200;
    }

    /**
     * Splits a raw query and decodes %XX and "+"; unencoded UTF-8 is kept. HttpServer itself ends
     * the target at a raw space and answers 400 to a stray "%" or other characters no URI may
     * hold, so clients must encode those.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null)
            return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            map.put(decode(key), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else if (c < 256) {
                // The request line reaches us one byte per char, so raw UTF-8 stays bytes.
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o, String what) {
        if (!(o instanceof Map))
            throw new IllegalArgumentException(what + " must be a JSON object");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof List))
            throw new IllegalArgumentException("\"" + key + "\" must be a JSON array");
        return (List<Object>) o;
    }

    private static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof String))
            throw new IllegalArgumentException("\"" + key + "\" must be a string");
        return (String) o;
    }

    /**
     * Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (BigDecimal),
     * true/false and null.
     */
    static final class Json {

        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length())
                throw p.error("trailing characters");
            return value;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote((String) v, sb);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first)
                        sb.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first)
                        sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else {
                throw new IllegalArgumentException("cannot write " + v.getClass());
            }
        }

        private static void quote(String str, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20)
                            sb.append(String.format("\\u%04x", (int) c));
                        else
                            sb.append(c);
                }
            }
            sb.append('"');
        }

        private Object value() {
            space();
            if (i >= s.length())
                throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{')
                return object();
            if (c == '[')
                return array();
            if (c == '"')
                return string();
            if (c == '-' || (c >= '0' && c <= '9'))
                return number();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            throw error("unexpected '" + c + "'");
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            space();
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                space();
                if (peek() != '"')
                    throw error("expected a key");
                String key = string();
                space();
                expect(':');
                map.put(key, value());
                space();
                if (peek() == ',') {
                    i++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++;
            space();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                space();
                if (peek() == ',') {
                    i++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length())
                    throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length())
                    throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length())
                            throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default:
                        throw error("bad escape");
                }
            }
        }

        private BigDecimal number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            try {
                return new BigDecimal(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error("bad number");
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private char peek() {
            if (i >= s.length())
                throw error("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c)
                throw error("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("JSON: " + msg + " at " + i);
        }
    }
}
