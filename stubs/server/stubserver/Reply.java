// Part of the server stand-in for the app's server (stubs/): the JSON reply object.
package stubserver;

import java.util.LinkedHashMap;

/** {"resultCode": "0"|"1"|"2", "resultDesc": …, …}; with(k, v) adds fields and chains. */
public final class Reply extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private Reply(String code, String desc) { put("resultCode", code); put("resultDesc", desc); }

    public static Reply ok(String desc) { return new Reply("0", desc); }

    public static Reply fail(String desc) { return new Reply("1", desc); }

    public static Reply expired() { return new Reply("2", "انتهت الجلسة، يرجى الدخول مرة اخرى"); }

    public Reply with(String key, Object value) { put(key, value); return this; }

    public Reply data(Object data) { return with("data", data); }
}
