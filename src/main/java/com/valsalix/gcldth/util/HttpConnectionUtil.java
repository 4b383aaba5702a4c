/*
 * Sends form parameters over HttpURLConnection and hands the response body to a callback. Despite
 * its name, asyncConnect works on the caller's thread: it builds the query, sends it, reads the
 * body and calls the callback before returning. That is why callers run it off the main thread.
 */
package com.valsalix.gcldth.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the SDK's server. The callers run it off the main thread.
 */
public class HttpConnectionUtil {

    public enum HttpMethod {
        GET, POST
    }

    public interface HttpConnectionCallback {
        void execute(String response);
    }

    /**
     * Sends the params (GET: in the query, POST: form-encoded) and hands the answer's body, or
     * null when there is none, to the callback.
     */
    public void asyncConnect(String url, Map<String, String> params, HttpMethod method,
            HttpConnectionCallback callback) {
        // Stays null unless a 200 answer is read in full, so the callback gets null on any other
        // status or on an IOException.
        String body = null;
        try {
            StringBuilder query = new StringBuilder();
            // Each key and value is URL-encoded as UTF-8, and pairs are joined by &, in the map's
            // iteration order. For example, {a="x y", b="1"} gives a=x+y&b=1.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            if (method == HttpMethod.GET) {
                url = url + "?" + query;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 10 seconds, raising an IOException that leads
            // to a null body.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (method == HttpMethod.POST) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            // Only 200 is read, so other success codes such as 201 also give null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                body = bytes.toString("UTF-8");
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the try, so an IOException still reaches the callback, with null.
        callback.execute(body);
    }
}
