// Part of the server stand-in for the app's server (stubs/): currency exchange, a manager's clients and its registration link, agents and their places.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables (seed-exchange.txt): price (currency_id, sell = what the house sells one unit for in the local
 * currency, buy = what it pays for one), agent (client_id, city_id, address, contacts, longitude, latitude: the
 * agents' directory and map). Kept: exchange and currbs (one row per operation). A manager's clients are the
 * clients whose parent_id is its id; the screen pages them by "lastid" (ids above it), 10 at a time.
 */
final class ExchangeMethods {
    private ExchangeMethods() {}

    /** The local currency (ريال يمني), in which buying and selling are paid. */
    static final String LOCAL = "1";
    private static final int PAGE = 10;
    private static final String[][] FIELDS = {{"full_name", "الاسم الكامل"}, {"trade_name", "الاسم التجاري"}, {"mobile", "رقم الجوال"},
            {"username", "اسم الدخول"}, {"password", "كلمة السر"}};

    static void register(StubServer s) {
        s.method("getcurrchangeprice", true, r -> {
            BigDecimal rate = rate(r);
            return rate == null ? Reply.fail("اختر عملتين مختلفتين")
                    : Reply.ok("سعر التحويل: 1 " + name(r, "fcurr") + " = " + plain(rate) + " " + name(r, "tcurr")).with("chngprice", plain(rate));
        });
        s.method("dochngcurrproccess", true, ExchangeMethods::exchange);
        s.method("currbsat", true, ExchangeMethods::buySell);
        s.method("getmeclients", true, ExchangeMethods::clients);
        s.method("mngractivechilds", true, r -> child(r, c -> {
            c.put("active", r.get("act").equals("activate") ? "1" : "0");
            if (c.get("active").equals("0")) c.put("token", "");
            return Reply.ok((c.get("active").equals("1") ? "تم تفعيل حساب العميل " : "تم ايقاف حساب العميل ") + c.get("full_name"));
        }));
        s.method("mngrrstpasschilds", true, r -> child(r, c -> {
            String pass = r.state.randomDigits(6);
            c.put("password", pass);
            c.put("token", "");
            r.state.sms(c.get("mobile"), "كلمة السر الجديدة لحسابك " + c.get("username") + " هي: " + pass);
            return Reply.ok("تم ارسال كلمة السر الجديدة الى جوال العميل " + c.get("mobile"));
        }));
        s.method("android/mngrClient", true, r -> child(r, c -> switch (r.get("act")) {
            case "setdevice" -> { c.put("devices", r.get("childdv")); yield Reply.ok("تم حفظ ارقام اجهزة العميل " + c.get("full_name")); }
            case "setmngr" -> { c.put("is_manager", "1"); yield Reply.ok("تم منح " + c.get("full_name") + " صلاحية وكيل"); }
            case "unsetmngr" -> { c.put("is_manager", "0"); yield Reply.ok("تم الغاء صلاحية الوكيل عن " + c.get("full_name")); }
            default -> Reply.fail("العملية غير معروفة");
        }));
        s.page("register", r -> { // the manager's registration link (ClientsActivity): a form that opens an account under it
            Map<String, String> manager = r.state.client(r.get("pid"));
            if (manager == null || !"1".equals(manager.get("is_manager"))) return StubServer.Raw.notFound();
            StringBuilder page = new StringBuilder("<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body><h3>فتح حساب لدى "
                    + manager.get("trade_name") + "</h3>");
            if (r.has("username")) {
                StringBuilder text = new StringBuilder("method=registerclient");
                for (String[] f : FIELDS) text.append("&&&").append(f[0]).append('=').append(r.get(f[0]));
                Map<String, Object> reply = s.call(text.toString(), Map.of());
                if ("0".equals(reply.get("resultCode"))) r.state.client((String) reply.get("client_id")).put("parent_id", manager.get("id"));
                page.append("<p>").append(reply.get("resultDesc")).append("</p>");
            }
            page.append("<form><input type=\"hidden\" name=\"pid\" value=\"").append(manager.get("id")).append("\">");
            for (String[] f : FIELDS) page.append("<p>").append(f[1]).append(": <input name=\"").append(f[0]).append("\"></p>");
            return StubServer.Raw.html(page.append("<button>تسجيل</button></form></body></html>").toString());
        });
        s.method("getwakeels", false, r -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> a : agents(r.state)) {
                if (!a.get("city_id").equals(r.get("cityid"))) continue;
                Map<String, String> c = r.state.client(a.get("client_id")), admin = r.state.client(c.get("parent_id"));
                Map<String, String> row = LoginMethods.pick(c, "full_name", "trade_name");
                row.put("admin_name", admin == null ? "" : admin.get("full_name"));
                row.putAll(LoginMethods.pick(a, "address", "contacts"));
                data.add(row);
            }
            return Reply.ok("").data(data);
        });
        s.method("getlocations", true, r -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> a : agents(r.state)) {
                Map<String, String> row = LoginMethods.pick(a, "longitude", "latitude");
                row.put("id", a.get("client_id"));
                row.put("trade_name", r.state.client(a.get("client_id")).get("trade_name"));
                data.add(row);
            }
            return Reply.ok("").data(data);
        });
    }

    /** The agents whose client account is active. */
    private static List<Map<String, String>> agents(State st) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> a : st.rows("agent")) {
            Map<String, String> c = st.client(a.get("client_id"));
            if (c != null && "1".equals(c.get("active"))) out.add(a);
        }
        return out;
    }

    private static BigDecimal price(State st, String currencyId, String side) {
        Map<String, String> p = st.find("price", "currency_id", currencyId);
        return p == null ? null : new BigDecimal(p.get(side));
    }

    /** One unit of fcurr in tcurr: the house buys fcurr and sells tcurr; null unless both are known and differ. */
    private static BigDecimal rate(Request r) {
        BigDecimal buy = price(r.state, r.get("fcurr"), "buy"), sell = price(r.state, r.get("tcurr"), "sell");
        if (buy == null || sell == null || r.get("fcurr").equals(r.get("tcurr"))) return null;
        return buy.divide(sell, 6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static String name(Request r, String param) {
        return r.state.find("currency", "id", r.get(param)).get("name");
    }

    private static BigDecimal amount(Request r, String param) {
        try {
            BigDecimal a = new BigDecimal(r.get(param));
            return a.signum() > 0 ? a : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    private static Map<String, Object> exchange(Request r) {
        BigDecimal rate = rate(r), amt = amount(r, "amt");
        if (rate == null) return Reply.fail("اختر عملتين مختلفتين");
        if (amt == null) return Reply.fail("المبلغ غير صحيح");
        String me = r.clientId(), from = r.get("fcurr"), to = r.get("tcurr");
        if (r.state.balance(me, from).compareTo(amt) < 0) return Reply.fail("رصيدك من " + name(r, "fcurr") + " لا يكفي");
        BigDecimal got = amt.multiply(rate).setScale(2, RoundingMode.DOWN);
        r.state.addBalance(me, from, amt.negate());
        r.state.addBalance(me, to, got);
        record(r, "exchange", "from_currency", from, "to_currency", to, "amount", plain(amt), "result", plain(got), "price", plain(rate));
        return Reply.ok("تم تحويل " + plain(amt) + " " + name(r, "fcurr") + " الى " + plain(got) + " " + name(r, "tcurr"));
    }

    /** opt "0": the client sells crid at the buy price; "1": it buys crid at the sell price, paying in the local currency. */
    private static Map<String, Object> buySell(Request r) {
        BigDecimal amt = amount(r, "amt"), p = price(r.state, r.get("crid"), r.get("opt").equals("0") ? "buy" : "sell");
        if (p == null || r.get("crid").equals(LOCAL) || !r.get("opt").matches("[01]")) return Reply.fail("اختر عملة اجنبية");
        if (amt == null) return Reply.fail("المبلغ غير صحيح");
        String me = r.clientId(), cur = r.get("crid");
        boolean sell = r.get("opt").equals("0");
        BigDecimal local = amt.multiply(p).setScale(2, RoundingMode.DOWN);
        if (r.state.balance(me, sell ? cur : LOCAL).compareTo(sell ? amt : local) < 0)
            return Reply.fail("رصيدك من " + r.state.find("currency", "id", sell ? cur : LOCAL).get("name") + " لا يكفي");
        r.state.addBalance(me, cur, sell ? amt.negate() : amt);
        r.state.addBalance(me, LOCAL, sell ? local : local.negate());
        String id = record(r, "currbs", "currency_id", cur, "amount", plain(amt), "price", plain(p), "local_amount", plain(local), "opt", r.get("opt"));
        return Reply.ok((sell ? "تم بيع " : "تم شراء ") + plain(amt) + " " + name(r, "crid") + " بسعر " + plain(p) + " = "
                + plain(local) + " " + r.state.find("currency", "id", LOCAL).get("name") + "\nرقم العملية: " + id).with("inserted_id", id);
    }

    /** Keeps one operation row (client_id, date_created and these key/value pairs); returns its id. */
    private static String record(Request r, String table, String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("client_id", r.clientId());
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        row.put("date_created", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        return r.state.insert(table, row).get("id");
    }

    private static Map<String, Object> clients(Request r) {
        if (!"1".equals(r.client.get("is_manager"))) return Reply.fail("هذه الخدمة متاحة للوكلاء فقط");
        long after = r.get("lastid").matches("\\d+") ? Long.parseLong(r.get("lastid")) : 0;
        String q = r.get("txtsearch");
        List<Map<String, String>> data = new ArrayList<>();
        List<Map<String, String>> mine = new ArrayList<>(r.state.where("client", "parent_id", r.clientId()));
        mine.sort((a, b) -> Long.compare(Long.parseLong(a.get("id")), Long.parseLong(b.get("id"))));
        for (Map<String, String> c : mine) {
            if (Long.parseLong(c.get("id")) <= after || data.size() == PAGE) continue;
            if (!q.isEmpty() && !(c.get("id") + " " + c.get("full_name") + " " + c.get("trade_name") + " " + c.get("mobile") + " " + c.get("username")).contains(q)) continue;
            Map<String, String> row = LoginMethods.pick(c, "full_name", "trade_name", "mobile", "username", "active", "is_manager", "parent_id", "devices");
            row.put("client_id", c.get("id"));
            data.add(row);
        }
        return Reply.ok("").data(data);
    }

    /** Runs the action on the request's childid when it is one of the manager's clients. */
    private static Map<String, Object> child(Request r, java.util.function.Function<Map<String, String>, Map<String, Object>> action) {
        Map<String, String> c = r.state.client(r.get("childid"));
        return c != null && r.clientId().equals(c.get("parent_id")) ? action.apply(c) : Reply.fail("العميل ليس من عملائك");
    }
}
