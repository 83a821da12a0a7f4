/*
 * Performs one JSON HTTP request on whatever thread runs it and reports the outcome through the
 * ApiClient's main-thread Handler. The URL is the client's baseUrl plus the path, and any scheme
 * but HTTPS is refused except plain HTTP to 10.0.2.2. Optional session and merchant headers and an
 * optional JSON body are sent before the reply is parsed. A 2xx reply whose "ok" is not false is
 * posted as PosTaskRunnable mode 0. Any other status, or a body with ok false, is posted as
 * DelegatingRunnable mode 0 with the server message, and any exception as DelegatingRunnable mode
 * 1.
 */
package app.pos;

import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class HttpRequestTask implements Runnable {
    public final ApiClient client;
    public final String path;
    public final String method;
    public final String session;
    public final String merchantId;
    public final JSONObject body;
    public final JsonCallback callback;

    public HttpRequestTask(ApiClient apiClient, String str, String str2, String str3, String str4, JSONObject jSONObject, JsonCallback jsonCallback) {
        this.client = apiClient;
        this.path = str;
        this.method = str2;
        this.session = str3;
        this.merchantId = str4;
        this.body = jSONObject;
        this.callback = jsonCallback;
    }

    @Override
    public final void run() {
        String path = this.path;
        String method = this.method;
        String session = this.session;
        String merchantId = this.merchantId;
        JSONObject jSONObject = this.body;
        JsonCallback jsonCallback = this.callback;
        ApiClient apiClient = this.client;
        Handler handler = apiClient.mainHandler;
        // Holds the response code for the exception path; it stays 0 when the failure happens
        // before a status is read.
        int i = 0;
        HttpURLConnection httpURLConnection = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(apiClient.baseUrl);
            if (!path.startsWith("/")) {
                path = "/".concat(path);
            }
            sb.append(path);
            URL url = new URL(sb.toString());
            String protocol = url.getProtocol();
            String host = url.getHost();
            url.getPort();
            // Plain HTTP is only accepted towards the emulator's host address
            if (!"https".equalsIgnoreCase(protocol) && (!"http".equalsIgnoreCase(protocol) || !"10.0.2.2".equals(host))) {
                throw new IllegalStateException("拒绝未授权的非 HTTPS 请求");
            }
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(12000);
            httpURLConnection.setReadTimeout(25000);
            httpURLConnection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply is read from the input stream but, being
            // outside 2xx, is reported as a failure.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setRequestProperty("User-Agent", "SampleNativePOS/1.1 Android");
            // An empty session or merchantId omits its header; a null one throws and is reported
            // through the exception path.
            if (!session.isEmpty()) {
                httpURLConnection.setRequestProperty("X-POS-Session", session);
            }
            if (!merchantId.isEmpty()) {
                httpURLConnection.setRequestProperty("X-POS-Merchant", merchantId);
            }
            if (jSONObject != null) {
                httpURLConnection.setDoOutput(true);
                byte[] bytes = jSONObject.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact UTF-8 byte count, which can exceed the
                // character count for non-ASCII text.
                httpURLConnection.setFixedLengthStreamingMode(bytes.length);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                try {
                    outputStream.write(bytes);
                } catch (Throwable th) {
                    // The stream is closed on both paths; a close failure during a write failure
                    // is attached to the write error as suppressed.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                outputStream.close();
            }
            int responseCode = httpURLConnection.getResponseCode();
            i = responseCode;
            // Codes 200 to 399 read the normal stream, all others the error stream.
            String readStream = ApiClient.readStream(responseCode >= 200 && responseCode < 400 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream());
            int length = readStream.length();
            JSONObject response;
            // Skips leading whitespace by code point: an empty or whitespace-only body becomes an
            // empty JSONObject, and any other text must parse as JSON or the exception path
            // reports it.
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    response = new JSONObject();
                    break;
                }
                int codePointAt = readStream.codePointAt(i2);
                if (!Character.isWhitespace(codePointAt)) {
                    response = new JSONObject(readStream);
                    break;
                }
                i2 += Character.charCount(codePointAt);
            }
            // "ok" defaults to true, so a 2xx body without that field succeeds, while {"ok":false}
            // with status 200 takes the failure branch carrying 200.
            if (responseCode >= 200 && responseCode < 300 && response.optBoolean("ok", true)) {
                handler.post(new PosTaskRunnable(jsonCallback, response, 0));
            } else {
                // Without a "message" field the built-in text is used, with the code in
                // parentheses, e.g. "(502)".
                handler.post(new DelegatingRunnable(jsonCallback, responseCode, response.optString("message", "服务暂时不可用（" + responseCode + "）"), 0));
            }
        } catch (Exception e) {
            // Covers the scheme refusal, network errors and malformed JSON; i is the status if one
            // was already read, so bad JSON after a 500 reports 500.
            handler.post(new DelegatingRunnable(jsonCallback, i, ApiClient.describeError(e), 1));
        } finally {
            // Runs on success and failure alike, so the connection is released even when posting a
            // result or parsing failed.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
