// Part of the server stand-in for the app's server (stubs/): the account (details, login name, password) and the pass code.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** Table account (seed-account.txt): client_id, contract_number, line_number, registration_number, registration_place, credit, bd_date, passcode. */
final class AccountMethods {
    private AccountMethods() {}

    static void register(StubServer s) {
        s.method("getclientinfo", true, req -> {
            Map<String, String> data = LoginMethods.pick(req.client, "id", "full_name", "trade_name", "mobile");
            data.putAll(LoginMethods.pick(account(req), "contract_number", "line_number", "registration_number",
                    "registration_place", "credit", "bd_date"));
            return Reply.ok("").data(data).with("username", req.client.get("username"));
        });
        s.method("updateusername", true, req -> {
            if (!req.has("username")) return Reply.fail("يجب كتابة اسم الدخول");
            Map<String, String> other = req.state.clientByUsername(req.get("username"));
            if (other != null && other != req.client) return Reply.fail("اسم الدخول مستخدم من قبل، اختر اسما آخر");
            req.client.put("username", req.get("username"));
            return Reply.ok("تم تحديث اسم الدخول");
        });
        s.method("updatepass", true, req -> {
            if (!req.client.get("password").equals(req.params.getOrDefault("currpass", "")))
                return Reply.fail("كلمة السر الحالية غير صحيحة");
            if (!req.has("newpass") || !req.get("newpass").equals(req.get("cnewpass")))
                return Reply.fail("كلمة السر الجديدة غير متطابقة");
            req.client.put("password", req.get("newpass"));
            return Reply.ok("تم تحديث كلمة السر");
        });
        s.method("confirmpasscode", true, req -> {
            String code = account(req).getOrDefault("passcode", "");
            if (code.isEmpty() || !code.equals(req.get("passcode"))) return Reply.fail("الرمز السري غير صحيح");
            return Reply.ok("تم تأكيد الرمز السري").with("passcode", code);
        });
        s.method("changepasscode", true, req -> {
            Map<String, String> account = account(req);
            if (!account.getOrDefault("passcode", "").equals(req.get("currpass")))
                return Reply.fail("الرمز السري الحالي غير صحيح");
            if (!req.get("newpass").matches("[0-9]{6}")) return Reply.fail("الرمز السري الجديد يجب ان يكون ستة ارقام");
            if (!req.get("newpass").equals(req.get("cnewpass"))) return Reply.fail("تأكيد الرمز السري الجديد غير مطابق");
            account.put("passcode", req.get("newpass"));
            return Reply.ok("تم تغيير الرمز السري");
        });
    }

    /** The client's account row, made empty on first use (a client registered later has none). */
    private static Map<String, String> account(Request req) {
        Map<String, String> row = req.state.find("account", "client_id", req.clientId());
        if (row != null) return row;
        row = new LinkedHashMap<>();
        row.put("client_id", req.clientId());
        return req.state.insert("account", row);
    }
}
