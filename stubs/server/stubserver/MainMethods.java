// Part of the server stand-in for the app's server (stubs/): the main screen: ads, currencies and balances, the
// services grid and the service forms' fields, the records of every section, statements and record receipts.
package stubserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables (seed-main.txt): ad (client_id 0 = everyone; the app reads the note id as the text's last word), paidprcnt
 * (commission percents; client_id 0 = the default row), grp (the services grid, group_* fields; group_ids = its
 * services), service (service_* fields; service_fields = its form's field ids), field (a form field; a select lists
 * the rows of field_table), paid (deposits: paid_amount, paid_curid, paid_payan, paid_date), note (note_text,
 * note_date_created; client_id 0 = everyone). Rates come from price (seed-exchange.txt).
 * Records are the rows other areas keep, by section (KINDS); a statement sums every balance movement they hold.
 */
final class MainMethods {
    private MainMethods() {}

    private static final int PAGE = 10;
    /** The ids of a section's second table are shifted by this, so that ids stay unique within the section. */
    private static final long SHIFT = 1000000;

    /** A kind of record: its section, table, owner columns, currency and date columns, and id shift. */
    private record Kind(String section, String table, String owners, String currency, String date, long shift) {}

    private static final List<Kind> KINDS = List.of(
            new Kind("0", "cmptransfer", "client_id", "item_curid", "item_date_created", 0),
            new Kind("0", "item", "client_id", "item_curid", "date_created", SHIFT),
            new Kind("1", "paid", "client_id", "paid_curid", "paid_date", 0),
            new Kind("2", "daily", "client_id", "daily_curid", "daily_date_created", 0),
            new Kind("3", "note", "client_id", "", "note_date_created", 0),
            new Kind("4", "transfer", "tr_fromclient_id,tr_toclient_id", "tr_curid", "tr_date_created", 0),
            new Kind("9", "bill", "client_id", "bill_curid", "date_created", 0),
            new Kind("10", "invoice", "client_id,invoice_toclient_id", "invoice_curid", "invoice_date_created", 0),
            new Kind("-2", "currbs", "client_id", "currency_id", "date_created", 0));

    /** Per section, the fields a record shows ("key@title&&&…"); the list sends these plus id, currency_id, record_date. */
    private static final Map<String, String> HEADERS = Map.of(
            "0", "id@رقم العملية&&&servicename@الخدمة&&&transfercmname@شركة الحوالة&&&item_transno@رقم الحوالة&&&item_mobile@الرقم&&&item_cname@الزبون&&&item_amount@المبلغ&&&item_percent@العمولة&&&currencyname@العملة&&&item_isDone@الجاهزية&&&item_isBan@الحالة&&&record_date@التاريخ",
            "1", "id@رقم السند&&&paid_amount@المبلغ&&&curr_name@العملة&&&paid_payan@البيان&&&paid_date@التاريخ",
            "2", "id@رقم اليومية&&&daily_toyou@لكم&&&daily_mustyou@عليكم&&&curr_name@العملة&&&daily_payan@البيان&&&daily_date@التاريخ",
            "3", "id@رقم الاشعار&&&note_text@الاشعار&&&note_date_created@التاريخ",
            "4", "tr_number@رقم الحوالة&&&tr_sender_name@المرسل&&&tr_reciever_name@المستفيد&&&tr_amount@المبلغ&&&currencyname@العملة&&&tr_percentadmin@عمولة الادارة&&&tr_percentclnt@عمولة الوكيل&&&cityname@المدينة&&&tr_fromclient_id@حساب المرسل&&&tr_toclient_id@حساب المسلّم&&&record_date@التاريخ",
            "9", "id@رقم الفاتورة&&&bill_service@الخدمة&&&bill_number@الرقم&&&sumtoyou@اجمالي لكم&&&summustyou@اجمالي عليكم&&&endsum@الرصيد&&&currencyname@العملة&&&date_created@التاريخ",
            "10", "invoice_number@رقم الفاتورة&&&fromclientname@الدافع&&&toclientname@المستفيد&&&amount@المبلغ&&&currencyname@العملة&&&record_date@التاريخ",
            "-2", "id@رقم العملية&&&currencyname@العملة&&&amount@المبلغ&&&price@السعر&&&local_amount@المقابل بالريال&&&record_date@التاريخ");
    /** Per section, the columns the search form's text field looks in. */
    private static final Map<String, String> SEARCH = Map.of("0", "item_mobile,item_cname,item_transno", "1", "paid_payan",
            "2", "daily_payan", "3", "note_text", "4", "tr_number,tr_sender_name,tr_reciever_name", "9", "bill_number,bill_service",
            "10", "invoice_number,fromclientname,toclientname");
    private static final String TYPES = "[{\"item_isDone\":\"جاهز\",\"item_isBan\":\"ملغي\"},{\"item_isDone\":\"غير جاهز\",\"item_isBan\":\"مقيد\"}]";
    private static final String MONEY = "[{\"item_amount\":\"1\",\"item_percent\":\"1\",\"paid_amount\":\"1\",\"daily_toyou\":\"1\","
            + "\"daily_mustyou\":\"1\",\"tr_amount\":\"1\",\"tr_percentadmin\":\"1\",\"tr_percentclnt\":\"1\",\"sumtoyou\":\"1\","
            + "\"summustyou\":\"1\",\"endsum\":\"1\",\"amount\":\"1\"}]";
    private static final String[] GROUP = {"id", "group_name", "group_network", "group_ids", "group_icon", "group_iconcolor",
            "group_iconbkcolor", "group_imgid", "group_txtcolor", "group_txtbkcolor", "group_tdisplay"};
    private static final String[] SERVICE = {"id", "service_name", "service_network", "service_fields", "fields_sort", "service_icon",
            "service_iconcolor", "service_iconbkcolor", "service_imgid", "service_txtcolor", "service_txtbkcolor", "service_tdisplay"};
    private static final String[] FIELD = {"id", "field_name", "field_type", "field_placeholder", "field_data", "field_columns",
            "field_required", "field_msg", "field_column", "events"};

    static void register(StubServer s) {
        s.method("getads", true, req -> {
            Map<String, String> ad = null;
            for (Map<String, String> a : req.state.rows("ad"))
                if (a.get("client_id").equals("0") || a.get("client_id").equals(req.clientId())) ad = a;
            return ad == null ? Reply.fail("لا توجد اعلانات") : Reply.ok(ad.get("text") + " " + ad.get("id"));
        });
        s.method("getcurrencies", true, req -> Reply.ok("").data(currencies(req.state)));
        s.method("getmybank", true, req -> {
            Map<String, String> who = owner(req);
            if (who == null) return Reply.fail("العميل ليس من عملائك");
            List<String> ids = new ArrayList<>(List.of(req.get("curids").split(",")));
            if (!req.has("curids")) for (Map<String, String> b : req.state.where("balance", "client_id", who.get("id"))) ids.add(b.get("currency_id"));
            List<Map<String, String>> data = new ArrayList<>();
            for (String id : ids) if (!curName(req.state, id).isEmpty()) data.add(bank(req.state, who.get("id"), id));
            return Reply.ok("").data(data);
        });
        s.method("getbalancebycurid", true, req -> {
            // curid "0" (or none) asks for the client's main currency.
            String cur = req.get("curid").matches("0?") ? "1" : req.get("curid");
            if (curName(req.state, cur).isEmpty()) return Reply.fail("العملة غير موجودة");
            Map<String, String> b = bank(req.state, req.clientId(), cur);
            return Reply.ok(b.get("balance") + " " + b.get("curr_name")).data(List.of(b));
        });
        s.method("getgroups", true, req -> Reply.ok("").data(pickAll(req.state.rows("grp"), GROUP)));
        s.method("getservices", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("service"))
                if (!req.has("srids") || List.of(req.get("srids").split(",")).contains(r.get("id"))) data.add(r);
            return Reply.ok("").data(pickAll(data, SERVICE));
        });
        s.method("getfields", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            String order = req.has("fields_sort") ? req.get("fields_sort").replace('-', ',') : req.get("ids");
            for (String id : order.split(",")) {
                Map<String, String> f = req.state.find("field", "id", id);
                if (f != null && (!req.has("ids") || List.of(req.get("ids").split(",")).contains(id))) data.add(f);
            }
            return Reply.ok("").data(pickAll(order.isEmpty() ? req.state.rows("field") : data, FIELD));
        });
        s.method("getdatatable", true, req -> {
            Map<String, String> f = req.state.find("field", "id", req.get("fieldid"));
            String table = f == null ? "" : f.getOrDefault("field_table", "");
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : table.isEmpty() ? List.<Map<String, String>>of() : table.equals("currency") ? currencies(req.state) : req.state.rows(table))
                if (req.get("parentid").matches("0?") || !req.has("keyfield") || req.get("parentid").equals(r.get(req.get("keyfield")))) data.add(r);
            return Reply.ok("").data(data);
        });
        s.method("getclntpaidprcnts", true, req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> r : req.state.rows("paidprcnt"))
                if (r.get("client_id").equals("0") || r.get("client_id").equals(req.clientId())) data.add(r);
            return Reply.ok("").data(data);
        });
        s.method("getdataformsearch", true, MainMethods::searchForm);
        s.method("getdatagallary", true, MainMethods::records);
        s.method("getreportdetail", true, MainMethods::statement);
        s.page("page/print", MainMethods::print);
    }

    // ---- currencies and balances ----

    static List<Map<String, String>> currencies(State st) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> c : st.rows("currency")) {
            Map<String, String> p = st.find("price", "currency_id", c.get("id"));
            out.add(row("id", c.get("id"), "curr_name", c.get("name"), "curr_code", c.get("code"),
                    "curr_price", p == null ? "1" : p.get("sell"), "curr_buy", p == null ? "1" : p.get("buy")));
        }
        return out;
    }

    /** A balance as the app caches it (table getmybank: id = the currency id). */
    private static Map<String, String> bank(State st, String clientId, String cur) {
        return row("id", cur, "curid", cur, "curr_name", curName(st, cur), "balance", plain(st.balance(clientId, cur)));
    }

    /** The client asked about: the caller, or with childid one of the caller's clients (null if not one). */
    private static Map<String, String> owner(Request req) {
        if (!req.has("childid")) return req.client;
        Map<String, String> child = req.state.client(req.get("childid"));
        return child != null && req.clientId().equals(child.get("parent_id")) ? child : null;
    }

    // ---- records ----

    private static Map<String, Object> searchForm(Request req) {
        String s = req.get("section"), me = req.clientId();
        if (!SEARCH.containsKey(s)) return Reply.fail("القسم غير موجود");
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("text@" + SEARCH.get(s).replaceAll("(^|,)", "$1r.") + "@txtsearch@بحث بالرقم او الاسم@LIKE", List.of());
        if (!s.equals("3")) form.put("cmb@r.currency_id@curid@العملة@=", pickAll(currencies(req.state), "id", "curr_name"));
        if (s.equals("4")) // "t" + id: the cache and the server read it as the paying client (tr_toclient_id)
            form.put("cmb@r.tr_fromclient_id@trdir@نوع الحوالة@=", List.of(row("id", me, "name", "الحوالات الصادرة"), row("id", "t" + me, "name", "الحوالات الواردة")));
        form.put("date@date(r.record_date)@datefrom@من تاريخ@>=", List.of());
        form.put("date@date(r.record_date)@dateto@الى تاريخ@<=", List.of());
        return Reply.ok("").data(form);
    }

    /** A page of the section's records (id below lastid, matching the search form's fields), or one record's details. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> records(Request req) {
        String s = req.get("section");
        if (!HEADERS.containsKey(s)) return Reply.fail("القسم غير موجود");
        boolean one = req.get("typeselect").equals("all");
        long last = req.get("lastid").matches("[1-9][0-9]*") ? Long.parseLong(req.get("lastid")) : Long.MAX_VALUE;
        Map<String, Object> form = SEARCH.containsKey(s) ? (Map<String, Object>) searchForm(req).get("data") : Map.of();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> v : views(req.state, req.clientId(), s))
            if (one ? v.get("id").equals(req.get("id")) : Long.parseLong(v.get("id")) < last && matches(form, req, v)) rows.add(v);
        rows.sort(Comparator.comparing((Map<String, String> v) -> Long.parseLong(v.get("id"))).reversed());
        if (one) return Reply.ok("").data(rows).with("headers", HEADERS.get(s)).with("listtypevalues", TYPES).with("listcolumnstomoney", MONEY);
        String keys = "id@&&&currency_id@&&&record_date@&&&" + HEADERS.get(s);
        return Reply.ok("").data(pickAll(rows.subList(0, Math.min(PAGE, rows.size())), keys.replaceAll("@[^&]*(&&&|$)", ",").split(",")));
    }

    /** Whether the record holds every value filled in the search form ("type@columns@param@hint@operator"). */
    private static boolean matches(Map<String, Object> form, Request req, Map<String, String> v) {
        for (String key : form.keySet()) {
            String[] w = key.split("@");
            boolean any = !req.has(w[2]);
            for (String col : w[1].split(",")) {
                String c = col.replaceAll("^date\\(|\\)$", "").replaceAll("^r\\.", ""), want = req.get(w[2]);
                if (c.equals("tr_fromclient_id") && want.startsWith("t")) {
                    c = "tr_toclient_id";
                    want = want.substring(1);
                }
                String have = v.getOrDefault(c, ""), day = have.substring(0, Math.min(10, have.length()));
                any |= switch (w[4]) {
                    case "LIKE" -> have.contains(want);
                    case ">=" -> day.compareTo(want) >= 0;
                    case "<=" -> day.compareTo(want) <= 0;
                    default -> have.equals(want);
                };
            }
            if (!any) return false;
        }
        return true;
    }

    /** The client's records of a section, each with the names and common fields the screens read. */
    private static List<Map<String, String>> views(State st, String me, String section) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Kind k : KINDS) {
            if (!k.section().equals(section)) continue;
            for (Map<String, String> r : st.rows(k.table())) {
                String[] owners = k.owners().split(",");
                boolean mine = k.table().equals("note") && "0".equals(r.get("client_id"));
                for (String o : owners) mine |= me.equals(r.get(o));
                if (!mine) continue;
                Map<String, String> v = new LinkedHashMap<>(r);
                String cur = r.getOrDefault(k.currency(), "");
                Map<String, String> city = st.find("city", "id", r.getOrDefault("tr_cityid", ""));
                v.putAll(row("id", String.valueOf(Long.parseLong(r.get("id")) + k.shift()), "currency_id", cur,
                        "currencyname", curName(st, cur), "curr_name", curName(st, cur), "record_date", r.getOrDefault(k.date(), ""),
                        "daily_date", r.getOrDefault("daily_date_created", ""), "amount", r.getOrDefault("invoice_amount", r.getOrDefault("amount", "")),
                        "cityname", city == null ? "" : city.get("city_name"), "fromclientname", clientName(st, r.get(owners[0])),
                        "toclientname", clientName(st, r.get(owners[owners.length - 1]))));
                v.putIfAbsent("item_isDone", "1");
                v.putIfAbsent("item_isBan", "0");
                out.add(v);
            }
        }
        return out;
    }

    // ---- statement ----

    /** Opening balance at datefrom (the balance now, less every movement since) and the movements up to dateto. */
    private static Map<String, Object> statement(Request req) {
        Map<String, String> who = owner(req);
        if (who == null) return Reply.fail("العميل ليس من عملائك");
        String cur = req.get("curid"), from = req.get("datefrom"), to = req.get("dateto");
        if (curName(req.state, cur).isEmpty()) return Reply.fail("يجب اختيار العملة");
        BigDecimal opening = req.state.balance(who.get("id"), cur);
        List<Map<String, Object>> data = new ArrayList<>();
        List<Object[]> moves = movements(req.state, who.get("id"), cur);
        moves.sort(Comparator.comparing(m -> (String) m[0]));
        for (Object[] m : moves) {
            String date = (String) m[0], day = date.substring(0, Math.min(10, date.length()));
            BigDecimal amount = (BigDecimal) m[1];
            if (day.compareTo(from) < 0 || amount.signum() == 0) continue;
            opening = opening.subtract(amount);
            if (day.compareTo(to) > 0) continue;
            // a credit as a payment to the client, a debit as a charge (the shapes the statement screens read)
            Map<String, Object> line = new LinkedHashMap<>();
            line.put(date, amount.signum() > 0 ? row("paid_amount", plain(amount), "paid_payan", (String) m[2])
                    : row("item_amount", plain(amount.negate()), "servicename", (String) m[2], "item_mobile", "", "item_cname", "",
                    "item_sender", "", "item_receiver", "", "transfercmname", "", "item_transno", ""));
            data.add(line);
        }
        return Reply.ok("").with("rembalance", plain(opening)).data(data);
    }

    /** Every movement of this client's balance in this currency: {date, signed amount, description}. */
    private static List<Object[]> movements(State st, String me, String cur) {
        List<Object[]> m = new ArrayList<>();
        for (Map<String, String> r : st.where("paid", "client_id", me))
            if (cur.equals(r.get("paid_curid"))) m.add(move(r.get("paid_date"), num(r, "paid_amount"), "ايداع تأمين " + r.get("paid_payan")));
        for (Map<String, String> r : st.where("daily", "client_id", me))
            if (cur.equals(r.get("daily_curid"))) m.add(move(r.get("daily_date_created"), num(r, "daily_toyou").subtract(num(r, "daily_mustyou")), r.get("daily_payan")));
        for (Map<String, String> r : st.where("item", "client_id", me))
            if (cur.equals(r.get("item_curid")) && !"1".equals(r.get("item_isBan")))
                m.add(move(r.get("date_created"), num(r, "item_amount").add(num(r, "item_percent")).negate(), r.get("servicename") + " " + r.get("item_mobile")));
        for (Map<String, String> r : st.where("cmptransfer", "client_id", me)) {
            boolean send = "send".equals(r.get("item_kind"));
            if (cur.equals(r.get("item_curid"))) m.add(move(r.get("item_date_created"), send ? num(r, "item_amount").add(num(r, "item_percent")).negate()
                    : num(r, "item_amount"), r.get("servicename") + " " + r.get("transfercmname") + " رقم " + r.get("item_transno")));
        }
        for (Map<String, String> r : st.where("transfer", "tr_curid", cur)) {
            if (me.equals(r.get("tr_fromclient_id"))) m.add(move(r.get("tr_date_created"), num(r, "tr_amount").add(num(r, "tr_percentadmin")).negate(),
                    "اصدار حوالة مالية رقم " + r.get("tr_number") + " الى " + r.get("tr_reciever_name")));
            if (me.equals(r.get("tr_toclient_id"))) m.add(move(r.get("tr_date_get"), num(r, "tr_amount").add(num(r, "tr_percentclnt")),
                    "تسليم حوالة مالية رقم " + r.get("tr_number") + " الى " + r.get("tr_reciever_name")));
        }
        for (Map<String, String> r : st.where("bill", "client_id", me))
            if (cur.equals(r.get("bill_curid"))) m.add(move(r.get("date_created"), num(r, "sumtoyou").subtract(num(r, "summustyou")), r.get("bill_service") + " " + r.get("bill_number")));
        for (Map<String, String> r : st.where("exchange", "client_id", me)) {
            if (cur.equals(r.get("from_currency"))) m.add(move(r.get("date_created"), num(r, "amount").negate(), "مصارفة الى " + curName(st, r.get("to_currency"))));
            if (cur.equals(r.get("to_currency"))) m.add(move(r.get("date_created"), num(r, "result"), "مصارفة من " + curName(st, r.get("from_currency"))));
        }
        for (Map<String, String> r : st.where("currbs", "client_id", me)) {
            BigDecimal sign = BigDecimal.valueOf("0".equals(r.get("opt")) ? -1 : 1);
            String what = ("0".equals(r.get("opt")) ? "بيع " : "شراء ") + r.get("amount") + " " + curName(st, r.get("currency_id"));
            if (cur.equals(r.get("currency_id"))) m.add(move(r.get("date_created"), num(r, "amount").multiply(sign), what));
            if (cur.equals(ExchangeMethods.LOCAL)) m.add(move(r.get("date_created"), num(r, "local_amount").multiply(sign).negate(), what));
        }
        for (Map<String, String> r : cur.equals(PayMethods.YER) ? st.where("store_sale", "paidlater", "0") : List.<Map<String, String>>of()) {
            if (me.equals(r.get("buyer_id"))) m.add(move(r.get("date_created"), num(r, "sumitem").negate(), "شراء " + r.get("product_name")));
            if (me.equals(r.get("trader_id"))) m.add(move(r.get("date_created"), num(r, "sumitem"), "بيع " + r.get("product_name")));
        }
        return m;
    }

    private static Object[] move(String date, BigDecimal amount, String text) {
        return new Object[]{date == null ? "" : date, amount, text};
    }

    private static BigDecimal num(Map<String, String> r, String key) {
        String v = r.getOrDefault(key, "");
        return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    // ---- receipts ----

    /** A record's receipt (page/print?id=&s=<section + 1>&uid=&token=md5(key + session token)&key=). */
    private static StubServer.Raw print(Request req) throws Exception {
        Map<String, String> c = req.state.client(req.get("uid"));
        if (c == null || c.get("token").isEmpty() || !md5(req.get("key") + c.get("token")).equals(req.get("token"))) return StubServer.Raw.notFound();
        String s = String.valueOf(Integer.parseInt(req.get("s")) - 1);
        for (Map<String, String> v : HEADERS.containsKey(s) ? views(req.state, c.get("id"), s) : List.<Map<String, String>>of()) {
            if (!v.get("id").equals(req.get("id"))) continue;
            StringBuilder html = new StringBuilder("<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body><h3>سند رقم "
                    + v.get("id") + "</h3><table border=\"1\">");
            for (String h : HEADERS.get(s).split("&&&")) {
                String value = v.getOrDefault(h.split("@")[0], "");
                if (!value.isEmpty()) html.append("<tr><th>").append(h.split("@")[1]).append("</th><td>").append(value).append("</td></tr>");
            }
            return StubServer.Raw.html(html.append("<tr><th>العميل</th><td>").append(c.get("full_name")).append("</td></tr></table></body></html>").toString());
        }
        return StubServer.Raw.notFound();
    }

    // ---- helpers ----

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static List<Map<String, String>> pickAll(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(LoginMethods.pick(r, keys));
        return out;
    }

    private static String curName(State st, String id) {
        Map<String, String> c = st.find("currency", "id", id == null ? "" : id);
        return c == null ? "" : c.get("name");
    }

    private static String clientName(State st, String id) {
        Map<String, String> c = id == null ? null : st.client(id);
        return c == null ? "" : c.get("full_name");
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }
}
