/*
 * Sends HTTP calls and holds the base URL, session token, store id and a generation object. get
 * and post both go through request, which reads the token and store id on the calling thread and
 * runs an HttpRequestTask on a three-thread pool. A main-looper Handler is kept for work posted
 * back to the UI thread. setToken and setStoreId each replace generation with a new object, so
 * callers holding the old one have an identity to compare against. The static helpers turn
 * exceptions into user-facing text and read response streams up to a size cap.
 */
package app.pos;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiClient {
    public final String baseUrl;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public volatile String token;
    public volatile String storeId;
    public volatile Object generation;

    public ApiClient() {
        this.executor = Executors.newFixedThreadPool(3);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.token = "";
        this.storeId = "";
        this.generation = new Object();
        String url = System.getProperty("pos.baseUrl", "https://pos.example").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        uri.getPort();
        if (!"https".equalsIgnoreCase(scheme) && (!"http".equalsIgnoreCase(scheme) || !"10.0.2.2".equals(host))) {
            throw new IllegalArgumentException("\u6b63\u5f0f\u6536\u94f6\u7aef\u5fc5\u987b\u4f7f\u7528 HTTPS\uff1b\u672c\u5730\u8c03\u8bd5\u4ec5\u5141\u8bb8\u5b89\u5353\u6a21\u62df\u5668\u8bbf\u95ee\u7535\u8111\u7aef\u53e3");
        }
        this.baseUrl = url;
    }

    public final void get(String path, JsonCallback callback) {
        this.request("GET", path, null, callback);
    }

    public final void post(String path, JSONObject body, JsonCallback callback) {
        // A null POST body is sent as an empty JSON object, while GET passes a null body.
        this.request("POST", path, body == null ? new JSONObject() : body, callback);
    }

    public final void request(String method, String path, JSONObject body, JsonCallback callback) {
        // The token and store id are read once here, so a later setToken or setStoreId does not
        // change a request already queued.
        String currentToken = this.token;
        String currentStoreId = this.storeId;
        this.executor.execute(new HttpRequestTask(this, path, method, currentToken, currentStoreId, body, callback));
    }

    public final void setToken(String value) {
        // A null token is stored as "", and a new generation is created even when the value is
        // unchanged.
        this.token = value == null ? "" : value;
        this.generation = new Object();
    }

    public final void setStoreId(String value) {
        this.storeId = value == null ? "" : value.trim();
        this.generation = new Object();
    }

    public static String describeError(Exception exception) {
        // A null message is treated as empty so lower-casing cannot throw.
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        String lower = message.toLowerCase(Locale.ROOT);
        // Checks use substrings of the lower-cased message, in this order. A message containing
        // both "timed out" and "ssl" therefore gets the timeout text.
        if (lower.contains("unable to resolve host")) {
            return "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "\u8fde\u63a5\u670d\u52a1\u5668\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        if (lower.contains("certificate") || lower.contains("ssl")) {
            return "\u670d\u52a1\u5668\u5b89\u5168\u8bc1\u4e66\u6821\u9a8c\u5931\u8d25\uff0c\u5df2\u963b\u6b62\u4e0d\u5b89\u5168\u8fde\u63a5";
        }
        // Fall back to the exception type when the message is blank
        boolean blank = true;
        // Walks the message by code point, so surrogate pairs are skipped whole. A message made
        // only of spaces and tabs yields the class's simple name, such as SocketException.
        for (int i = 0; i < message.length(); ) {
            int codePoint = message.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                blank = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        return "\u8fde\u63a5\u5931\u8d25\uff1a" + (blank ? exception.getClass().getSimpleName() : message);
    }

    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // try-with-resources closes the input even when the size cap throws.
        try (InputStream input = stream) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Caps the body at 20971520 bytes (20 MiB). The test is written as size > cap -
                // count so it cannot overflow int, and it throws before a chunk would exceed the
                // cap; a total of exactly 20 MiB is allowed.
                if (outputStream.size() > 20971520 - count) {
                    throw new IOException("\u540c\u6b65\u8d44\u6599\u8d85\u8fc7\u5927\u5c0f\u9650\u5236\uff0c\u8bf7\u7f29\u77ed\u5206\u6790\u65e5\u671f\u8303\u56f4");
                }
                outputStream.write(buffer, 0, count);
            }
        }
        return outputStream.toString(StandardCharsets.UTF_8.name());
    }
}
