/*
 * Sends JSON requests over HTTPS to the server (the businesswidget.server setting, else the fixed one) and returns the status with the parsed JSON
 * body. A request is a POST when a body is given and a GET otherwise. A bearer token is attached
 * when one is present. Failure statuses, redirects, empty or oversized bodies and non-JSON replies
 * are turned into exceptions carrying user-facing messages. The one exception is 429, which the
 * caller receives as an ordinary response.
 */
package cc.lantenor.businesswidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {

    static final String SERVER = System.getProperty("businesswidget.server", "https://www.shop-stats.example");

    static final class Response {
        final int status;
        final JSONObject data;

        Response(int status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    /**
     * Uses a 7000 ms read timeout; the connect timeout is fixed at 5000 ms in both overloads.
     */
    static Response request(String path, String token, JSONObject body)
            throws Exception {
        return request(path, token, body, 7000);
    }

    static Response request(String path, String token, JSONObject body,
                            int readTimeoutMillis) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVER
                        + path).openConnection();
        // Redirects are not followed, so any 3xx reaches the check below and fails instead of
        // sending the token to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");

        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json");
                // Declaring the exact byte length streams the body without buffering it and sets
                // Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            if (status == 401) {
                throw new Exception("连接已失效，请打开应用重新配对");
            }
            if (status >= 300 && status < 400) {
                throw new Exception("后台发生跳转，请稍后重试");
            }
            // Only these two data paths report 5xx and 408 as IOException, a separate type from
            // the generic Exception thrown elsewhere.
            if ((path.equals("/api/v1/snapshot")
                    || path.equals("/api/v1/refresh"))
                    && (status >= 500 || status == 408)) {
                throw new IOException("数据服务暂不可用");
            }

            // Statuses of 400 and above carry their body on the error stream, so the server's
            // error JSON can still be read.
            InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (input == null) {
                throw new Exception("后台没有返回数据");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream source = input) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = source.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // The size check runs after each chunk of up to 2048 bytes, so reading stops
                    // as soon as more than 65536 bytes have arrived.
                    if (buffer.size() > 65536) {
                        throw new Exception("返回数据过大");
                    }
                }
            }

            // A body that is not a JSON object makes this constructor throw, even for an otherwise
            // successful status.
            JSONObject data = new JSONObject(buffer.toString("UTF-8"));
            // 429 is handed back to the caller instead of being thrown.
            if (status >= 400 && status != 429) {
                throw new Exception(data.optString("error", "网络暂不可用，请稍后刷新"));
            }
            return new Response(status, data);
        } finally {
            // The finally block releases the connection on every path, including each throw above.
            connection.disconnect();
        }
    }
}
