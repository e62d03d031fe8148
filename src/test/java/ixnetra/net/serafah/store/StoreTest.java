/*
 * Robolectric tests drive the store's screens (category grid, product lists, cart, checkout,
 * favourites, own products, traders, details) against the server that ServerRule runs, and then
 * read that server's rows through state() to see what each action wrote. Each test logs a client
 * in, seeds or edits rows directly in State, starts a screen, clicks tagged views and waits with
 * ServerRule.waitFor until the screen or the server rows catch up. The helpers row, tagged, count
 * and awaitCount find list rows by view tag and poll adapter counts, because the lists fill
 * asynchronously. The product-photo tests also need the Photos provider registered under
 * "test.photos" before pickPhoto runs.
 */
package ixnetra.net.serafah.store;

import static ixnetra.net.serafah.ServerRule.next;
import static ixnetra.net.serafah.ServerRule.start;
import static ixnetra.net.serafah.ServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.ServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

/** The store's screens against the server stand-in (seed-store.txt): ali (1) buys from omar (2) and sara (3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class StoreTest {

    /**
     * The rule is shared by every test and is reached through rule.server.state, so each test
     * reads and writes the same server rows that the screens use.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /** Answers a picker's content Uri with the path of {@link #photo}. */
    public static class Photos extends ContentProvider {
        /**
         * This is static because Robolectric builds the provider itself, so pickPhoto can only
         * hand it a file this way; it must be set before any query, or photo.getPath() throws a
         * NullPointerException.
         */
        static File photo;

        @Override public boolean onCreate() { return true; }

        /**
         * Every argument is ignored and exactly one row is returned, holding only the DATA column
         * with the photo's file path, so any Uri under this authority resolves to the same file.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * This is a shortcut to the rows of the server that the rule started; tests mutate them
     * directly to seed data between screen launches.
     */
    private State state() { return rule.server.state; }

    /** The list's row that shows this product (or trader), once it is there. */
    private static View row(ListView list, String tag) {
        // This is a one-element array so the polling lambda, which can only capture effectively
        // final locals, can hand the matching row back.
        View[] found = new View[1];
        // It polls until some visible child holds a descendant with the tag; only laid-out
        // children are searched, so a product scrolled off screen is never found.
        ServerRule.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewWithTag(tag) != null) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view under root whose tag starts with the prefix. */
    private static View tagged(View root, String prefix) {
        // The search is depth-first and pre-order, and the root itself counts; tags are compared
        // through toString, so non-string tags also match.
        if (root.getTag() != null && root.getTag().toString().startsWith(prefix)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = tagged(((ViewGroup) root).getChildAt(i), prefix);
                if (v != null) return v;
            }
        return null;
    }

    /**
     * A list with no adapter yet counts as empty, so the waits can poll before the first page has
     * loaded without a NullPointerException.
     */
    private static int count(ListView list) { return list.getAdapter() == null ? 0 : list.getAdapter().getCount(); }

    /**
     * The wait is for an exact count, so it keeps polling while a page is still being appended,
     * for example 30 before it reaches 36.
     */
    private static void awaitCount(ListView list, int n) { ServerRule.waitFor(() -> count(list) == n); }

    /**
     * Only the most recent dialog is used, and it must be an androidx AlertDialog or the cast
     * fails.
     */
    private static void confirmPopup() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the request it
        // starts is under way before the caller returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * It inserts a cart row straight into server state and returns what State.insert gives back;
     * the LinkedHashMap keeps the columns in the order they are put.
     */
    private Map<String, String> cart(String client, String product, String qty) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("client_id", client);
        row.put("product_id", product);
        row.put("qty", qty);
        return state().insert("store_cart", row);
    }

    /**
     * It returns all rows of a table for one client, used to check a cart or favourites list on
     * the server side.
     */
    private List<Map<String, String>> rows(String table, String client) { return state().where(table, "client_id", client); }

    /**
     * The screen's action bar must use a custom view; the button is looked up by tag inside it,
     * such as "refresh" or "purchases".
     */
    private static View barButton(Activity screen, String tag) {
        return ((AppCompatActivity) screen).getSupportActionBar().getCustomView().findViewWithTag(tag);
    }

    /** Picks a photo through the screen's gallery button. */
    private static void pickPhoto(AddProductActivity screen) throws Exception {
        // A new 40×30 PNG is written to a temp file for each call and stored where the Photos
        // provider will report it.
        Photos.photo = File.createTempFile("photo", ".png");
        Files.write(Photos.photo.toPath(), State.png(java.awt.Color.ORANGE, 40, 30));
        // The storage permission is granted before the gallery button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.btnopengallery).performClick();
        // The intent the gallery button started is captured so the result can be delivered back to
        // that same request.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The content Uri uses the "test.photos" authority, so Photos must already be registered;
        // it answers with the temp file's path.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.photos/1")));
    }

    /**
     * The top level is expected to show exactly 3 categories, each with its own icon colour, and a
     * tap on the second (position 1) opens a child grid with 2 entries.
     */
    @Test
    public void aCategoryIsBrowsedDownToItsProducts() {
        rule.login("1");
        CategoryActivity top = start(CategoryActivity.class);
        GridView grid = top.findViewById(R.id.gridview);
        // Three laid-out children are needed before the icon backgrounds can be read from
        // grid.getChildAt.
        ServerRule.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertEquals(3, grid.getAdapter().getCount());
        String[] iconColours = {"#1565C0", "#2E7D32", "#AD1457"}; // each category's own
        for (int i = 0; i < 3; i++)
            assertEquals(Color.parseColor(iconColours[i]), ((GradientDrawable) grid.getChildAt(i).findViewById(R.id.txticon).getBackground()).getColor().getDefaultColor());

        grid.performItemClick(null, 1, 0); // مواد غذائية
        CategoryActivity food = next(top, CategoryActivity.class);
        GridView foodGrid = food.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> foodGrid.getAdapter() != null);
        assertEquals(2, foodGrid.getAdapter().getCount());
        // The current adapter object is kept so a reload can be detected by the adapter being
        // replaced, since the count stays at 3 either way.
        Object shown = grid.getAdapter();
        barButton(top, "refresh").performClick(); // the top level reloads itself, not the tapped child
        ServerRule.waitFor(() -> grid.getAdapter() != shown);
        assertEquals(3, grid.getAdapter().getCount());

        foodGrid.performItemClick(null, 1, 0); // مواد تموينية, a leaf: its products
        CategoryActivity leaf = next(food, CategoryActivity.class);
        // A leaf category opens its product list and finishes itself, so its own grid is never
        // shown.
        ServerRule.waitFor(leaf::isFinishing);
        ProductsActivity products = next(leaf, ProductsActivity.class);
        ListView list = products.findViewById(R.id.list);
        assertEquals(2, count(list));
        assertEquals("زيت طبخ نباتي 1.8 لتر", text(row(list, "cart2"), R.id.name));
        assertEquals("التاجر: بقالة النور", text(row(list, "cart1"), R.id.trader));
        assertEquals("مواد تموينية", products.getTitle().toString());
    }

    /**
     * Paging is checked on five list screens and on the sales table: lists load 30 rows per page,
     * while the sales table loads 50.
     */
    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        rule.login("4"); // huda sells the shirt (7): 35 more like it, all in her cart and favourites, 35 more traders and 60 sales
        // Each copy gets id 100 to 134 and goes into the cart and favourites of client 4, and a
        // copy of trader 3 with the same id is added, so every list has 35 extra rows.
        for (int i = 0; i < 35; i++) {
            Map<String, String> p = new LinkedHashMap<>(state().find("store_product", "id", "7"));
            p.put("id", String.valueOf(100 + i));
            state().insert("store_product", p);
            cart("4", p.get("id"), "1");
            state().insert("store_fav", new LinkedHashMap<>(Map.of("client_id", "4", "product_id", p.get("id"))));
            Map<String, String> t = new LinkedHashMap<>(state().find("store_trader", "id", "3"));
            t.put("id", p.get("id"));
            state().insert("store_trader", t);
        }
        cart("4", "7", "1");
        state().insert("store_fav", new LinkedHashMap<>(Map.of("client_id", "4", "product_id", "7")));
        // The same extras are passed to every screen; the category ones only matter to
        // ProductsActivity.
        for (Class<? extends Activity> screen : List.of(ProductsActivity.class, CartActivity.class, FavActivity.class, MyProductsActivity.class, TradersActivity.class)) {
            ListView list = start(screen, "catid", "3", "catname", "ملابس").findViewById(R.id.list);
            // The first page stops at 30 rows.
            awaitCount(list, 30);
            // Selecting the 30th row (index 29) reaches the end of the list, which asks for the
            // next page.
            list.setSelection(29);
            // Lists hold 36 products (the 35 copies plus product 7) and 38 traders (the 35 copies
            // plus the 3 seeded ones).
            int all = screen == TradersActivity.class ? 38 : 36;
            awaitCount(list, all);
            // Item 0 is id "134", the highest inserted, so rows come highest id first; the last
            // item is then the original product "7" or trader "1".
            assertEquals(screen.getSimpleName(), "134", ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
            assertEquals(screen.getSimpleName(), screen == TradersActivity.class ? "1" : "7", ((Map<?, ?>) list.getAdapter().getItem(all - 1)).get("id"));
        }

        // Sixty copies of sale 1, with ids 100 to 159, are credited to trader 4 so the sales table
        // needs a second page.
        for (int i = 0; i < 60; i++) {
            Map<String, String> sale = new LinkedHashMap<>(state().find("store_sale", "id", "1"));
            sale.put("id", String.valueOf(100 + i));
            sale.put("trader_id", "4");
            state().insert("store_sale", sale);
        }
        MyPaidProductsActivity sales = start(MyPaidProductsActivity.class);
        TableLayout table = sales.findViewById(R.id.table);
        // The first page shows 50 of the 61 sales plus the header row.
        ServerRule.waitFor(() -> table.getChildCount() == 51); // a header and 50 rows
        ScrollViewExt scroll = sales.findViewById(R.id.scroll);
        // This is the largest scroll offset: the content's height minus the viewport's.
        int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        scroll.scrollTo(0, bottom);
        // Leaving and then returning to the bottom while the second page is still loading must not
        // add another page or leave an extra loader behind.
        scroll.scrollTo(0, bottom - 10);
        scroll.scrollTo(0, bottom); // at the bottom again before the next page arrives
        ViewGroup content = sales.findViewById(android.R.id.content);
        // 62 children are the header and all 61 sales.
        ServerRule.waitFor(() -> table.getChildCount() >= 62 && content.getChildCount() == 1); // no loader left
        assertEquals(62, table.getChildCount());
    }

    /**
     * The product with tag 4 is added twice (plus, then cart) and product 5 once, giving cart rows
     * 4→2 and 5→1.
     */
    @Test
    public void twoProductsInTheCartAndAChangedQuantityMakeTheTotal() {
        rule.login("1");
        ProductsActivity products = start(ProductsActivity.class, "catid", "5", "catname", "اكسسوارات");
        ListView list = products.findViewById(R.id.list);
        row(list, "plus4").findViewWithTag("plus4").performClick();
        row(list, "cart4").findViewWithTag("cart4").performClick();
        row(list, "cart5").findViewWithTag("cart5").performClick();
        // Both cart rows must be on the server before quantities are checked, because the clicks
        // send their requests asynchronously.
        ServerRule.waitFor(() -> rows("store_cart", "1").size() == 2);
        assertEquals("2", state().find("store_cart", "product_id", "4").get("qty"));

        CartActivity cart = start(CartActivity.class);
        ListView cartList = cart.findViewById(R.id.list);
        awaitCount(cartList, 2);
        assertTrue(text(cart.getWindow().getDecorView(), R.id.sum).contains("29,000 YER")); // 2 × 12,000 + 5,000

        // Raising product 5 from 1 to 2 updates the total at once: 2 × 12,000 + 2 × 5,000 =
        // 34,000, and the line sum reads 10000.0.
        View line = row(cartList, "plus5");
        line.findViewWithTag("plus5").performClick();
        assertTrue(text(cart.getWindow().getDecorView(), R.id.sum).contains("34,000 YER"));
        assertEquals("10000.0", ((TextView) line.findViewWithTag("sumitem5")).getText().toString());
        // The new quantity reaches the server after the screen has already updated, so it is
        // waited for separately.
        ServerRule.waitFor(() -> state().find("store_cart", "product_id", "5").get("qty").equals("2"));

        // The remove control sits in the row found by "plus4" and carries the compound tag
        // "cart4@cart@1".
        row(cartList, "plus4").findViewWithTag("cart4@cart@1").performClick(); // remove
        awaitCount(cartList, 1);
        assertNull(state().find("store_cart", "product_id", "4"));
        assertTrue(text(cart.getWindow().getDecorView(), R.id.sum).contains(" 10,000 YER"));
        assertEquals("2", text(row(cartList, "plus5"), R.id.qty));
        // With only 2 × 5,000 left, the pay dialog's confirm reports that 10000.0 is due.
        payDialog(cart).findViewById(R.id.btnok).performClick();
        assertTrue(ServerRule.message(ShadowDialog.getLatestDialog()).contains(": 10000.0 YER"));
    }

    /**
     * Client 1 checks out 2 × 15,000 = 30,000 of product 3 from client 2; the cart empties, client
     * 1's balance becomes 1,470,000, client 2's 280,000, and 23 units of stock remain.
     */
    @Test
    public void checkoutTurnsTheCartIntoAPurchaseAndTheTradersSale() {
        rule.login("1");
        cart("1", "3", "2"); // بن يمني from omar, 2 × 15,000
        CartActivity cart = start(CartActivity.class);
        ListView list = cart.findViewById(R.id.list);
        awaitCount(list, 1);

        checkout(payDialog(cart), "صنعاء - حدة - جوار جامع الصالح", "علي أحمد محمد الصنعاني", "771234567", false);
        // Both the server cart and the on-screen list must be empty; the list catches up only
        // after the reply.
        ServerRule.waitFor(() -> rows("store_cart", "1").isEmpty() && count(list) == 0);
        assertTrue(text(cart.getWindow().getDecorView(), R.id.sum).contains(" 0 YER"));
        // The second argument of balance is "1" for both clients in these checks.
        assertEquals("1470000", state().balance("1", "1").toPlainString());
        assertEquals("280000", state().balance("2", "1").toPlainString());
        assertEquals("23", state().find("store_product", "id", "3").get("qty"));

        barButton(cart, "purchases").performClick();
        MyPaidProductsActivity purchases = next(cart, MyPaidProductsActivity.class);
        TableLayout bought = purchases.findViewById(R.id.table);
        // Column 0 of the line is the product name and column 3 the amount, 30000 for 2 × 15,000.
        ServerRule.waitFor(() -> bought.getChildCount() == 2); // header and the line
        assertEquals("بن يمني حرازي 500 جرام", ((TextView) ((TableRow) bought.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("30000", ((TextView) ((TableRow) bought.getChildAt(1)).getChildAt(3)).getText().toString());

        rule.login("2");
        MyPaidProductsActivity sales = start(MyPaidProductsActivity.class);
        TableLayout sold = sales.findViewById(R.id.table);
        // Client 2's sales table holds a header, this new sale and one seeded sale.
        ServerRule.waitFor(() -> sold.getChildCount() == 3); // this sale and the seeded one
        ((EditText) sales.findViewById(R.id.search)).setText("أرز");
        // Searching for the rice name narrows the table to the one seeded sale, leaving the header
        // and one row.
        sales.search(null);
        ServerRule.waitFor(() -> sold.getChildCount() == 2);
        assertEquals("أرز بسمتي 10 كيلو", ((TextView) ((TableRow) sold.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    /**
     * Calling submit with a null view opens the pay dialog; the latest dialog is taken to be that
     * one and is cast to the framework AlertDialog.
     */
    private static android.app.AlertDialog payDialog(CartActivity cart) {
        cart.submit(null);
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the checkout dialog and confirms; returns its result line. */
    private static TextView checkout(android.app.AlertDialog dialog, String address, String name, String mobile, boolean later) {
        ((EditText) dialog.findViewById(R.id.rcvraddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.rcvrname)).setText(name);
        ((EditText) dialog.findViewById(R.id.rcvrmobile)).setText(mobile);
        ((CheckBox) dialog.findViewById(R.id.paidlater)).setChecked(later);
        // The dialog's own button is clicked first, and then the confirmation popup it raises.
        dialog.findViewById(R.id.btnok).performClick();
        confirmPopup();
        // The result line stays on the same dialog, so one dialog can be filled and confirmed
        // several times, as the refusal test does.
        return dialog.findViewById(R.id.respaid);
    }

    /**
     * Client 3 holds 90,000 and wants a 95,000 item, so paying now must fail on balance while
     * paying later goes through with no money moved.
     */
    @Test
    public void checkoutIsRefusedForAShortAddressOrBalanceAndPayLaterMovesNoMoney() {
        rule.login("3"); // sara: 90,000 YER
        cart("3", "6", "1"); // the administration's phone, 95,000
        CartActivity cart = start(CartActivity.class);
        awaitCount(cart.findViewById(R.id.list), 1);

        android.app.AlertDialog dialog = payDialog(cart);
        TextView result = checkout(dialog, "عدن", "سارة محمد العمري", "733456789", false);
        // A one-word address is refused on the screen, before any balance check.
        assertEquals("من فضلك اكتب عنوان المستلم بشكل كامل، مع معلم واضح في العنوان", result.getText().toString());

        checkout(dialog, "عدن - كريتر - شارع الملكة أروى", "سارة محمد العمري", "733456789", false);
        // With a full address the server answers that the balance is too low.
        ServerRule.waitFor(() -> result.getText().toString().equals("رصيدك غير كاف لاتمام الشراء"));
        assertEquals(1, rows("store_cart", "3").size());
        // A refused purchase leaves the cart row and records no sale for the buyer.
        assertTrue(state().rows("store_sale").stream().noneMatch(s -> s.get("buyer_id").equals("3")));

        // The same dialog is reused with pay-later ticked.
        checkout(dialog, "عدن - كريتر - شارع الملكة أروى", "سارة محمد العمري", "733456789", true);
        ServerRule.waitFor(() -> rows("store_cart", "3").isEmpty());
        // The balance stays at 90,000 and the sale is stored with paidlater "1".
        assertEquals("90000", state().balance("3", "1").toPlainString());
        assertEquals("1", state().where("store_sale", "buyer_id", "3").get(0).get("paidlater"));
    }

    @Test
    public void aFavouriteIsListedAndRemoved() {
        rule.login("1");
        // With an empty image path, product 4's row is later used to check that a recycled row
        // shows no picture.
        state().find("store_product", "id", "4").put("path_img", ""); // a product with no picture
        ProductsActivity products = start(ProductsActivity.class, "catid", "5", "catname", "اكسسوارات");
        // The "@done" tag suffix marks a product that is not yet a favourite; clicking it adds
        // one.
        tagged(row(products.findViewById(R.id.list), "cart4"), "fav4@done").performClick();
        ServerRule.waitFor(() -> rows("store_fav", "1").size() == 1);
        // A second favourite, product 5, is inserted straight into the server.
        state().insert("store_fav", new LinkedHashMap<>(Map.of("client_id", "1", "product_id", "5")));

        FavActivity favs = start(FavActivity.class);
        ListView list = favs.findViewById(R.id.list);
        awaitCount(list, 2);
        ImageView picture = row(list, "cart5").findViewById(R.id.img);
        // Product 5's picture has to load first so that a recycled row would carry it over.
        ServerRule.waitFor(() -> picture.getDrawable() != null);
        tagged(row(list, "cart5"), "fav5@undone").performClick();
        // Waiting for both the adapter count and the child count makes sure the remaining row has
        // been rebound before it is inspected.
        ServerRule.waitFor(() -> count(list) == 1 && list.getChildCount() == 1);
        assertEquals("سماعة رأس لاسلكية", text(row(list, "cart4"), R.id.name));
        // The row now shows product 4, which has no picture, so a non-null drawable would be
        // product 5's left over.
        assertNull(((ImageView) row(list, "cart4").findViewById(R.id.img)).getDrawable()); // not the removed one's picture
        tagged(row(list, "cart4"), "fav4@undone").performClick();
        awaitCount(list, 0);
        assertTrue(rows("store_fav", "1").isEmpty());
    }

    @Test
    public void aProductIsAddedWithAPhotoInAChosenCategory() throws Exception {
        // The provider is registered under the authority that pickPhoto's result Uri uses.
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        rule.login("2");
        MyProductsActivity mine = start(MyProductsActivity.class);
        // Adding a product starts by choosing a category, so the category screen opens with the
        // title asking for one.
        mine.addproduct(null);
        CategoryActivity choose = next(mine, CategoryActivity.class);
        assertEquals("اختر التصنيف", choose.getTitle().toString());
        GridView grid = choose.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> grid.getAdapter() != null);
        // Position 1 is the food category and position 0 in it is a leaf, so the product form
        // opens after the leaf screen finishes itself.
        grid.performItemClick(null, 1, 0);
        CategoryActivity food = next(choose, CategoryActivity.class);
        GridView foodGrid = food.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> foodGrid.getAdapter() != null);
        foodGrid.performItemClick(null, 0, 0); // بن وقهوة
        CategoryActivity leaf = next(food, CategoryActivity.class);
        ServerRule.waitFor(leaf::isFinishing);

        AddProductActivity add = next(leaf, AddProductActivity.class);
        assertEquals("مواد غذائية/ بن وقهوة", text(add.getWindow().getDecorView(), R.id.catname));
        ((EditText) add.findViewById(R.id.name)).setText("بن عديني فاخر 250 جرام");
        ((EditText) add.findViewById(R.id.price)).setText("9000");
        ((EditText) add.findViewById(R.id.qty)).setText("12");
        ((EditText) add.findViewById(R.id.status)).setText("1");
        ((EditText) add.findViewById(R.id.description)).setText("بن عديني محمص على نار هادئة ومطحون ناعم.");
        add.findViewById(R.id.btnsbmit).performClick();
        // Submitting without a photo only shows a dialog saying a product image must be uploaded.
        assertEquals("يجب تحميل صورة للمنتج", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        pickPhoto(add);
        add.findViewById(R.id.btnsbmit).performClick();
        // The new row is found by name, because its id is assigned by the server.
        ServerRule.waitFor(() -> state().find("store_product", "product_name", "بن عديني فاخر 250 جرام") != null);
        Map<String, String> p = state().find("store_product", "product_name", "بن عديني فاخر 250 جرام");
        assertEquals("2", p.get("client_id"));
        assertEquals("6", p.get("cat_id"));
        // The row's cat_id is "6", the leaf chosen above, and its image path must name an image
        // the server received.
        assertTrue(state().images.containsKey(p.get("path_img")));
    }

    /**
     * Client 2 has 3 products; product 1 is edited in place, its one image removed through the
     * trash icon, a new photo and price saved, and then it is deleted from the list.
     */
    @Test
    public void anOwnProductIsEditedLosesAnImageAndIsDeleted() throws Exception {
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        rule.login("2");
        MyProductsActivity mine = start(MyProductsActivity.class);
        ListView list = mine.findViewById(R.id.list);
        awaitCount(list, 3);
        row(list, "edit1").findViewWithTag("edit1").performClick();

        AddProductActivity edit = next(mine, AddProductActivity.class);
        // The form is filled asynchronously, so the name is waited for before images are counted.
        ServerRule.waitFor(() -> text(edit.getWindow().getDecorView(), R.id.name).equals("أرز بسمتي 10 كيلو"));
        LinearLayout images = edit.findViewById(R.id.linimgs);
        assertEquals(1, images.getChildCount());
        ((ViewGroup) images.getChildAt(0)).getChildAt(0).performClick(); // its trash icon
        // Removing the image clears path_img on the server straight away, not on submit.
        ServerRule.waitFor(() -> images.getChildCount() == 0);
        assertEquals("", state().find("store_product", "id", "1").get("path_img"));

        ((EditText) edit.findViewById(R.id.price)).setText("17500");
        pickPhoto(edit);
        edit.findViewById(R.id.btnsbmit).performClick();
        ServerRule.waitFor(() -> state().find("store_product", "id", "1").get("price").equals("17500"));
        // The submit button is disabled while saving, and once it is enabled again the form still
        // shows the product.
        ServerRule.waitFor(() -> edit.findViewById(R.id.btnsbmit).isEnabled());
        assertEquals("أرز بسمتي 10 كيلو", text(edit.getWindow().getDecorView(), R.id.name)); // the saved product stays in the form
        assertTrue(state().images.containsKey(state().find("store_product", "id", "1").get("path_img")));
        // Exactly one row has this name, so editing updated product 1 and did not add a copy.
        assertEquals(1, state().where("store_product", "product_name", "أرز بسمتي 10 كيلو").size());

        // The delete control is found by a tag prefix because its tag carries more after the "@".
        tagged(row(list, "edit1"), "delete1@").performClick();
        awaitCount(list, 2);
        assertNull(state().find("store_product", "id", "1"));

        // The list screen is started again below to check how its own product appears to the
        // trader.
        tagged(row(list, "edit2"), "vote2@").performClick(); // offered nothing here
        ListView others = start(ProductsActivity.class, "catid", "7", "catname", "مواد تموينية").findViewById(R.id.list);
        // In a product list, the trader's own product 2 shows no cart or favourite actions.
        assertEquals(View.GONE, row(others, "cart2").findViewById(R.id.linactions).getVisibility());
    }

    /**
     * The Arabic locale and native graphics make the bar's text measured as drawn; for two screens
     * the title must be fully visible and unellipsized, and every custom button must be fully
     * visible and not overlap the title.
     */
    @Test
    @Config(qualifiers = "ar-w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void theStoreBarShowsItsTitleAndEveryButton() {
        rule.login("1");
        for (AppCompatActivity screen : new AppCompatActivity[]{start(CategoryActivity.class), start(CartActivity.class)}) {
            ServerRule.waitFor(() -> true);
            ViewGroup buttons = (ViewGroup) screen.getSupportActionBar().getCustomView(), bar = (ViewGroup) buttons.getParent();
            TextView title = null;
            // The title is found among the bar's children as the TextView whose text equals the
            // screen's title; if none matches, title stays null and the next assertion fails.
            for (int i = 0; i < bar.getChildCount(); i++)
                if (bar.getChildAt(i) instanceof TextView && ((TextView) bar.getChildAt(i)).getText().equals(screen.getTitle())) title = (TextView) bar.getChildAt(i);
            Rect titleShown = new Rect(), shown = new Rect();
            assertTrue(title.getGlobalVisibleRect(titleShown) && title.getLayout().getEllipsisCount(0) == 0);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                View button = buttons.getChildAt(i);
                // A visible width equal to the full width means the button is not clipped by the
                // bar.
                assertTrue(button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth() && !Rect.intersects(shown, titleShown));
            }
        }
    }

    @Test
    public void tradersAreSearchedAndATradersProductsOpen() {
        rule.login("1");
        TradersActivity traders = start(TradersActivity.class);
        ListView list = traders.findViewById(R.id.list);
        // The traders list starts with all 3 traders.
        awaitCount(list, 3);
        ((EditText) traders.findViewById(R.id.search)).setText("عدن");
        // Searching by the city name leaves the one trader in that city.
        traders.search(null);
        awaitCount(list, 1);
        // The child is waited for separately because the adapter count changes before the row is
        // laid out.
        ServerRule.waitFor(() -> list.getChildCount() == 1);
        assertEquals("مكتبة الفجر", text(list.getChildAt(0), R.id.name));
        assertEquals("المدينة: عدن المنطقة: كريتر", text(list.getChildAt(0), R.id.address));

        // Clicking the trader opens a product list of that trader's 2 products, titled with "متجر"
        // and the trader's name.
        list.getChildAt(0).performClick();
        ProductsActivity products = next(traders, ProductsActivity.class);
        awaitCount(products.findViewById(R.id.list), 2);
        assertEquals("متجر مكتبة الفجر", products.getTitle().toString());
    }

    /**
     * The details screen shows product 5 with 2 images, and the vote from its cart row replaces
     * client 1's earlier vote for trader 3 instead of adding one.
     */
    @Test
    public void aProductsDetailsShowItsImagesAndTheTraderIsVotedFromTheCart() {
        rule.login("1");
        ProductsActivity products = start(ProductsActivity.class, "catid", "5", "catname", "اكسسوارات");
        row(products.findViewById(R.id.list), "cart5").findViewById(R.id.name).performClick();
        DetailActivity detail = next(products, DetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        assertEquals("شاحن سريع 20 واط", text(screen, R.id.name));
        assertEquals("السعر: 5,000 YER", text(screen, R.id.price));
        assertEquals("التاجر: مكتبة الفجر", text(screen, R.id.trader));
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.linimgs)).getChildCount());

        cart("1", "5", "1");
        // The line sum shows the raw price "5000.5" for quantity 1, not a rounded figure.
        state().find("store_product", "id", "5").put("price", "5000.5"); // a price with a fraction
        CartActivity cart = start(CartActivity.class);
        assertEquals("5000.5", ((TextView) row(cart.findViewById(R.id.list), "plus5").findViewWithTag("sumitem5")).getText().toString());
        // The vote control in a cart row is tagged "vote" plus the product id and "@".
        tagged(row(cart.findViewById(R.id.list), "plus5"), "vote5@").performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.vote3)).setChecked(true);
        dialog.findViewById(R.id.btnok).performClick();
        TextView result = dialog.findViewById(R.id.resvote);
        // The dialog's result line is polled until the server's thank-you text arrives.
        ServerRule.waitFor(() -> result.getText().toString().startsWith("شكرا"));
        assertEquals("3", state().where("store_vote", "trader_id", "3").get(0).get("vote")); // replaces ali's seeded 5
        // Trader 3 still has a single vote row, now holding 3.
        assertEquals(1, state().where("store_vote", "trader_id", "3").size());
    }
}
