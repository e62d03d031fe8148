// Part of the server stand-in for the app's server (stubs/): the store (categories, products, cart, favourites, sales, traders).
package stubserver;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Tables (named store_*): category (id, pid, group_*), product (id, client_id = trader, "0" the administration, cat_id, product_name,
 * price, qty, isactive, description, path_img = comma list of image ids, date_created), cart and fav (client_id,
 * product_id[, qty]), vote (client_id, trader_id, vote 1..5), trader (client_id, city_name, place_name,
 * path_img = "uploads/traders/<image id>.jpg"), sale (one row per bought line: order_id, buyer_id, trader_id, …).
 * Lists are newest first, paged by "lastid" (ids below it): 30 rows, sales and purchases 50.
 */
final class StoreMethods {
    private StoreMethods() {}

    private static final String YER = "1";

    static void register(StubServer s) {
        s.method("getcategories", true, StoreMethods::getCategories);
        s.method("getproducts", true, r -> Reply.ok("").data(page(r, p -> "1".equals(p.get("isactive"))
                && (!r.has("catid") || r.get("catid").equals(p.get("cat_id")))
                && (r.get("traderid").isEmpty() || r.get("traderid").equals(p.get("client_id"))))));
        s.method("getmyproducts", true, r -> Reply.ok("").data(page(r, p -> r.clientId().equals(p.get("client_id"))
                && (!r.has("catid") || r.get("catid").equals(p.get("cat_id"))))));
        s.method("getproductinfo", true, StoreMethods::getProductInfo);
        s.method("addproduct", true, StoreMethods::addProduct);
        s.method("deleteimage", true, r -> {
            Map<String, String> p = own(r);
            if (p == null) return Reply.fail("المنتج غير موجود");
            List<String> ids = new ArrayList<>(Arrays.asList(p.get("path_img").split(",")));
            if (!ids.remove(r.get("path"))) return Reply.fail("الصورة غير موجودة");
            p.put("path_img", String.join(",", ids));
            return Reply.ok("تم حذف الصورة").with("lintag", r.get("lintag"));
        });
        s.method("deleteproduct", true, r -> {
            Map<String, String> p = own(r);
            if (p == null) return Reply.fail("المنتج غير موجود");
            r.state.rows("store_product").remove(p);
            r.state.rows("store_cart").removeIf(c -> p.get("id").equals(c.get("product_id")));
            r.state.rows("store_fav").removeIf(f -> p.get("id").equals(f.get("product_id")));
            return Reply.ok("تم حذف المنتج");
        });
        s.method("addtocart", true, StoreMethods::addToCart);
        s.method("deletefromcart", true, r -> r.state.rows("store_cart").remove(cartRow(r, r.get("productid")))
                ? Reply.ok("تم حذف المنتج من السلة") : Reply.fail("المنتج غير موجود في السلة"));
        s.method("getproductscart", true, r -> {
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, String> c : r.state.where("store_cart", "client_id", r.clientId()))
                sum = sum.add(new BigDecimal(product(r, c.get("product_id")).get("price")).multiply(new BigDecimal(c.get("qty"))));
            return Reply.ok("").with("allsum", plain(sum)).data(page(r, p -> cartRow(r, p.get("id")) != null));
        });
        s.method("paidcart", true, StoreMethods::paidCart);
        s.method("addtofav", true, r -> {
            Map<String, String> p = product(r, r.get("productid")), f = favRow(r, r.get("productid"));
            if (p == null) return Reply.fail("المنتج غير موجود");
            if (r.get("fav").equals("undone")) {
                r.state.rows("store_fav").remove(f);
                return Reply.ok("تم حذف المنتج من المفضلة");
            }
            if (!r.get("fav").equals("done")) return Reply.fail("طلب غير صالح");
            if (f == null) r.state.insert("store_fav", row("client_id", r.clientId(), "product_id", p.get("id")));
            return Reply.ok("تمت اضافة المنتج الى المفضلة");
        });
        s.method("getfav", true, r -> Reply.ok("").data(page(r, p -> favRow(r, p.get("id")) != null)));
        s.method("votetrader", true, StoreMethods::vote);
        s.method("android/voteTrader", true, StoreMethods::vote);
        s.method("getpaidproducts", true, r -> {
            String who = r.has("clnt") ? "buyer_id" : "trader_id";
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> sale : newest(r, "store_sale", x -> r.clientId().equals(x.get(who)), x -> x.get("product_name"), 50))
                data.add(LoginMethods.pick(sale, "id", "order_id", "product_name", "price", "qty", "sumitem", "name", "mobile", "address", "paidlater", "date_created"));
            return Reply.ok("").data(data);
        });
        s.method("gettraders", true, r -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> t : newest(r, "store_trader", t -> true,
                    t -> r.state.client(t.get("client_id")).get("trade_name") + " " + t.get("city_name") + " " + t.get("place_name"), 30)) {
                Map<String, String> m = LoginMethods.pick(t, "id", "client_id", "city_name", "place_name", "path_img");
                m.put("trade_name", r.state.client(t.get("client_id")).get("trade_name"));
                m.put("resvote", votes(r, t.get("client_id")));
                data.add(m);
            }
            return Reply.ok("").data(data);
        });
        s.page("uploads/traders/", r -> {
            State.Upload u = r.state.images.get(r.get("path").replaceAll(".*/|\\.jpg$", ""));
            return u == null ? StubServer.Raw.notFound() : new StubServer.Raw(200, u.type(), u.bytes());
        });
    }

    /** Children of pid, or when pid has none (a leaf) the first page of its products with isproduct "1". */
    private static Map<String, Object> getCategories(Request r) {
        String pid = r.has("pid") ? r.get("pid") : "0";
        List<Map<String, String>> children = r.state.where("store_category", "pid", pid);
        if (!children.isEmpty() || pid.equals("0")) return Reply.ok("").with("isproduct", "0").data(children);
        if (r.state.find("store_category", "id", pid) == null) return Reply.fail("القسم غير موجود").with("isproduct", "0").data(List.of());
        return Reply.ok("").with("isproduct", "1").data(page(r,
                p -> "1".equals(p.get("isactive")) && pid.equals(p.get("cat_id"))));
    }

    private static Map<String, Object> getProductInfo(Request r) {
        Map<String, String> p = own(r);
        if (p == null) return Reply.fail("المنتج غير موجود");
        Map<String, String> m = view(r, p);
        m.put("group_name", r.state.find("store_category", "id", p.get("cat_id")).get("group_name"));
        return Reply.ok("").data(List.of(m));
    }

    /** Adds a product (no productid) or updates the caller's own; uploaded photos are appended to its images. */
    private static Map<String, Object> addProduct(Request r) {
        Map<String, String> cat = r.state.find("store_category", "id", r.get("catid"));
        if (cat == null || !r.state.where("store_category", "pid", cat.get("id")).isEmpty()) return Reply.fail("يجب اختيار تصنيف فرعي للمنتج");
        if (!r.has("name") || number(r.get("price")) == null || number(r.get("qty")) == null) return Reply.fail("بيانات المنتج غير مكتملة");
        boolean isNew = !r.has("productid") || r.get("productid").equals("0");
        Map<String, String> p = isNew ? r.state.insert("store_product", row("client_id", r.clientId(), "path_img", "",
                "date_created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))) : own(r);
        if (p == null) return Reply.fail("المنتج غير موجود");
        if (r.state.find("store_trader", "client_id", r.clientId()) == null) // a new seller is listed among the traders
            r.state.insert("store_trader", row("client_id", r.clientId(), "city_name", "", "place_name", "", "path_img", ""));
        p.putAll(row("cat_id", cat.get("id"), "product_name", r.get("name"), "price", r.get("price"), "qty", r.get("qty"),
                "isactive", r.get("status"), "description", r.get("desc")));
        List<String> ids = new ArrayList<>(Arrays.asList(p.get("path_img").split(",")));
        ids.remove("");
        for (State.Upload u : r.files.values()) ids.add(u.id());
        p.put("path_img", String.join(",", ids));
        return Reply.ok(isNew ? "تم اضافة المنتج بنجاح" : "تم حفظ التعديلات بنجاح");
    }

    /** Adds qty (a delta, may be negative) to the caller's cart line; a line that reaches 0 is removed. */
    private static Map<String, Object> addToCart(Request r) {
        Map<String, String> p = product(r, r.get("productid")), c = cartRow(r, r.get("productid"));
        BigDecimal delta = number(r.get("qty"));
        if (p == null || !"1".equals(p.get("isactive"))) return Reply.fail("المنتج غير متاح");
        if (delta == null || (c == null && delta.signum() <= 0)) return Reply.fail("يجب ان تكون الكمية اكبر من صفر");
        BigDecimal qty = delta.add(c == null ? BigDecimal.ZERO : new BigDecimal(c.get("qty")));
        if (qty.compareTo(new BigDecimal(p.get("qty"))) > 0) return Reply.fail("الكمية المتوفرة من المنتج " + p.get("qty") + " فقط");
        if (c == null) c = r.state.insert("store_cart", row("client_id", r.clientId(), "product_id", p.get("id"), "qty", "0"));
        c.put("qty", plain(qty));
        if (qty.signum() <= 0) r.state.rows("store_cart").remove(c);
        return Reply.ok(c.get("qty").equals(plain(delta)) ? "تمت اضافة المنتج الى السلة" : "تم تعديل الكمية في السلة، الكمية: " + plain(qty));
    }

    /** Turns the cart into sale rows; unless paid later, the buyer pays the total in YER and each trader gets his lines. */
    private static Map<String, Object> paidCart(Request r) {
        List<Map<String, String>> cart = r.state.where("store_cart", "client_id", r.clientId());
        if (cart.isEmpty()) return Reply.fail("السلة فارغة");
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> c : cart) {
            Map<String, String> p = product(r, c.get("product_id"));
            if (new BigDecimal(c.get("qty")).compareTo(new BigDecimal(p.get("qty"))) > 0)
                return Reply.fail("الكمية المتوفرة من " + p.get("product_name") + " " + p.get("qty") + " فقط");
            total = total.add(new BigDecimal(p.get("price")).multiply(new BigDecimal(c.get("qty"))));
        }
        boolean later = r.get("paidlater").equals("1");
        if (!later && r.state.balance(r.clientId(), YER).compareTo(total) < 0) return Reply.fail("رصيدك غير كاف لاتمام الشراء");
        String order = String.valueOf(r.state.rows("store_sale").stream().map(x -> Long.parseLong(x.get("order_id"))).max(Long::compare).orElse(0L) + 1);
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (Map<String, String> c : cart) {
            Map<String, String> p = product(r, c.get("product_id"));
            BigDecimal sum = new BigDecimal(p.get("price")).multiply(new BigDecimal(c.get("qty")));
            p.put("qty", plain(new BigDecimal(p.get("qty")).subtract(new BigDecimal(c.get("qty")))));
            if (!later && !p.get("client_id").equals("0")) r.state.addBalance(p.get("client_id"), YER, sum);
            r.state.insert("store_sale", row("order_id", order, "buyer_id", r.clientId(), "trader_id", p.get("client_id"),
                    "product_id", p.get("id"), "product_name", p.get("product_name"), "price", p.get("price"), "qty", c.get("qty"),
                    "sumitem", plain(sum), "name", r.get("name"), "mobile", r.get("mobile"), "address", r.get("address"),
                    "paidlater", later ? "1" : "0", "date_created", now));
        }
        if (!later) r.state.addBalance(r.clientId(), YER, total.negate());
        r.state.rows("store_cart").removeAll(cart);
        return Reply.ok("تم تنفيذ طلب الشراء رقم " + order + " بمبلغ " + plain(total) + (later ? " ريال، الدفع لاحقا" : " ريال"));
    }

    private static Map<String, Object> vote(Request r) {
        String trader = r.get("traderid");
        BigDecimal v = number(r.get("vote"));
        if (v == null || v.compareTo(BigDecimal.ONE) < 0 || v.compareTo(BigDecimal.valueOf(5)) > 0) return Reply.fail("درجة التصويت غير صحيحة");
        if (!trader.equals("0") && r.state.client(trader) == null) return Reply.fail("التاجر غير موجود");
        if (trader.equals(r.clientId())) return Reply.fail("لا يمكنك التصويت لمتجرك");
        r.state.rows("store_vote").removeIf(x -> r.clientId().equals(x.get("client_id")) && trader.equals(x.get("trader_id")));
        r.state.insert("store_vote", row("client_id", r.clientId(), "trader_id", trader, "vote", plain(v)));
        return Reply.ok("شكرا، تم تسجيل تقييمك. متوسط تقييم التاجر: " + votes(r, trader));
    }

    // ---- helpers ----

    /** Rows of the table matching the filter whose text holds "txtsearch", newest first, after "lastid", at most size. */
    private static List<Map<String, String>> newest(Request r, String table, Predicate<Map<String, String>> filter,
                                                    Function<Map<String, String>, String> text, int size) {
        long last = r.has("lastid") && !r.get("lastid").equals("0") ? Long.parseLong(r.get("lastid")) : Long.MAX_VALUE;
        return new ArrayList<>(r.state.rows(table).stream()
                .filter(x -> Long.parseLong(x.get("id")) < last && filter.test(x) && text.apply(x).contains(r.get("txtsearch")))
                .sorted((a, b) -> Long.compare(Long.parseLong(b.get("id")), Long.parseLong(a.get("id")))).limit(size).toList());
    }

    /** A page of 30 products as the app lists them. */
    private static List<Map<String, String>> page(Request r, Predicate<Map<String, String>> filter) {
        List<Map<String, String>> data = new ArrayList<>();
        for (Map<String, String> p : newest(r, "store_product", filter, x -> x.get("product_name") + " " + x.get("description"), 30))
            data.add(view(r, p));
        return data;
    }

    /** A product as the app lists it, seen by the caller. */
    private static Map<String, String> view(Request r, Map<String, String> p) {
        Map<String, String> m = LoginMethods.pick(p, "id", "product_name", "price", "qty", "isactive", "description", "cat_id",
                "client_id", "path_img", "date_created");
        Map<String, String> trader = r.state.client(p.get("client_id"));
        m.put("clientname", trader == null ? "الإدارة" : trader.get("trade_name"));
        m.put("resvote", votes(r, p.get("client_id")));
        m.put("favcid", favRow(r, p.get("id")) == null ? "0" : r.clientId());
        Map<String, String> c = cartRow(r, p.get("id"));
        m.put("qtycart", c == null ? "0" : c.get("qty"));
        return m;
    }

    private static String votes(Request r, String trader) {
        List<Map<String, String>> vs = r.state.where("store_vote", "trader_id", trader);
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> v : vs) sum = sum.add(new BigDecimal(v.get("vote")));
        return vs.isEmpty() ? "0" : plain(sum.divide(BigDecimal.valueOf(vs.size()), 2, java.math.RoundingMode.HALF_UP));
    }

    private static Map<String, String> product(Request r, String id) { return r.state.find("store_product", "id", id); }

    /** The caller's own product named by "productid", else null. */
    private static Map<String, String> own(Request r) {
        Map<String, String> p = product(r, r.get("productid"));
        return p != null && r.clientId().equals(p.get("client_id")) ? p : null;
    }

    private static Map<String, String> cartRow(Request r, String productId) { return mine(r, "store_cart", productId); }

    private static Map<String, String> favRow(Request r, String productId) { return mine(r, "store_fav", productId); }

    private static Map<String, String> mine(Request r, String table, String productId) {
        for (Map<String, String> x : r.state.where(table, "client_id", r.clientId()))
            if (x.get("product_id").equals(productId)) return x;
        return null;
    }

    private static BigDecimal number(String s) {
        try { return new BigDecimal(s.trim()); } catch (Exception e) { return null; }
    }

    private static String plain(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
