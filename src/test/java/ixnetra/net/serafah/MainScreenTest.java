/*
 * Checks the main screen's tabs, the records list with its paging and search, record details and
 * receipts, and statements under Robolectric. Client 1 is logged in through ServerRule before each
 * test. Tests change the server's State directly, with addRecord or by editing rows, then drive
 * the screens and wait for replies. Results are compared with what is shown and with the session
 * preferences. Reference data is cached in a per-client local database; one test shows that
 * switching tabs reads that cache while the refresh view asks the server again.
 */
package ixnetra.net.serafah;

import static ixnetra.net.serafah.ServerRule.next;
import static ixnetra.net.serafah.ServerRule.started;
import static ixnetra.net.serafah.ServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.SessionManager;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The main screen, its tabs, the records and statements, against the server stand-in (client ali, id 1). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(context);

    @Before
    public void logIn() {
        rule.login("1");
    }

    /**
     * Home needs no selection here; other tabs are selected, then the main looper is idled so work
     * the tab posted runs before the test reads the screen.
     */
    private MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (tab != R.id.navigation_home) ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Choosers and search forms appear as popup windows, read through the application's latest
     * popup.
     */
    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    /**
     * Every row belongs to client 1. kv must hold an even number of strings, alternating key and
     * value, or kv[i + 1] runs past the end.
     */
    private void addRecord(String table, String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("client_id", "1");
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        rule.server.state.insert(table, row);
    }

    @Test
    public void afterLoginTheReferenceDataIsCachedAndTheNoteShowsUntilClosed() {
        // An empty isfinger, a permitted and enrolled sensor and a secure lock screen lead the
        // main screen to offer switching on fingerprint login. The screen is opened with user name
        // and password extras.
        session.putGeneralPref("isfinger", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("un", "ali").putExtra("up", "1234")).setup().get();
        // That offer is the first dialog shown; its switch button stores "1" in isfinger.
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.btnswitchfinger).performClick();
        assertEquals("1", session.getGeneral("isfinger"));

        LocalCacheDb cache = new LocalCacheDb(context, "serafahdb1");
        // The three reference tables are filled in the background, so the test waits for them and
        // then only checks that the other tables exist.
        ServerRule.waitFor(() -> cache.tableExists("curid") && cache.tableExists("getgroups") && cache.tableExists("getservices"));
        for (String table : new String[]{"getdatacurrencies", "getmybank", "getfields"}) assertTrue(table, cache.tableExists(table));
        Dialog note = ShadowDialog.getLatestDialog();
        // The latest dialog is the note sent by the server.
        assertEquals("مرحبا بكم في صرافة، تم تحديث الخدمات واسعار الصرف update 1", text(note.getWindow().getDecorView(), R.id.txtnotepopup));
        note.findViewById(R.id.btnclose).performClick();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerRule.waitFor(() -> ((TextView) again.findViewById(R.id.adswidget)).getText().length() > 0);
        // A new main screen loads its ad text but does not show the closed note again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theHomeCardsShowTheBalancesOfTheChosenCurrencies() {
        MainActivity main = main(R.id.navigation_home);
        ViewGroup cards = main.findViewById(R.id.lininfocredis), rates = main.findViewById(R.id.lininfocurrency);
        // Four cards for three currencies: the card holder has one child besides each currency's
        // card. The wait also covers the prcnt_yem preference checked below.
        ServerRule.waitFor(() -> cards.getChildCount() == 4 && rates.getChildCount() == 3 && !session.getGeneral("prcnt_yem").isEmpty());
        // Card 2 holds the Saudi riyal balance of 12000, formatted by AppHelper.
        assertTrue(text(cards.getChildAt(2), R.id.txtcreditbalance).endsWith(AppHelper.formatAmountString("12000") + " ريال سعودي"));
        assertEquals("بيع \n140", text(rates.getChildAt(1), R.id.curprice));
        assertEquals("3", session.getGeneral("prcnt_yem"));
        cards.getChildAt(2).findViewById(R.id.transfer).performClick();
        // The transfer button passes the card's currency id, 2.
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("curid"));

        main.findViewById(R.id.datefrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // onDateSet months start at 0, so month 3 is April and the field reads 2024-04-01.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2024, 3, 1);
        assertEquals("2024-04-01", ((TextView) main.findViewById(R.id.datefrom)).getText().toString());

        cards.getChildAt(0).performClick();
        ViewGroup list = popup().findViewById(R.id.linlistcurrency);
        // Card 0 opens the currency chooser; choosing the second entry leaves only currency 2
        // selected.
        list.getChildAt(1).performClick();
        assertEquals("[2]", session.getSelectedIds().toString());
        // Reloading starts a fresh main screen, which shows one card for the chosen currency
        // besides the extra child.
        popup().findViewById(R.id.btnreload).performClick();
        MainActivity reloaded = next(main, MainActivity.class);
        ViewGroup chosen = reloaded.findViewById(R.id.lininfocredis);
        ServerRule.waitFor(() -> chosen.getChildCount() == 2);
        assertTrue(text(chosen.getChildAt(1), R.id.txtcreditbalance).endsWith("ريال سعودي"));
    }

    @Test
    public void atMostSixCurrenciesAreChosen() {
        // Four more currencies, ids 4 to 7, make seven in all, one more than the chooser accepts.
        for (int i = 4; i <= 7; i++) rule.server.state.loadSeed(java.util.List.of("currency|id=" + i + "|name=عملة " + i + "|code=C" + i));
        MainActivity main = main(R.id.navigation_home);
        ViewGroup cards = main.findViewById(R.id.lininfocredis), rates = main.findViewById(R.id.lininfocurrency);
        ServerRule.waitFor(() -> cards.getChildCount() > 0 && rates.getChildCount() == 7);
        cards.getChildAt(0).performClick();
        ViewGroup list = popup().findViewById(R.id.linlistcurrency);
        // Clicking all seven in turn keeps the first six; the seventh is refused and its icon
        // stays empty.
        for (int i = 0; i < 7; i++) list.getChildAt(i).performClick();
        assertEquals("[1, 2, 3, 4, 5, 6]", session.getSelectedIds().toString());
        assertEquals("", text(list.getChildAt(6), R.id.txticon));
        // Clicking a chosen entry again removes it.
        list.getChildAt(0).performClick();
        assertEquals("[2, 3, 4, 5, 6]", session.getSelectedIds().toString());
    }

    @Test
    public void aServicesTileOpensItsScreen() {
        MainActivity main = main(R.id.navigation_dashboard);
        GridView grid = main.findViewById(R.id.gridview);
        // One tile per group row on the server.
        ServerRule.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rule.server.state.rows("grp").size());
        // Only the position matters for the item click here, so a null view is enough.
        grid.performItemClick(null, 1, 1);
        assertEquals("ارسال حوالة", started(main, MoneySendActivity.class).getStringExtra("title"));
        main.findViewById(R.id.onlinepay).performClick();
        started(main, PayOneline.class);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_data);
        started(main, GallaryActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_map);
        started(main, WakeelsActivity.class);

        // Tile 14 opens the services screen, whose fourth tile opens the submit form with the
        // field ids 1,2,3.
        grid.performItemClick(null, 14, 14);
        ServicesActivity services = next(main, ServicesActivity.class);
        GridView tiles = services.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() == 4);
        tiles.performItemClick(null, 3, 3);
        assertEquals("1,2,3", started(services, SubmitActivity.class).getStringExtra("fields"));
    }

    @Test
    public void aSectionsRecordsListPageOnAndNarrowByASearch() {
        // Twelve records dated the 11th to the 22nd, with mobiles ending 1 to 12. With the record
        // already on the server, that makes 13.
        for (int i = 1; i <= 12; i++)
            addRecord("item", "servicename", "تسديد فاتورة المياه", "item_mobile", "77000000" + i, "item_amount", "1000", "item_curid", "1",
                    "item_percent", "0", "date_created", "2024-05-" + (10 + i) + " 10:00:00");
        GallaryActivity records = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = records.findViewById(R.id.listview);
        // The first page holds 10 rows, newest first, so row 0 is the record whose mobile ends in
        // 12.
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        assertEquals("الرقم: 7700000012", text(list.getAdapter().getView(0, null, list), R.id.txtlabel).split(" السعر")[0]);
        // A scroll with first 0, 10 visible and 10 total reaches the end of the list, which asks
        // for the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 13);
        // Row 12, the last, is the record that was already on the server.
        assertEquals("ارسال حوالة عبر شركة", text(list.getAdapter().getView(12, null, list), R.id.txttitle));

        records.findViewById(R.id.fab).performClick();
        ViewGroup form = popup().findViewById(R.id.linformsearch);
        // The search form's four fields come from the server, so the test waits for them.
        ServerRule.waitFor(() -> form.getChildCount() == 4);
        ((EditText) form.findViewWithTag("txtsearch")).setText("770000003");
        popup().findViewById(R.id.btnpostsearch).performClick();
        // Only the record with the searched mobile matches.
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("1000003", ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
    }

    @Test
    public void pullingTheRecordsDownAsksTheServerAndARefreshKeepsOneSearchForm() throws Exception {
        GallaryActivity records = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = records.findViewById(R.id.listview);
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        addRecord("item", "servicename", "تسديد فاتورة المياه", "item_mobile", "770000099", "item_amount", "1000", "item_curid", "1",
                "item_percent", "0", "date_created", "2024-06-01 10:00:00");
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly runs what a pull gesture triggers.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(records.findViewById(R.id.swiperefresh))).onRefresh();
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 2);

        records.findViewById(R.id.fab).performClick();
        ViewGroup form = popup().findViewById(R.id.linformsearch);
        ServerRule.waitFor(() -> form.getChildCount() == 4);
        ((EditText) form.findViewWithTag("txtsearch")).setText("770000099");
        // The refresh view is pressed while the search form is open with text in it.
        records.getSupportActionBar().getCustomView().findViewWithTag("refresh").performClick();
        // Waits until the form either gained extra fields or was rebuilt empty; the assertion then
        // requires the second case, exactly four fields.
        ServerRule.waitFor(() -> form.getChildCount() > 4 || ((EditText) form.findViewWithTag("txtsearch")).getText().length() == 0);
        assertEquals(4, form.getChildCount());
    }

    @Test
    public void aRecordsDetailsAndItsPrintedReceipt() throws Exception {
        // A paid record for client 1; the list opened with section "1" then holds three rows, this
        // new record first.
        addRecord("paid", "paid_amount", "5000", "paid_curid", "1", "paid_payan", "تأمين اضافي", "paid_date", "2024-05-20 09:00:00");
        Intent open = new Intent(context, GallaryActivity.class).putExtra("section", "1");
        GallaryActivity records = Robolectric.buildActivity(GallaryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = records.findViewById(R.id.listview);
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the title opens the details: five lines, with the description at index 3.
        row.findViewById(R.id.txttitle).performClick();
        DetailActivity detail = next(records, DetailActivity.class);
        ViewGroup lines = detail.findViewById(R.id.lindetail);
        ServerRule.waitFor(() -> lines.getChildCount() == 5);
        assertEquals("البيان: تأمين اضافي", ((TextView) lines.getChildAt(3)).getText().toString());

        // print is called directly with the big print view of the same row.
        records.print(row.findViewById(R.id.txtprintbig));
        String url = next(records, WebActivity.class).getIntent().getStringExtra("url");
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<td>تأمين اضافي</td>") && html.contains("سند رقم 3"));
        }
        // The same address with its token changed to 0 is refused with 404.
        assertEquals(404, ((java.net.HttpURLConnection) new URL(url.replaceAll("token=[0-9a-f]+", "token=0")).openConnection()).getResponseCode());
    }

    @Test
    public void aStatementBetweenTwoDatesEndsOnTheBalance() {
        MainActivity main = main(R.id.navigation_home);
        ViewGroup cards = main.findViewById(R.id.lininfocredis);
        ServerRule.waitFor(() -> cards.getChildCount() == 4);
        ((TextView) main.findViewById(R.id.datefrom)).setText("2024-04-01");
        // Card 2's history opens the Saudi riyal statement.
        cards.getChildAt(2).findViewById(R.id.history).performClick();
        RportNewActivity report = next(main, RportNewActivity.class);
        ViewGroup table = report.findViewById(R.id.linreporttable);
        // The report table holds one WebView once the reply is drawn.
        ServerRule.waitFor(() -> table.getChildCount() == 1);

        ViewGroup detail = report.findViewById(R.id.linreportdetail);
        boolean deposit = false;
        // Header TextViews have no txtrightreport, hence the null check before reading it.
        for (int i = 0; i < detail.getChildCount(); i++)
            deposit |= detail.getChildAt(i).findViewById(R.id.txtrightreport) != null
                    && text(detail.getChildAt(i), R.id.txtrightreport).equals("لكم ايداع تأمين تأمين حوالات الريال السعودي");
        assertTrue(deposit);
        String html = shadowOf((WebView) table.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The table's closing line is the current balance, 12000, in the app's amount format.
        assertTrue(html.contains("<td colspan=\"3\">" + AppHelper.formatAmount(new BigDecimal("12000"))));
        assertTrue(html.contains("<p>العملة: ريال سعودي</p>"));
        assertEquals("العملة: ريال سعودي", ((TextView) detail.getChildAt(0)).getText().toString());
    }

    @Test
    public void theMoreTabOpensItsScreensAndLogoutReturnsToLogin() {
        MainActivity main = main(R.id.navigation_more);
        ViewGroup items = main.findViewById(R.id.linmore);
        // Item 9 opens the paid products screen for client 1, and item 0 opens the account screen.
        items.getChildAt(9).performClick();
        assertEquals("1", started(main, ixnetra.net.serafah.store.MyPaidProductsActivity.class).getStringExtra("clnt"));
        items.getChildAt(0).performClick();
        started(main, AccountActivity.class);

        // The last item logs out: the screen finishes, the login screen starts, and both the
        // server token and the session id are cleared.
        items.getChildAt(items.getChildCount() - 1).performClick();
        ServerRule.waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", rule.server.state.client("1").get("token"));
        assertEquals("", session.getLogin("client_id"));
    }

    @Test
    public void refreshAsksTheServerAgainInsteadOfTheCache() {
        session.putGeneralPref("adid1", "seen"); // no note, so no reload of all data behind the test's back
        MainActivity main = main(R.id.navigation_dashboard);
        ServerRule.waitFor(() -> ((GridView) main.findViewById(R.id.gridview)).getAdapter() != null);
        // The group name changes only on the server, so a screen reading its cache still shows the
        // old name.
        rule.server.state.find("grp", "id", "1").put("group_name", "تحويل بين الحسابات");

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        GridView cached = main.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> cached.getAdapter() != null);
        // Switching tabs back shows the cached name.
        assertEquals("تحويل رصيد", ((Map<?, ?>) cached.getAdapter().getItem(0)).get("group_name"));

        main.getSupportActionBar().getCustomView().findViewWithTag("refresh").performClick();
        // The refresh view asks the server again, and the new name appears.
        ServerRule.waitFor(() -> "تحويل بين الحسابات".equals(((Map<?, ?>) cached.getAdapter().getItem(0)).get("group_name")));
    }
}
