// Part of the server stand-in for the app's server (stubs/): bills, top-ups, bundles, instant units, bulk
// transfers, landline and ADSL bills, and the generic service form.
package stubserver;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables (seed-pay.txt): the price lists mobileoffer (Yemen Mobile bundles) and one table per instant-unit or
 * bundle column (mobileid, mtnunit, sabunit, sbayunits, yid, sabaoffer, sbayoffers, mtnoffers, adenet);
 * phone (one subscriber line: provider, paidtype, credit, owed, solfa); bundle (active bundles of a line);
 * bill (every payment a client made: the bills records); item (service-form operations); paybank.
 * Payments are in Yemeni rial (currency 1) and come off the client's balance.
 */
final class PayMethods {
    private PayMethods() {}

    static final String YER = "1";
    static final List<String> CATALOGS = List.of("mobileid", "mtnunit", "sabunit", "sbayunits", "yid",
            "sabaoffer", "sbayoffers", "mtnoffers", "adenet");
    static final Map<String, String> PROVIDERS = Map.of("yem", "يمن موبايل", "mtn", "ام تي ان", "saba", "سبأفون",
            "sbay", "سبأفون جنوب", "why", "واي", "adenet", "عدن نت", "line", "الهاتف الثابت", "adsl", "الانترنت الارضي");

    static void register(StubServer s) {
        s.method("getdatatablet", true, req -> {
            if (!CATALOGS.contains(req.get("columnname"))) return Reply.fail("القائمة غير موجودة");
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows(req.get("columnname")))
                if (req.get("parentid").matches("0?") || !req.has("keyfield") || req.get("parentid").equals(r.get(req.get("keyfield"))))
                    data.add(r);
            return Reply.ok("").data(data);
        });
        s.method("mobilequerybalance", true, req -> queryMobile(req, false));
        s.method("android/queryBagat", true, req -> queryMobile(req, true));
        s.method("checksolfa", true, PayMethods::checkSolfa);
        s.method("android/checkSolfa", true, PayMethods::checkSolfa);
        s.method("mobilebillbalance", true, PayMethods::topUp);
        s.method("billwactive", true, PayMethods::payBundle);
        s.method("actionoffermobile", true, PayMethods::bundleAction);
        s.method("apostadsl", true, req -> landline(req, req.get("numtype").equals("5") ? "adsl" : "line"));
        s.method("postadsl", true, req -> landline(req, req.get("numtype").equals("5") ? "adsl" : "line"));
        s.method("telyemen", true, req -> landline(req, ""));
        s.method("sabaphone", true, PayMethods::saba);
        s.method("android/addEditOp", true, PayMethods::bulk);
        s.method("submit", true, PayMethods::submit);
        s.method("getpercenttosendmanuallybank", true, req -> {
            Map<String, String> bank = req.state.find("paybank", "id", req.get("transnameid"));
            if (bank == null) return Reply.fail("يجب اختيار البنك");
            BigDecimal amount = amount(req.get("amount"));
            if (amount == null) return Reply.fail("المبلغ غير صحيح");
            return Reply.ok("عمولة الايداع في " + bank.get("bank_name") + ": " + plain(bankFee(bank, amount)) + " "
                    + curName(req.state, req.get("curid")) + "، هل تريد الاستمرار؟");
        });
    }

    // ---- Yemen Mobile: query, loan, top-up, bundles ----

    private static Map<String, Object> queryMobile(Request req, boolean bundlesOnly) {
        Map<String, String> line = mobile(req, req.get("mobile"), "yem");
        if (line == null) return Reply.fail("رقم يمن موبايل غير صحيح");
        List<Map<String, String>> active = new ArrayList<>();
        for (Map<String, String> b : req.state.where("bundle", "number", line.get("number")))
            active.add(LoginMethods.pick(b, "offerId", "offerName", "offerStartDate", "offerEndDate"));
        List<Map<String, String>> offers = new ArrayList<>();
        for (Map<String, String> o : req.state.where("mobileoffer", "paidtype", line.get("paidtype")))
            offers.add(LoginMethods.pick(o, "id", "baga_key", "baga_arname", "baga_price", "paidtype", "type_id", "baga_typeline"));
        String desc = "نوع الخط: " + ("1".equals(line.get("paidtype")) ? "فوترة" : "دفع مسبق") + " | رصيد الرقم: "
                + line.get("credit") + " ريال | الباقات الفعالة: " + active.size();
        return Reply.ok(desc).with("typepaid", line.get("paidtype")).data(bundlesOnly ? active : offers).with("offers", active);
    }

    private static Map<String, Object> checkSolfa(Request req) {
        Map<String, String> line = mobile(req, req.get("mobile"), "yem");
        if (line == null) return Reply.fail("رقم يمن موبايل غير صحيح").with("solfa", "0");
        boolean loan = "1".equals(line.get("solfa"));
        return Reply.ok(loan ? "الرقم متسلف" : "الرقم غير متسلف").with("solfa", loan ? "2" : "1");
    }

    private static Map<String, Object> topUp(Request req) {
        Map<String, String> line = mobile(req, req.get("mobile"), "yem");
        if (line == null) return Reply.fail("رقم يمن موبايل غير صحيح");
        BigDecimal amount = amount(req.get("amount"));
        if (amount == null) return Reply.fail("المبلغ غير صحيح");
        String refused = pay(req, amount, "yem", "رصيد", line.get("number"));
        if (refused != null) return Reply.fail(refused);
        add(line, "credit", amount);
        return done(req, "تم تسديد رصيد للرقم " + line.get("number") + " بمبلغ " + plain(amount) + " ريال بنجاح");
    }

    private static Map<String, Object> payBundle(Request req) {
        Map<String, String> line = mobile(req, req.get("mobile"), "yem");
        if (line == null) return Reply.fail("رقم يمن موبايل غير صحيح");
        Map<String, String> offer = req.state.find("mobileoffer", "baga_key", req.get("offer_key"));
        if (offer == null) return Reply.fail("الباقة غير موجودة");
        if (!offer.get("paidtype").equals(line.get("paidtype"))) return Reply.fail("الباقة لا تناسب نوع الخط");
        BigDecimal amount = amount(req.get("amount")), price = new BigDecimal(offer.get("baga_price"));
        if ("1".equals(line.get("solfa"))) price = price.add(BigDecimal.valueOf(120));
        if (amount == null || amount.compareTo(price) < 0)
            return Reply.fail("المبلغ اقل من سعر الباقة " + plain(price) + " ريال" + ("1".equals(line.get("solfa")) ? " مع مبلغ السلفة" : ""));
        String refused = pay(req, amount, "yem", offer.get("baga_arname"), line.get("number"));
        if (refused != null) return Reply.fail(refused);
        line.put("solfa", "0");
        add(line, "credit", amount.subtract(price));
        activate(req.state, line, offer);
        return done(req, "تم تسديد وتفعيل " + offer.get("baga_arname") + " للرقم " + line.get("number") + " بنجاح");
    }

    /** New: a bundle (by baga_key) paid from the line's own credit; Remove and Renew: an active bundle (by offerId). */
    private static Map<String, Object> bundleAction(Request req) {
        Map<String, String> line = mobile(req, req.get("mobile"), "yem");
        if (line == null) return Reply.fail("رقم يمن موبايل غير صحيح");
        Map<String, String> offer = req.state.find("mobileoffer", "baga_key", req.get("bagakey")), active = null;
        for (Map<String, String> b : req.state.where("bundle", "number", line.get("number")))
            if (!req.get("action").equals("New") && b.get("offerId").equals(req.get("bagakey"))) active = b;
        if (req.get("action").equals("Remove")) {
            if (active == null) return Reply.fail("الباقة غير مفعلة على الرقم");
            req.state.rows("bundle").remove(active);
            return Reply.ok("تم الغاء " + active.get("offerName") + " للرقم " + line.get("number"));
        }
        if (req.get("action").equals("Renew")) {
            if (active == null) return Reply.fail("الباقة غير مفعلة على الرقم");
            offer = req.state.find("mobileoffer", "baga_key", active.get("baga_key"));
        } else if (!req.get("action").equals("New") || offer == null) {
            return Reply.fail("من فضلك اختر الباقة المطلوبة");
        }
        BigDecimal price = new BigDecimal(offer.get("baga_price"));
        if (new BigDecimal(line.get("credit")).compareTo(price) < 0)
            return Reply.fail("رصيد الرقم " + line.get("credit") + " ريال لا يكفي، سعر الباقة " + plain(price) + " ريال");
        add(line, "credit", price.negate());
        activate(req.state, line, offer);
        return Reply.ok("تم " + (active == null ? "تفعيل " : "تجديد ") + offer.get("baga_arname") + " للرقم " + line.get("number")
                + " من رصيده، رصيد الرقم الان " + line.get("credit") + " ريال");
    }

    /** Adds the bundle to the line for 30 days, or adds 30 days to it when it is active already. */
    private static void activate(State st, Map<String, String> line, Map<String, String> offer) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        for (Map<String, String> b : st.where("bundle", "number", line.get("number")))
            if (b.get("baga_key").equals(offer.get("baga_key"))) {
                b.put("offerEndDate", LocalDateTime.parse(b.get("offerEndDate"), f).plusDays(30).format(f));
                return;
            }
        Map<String, String> b = new LinkedHashMap<>();
        b.put("offerId", String.valueOf(st.rows("bundle").stream().mapToLong(r -> Long.parseLong(r.get("offerId"))).max().orElse(5000) + 1));
        b.put("number", line.get("number"));
        b.put("baga_key", offer.get("baga_key"));
        b.put("offerName", offer.get("baga_arname"));
        b.put("offerStartDate", LocalDateTime.now().format(f));
        b.put("offerEndDate", LocalDateTime.now().plusDays(30).format(f));
        st.insert("bundle", b);
    }

    // ---- landline, ADSL, SabaFon, bulk ----

    /** provider "line" or "adsl"; "" (TeleYemen) takes either. */
    private static Map<String, Object> landline(Request req, String provider) {
        Map<String, String> line = null;
        for (Map<String, String> p : req.state.where("phone", "number", req.get("mobile")))
            if (provider.isEmpty() ? p.get("provider").matches("line|adsl") : p.get("provider").equals(provider)) line = p;
        if (line == null) return Reply.fail("الرقم " + req.get("mobile") + " غير مسجل في " + (provider.equals("adsl") ? "الانترنت الارضي" : "الهاتف الثابت"));
        if (req.get("action").equals("query"))
            return balanceReply(req, "الرقم " + line.get("number") + " (" + PROVIDERS.get(line.get("provider")) + ")<br>المبلغ المستحق: "
                    + line.get("owed") + " ريال", YER).with("bagaprice", line.get("owed"));
        BigDecimal amount = amount(req.get("amount"));
        if (amount == null) return Reply.fail("المبلغ غير صحيح");
        String refused = pay(req, amount, line.get("provider"), "فاتورة", line.get("number"));
        if (refused != null) return Reply.fail(refused);
        line.put("owed", plain(new BigDecimal(line.get("owed")).subtract(amount).max(BigDecimal.ZERO)));
        return done(req, "تم تسديد مبلغ " + plain(amount) + " ريال للرقم " + line.get("number") + "، المتبقي عليه: "
                + line.get("owed") + " ريال");
    }

    private static Map<String, Object> saba(Request req) {
        Map<String, String> line = mobile(req, req.get("mobile"), "saba");
        if (line == null) return Reply.fail("رقم سبأفون غير صحيح");
        boolean postpaid = "1".equals(line.get("paidtype"));
        if (req.get("action").equals("query"))
            return balanceReply(req, "الرقم " + line.get("number") + ": " + (postpaid ? "فوترة، المستحق " + line.get("owed")
                    : "دفع مسبق، الرصيد " + line.get("credit")) + " ريال", YER);
        BigDecimal amount = amount(req.get("amount"));
        if (amount == null) return Reply.fail("المبلغ غير صحيح");
        String refused = pay(req, amount, "saba", postpaid ? "فاتورة" : "رصيد", line.get("number"));
        if (refused != null) return Reply.fail(refused);
        if (postpaid) line.put("owed", plain(new BigDecimal(line.get("owed")).subtract(amount).max(BigDecimal.ZERO)));
        else add(line, "credit", amount);
        return done(req, "تم تسديد مبلغ " + plain(amount) + " ريال للرقم " + line.get("number") + " بنجاح");
    }

    /** Bulk (gomla) and SabaFon unit balance: anothersum units to tel at one rial a unit. */
    private static Map<String, Object> bulk(Request req) {
        String provider = req.get("metag").replace("_selected", "");
        Map<String, String> line = mobile(req, req.get("tel"), provider);
        if (line == null) return Reply.fail("رقم الهاتف لا يتبع " + PROVIDERS.getOrDefault(provider, "المزود المختار"));
        BigDecimal units = amount(req.get("anothersum"));
        if (units == null || units.stripTrailingZeros().scale() > 0) return Reply.fail("الكمية غير صحيحة");
        String kind = req.get("secmetag").startsWith("gomla") ? "جملة" : "وحدات";
        String refused = pay(req, units, provider, kind + " " + plain(units), line.get("number"));
        if (refused != null) return Reply.fail(refused);
        add(line, "credit", units);
        return done(req, "تم تحويل " + plain(units) + " وحدة للرقم " + line.get("number") + " بنجاح");
    }

    // ---- submit: instant units and bundles, postpaid SabaFon bills, company transfers, service forms ----

    private static Map<String, Object> submit(Request req) {
        if (TransferMethods.isCompanySubmit(req)) return TransferMethods.companySubmit(req);
        if (req.has("unit_id")) return buyUnit(req);
        if (req.get("action").equals("bill")) {
            Map<String, String> line = null; // a postpaid SabaFon line, north or south (the request doesn't say which)
            for (Map<String, String> p : req.state.where("phone", "number", req.get("mobile")))
                if (p.get("provider").matches("saba|sbay") && "1".equals(p.get("paidtype"))) line = p;
            if (line == null) return Reply.fail("الرقم ليس رقم سبأفون فوترة");
            BigDecimal owed = new BigDecimal(line.get("owed"));
            if (owed.signum() <= 0) return Reply.fail("لا توجد فاتورة مستحقة على الرقم " + line.get("number"));
            String refused = pay(req, owed, line.get("provider"), "فاتورة", line.get("number"));
            if (refused != null) return Reply.fail(refused);
            line.put("owed", "0");
            return done(req, "تم تسديد فاتورة الرقم " + line.get("number") + " بمبلغ " + plain(owed) + " ريال بنجاح");
        }
        return serviceForm(req);
    }

    private static Map<String, Object> buyUnit(Request req) {
        String column = null;
        for (String c : CATALOGS) if (req.params.containsKey(c)) column = c;
        Map<String, String> unit = column == null ? null : req.state.find(column, "id", req.get("unit_id"));
        if (unit == null) return Reply.fail("الفئة غير موجودة");
        String provider = req.get("metag").replace("_selected", "");
        Map<String, String> line = mobile(req, req.get("mobileno"), provider);
        if (line == null) return Reply.fail("رقم الهاتف لا يتبع " + PROVIDERS.getOrDefault(provider, "المزود المختار"));
        String name = unit.containsKey("offer_name") ? unit.get("offer_name") : unit.containsKey("unit") ? unit.get("unit")
                : (unit.containsKey("saba_unit") ? unit.get("saba_unit") : unit.get("unit_number")) + " وحدة";
        String price = unit.containsKey("offer_price") ? unit.get("offer_price") : unit.containsKey("price") ? unit.get("price")
                : unit.containsKey("saba_price") && !unit.containsKey("unit_price") ? unit.get("saba_price") : unit.get("unit_price");
        String refused = pay(req, new BigDecimal(price), provider, name, line.get("number"));
        if (refused != null) return Reply.fail(refused);
        if (column.endsWith("offers") || column.equals("sabaoffer") || column.equals("adenet")) {
            Map<String, String> b = new LinkedHashMap<>();
            b.put("baga_key", column + unit.get("id"));
            b.put("baga_arname", name);
            activate(req.state, line, b);
        } else {
            add(line, "credit", new BigDecimal(unit.containsKey("saba_unit") ? unit.get("saba_unit") : unit.get("unit_number")));
        }
        return done(req, "تم تسديد " + name + " للرقم " + line.get("number") + " بمبلغ " + price + " ريال بنجاح");
    }

    /** A generic service order: recorded as an operation; an "amount" field (and a bank fee) comes off the balance. */
    private static Map<String, Object> serviceForm(Request req) {
        Map<String, String> service = req.state.find("service", "id", req.get("srvcid"));
        if (service == null) return Reply.fail("الخدمة غير موجودة");
        String cur = req.has("curid") ? req.get("curid") : YER;
        BigDecimal amount = req.params.containsKey("amount") ? amount(req.get("amount")) : BigDecimal.ZERO, fee = BigDecimal.ZERO;
        if (amount == null) return Reply.fail("المبلغ غير صحيح");
        Map<String, String> bank = req.has("bankid") ? req.state.find("paybank", "id", req.get("bankid")) : null;
        if (bank != null) fee = bankFee(bank, amount);
        if (req.state.find("currency", "id", cur) == null) return Reply.fail("يجب اختيار العملة");
        BigDecimal have = req.state.balance(req.clientId(), cur);
        if (have.compareTo(amount.add(fee)) < 0)
            return Reply.fail("رصيدك غير كافٍ، المطلوب " + plain(amount.add(fee)) + " ورصيدك " + plain(have) + " " + curName(req.state, cur));
        req.state.addBalance(req.clientId(), cur, amount.add(fee).negate());
        Map<String, String> item = new LinkedHashMap<>();
        item.put("client_id", req.clientId());
        item.put("item_srvcid", service.get("id"));
        item.put("servicename", service.getOrDefault("service_name", ""));
        item.put("item_mobile", req.get("mobileno"));
        item.put("item_amount", plain(amount));
        item.put("item_curid", cur);
        item.put("currencyname", curName(req.state, cur));
        item.put("item_percent", plain(fee));
        item.put("item_isDone", "0");
        item.put("item_isBan", "0");
        item.put("item_fields", fieldsText(req));
        item.put("date_created", now());
        item = req.state.insert("item", item);
        return balanceReply(req, "تم ارسال طلب " + item.get("servicename") + " بنجاح، رقم العملية: " + item.get("id"), cur);
    }

    private static String fieldsText(Request req) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : req.params.entrySet())
            if (!e.getKey().matches("method|key|version_number|device_token|app|client_id|token|device_number|longitude|latitude|mtime|mtkn|passcode"))
                sb.append(sb.length() == 0 ? "" : "\n").append(e.getKey()).append(": ").append(e.getValue());
        return sb.toString();
    }

    // ---- shared ----

    /** The line of this mobile number for the provider (created on first use), or null when the number is not its. */
    private static Map<String, String> mobile(Request req, String number, String provider) {
        String prefix = Map.of("yem", "77", "mtn", "73", "saba", "71", "sbay", "71", "why", "70", "adenet", "79")
                .getOrDefault(provider, "-");
        if (!number.matches("[0-9]{9}") || !number.startsWith(prefix)) return null;
        for (Map<String, String> p : req.state.where("phone", "number", number)) if (p.get("provider").equals(provider)) return p;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("number", number);
        p.put("provider", provider);
        p.put("paidtype", "0");
        p.put("credit", "0");
        p.put("owed", "0");
        p.put("solfa", "0");
        return req.state.insert("phone", p);
    }

    /** Takes the price off the client's rial balance and records the bill; a refusal message when it can't. */
    private static String pay(Request req, BigDecimal price, String provider, String what, String number) {
        BigDecimal have = req.state.balance(req.clientId(), YER);
        if (have.compareTo(price) < 0)
            return "رصيدك غير كافٍ، المطلوب " + plain(price) + " ورصيدك " + plain(have) + " " + curName(req.state, YER);
        BigDecimal after = req.state.addBalance(req.clientId(), YER, price.negate());
        Map<String, String> bill = new LinkedHashMap<>();
        bill.put("client_id", req.clientId());
        bill.put("bill_provider", provider);
        bill.put("bill_service", PROVIDERS.getOrDefault(provider, "") + " - " + what);
        bill.put("bill_number", number);
        bill.put("bill_amount", plain(price));
        bill.put("bill_curid", YER);
        bill.put("currencyname", curName(req.state, YER));
        bill.put("sumtoyou", "0");
        bill.put("summustyou", plain(price));
        bill.put("endsum", plain(after));
        bill.put("date_created", now());
        req.state.insert("bill", bill);
        return null;
    }

    /** A payment's success reply. */
    private static Reply done(Request req, String message) { return balanceReply(req, message, YER).with("isinsert", "1"); }

    /** A reply with the client's balance in cur (and the rows the app caches as its balances). */
    private static Reply balanceReply(Request req, String message, String cur) {
        List<Map<String, String>> bank = new ArrayList<>();
        for (Map<String, String> b : req.state.where("balance", "client_id", req.clientId())) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("id", b.get("currency_id"));
            r.put("curid", b.get("currency_id"));
            r.put("curr_name", curName(req.state, b.get("currency_id")));
            r.put("balance", plain(new BigDecimal(b.get("amount"))));
            bank.add(r);
        }
        return Reply.ok(message)
                .with("balance", plain(req.state.balance(req.clientId(), cur)) + " " + curName(req.state, cur)).data(bank);
    }

    private static BigDecimal bankFee(Map<String, String> bank, BigDecimal amount) {
        BigDecimal fee = amount.multiply(new BigDecimal(bank.get("rate"))).divide(BigDecimal.valueOf(100));
        return fee.max(new BigDecimal(bank.get("min"))).setScale(0, java.math.RoundingMode.CEILING);
    }

    private static void add(Map<String, String> row, String key, BigDecimal delta) {
        row.put(key, plain(new BigDecimal(row.get(key)).add(delta)));
    }

    /** A positive amount, else null. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal v = new BigDecimal(text.trim());
            return v.signum() > 0 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String curName(State st, String cur) {
        Map<String, String> c = st.find("currency", "id", cur);
        return c == null ? "" : c.get("name");
    }

    private static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
