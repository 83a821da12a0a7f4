package app.pos;

import com.jalvalin.pos.PosResidentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * Address and headers of the resident service's order channel. The headers are the session and
 * merchant headers the API client sends with every request.
 */
public final class ChannelRequest {
    public final PosResidentService service;
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    public String url = "";

    public ChannelRequest(PosResidentService service) {
        this.service = service;
    }

    public final void prepare(String endpoint, String channelKey) {
        try {
            url = endpoint + (endpoint.endsWith("/") ? "" : "/") + "api/pos/alerts/stream?channel=" + URLEncoder.encode(channelKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        headers.put("Accept", "text/event-stream");
        headers.put("X-POS-Session", service.token);
        headers.put("X-POS-Merchant", service.deviceToken);
    }
}
