// Part of the server stand-in for the app's server (stubs/): one decoded request.
package stubserver;

import java.util.Map;

/** Decoded params ("method=…&&&k=v"), uploaded files (field name → stored upload) and the logged-in client, if any. */
public final class Request {
    public final State state;
    public final String method;
    public final Map<String, String> params;
    public final Map<String, State.Upload> files;
    /** The client row whose current token matches client_id/token, else null. */
    public final Map<String, String> client;

    Request(State state, String method, Map<String, String> params, Map<String, State.Upload> files) {
        this.state = state;
        this.method = method;
        this.params = params;
        this.files = files;
        this.client = state.authenticate(get("client_id"), get("token"));
    }

    /** The trimmed param, or "" when absent. */
    public String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    public boolean has(String key) { return !get(key).isEmpty(); }

    public String clientId() { return client == null ? "" : client.get("id"); }
}
