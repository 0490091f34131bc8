/*
 * Builds a GET URL from a base address and a parameter map, then sends it with 10-second connect
 * and read timeouts. It reads the whole reply body as UTF-8 text. Any non-2xx status or exception
 * gives null, and the finally block always disconnects.
 */
package com.caldalor.zbj.tool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP helpers, for code that already runs off the main thread.
 */
public class HttpUtils {

    /**
     * GET with params added to the query string. Returns the body of a 2xx reply, or null on any
     * other reply or failure.
     */
    public static String doHttpGet(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder sb = new StringBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // The separator depends on whether a '?' is in the builder yet, so a base that
                    // already has a query gets '&'. For example, "a?x=1" with {k: v} becomes
                    // "a?x=1&k=v", and "a" with two entries becomes "a?k1=v1&k2=v2".
                    sb.append(sb.indexOf("?") == -1 ? "?" : "&");
                    // Keys and values are form-encoded as UTF-8, and a null value goes out empty,
                    // as "k=".
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // Any status outside 200–299 returns null before the body stream is opened.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
