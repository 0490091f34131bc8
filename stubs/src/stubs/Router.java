/*
 * The stand-ins' HTTP plumbing, standing in for no server of its own: ONE router keyed by the Host
 * header and the path. The HTTPS server on 127.0.0.1:443 and the HTTP one on 127.0.0.1:80 both hand
 * every request to it, so each host name of stubs/hosts reaches its stand-in through the same
 * socket. A stand-in joins with route() (one path) or routePrefix() (a path and all below it);
 * host "*" answers on every host.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches each request by its Host header, with the port removed and lower-cased, plus its raw
 * path. Exact routes are tried first, for the host and then for "*". Prefix routes come next,
 * again host before "*". For prefixes the path is cut back one segment at a time, so the longest
 * registered prefix wins: "/pic/a/b.png" tries "/pic/a/b.png", then "/pic/a/", then "/pic/", then
 * "/". Before lookup, Req reads the whole body and decodes the parameters. Query and urlencoded
 * form fields go into params, and multipart parts go into params or, when they carry a filename,
 * into files. An unmatched request gets a 404 JSON reply. Any exception thrown while reading the
 * request or answering it becomes a 500 JSON reply carrying the exception text. Reply's status,
 * type, extra headers and body are then written out.
 */
public final class Router implements HttpHandler {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public interface Endpoint {
        Reply answer(Req req) throws IOException;
    }

    private final Map<String, Endpoint> exact = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> prefixes = new ConcurrentHashMap<>();

    public void route(String host, String path, Endpoint endpoint) {
        exact.put(host + path, endpoint);
    }

    public void routePrefix(String host, String prefix, Endpoint endpoint) {
        prefixes.put(host + prefix, endpoint);
    }

    private Endpoint find(String host, String path) {
        for (String h : new String[]{host, "*"}) {
            Endpoint e = exact.get(h + path);
            if (e != null) {
                return e;
            }
        }
        for (String h : new String[]{host, "*"}) {
            // Longest prefix first: cut the path back one segment at a time.
            for (String p = path; !p.isEmpty(); p = p.substring(0, p.lastIndexOf('/', p.length() - 2) + 1)) {
                Endpoint e = prefixes.get(h + p);
                if (e != null) {
                    return e;
                }
                if (p.equals("/")) {
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            Endpoint e = find(req.host, req.path);
            reply = e == null ? Reply.json(404, Reply.map("message", "没有这个地址: " + req.host + req.path)) : e.answer(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Reply.map("message", "服务器错误: " + e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** One request: host (no port, lower case), path, headers, and the parameters of query, form or multipart body. */
    public static final class Req {
        public final String method, host, path, scheme;
        public final HttpExchange exchange;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Multipart file parts by field name. */
        public final Map<String, Part> files = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase();
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null) {
                h = ex.getLocalAddress().getHostString();
            }
            host = h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            body = readAll(ex.getRequestBody());
            decodeForm(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/")) {
                decodeMultipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        public JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        private void decodeForm(String form) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (IllegalArgumentException notAForm) {
                    return;
                }
            }
        }

        private void decodeMultipart(String boundary) {
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            // The body starts with "--boundary"; prefixing CRLF lets every delimiter look alike.
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            int at = indexOf(all, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') {
                    break;
                }
                int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(all, delim, headEnd + 4);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(all, headEnd + 4, next);
                String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    String type = head.matches("(?is).*content-type:\\s*([^\\r\\n]+).*")
                            ? head.replaceFirst("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream";
                    files.put(name, new Part(head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"), type, data));
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] in, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (in[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A multipart file part. */
    public static final class Part {
        public final String fileName, type;
        public final byte[] data;

        Part(String fileName, String type, byte[] data) {
            this.fileName = fileName;
            this.type = type;
            this.data = data;
        }
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** An ordered map from key, value pairs. */
        public static Map<String, Object> map(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) {
                m.put((String) kv[i], kv[i + 1]);
            }
            return m;
        }
    }
}
