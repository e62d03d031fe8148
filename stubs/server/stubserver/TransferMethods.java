// Part of the server stand-in for the app's server (stubs/): transfers between clients, express transfers,
// transfers through transfer companies, their receipts, and the lookups their screens use.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables: city, place (city_id), transfercmp (transfer companies), commission (kind inside|express|company,
 * curid, rate in percent, min), daily (one row per side of a transfer between clients, daily_* fields),
 * invoice (online payments), transfer (express transfers, tr_* fields) and cmptransfer (company transfers,
 * item_* fields; item_kind send|receive; their receipts are MainMethods' page/print).
 */
final class TransferMethods {
    private TransferMethods() {}

    static void register(StubServer s) {
        s.method("getclientnamebyid", true, req -> {
            Map<String, String> c = req.state.client(req.get("tocid"));
            if (c == null) return Reply.fail("رقم الحساب غير موجود");
            if (!"1".equals(c.get("active"))) return Reply.fail("الحساب رقم " + c.get("id") + " موقوف");
            return Reply.ok(c.get("full_name") + " / " + c.get("trade_name"));
        });
        s.method("getclientsbyname", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> c : req.state.rows("client"))
                if ("1".equals(c.get("active")) && !c.get("id").equals(req.clientId()) && req.has("txtnameclient")
                        && (c.get("full_name").contains(req.get("txtnameclient")) || c.get("trade_name").contains(req.get("txtnameclient"))))
                    data.add(LoginMethods.pick(c, "id", "full_name", "trade_name"));
            return Reply.ok("").data(data);
        });
        s.method("getprcnttrasferin", true, req -> {
            String bad = checkAmount(req, "amount");
            if (bad != null) return Reply.fail(bad);
            BigDecimal amount = new BigDecimal(req.get("amount")), fee = commission(req.state, "inside", req.get("curid"), amount);
            return Reply.ok("عمولة التحويل: " + plain(fee) + " " + curName(req.state, req.get("curid"))
                    + "، والمخصوم من رصيدك: " + plain(amount.add(fee)) + ". هل تريد التحويل؟");
        });
        s.method("transferinside", true, TransferMethods::transferInside);
        s.method("getcities", false, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("city")) data.add(LoginMethods.pick(r, "id", "city_name"));
            return Reply.ok("").data(data);
        });
        s.method("getplaces", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("place"))
                if (!req.has("cityid") || req.get("cityid").equals("0") || req.get("cityid").equals(r.get("city_id")))
                    data.add(LoginMethods.pick(r, "id", "city_id", "place_name"));
            return Reply.ok("").data(data);
        });
        s.method("getmoneypercentadmin", true, req -> {
            String bad = checkAmount(req, "amount");
            if (bad != null) return Reply.fail(bad);
            return Reply.ok("").with("percent", plain(commission(req.state, "express", req.get("curid"), new BigDecimal(req.get("amount")))));
        });
        s.method("getsendername", true, req -> Reply.ok("").with("name", nameByMobile(req.state, req.get("mobile"), "tr_sender")));
        s.method("getreceivername", true, req -> Reply.ok("").with("name", nameByMobile(req.state, req.get("mobile"), "tr_reciever")));
        s.method("sendmoney", true, TransferMethods::sendMoney);
        s.method("getmoneyinfobytrnum", true, TransferMethods::moneyInfo);
        s.method("receivemoney", true, TransferMethods::receiveMoney);
        s.method("getinfotrnumtoedit", true, req -> {
            Map<String, String> t = editable(req);
            if (t == null) return Reply.fail(editRefusal(req));
            return Reply.ok("").data(List.of(LoginMethods.pick(t, "tr_number", "tr_sender_mobile", "tr_sender_name",
                    "tr_reciever_name", "tr_reciever_mobile", "tr_note")));
        });
        s.method("updatetrnumexp", true, req -> {
            Map<String, String> t = editable(req);
            if (t == null) return Reply.fail(editRefusal(req));
            if (!req.has("sender") || !req.has("rcvr")) return Reply.fail("يجب كتابة اسم المرسل واسم المستفيد");
            t.put("tr_sender_name", req.get("sender"));
            t.put("tr_sender_mobile", req.get("sendermobile"));
            t.put("tr_reciever_name", req.get("rcvr"));
            t.put("tr_reciever_mobile", req.get("rcvrmobile"));
            t.put("tr_note", req.get("note"));
            return Reply.ok("تم تعديل بيانات الحوالة رقم " + t.get("tr_number") + " بنجاح");
        });
        s.method("getcontactsnames", true, req -> {
            List<String> nums = List.of(req.get("nums").split("@"));
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> c : req.state.rows("client"))
                if ("1".equals(c.get("active")) && nums.contains(c.get("mobile"))) data.add(LoginMethods.pick(c, "mobile", "id"));
            return Reply.ok("").data(data);
        });
        s.method("gettransferscmps", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("transfercmp")) data.add(LoginMethods.pick(r, "id", "transfer_name"));
            return Reply.ok("").data(data);
        });
        s.method("getpercenttosendmanually", true, req -> {
            String bad = checkAmount(req, "amount");
            if (bad != null) return Reply.fail(bad);
            return Reply.ok("عمولة الادارة: " + plain(commission(req.state, "company", req.get("curid"), new BigDecimal(req.get("amount"))))
                    + " " + curName(req.state, req.get("curid")));
        });
        s.page("app/mexp/print", TransferMethods::printExpress);
    }

    // ---- transfers between clients (and online payments: the same move with an invoice number) ----

    private static Map<String, Object> transferInside(Request req) {
        String bad = checkAmount(req, "amount");
        if (bad != null) return Reply.fail(bad);
        Map<String, String> to = req.state.client(req.get("tocid"));
        if (to == null) return Reply.fail("رقم الحساب غير موجود");
        if (!"1".equals(to.get("active"))) return Reply.fail("الحساب رقم " + to.get("id") + " موقوف");
        if (to.get("id").equals(req.clientId())) return Reply.fail("لا يمكن التحويل الى حسابك نفسه");
        String cur = req.get("curid");
        BigDecimal amount = new BigDecimal(req.get("amount")), fee = commission(req.state, "inside", cur, amount);
        String refused = debit(req, cur, amount.add(fee));
        if (refused != null) return Reply.fail(refused);
        req.state.addBalance(to.get("id"), cur, amount);
        String payan = req.has("invoice") ? "دفع الفاتورة رقم " + req.get("invoice") + " " + req.get("payan") : req.get("payan");
        Map<String, String> mine = daily(req.state, req.clientId(), to.get("id"), cur, "0", plain(amount.add(fee)), payan);
        daily(req.state, to.get("id"), req.clientId(), cur, plain(amount), "0", payan);
        if (req.has("invoice")) {
            Map<String, String> inv = new LinkedHashMap<>();
            inv.put("client_id", req.clientId());
            inv.put("invoice_number", req.get("invoice"));
            inv.put("invoice_toclient_id", to.get("id"));
            inv.put("invoice_amount", plain(amount));
            inv.put("invoice_curid", cur);
            inv.put("invoice_date_created", now());
            req.state.insert("invoice", inv);
        }
        return Reply.ok((req.has("invoice") ? "تم دفع الفاتورة رقم " + req.get("invoice") + " بمبلغ " : "تم تحويل مبلغ ")
                        + plain(amount) + " " + curName(req.state, cur) + " الى حساب " + to.get("full_name")
                        + " بنجاح، العمولة: " + plain(fee) + "، رقم العملية: " + mine.get("id"))
                .with("balance", balanceText(req.state, req.clientId(), cur)).data(myBank(req.state, req.clientId()));
    }

    private static Map<String, String> daily(State st, String client, String other, String cur, String toYou, String mustYou, String payan) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("client_id", client);
        d.put("daily_otherclient_id", other);
        d.put("daily_curid", cur);
        d.put("daily_toyou", toYou);
        d.put("daily_mustyou", mustYou);
        d.put("daily_payan", payan);
        d.put("daily_date_created", now());
        return st.insert("daily", d);
    }

    // ---- express transfers: sent by number, received once ----

    private static Map<String, Object> sendMoney(Request req) {
        String bad = checkAmount(req, "amount");
        if (bad != null) return Reply.fail(bad);
        if (req.state.find("city", "id", req.get("cityid")) == null) return Reply.fail("يجب اختيار المدينة");
        if (!req.has("receivername") || !req.has("sendername")) return Reply.fail("يجب كتابة اسم المرسل واسم المستفيد");
        String cur = req.get("curid");
        BigDecimal amount = new BigDecimal(req.get("amount")), fee = commission(req.state, "express", cur, amount);
        String refused = debit(req, cur, amount.add(fee));
        if (refused != null) return Reply.fail(refused);
        String number;
        do number = String.valueOf(10000000 + Integer.parseInt(req.state.randomDigits(7))); while (req.state.find("transfer", "tr_number", number) != null);
        Map<String, String> t = new LinkedHashMap<>();
        t.put("tr_number", number);
        t.put("tr_amount", plain(amount));
        t.put("tr_curid", cur);
        t.put("tr_fromclient_id", req.clientId());
        t.put("tr_toclient_id", "");
        t.put("tr_sender_name", req.get("sendername"));
        t.put("tr_sender_mobile", req.get("sendermobile"));
        t.put("tr_reciever_name", req.get("receivername"));
        t.put("tr_reciever_mobile", req.get("receivermobile"));
        t.put("tr_note", req.get("note"));
        t.put("tr_cityid", req.get("cityid"));
        t.put("tr_placeid", req.get("pid"));
        t.put("tr_percentadmin", plain(fee));
        t.put("tr_percentclnt", plain(fee.divide(BigDecimal.valueOf(2), 2, RoundingMode.DOWN)));
        t.put("tr_date_created", now());
        t.put("tr_date_get", "");
        t.put("tr_isGet", "0");
        t.put("tr_images", images(req));
        req.state.insert("transfer", t);
        return Reply.ok("تم ارسال الحوالة رقم " + number + " بمبلغ " + plain(amount) + " " + curName(req.state, cur)
                + " الى " + t.get("tr_reciever_name") + "، العمولة: " + plain(fee)).with("trnum", number)
                .with("balance", balanceText(req.state, req.clientId(), cur)).data(myBank(req.state, req.clientId()));
    }

    private static Map<String, Object> moneyInfo(Request req) {
        Map<String, String> t = req.state.find("transfer", "tr_number", req.get("trnum"));
        if (t == null) return Reply.fail("رقم الحوالة غير موجود");
        Map<String, String> row = LoginMethods.pick(t, "tr_number", "tr_amount", "tr_reciever_name", "tr_reciever_mobile",
                "tr_sender_name", "tr_sender_mobile", "tr_date_created", "tr_date_get", "tr_isGet");
        row.put("currencyname", curName(req.state, t.get("tr_curid")));
        Map<String, String> city = req.state.find("city", "id", t.get("tr_cityid")), place = req.state.find("place", "id", t.get("tr_placeid"));
        row.put("cityname", city == null ? "" : city.get("city_name"));
        row.put("placename", place == null ? "" : place.get("place_name"));
        row.put("fromclientname", clientName(req.state, t.get("tr_fromclient_id")));
        row.put("toclientname", clientName(req.state, t.get("tr_toclient_id")));
        if (row.get("tr_date_get").isEmpty()) row.put("tr_date_get", "null"); // the screen skips a "null" date
        return Reply.ok("").with("rcvprcnt", t.get("tr_percentclnt")).data(List.of(row));
    }

    private static Map<String, Object> receiveMoney(Request req) {
        Map<String, String> t = req.state.find("transfer", "tr_number", req.get("trnum"));
        if (t == null) return Reply.fail("رقم الحوالة غير موجود");
        if ("1".equals(t.get("tr_isGet"))) return Reply.fail("تم تسليم هذه الحوالة مسبقاً بتاريخ " + t.get("tr_date_get"));
        if (!req.has("regnum")) return Reply.fail("يجب كتابة رقم هوية المستلم");
        t.put("tr_isGet", "1");
        t.put("tr_toclient_id", req.clientId());
        t.put("tr_date_get", now());
        for (String k : new String[]{"regnum", "regtype", "regissue", "regdate", "regaddress", "regby"}) t.put("tr_" + k, req.get(k));
        t.put("tr_rcv_images", images(req));
        req.state.addBalance(req.clientId(), t.get("tr_curid"), new BigDecimal(t.get("tr_amount")).add(new BigDecimal(t.get("tr_percentclnt"))));
        return Reply.ok("تم تسليم الحوالة رقم " + t.get("tr_number") + " بنجاح");
    }

    /** The express transfer this client sent under transfno, while it is not yet received; else null. */
    private static Map<String, String> editable(Request req) {
        Map<String, String> t = req.state.find("transfer", "tr_number", req.get("transfno"));
        return t != null && t.get("tr_fromclient_id").equals(req.clientId()) && !"1".equals(t.get("tr_isGet")) ? t : null;
    }

    private static String editRefusal(Request req) {
        Map<String, String> t = req.state.find("transfer", "tr_number", req.get("transfno"));
        if (t == null || !t.get("tr_fromclient_id").equals(req.clientId())) return "رقم الحوالة غير موجود ضمن حوالاتك";
        return "لا يمكن تعديل حوالة تم تسليمها";
    }

    private static String nameByMobile(State st, String mobile, String prefix) {
        List<Map<String, String>> rows = st.where("transfer", prefix + "_mobile", mobile);
        if (!rows.isEmpty()) return rows.get(rows.size() - 1).get(prefix + "_name");
        Map<String, String> c = st.find("client", "mobile", mobile);
        return c == null ? "" : c.get("full_name");
    }

    // ---- company transfers: the "submit" shapes with a transfer company (transnameid); PayMethods' submit hands them here ----

    /** Whether this submit is a company transfer: a send (sumprcnt), a receive (extamount) or a lookup (transno). */
    static boolean isCompanySubmit(Request req) {
        return req.has("transnameid") && (req.params.containsKey("sumprcnt") || req.params.containsKey("extamount") || req.has("transno"));
    }

    static Map<String, Object> companySubmit(Request req) {
        Map<String, String> company = req.state.find("transfercmp", "id", req.get("transnameid"));
        if (company == null) return Reply.fail("يجب اختيار شركة الحوالة");
        if (req.params.containsKey("sumprcnt")) {
            String bad = checkAmount(req, "amount");
            if (bad != null) return Reply.fail(bad);
            if (!req.has("recivername") || !req.has("sendername")) return Reply.fail("يجب كتابة اسم المرسل واسم المستفيد");
            String cur = req.get("curid");
            BigDecimal amount = new BigDecimal(req.get("amount")), fee = commission(req.state, "company", cur, amount);
            String refused = debit(req, cur, amount.add(fee));
            if (refused != null) return Reply.fail(refused);
            String transno;
            do transno = req.state.randomDigits(9); while (findCompanyTransfer(req.state, company.get("id"), transno, "send") != null);
            Map<String, String> t = companyRow(req, "send", transno, req.get("amount"), cur, fee);
            return Reply.ok("تم ارسال الحوالة عبر " + company.get("transfer_name") + " بنجاح، رقم الحوالة: " + transno
                            + "، المبلغ: " + plain(amount) + " " + curName(req.state, cur) + "، المستفيد: " + t.get("item_receiver"))
                    .with("balance", balanceText(req.state, req.clientId(), cur)).data(myBank(req.state, req.clientId()))
                    .with("transno", transno).with("inserted_id", t.get("id"));
        }
        Map<String, String> sent = findCompanyTransfer(req.state, company.get("id"), req.get("transno"), "send");
        if (!req.params.containsKey("extamount")) { // lookup
            if (sent == null) return Reply.fail("لا توجد حوالة بهذا الرقم لدى " + company.get("transfer_name"));
            if ("1".equals(sent.get("item_isget"))) return Reply.fail("تم تسليم هذه الحوالة مسبقاً بتاريخ " + sent.get("item_date_get"));
            return Reply.ok("حوالة رقم " + sent.get("item_transno") + " عبر " + company.get("transfer_name")
                            + "\nالمبلغ: " + sent.get("item_amount") + " " + curName(req.state, sent.get("item_curid"))
                            + "\nالمرسل: " + sent.get("item_sender") + "\nالمستفيد: " + sent.get("item_receiver") + "\nملاحظة: " + sent.get("item_note"))
                    .with("item_extamount", sent.get("item_amount")).with("amount", sent.get("item_amount")).with("curid", sent.get("item_curid"))
                    .with("rcvr", sent.get("item_receiver")).with("sender", sent.get("item_sender")).with("notes", sent.get("item_note"))
                    .with("rcvsrcvid", req.get("srvcid"));
        }
        if (!req.has("transno")) return Reply.fail("يجب كتابة رقم الحوالة");
        String bad = checkAmount(req, "extamount");
        if (bad != null) return Reply.fail(bad);
        if (!req.has("recivername")) return Reply.fail("يجب كتابة اسم المستفيد");
        if (sent != null && "1".equals(sent.get("item_isget")))
            return Reply.fail("تم تسليم هذه الحوالة مسبقاً بتاريخ " + sent.get("item_date_get"));
        if (sent == null && findCompanyTransfer(req.state, company.get("id"), req.get("transno"), "receive") != null)
            return Reply.fail("هذه الحوالة مسجلة مسبقاً");
        if (sent == null && req.state.find("currency", "id", req.get("curid")) == null) return Reply.fail("يجب اختيار العملة");
        // a transfer sent through the system is paid out as it was sent
        Map<String, String> t = sent == null ? companyRow(req, "receive", req.get("transno"), req.get("extamount"), req.get("curid"), BigDecimal.ZERO)
                : companyRow(req, "receive", sent.get("item_transno"), sent.get("item_amount"), sent.get("item_curid"), BigDecimal.ZERO);
        if (sent != null) {
            sent.put("item_isget", "1");
            sent.put("item_date_get", t.get("item_date_created"));
            sent.put("item_rcv_client_id", req.clientId());
        }
        req.state.addBalance(req.clientId(), t.get("item_curid"), new BigDecimal(t.get("item_amount")));
        return Reply.ok("تم تسليم الحوالة رقم " + t.get("item_transno") + " عبر " + company.get("transfer_name") + " بمبلغ "
                        + t.get("item_amount") + " " + curName(req.state, t.get("item_curid")) + " الى " + t.get("item_receiver"))
                .with("inserted_id", t.get("id")).with("transno", t.get("item_transno"));
    }

    private static Map<String, String> findCompanyTransfer(State st, String company, String transno, String kind) {
        for (Map<String, String> r : st.rows("cmptransfer"))
            if (r.get("item_transnameid").equals(company) && r.get("item_transno").equals(transno) && r.get("item_kind").equals(kind)) return r;
        return null;
    }

    private static Map<String, String> companyRow(Request req, String kind, String transno, String amount, String cur, BigDecimal fee) {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("client_id", req.clientId());
        t.put("item_kind", kind);
        t.put("item_transnameid", req.get("transnameid"));
        t.put("transfercmname", req.state.find("transfercmp", "id", req.get("transnameid")).get("transfer_name"));
        t.put("servicename", kind.equals("send") ? "ارسال حوالة عبر شركة" : "استلام حوالة عبر شركة");
        t.put("item_transno", transno);
        t.put("item_amount", plain(new BigDecimal(amount)));
        t.put("item_curid", cur);
        t.put("item_percent", plain(fee));
        t.put("item_sumpercent", req.get("sumprcnt"));
        t.put("item_sender", req.get("sendername"));
        t.put("item_mobile", req.get("mobileno"));
        t.put("item_receiver", req.get("recivername"));
        t.put("item_cname", req.get("recivername"));
        t.put("item_rcvmobile", req.get("rcvirno"));
        t.put("item_note", req.get("mpayan"));
        t.put("item_srvcid", req.get("srvcid"));
        t.put("item_isget", "0");
        t.put("item_date_created", now());
        t.put("item_date_get", "");
        t.put("item_images", images(req));
        return req.state.insert("cmptransfer", t);
    }

    /** The receipt of an express transfer (app/mexp/print?trnum=&t=out|in): for its sender or the one who paid it out. */
    private static StubServer.Raw printExpress(Request req) {
        Map<String, String> t = req.state.find("transfer", "tr_number", req.get("trnum"));
        Map<String, String> c = printer(req);
        boolean in = req.get("t").equals("in");
        if (t == null || c == null || !t.get(in ? "tr_toclient_id" : "tr_fromclient_id").equals(c.get("id"))) return StubServer.Raw.notFound();
        return receipt(in ? "ايصال تسليم حوالة" : "ايصال ارسال حوالة", new String[][]{{"رقم الحوالة", t.get("tr_number")},
                {"المبلغ", t.get("tr_amount") + " " + curName(req.state, t.get("tr_curid"))}, {"المرسل", t.get("tr_sender_name")},
                {"المستفيد", t.get("tr_reciever_name")}, {"العمولة", t.get("tr_percentadmin")},
                {"التاريخ", t.get(in ? "tr_date_get" : "tr_date_created")}, {"الوكيل", c.get("full_name")}});
    }

    /** The client a print link is for: uid whose session token gives token = md5(key + token); else null. */
    private static Map<String, String> printer(Request req) {
        Map<String, String> c = req.state.client(req.get("uid"));
        return c != null && !c.get("token").isEmpty() && md5(req.get("key") + c.get("token")).equals(req.get("token")) ? c : null;
    }

    private static StubServer.Raw receipt(String title, String[][] rows) {
        StringBuilder html = new StringBuilder("<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3><table border=\"1\">");
        for (String[] r : rows) html.append("<tr><th>").append(r[0]).append("</th><td>").append(r[1]).append("</td></tr>");
        return StubServer.Raw.html(html.append("</table></body></html>").toString());
    }

    // ---- shared rules ----

    /** Null when the param is a positive amount, else the refusal. */
    private static String checkAmount(Request req, String key) {
        try {
            if (new BigDecimal(req.get(key)).signum() > 0) return null;
        } catch (NumberFormatException ignored) { }
        return "المبلغ غير صحيح";
    }

    /** Takes total from this client's balance in cur; null when done, else the refusal. */
    private static String debit(Request req, String cur, BigDecimal total) {
        if (req.state.find("currency", "id", cur) == null) return "يجب اختيار العملة";
        BigDecimal have = req.state.balance(req.clientId(), cur);
        if (have.compareTo(total) < 0)
            return "رصيدك غير كافٍ، المطلوب " + plain(total) + " ورصيدك " + plain(have) + " " + curName(req.state, cur);
        req.state.addBalance(req.clientId(), cur, total.negate());
        return null;
    }

    /** rate % of the amount, at least min, from the commission row of this kind and currency (none: 0). */
    static BigDecimal commission(State st, String kind, String cur, BigDecimal amount) {
        for (Map<String, String> r : st.where("commission", "kind", kind))
            if (r.get("curid").equals(cur))
                return amount.multiply(new BigDecimal(r.get("rate"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).max(new BigDecimal(r.get("min")));
        return BigDecimal.ZERO;
    }

    private static String balanceText(State st, String client, String cur) {
        return plain(st.balance(client, cur)) + " " + curName(st, cur);
    }

    /** The client's balances as the app caches them (table getmybank: id = currency id). */
    private static List<Map<String, String>> myBank(State st, String client) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> b : st.where("balance", "client_id", client)) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("id", b.get("currency_id"));
            r.put("curid", b.get("currency_id"));
            r.put("curr_name", curName(st, b.get("currency_id")));
            r.put("balance", plain(new BigDecimal(b.get("amount"))));
            rows.add(r);
        }
        return rows;
    }

    private static String curName(State st, String cur) {
        Map<String, String> c = st.find("currency", "id", cur);
        return c == null ? "" : c.get("name");
    }

    private static String clientName(State st, String id) {
        Map<String, String> c = id == null || id.isEmpty() ? null : st.client(id);
        return c == null ? "" : c.get("full_name") + " / " + c.get("trade_name");
    }

    private static String images(Request req) {
        List<String> ids = new ArrayList<>();
        for (State.Upload u : req.files.values()) ids.add(u.id());
        return String.join(",", ids);
    }

    private static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
