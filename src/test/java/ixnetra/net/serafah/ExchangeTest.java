/*
 * Drives the exchange, sale, client management, statement, agent list and map screens under
 * Robolectric against the server held by ServerRule. Each test checks both what the screen shows
 * and the server State it changes. Each test logs in a client through the rule, starts a screen
 * and feeds it input through the small helpers below. It then waits with ServerRule.waitFor,
 * because replies are handled later than the clicks that ask for them. The helpers keep no state
 * of their own. Dialogs are found through ShadowDialog's latest dialog, so dialogAfter compares
 * against the one already there. Balances are read straight from the server State and turned into
 * plain strings for exact comparison.
 */
package ixnetra.net.serafah;

import static ixnetra.net.serafah.ServerRule.message;
import static ixnetra.net.serafah.ServerRule.start;
import static ixnetra.net.serafah.ServerRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.SessionManager;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/**
 * Exchange, a manager's clients, agents and the map against the server stand-in: ali (1) manages omar (2), sara (3)
 * and the stopped khaled (5); huda (4) is on her own. Prices (seed-exchange.txt): SAR 140/139, USD 535/530.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private State state() { return rule.server.state; }

    /**
     * stripTrailingZeros and toPlainString together turn a stored 3400.00 into "3400". They also
     * turn 15000.00, which stripping alone leaves as 1.5E+4, back into plain digits "15000".
     */
    private String balance(String client, String cur) { return state().balance(client, cur).stripTrailingZeros().toPlainString(); }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * The spinner's entries arrive from the server after the screen starts, so this waits until
     * position pos exists before selecting it.
     */
    private static void choose(Activity a, int id, int pos) {
        Spinner spinner = a.findViewById(id);
        ServerRule.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > pos);
        spinner.setSelection(pos);
        // A condition that is already true makes this one pass through waitFor, giving work posted
        // by the selection a turn before the caller goes on.
        ServerRule.waitFor(() -> true);
    }

    /** Clicks the view and gives the dialog it opens (after the server's reply, if it asks it). */
    private static Dialog dialogAfter(View button) {
        // Remembered so that a dialog left over from an earlier step is not taken for the new one;
        // the wait needs a different instance that is also showing.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the row's button, says yes to its question and gives the reply's message. */
    private static String confirm(View button) {
        // Two dialogs in turn: the question, whose positive button sends the request, then the
        // dialog carrying the server's reply.
        android.app.AlertDialog ask = (android.app.AlertDialog) dialogAfter(button);
        return message(dialogAfter(ask.getButton(DialogInterface.BUTTON_POSITIVE)));
    }

    /**
     * Waits for an exact row count, so after a search it also waits out the previous list until
     * the new reply replaces it.
     */
    private static ListView clients(Activity screen, int count) {
        ListView list = screen.findViewById(R.id.listview);
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Builds a fresh view for the position with no recycled view, so it reflects the adapter's
     * current data.
     */
    private static View row(ListView list, int position) { return list.getAdapter().getView(position, null, list); }

    /**
     * Reads the whole response body as UTF-8, used for printed receipts and pages served by the
     * server.
     */
    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void anExchangeMovesBothBalancesAtTheServersPrice() {
        rule.login("1");
        ChngCurrActivity screen = start(ChngCurrActivity.class, "title", "مصارفة");
        choose(screen, R.id.fcurrspin, 3);
        choose(screen, R.id.tcurrspin, 2);
        // 3.785714 is 530 / 140 from the seeded prices, rounded to six places; 100 dollars times
        // it gives 378.57.
        ServerRule.waitFor(() -> text(screen.findViewById(R.id.chngpricetxt)).equals("سعر التحويل: 1 دولار = 3.785714 ريال سعودي"));
        type(screen, R.id.amt, "100");
        assertTrue(text(screen.findViewById(R.id.amtchnged)).startsWith("378.57"));

        // The server moves both balances: the dollar balance drops by 100 to 3400 and the riyal
        // balance rises by 378.57 to 12378.57.
        assertEquals("تم تحويل 100 دولار الى 378.57 ريال سعودي", message(dialogAfter(screen.findViewById(R.id.btnchange))));
        assertEquals("3400", balance("1", "3"));
        assertEquals("12378.57", balance("1", "2"));

        type(screen, R.id.amt, "100"); // the amount first, then the currencies: converted at their price
        choose(screen, R.id.fcurrspin, 2);
        choose(screen, R.id.tcurrspin, 3);
        ServerRule.waitFor(() -> text(screen.findViewById(R.id.chngpricetxt)).startsWith("سعر التحويل: 1 ريال سعودي"));
        // Reversed, the price is 139 / 535, about 0.2598, so 100 riyal shows as 25.98 dollars.
        assertTrue(text(screen.findViewById(R.id.amtchnged)).startsWith("25.98"));
    }

    @Test
    public void aSaleLargerThanTheBalanceIsRefusedAndASaleGetsAPrintedReceipt() throws Exception {
        rule.login("4");
        Robolectric.buildActivity(MainActivity.class).setup(); // its start caches the balances
        // Waiting for the getmybank table in client 4's cache database makes sure the cached
        // balances exist before the sale screen opens.
        ServerRule.waitFor(() -> new LocalCacheDb(RuntimeEnvironment.getApplication(), "serafahdb4").tableExists("getmybank"));
        CurrBSActivity screen = start(CurrBSActivity.class, "opt", "0");
        choose(screen, R.id.listcurrency, 3);
        ServerRule.waitFor(() -> text(screen.findViewById(R.id.txtbalance)).equals("150 دولار"));
        type(screen, R.id.amount, "."); // on the way to a number
        type(screen, R.id.amount, "200");
        // 200 at the dollar price of 530 gives 106000, shown in double form.
        assertEquals("106000.0", text(screen.findViewById(R.id.amountyer)));
        // Only 150 dollars are held, so selling 200 is refused and the server balance stays at
        // 150.
        assertEquals("رصيدك من دولار لا يكفي", message(dialogAfter(screen.findViewById(R.id.btnsubmit))));
        assertEquals("150", balance("4", "3"));

        type(screen, R.id.amount, "100");
        Dialog receipt = dialogAfter(screen.findViewById(R.id.btnsubmit));
        // 100 times 530 is 53000; the dollar balance falls to 50 and the rial balance rises by
        // 53000 to 453000.
        assertTrue(text(receipt.findViewById(R.id.txtnotepopup)).startsWith("تم بيع 100 دولار بسعر 530 = 53000 ريال يمني"));
        assertEquals("50", balance("4", "3"));
        assertEquals("453000", balance("4", "1"));
        receipt.findViewById(R.id.btnprint).performClick();
        // The print button starts another activity carrying the receipt's address, which is
        // fetched directly to check its table.
        String url = shadowOf(screen).getNextStartedActivity().getStringExtra("url");
        assertTrue(get(url).contains("<td>53000</td>"));
        // After the action bar's refresh view is pressed, the balance line reads the rial amount,
        // 453000.
        screen.getSupportActionBar().getCustomView().findViewWithTag("refresh").performClick();
        ServerRule.waitFor(() -> text(screen.findViewById(R.id.txtbalance)).equals("453000 ريال يمني"));
    }

    @Test
    public void aManagerStopsAndReactivatesAClientAndResetsItsPassword() {
        rule.login("1");
        ClientsActivity screen = start(ClientsActivity.class);
        // Row 0 is client 2; stopping it sets its active flag to "0" on the server.
        assertEquals("تم ايقاف حساب العميل عمر سالم باوزير", confirm(row(clients(screen, 3), 0).findViewById(R.id.btnactivate)));
        assertEquals("0", state().client("2").get("active"));

        type(screen, R.id.fieldsearch, "sara"); // changed before its reply came: only the last search shows
        type(screen, R.id.fieldsearch, "omar");
        // Exactly one row means the reply to the last search has replaced the full list.
        View omar = row(clients(screen, 1), 0);
        // The button now offers activation because the client is stopped.
        assertEquals("تفعيل", text(omar.findViewById(R.id.btnactivate)));
        assertEquals("تم تفعيل حساب العميل عمر سالم باوزير", confirm(omar.findViewById(R.id.btnactivate)));
        assertEquals("تم ارسال كلمة السر الجديدة الى جوال العميل 772345678", confirm(omar.findViewById(R.id.btnrstpass)));
        // The newest outbox message carries the new password as its last space-separated word,
        // which is read just below.
        String sms = state().outbox().get(state().outbox().size() - 1).get("text");

        // The login screen uses the AndroidKeyStore provider, so the fake one is installed before
        // the screen starts.
        FakeAndroidKeyStore.install();
        LoginActivity login = start(LoginActivity.class);
        login.usernameInput.setText("omar");
        login.passwordInput.setText(sms.substring(sms.lastIndexOf(' ') + 1));
        login.findViewById(R.id.btnlogin).performClick();
        // The login screen finishes once the server accepts the password, after which the session
        // holds client id 2.
        ServerRule.waitFor(login::isFinishing);
        assertEquals("2", new SessionManager(login).getLogin("client_id"));

        start(ClientsActivity.class); // omar manages nobody
        ServerRule.waitFor(() -> "هذه الخدمة متاحة للوكلاء فقط".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aManagerSavesAClientsDevicesAndMakesItAnAgent() {
        rule.login("1");
        ClientsActivity screen = start(ClientsActivity.class);
        // Row 1 is client 3.
        View sara = row(clients(screen, 3), 1);
        sara.findViewById(R.id.btndevice).performClick();
        // The devices button opens a popup window rather than a dialog, so it is found through the
        // application's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("3", text(popup.findViewById(R.id.childId)));
        ((EditText) popup.findViewById(R.id.dvfield)).setText("358240051111110");
        LinearLayout save = popup.findViewById(R.id.linsavedv);
        // The third child of the save row is the view that sends the device numbers.
        assertEquals("تم حفظ ارقام اجهزة العميل سارة محمد العمري", message(dialogAfter(save.getChildAt(2))));
        assertEquals("358240051111110", state().client("3").get("devices"));
        // Granting agent rights sets the client's is_manager flag to "1" on the server.
        assertEquals("تم منح سارة محمد العمري صلاحية وكيل", message(dialogAfter(sara.findViewById(R.id.btnsetmngr))));
        assertEquals("1", state().client("3").get("is_manager"));
    }

    @Test
    public void aClientRegisteredThroughTheLinkIsTheManagers() throws Exception {
        rule.login("1");
        ClientsActivity screen = start(ClientsActivity.class);
        // The manager's registration link is shown as text; the name is URL-encoded so it can
        // travel as a query value.
        String link = text(screen.findViewById(R.id.mylink)), name = URLEncoder.encode("نبيل", "UTF-8");
        assertTrue(get(link).contains("فتح حساب لدى صرافة الأمانة"));
        // Sending the form fields on the same link registers a client, which then shows up in this
        // manager's search.
        assertTrue(get(link + "&full_name=" + name + "&trade_name=" + name + "&mobile=770000001&username=nabil&password=5555")
                .contains("تم تسجيل الحساب بنجاح"));
        type(screen, R.id.fieldsearch, "nabil");
        // Adapter items are maps of the server's fields.
        assertEquals("نبيل", ((Map<?, ?>) clients(screen, 1).getAdapter().getItem(0)).get("full_name"));
    }

    @Test
    public void aManagerReadsAClientsStatement() {
        rule.login("1");
        ClientsActivity clients = start(ClientsActivity.class);
        row(clients(clients, 3), 0).findViewById(R.id.btnreport).performClick();
        // The report button only starts an intent, so the test builds the report activity from
        // that intent itself.
        RportNewActivity screen = Robolectric.buildActivity(RportNewActivity.class, shadowOf(clients).getNextStartedActivity()).setup().get();
        assertEquals("تقرير/عمر سالم باوزير", text(screen.findViewById(R.id.childname)));
        LinearLayout cards = screen.findViewById(R.id.lininfocredis);
        // Waiting for more than one child makes sure the card at index 1 has arrived before it is
        // read.
        ServerRule.waitFor(() -> cards.getChildCount() > 1);
        // The card text starts with the name and the account number, then the rial balance
        // formatted the way AppHelper formats amounts.
        assertTrue(text(cards.getChildAt(1).findViewById(R.id.txtcreditbalance)).startsWith("عمر سالم باوزير\nحساب رقم: 2\n"
                + AppHelper.formatAmountString(rule.server.state.balance("2", "1").toPlainString())));

        type(screen, R.id.datefrom, "2024-05-01");
        type(screen, R.id.dateto, "2024-05-05");
        cards.getChildAt(1).findViewById(R.id.history).performClick(); // ريال يمني
        LinearLayout detail = screen.findViewById(R.id.linreportdetail);
        ServerRule.waitFor(() -> detail.getChildCount() > 3);
        List<String> lines = new ArrayList<>();
        // Children that are TextViews are header lines; other children are rows with a right and a
        // left part, joined here with a space.
        for (int i = 0; i < detail.getChildCount(); i++) {
            View v = detail.getChildAt(i);
            lines.add(v instanceof TextView ? text(v) : text(v.findViewById(R.id.txtrightreport)) + " " + text(v.findViewById(R.id.txtleftreport)));
        }
        assertEquals(List.of("العملة: ريال يمني", "رصيد سابق +264,500", "2024-05-02",
                " عليكم  اصدار حوالة مالية رقم 48213579 الى فاطمة علي الشامي/  -50,500"), lines);
        WebView table = (WebView) ((LinearLayout) screen.findViewById(R.id.linreporttable)).getChildAt(0);
        // The WebView's HTML is the data of the last loadDataWithBaseURL call, as recorded by its
        // shadow.
        String html = shadowOf(table).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("كشف حساب : عمر سالم باوزير"));
        // The closing total follows from the lines above: a previous balance of 264,500 minus
        // 50,500 leaves 214,000.
        assertTrue(html.contains("<td colspan=\"3\">214,000 "));
    }

    @Test
    public void agentsAreListedByCity() {
        WakeelsActivity screen = start(WakeelsActivity.class);
        LinearLayout agents = screen.findViewById(R.id.lindetail);
        choose(screen, R.id.cityid, 1); // صنعاء
        // That city has two agents: the first shows its name, office, address and contacts, and
        // the second names its manager.
        ServerRule.waitFor(() -> agents.getChildCount() == 2);
        assertEquals("علي أحمد الصنعاني / صرافة الأمانة\nالعنوان: صنعاء - شارع الزبيري\nبيانات التواصل: 771234567 - 01-234567",
                text(agents.getChildAt(0)));
        assertTrue(text(agents.getChildAt(1)).contains("\nالمدير: علي أحمد الصنعاني\n"));

        choose(screen, R.id.cityid, 3); // تعز: the stopped khaled is not listed
        // Requiring both the count and the name prefix keeps a stale list from the previous city
        // from passing.
        ServerRule.waitFor(() -> agents.getChildCount() == 1 && text(agents.getChildAt(0)).startsWith("هدى"));
    }

    @Test
    public void theMapHoldsTheClientAndAMarkerPerOtherAgent() {
        rule.login("2");
        // Coordinates are stored before the screen starts so the map has the client's own position
        // to place.
        new SessionManager(RuntimeEnvironment.getApplication()).putGeneralPref("longitude", "44.19");
        new SessionManager(RuntimeEnvironment.getApplication()).putGeneralPref("latitude", "15.33");
        MapsActivity screen = start(MapsActivity.class);
        // A one-element array lets the callback lambda hand the map back, since a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Four markers: the client plus one for each other agent, in the order checked below.
        ServerRule.waitFor(() -> map[0] != null && map[0].markers.size() == 4);
        List<String> titles = new ArrayList<>();
        for (Marker m : map[0].markers) titles.add(m.getTitle());
        assertEquals(List.of("بقالة النور", "صرافة الأمانة", "مكتبة الفجر", "صيدلية الشفاء"), titles);
    }
}
