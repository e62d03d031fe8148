// Part of the server stand-in for the app's server (stubs/): login, registration, password reset, slider, site info, images.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LoginMethods {
    private LoginMethods() {}

    static void register(StubServer s) {
        s.method("checklogin", false, LoginMethods::checklogin);
        s.method("logout", true, req -> {
            req.client.put("token", "");
            return Reply.ok("تم تسجيل الخروج");
        });
        s.method("registerdeviceandroid", false, LoginMethods::registerDevice);
        s.method("registerclient", false, LoginMethods::registerClient);
        s.method("resetpass", false, LoginMethods::resetPass);
        s.method("getslider", false, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("slider"))
                data.add(pick(r, "id", "path", "title"));
            return Reply.ok("").data(data);
        });
        s.method("getsiteinfo", false, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("siteinfo"))
                data.add(pick(r, "terms", "info", "contact", "bank"));
            return Reply.ok("").data(data);
        });
        // The site's home page, which the login screen's privacy link opens.
        s.page("", req -> {
            Map<String, String> info = req.state.rows("siteinfo").get(0);
            return StubServer.Raw.html("<html dir=\"rtl\"><body><h3>سياسة الخصوصية</h3><p>"
                    + info.get("privacy").replace("\n", "<br>") + "</p></body></html>");
        });
        s.getMethod("displayimage", req -> {
            State.Upload u = req.state.images.get(req.get("id"));
            return u == null ? StubServer.Raw.notFound() : new StubServer.Raw(200, u.type(), u.bytes());
        });
    }

    private static Map<String, Object> checklogin(Request req) {
        Map<String, String> c = req.state.clientByUsername(req.get("user"));
        if (c == null || !c.get("password").equals(req.params.getOrDefault("password", "")))
            return Reply.fail("اسم الدخول او كلمة السر غير صحيحة");
        if (!"1".equals(c.get("active")))
            return Reply.fail("الحساب موقوف، يرجى التواصل مع الادارة");
        c.put("token", req.state.newToken());
        if (req.has("device_number")) c.put("device_number", req.get("device_number"));
        if (req.has("device_token")) c.put("device_token", req.get("device_token"));
        return Reply.ok("تم الدخول بنجاح")
                .with("client_id", c.get("id"))
                .with("client_name", c.get("full_name"))
                .with("trade_name", c.get("trade_name"))
                .with("token", c.get("token"))
                .with("mobile", c.get("mobile"));
    }

    private static Map<String, Object> registerDevice(Request req) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("device_token", req.get("device_token"));
        d.put("device_number", req.get("device_number"));
        d.put("client_id", req.clientId());
        req.state.insert("device", d);
        if (req.client != null) req.client.put("device_token", req.get("device_token"));
        return Reply.ok("تم تسجيل الجهاز");
    }

    private static Map<String, Object> registerClient(Request req) {
        String[][] fields = {{"full_name", "الاسم الكامل"}, {"trade_name", "الاسم التجاري"}, {"mobile", "رقم الجوال"},
                {"username", "اسم الدخول"}, {"password", "كلمة السر"}};
        Map<String, String> c = new LinkedHashMap<>();
        for (String[] f : fields) {
            if (!req.has(f[0])) return Reply.fail("يجب كتابة " + f[1]);
            c.put(f[0], req.get(f[0]));
        }
        if (req.state.clientByUsername(c.get("username")) != null)
            return Reply.fail("اسم الدخول مستخدم من قبل، اختر اسما آخر");
        c.put("parent_id", req.client == null ? "0" : req.clientId());
        c.put("is_manager", "0");
        c.put("active", "1");
        c.put("token", "");
        c = req.state.insert("client", c);
        return Reply.ok("تم تسجيل الحساب بنجاح").with("client_id", c.get("id"));
    }

    private static Map<String, Object> resetPass(Request req) {
        Map<String, String> c = req.state.clientByUsername(req.get("username"));
        if (c == null || !req.has("mobile") || !c.get("mobile").equals(req.get("mobile")))
            return Reply.fail("اسم الدخول او رقم الجوال غير صحيح");
        String pass = req.state.randomDigits(6);
        c.put("password", pass);
        c.put("token", "");
        req.state.sms(c.get("mobile"), "كلمة السر الجديدة لحسابك " + c.get("username") + " هي: " + pass);
        return Reply.ok("تم ارسال كلمة السر الجديدة الى رقم الجوال " + c.get("mobile"));
    }

    /** A copy of the row with only these keys ("" for missing ones). */
    static Map<String, String> pick(Map<String, String> row, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, row.getOrDefault(k, ""));
        return m;
    }
}
