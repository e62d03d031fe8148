/*
 * Runs the payment screens end to end under Robolectric on a tall screen, logged in as client 1,
 * whose balance in currency 1 starts at 1,500,000. Most tests type into views, click a button,
 * agree through confirm to the dialog it opens, wait for a response text, then check both the
 * screen and the server rows through rial and line. Asynchronous work is awaited through
 * ServerRule.waitFor. One test holds AsyncTask work in a list and releases it with letGo to choose
 * when each reply arrives. The Contacts provider supplies a fixed contact row for the
 * contact-picking test.
 */
package ixnetra.net.serafah;

import static ixnetra.net.serafah.ServerRule.click;
import static ixnetra.net.serafah.ServerRule.dialogAfter;
import static ixnetra.net.serafah.ServerRule.message;
import static ixnetra.net.serafah.ServerRule.start;
import static ixnetra.net.serafah.ServerRule.text;
import static ixnetra.net.serafah.ServerRule.type;
import static ixnetra.net.serafah.ServerRule.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.OfferAdapter;
import ixnetra.net.serafah.util.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.State;

/** Bills, top-ups, bundles and service forms against the server stand-in (seed-pay.txt); ali (client 1) pays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class PaymentsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Read through the rule on every call rather than kept in a field.
     */
    private State state() { return rule.server.state; }

    /** The phone's contacts: one, with a formatted number. */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores the uri, columns, selection and order, so every query gets a new cursor with the
         * same single row, number then display name; the screen must turn +967 77-111-2233 into
         * the nine digits 771112233 that the test expects.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            c.addRow(new Object[]{"+967 77-111-2233", "خالد"});
            return c;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the other methods do nothing
         * because the test only queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void login() {
        // Every test pays as client 1.
        rule.login("1");
    }

    /**
     * Client 1's balance in currency 1; stripTrailingZeros on 1499000.00 gives 1.499E+6, and
     * toPlainString then writes it back as 1499000, so the two calls must come in this order.
     */
    private String rial() { return state().balance("1", "1").stripTrailingZeros().toPlainString(); }

    /**
     * The value of column key in the phone row with that number; if no such row exists, find gives
     * null and the get call throws.
     */
    private String line(String number, String key) { return state().find("phone", "number", number).get(key); }

    /**
     * Matches on containment, so a longer response that includes part still passes.
     */
    private static void waitText(Activity a, int id, String part) { ServerRule.waitFor(() -> text(a, id).contains(part)); }

    /**
     * findViewWithTag searches the whole window, so the first view carrying the tag is the one
     * clicked.
     */
    private static void clickTag(Activity a, String tag) { click(a.getWindow().getDecorView().findViewWithTag(tag)); }

    /** Chooses row pos of a spinner once its rows are in. */
    private static void choose(Spinner spinner, int pos) {
        // Waits for an adapter with row pos present, since the rows come from the server after the
        // screen opens.
        ServerRule.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > pos);
        spinner.setSelection(pos);
        // An already-true condition, placed after setSelection so that waitFor's check happens
        // after the selection has been made.
        ServerRule.waitFor(() -> true);
    }

    /** The dialog shown after this one. */
    /** Clicks the button and agrees to the dialog it opens (the bill popup or a confirmation). */
    private static Dialog confirm(View button) {
        // Taking the latest dialog first lets dialogAfter tell the new dialog from one left over
        // from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        click(button);
        Dialog d = dialogAfter(before);
        // The dialog is returned after agreeing, so callers can still read its message.
        yes(d);
        return d;
    }

    /** Runs the held requests one after another, each on a thread of its own. */
    private static void letGo(List<Runnable> held) {
        // remove(0) takes from the front, so requests run in the order they were queued; any
        // request queued while one runs is appended and run by the same loop.
        while (!held.isEmpty()) {
            Thread t = new Thread(held.remove(0));
            t.start();
            // join makes each request finish before the next starts; an interrupt fails the test.
            try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every view under root whose text contains this. */
    private static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        // Checks the node before its children, so results come in depth-first order.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        return out;
    }

    /** Sadad with the number typed (which picks the provider) and a kind of payment chosen. */
    private static SadadActivity sadad(String number, String kind) {
        SadadActivity a = start(SadadActivity.class);
        // The number is typed before the kind tag is clicked, so the provider is already chosen.
        type(a, R.id.numbertel, number);
        clickTag(a, kind);
        return a;
    }

    @Test
    public void aTopUpLowersTheBalanceByItsPriceAndShowsInTheBills() {
        SadadActivity a = sadad("771112233", "rasid");
        assertEquals("يمن موبايل", text(a, R.id.txtsrvcname));
        // A lone dot, an amount with no digits, goes in first; the later assertions show it leaves
        // no trace.
        type(a, R.id.amount, ".");
        type(a, R.id.amount, "1000");
        // For 1000 typed the screen shows 844.00, that is 156 taken off as government tax.
        assertEquals("المبلغ بعد خصم الضريبة الحكومية: 844.00 ريال", text(a, R.id.infoprcnt));
        // The confirmation message must name the number being paid.
        assertTrue(message(confirm(a.findViewById(R.id.btnbilln))).contains("771112233"));
        waitText(a, R.id.txtResponsebaga, "تم تسديد رصيد للرقم 771112233 بمبلغ 1000");
        // 1500000 - 1000 = 1499000, both on the server and on the screen's balance.
        assertEquals("1499000", rial());
        assertEquals("1499000 ريال يمني", text(a, R.id.txtbalance));
        assertEquals("1350", line("771112233", "credit"));

        // Section 9 with isserver 1 lists the server's records; exactly one row is expected, with
        // the total written with a thousands separator.
        GallaryActivity records = start(GallaryActivity.class, "section", "9", "isserver", "1");
        ListView list = records.findViewById(R.id.listview);
        ServerRule.waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list, "اجمالي عليكم: 1,000").size() == 1);
    }

    @Test
    public void aBundlePaidShowsActiveInTheQueryAndCanBeCancelled() {
        SadadActivity a = sadad("771112233", "offer"); // asks for the line's bundles straight away
        // The line type must show before a bundle row is chosen.
        waitText(a, R.id.txtStatusMobile, "نوع الخط: دفع مسبق");
        // Row 1 is chosen; its price fills amount as a double, 2400.0.
        choose(a.findViewById(R.id.listOffers), 1);
        assertEquals("2400.0", text(a, R.id.amount));
        confirm(a.findViewById(R.id.btnConfirmpaid));
        waitText(a, R.id.txtResponsebaga, "تم تسديد وتفعيل باقة مزايا الشهرية");
        // 1500000 - 2400 = 1497600.
        assertEquals("1497600", rial());

        click(a.findViewById(R.id.mbtnquery));
        // The query list must show the paid bundle once; its cancel button is then found by its
        // text.
        ServerRule.waitFor(() -> texts(a.findViewById(R.id.listQueryBagat), "باقة مزايا الشهرية").size() == 1);
        click(texts(a.findViewById(R.id.listQueryBagat), "الغاء").get(0));
        waitText(a, R.id.txtResponsebaga, "تم الغاء باقة مزايا الشهرية");
        // Cancelling removes the bundle row from the server as well as from the screen.
        assertTrue(state().where("bundle", "number", "771112233").isEmpty());
    }

    @Test
    public void aLoanedLineNeedsTheLoanAddedToTheBundlePrice() {
        PaidActivity a = start(PaidActivity.class);
        type(a, R.id.numbertel, "772223344");
        click(a.findViewById(R.id.btnQuery));
        choose(a.findViewById(R.id.listOffers), 1);
        confirm(a.findViewById(R.id.btnConfirmpaid));
        // Without the loan added, the amount falls short, and the refusal names the full price,
        // 2520.
        waitText(a, R.id.txtResponsebaga, "المبلغ اقل من سعر الباقة 2520");

        click(a.findViewById(R.id.btnCheckSolfa));
        // Checking the loan puts 2520.0 into amount.
        waitText(a, R.id.amount, "2520.0");
        confirm(a.findViewById(R.id.btnConfirmpaid));
        waitText(a, R.id.txtResponsebaga, "تم تسديد وتفعيل");
        // 1500000 - 2520 = 1497480, and the line's solfa drops to 0.
        assertEquals("1497480", rial());
        assertEquals("0", line("772223344", "solfa"));
    }

    @Test
    public void aLandlineQueryShowsWhatIsOwedAndABillPaysIt() {
        SadadActivity a = start(SadadActivity.class);
        type(a, R.id.numbertel, "01234567");
        // An eight-digit number starting with 0, with the line tag clicked before the kind.
        clickTag(a, "line");
        clickTag(a, "rasid");
        click(a.findViewById(R.id.mbtnquery));
        waitText(a, R.id.txtResponsebaga, "المبلغ المستحق: 3500");
        // The query fills amount with the owed 3500 itself.
        assertEquals("3500", text(a, R.id.amount));
        confirm(a.findViewById(R.id.btnbilln));
        waitText(a, R.id.txtResponsebaga, "المتبقي عليه: 0");
        // 1500000 - 3500 = 1496500, and nothing stays owed on the line.
        assertEquals("1496500", rial());
        assertEquals("0", line("01234567", "owed"));
    }

    @Test
    public void anAmountOverTheBalanceIsRefused() {
        TelActivity a = start(TelActivity.class);
        type(a, R.id.numbertel, "04221133");
        // 2000000 is more than the 1500000 balance; the refusal quotes both figures.
        type(a, R.id.amount, "2000000");
        confirm(a.findViewById(R.id.btnbill));
        waitText(a, R.id.txtresult, "رصيدك غير كافٍ، المطلوب 2000000 ورصيدك 1500000");
        // Nothing changes: the balance, the owed 1200 and the absence of any bill row.
        assertEquals("1500000", rial());
        assertEquals("1200", line("04221133", "owed"));
        assertNull(state().find("bill", "bill_number", "04221133"));
    }

    @Test
    public void instantUnitsAreListedAndOneIsPaid() {
        SadadActivity a = sadad("731234567", "fore");
        GridLayout units = a.findViewById(R.id.linunits);
        // Three unit options are expected; child 1 is the middle one.
        ServerRule.waitFor(() -> units.getChildCount() == 3);
        click(units.getChildAt(1)); // 300 units for 360
        assertTrue(message(confirm(a.findViewById(R.id.btnbillf))).contains("360"));
        waitText(a, R.id.txtResponsebaga, "تم تسديد 300 وحدة للرقم 731234567");
        // 1500000 - 360 = 1499640, while the line's credit is the 300 units rather than the price.
        assertEquals("1499640", rial());
        assertEquals("300", line("731234567", "credit"));
    }

    @Test
    public void aSabaFonPostpaidLineIsQueriedAndPaid() {
        SabaActivity a = start(SabaActivity.class);
        type(a, R.id.numbertel, "711234567");
        click(a.findViewById(R.id.btnquery));
        // The query reports a postpaid line owing 2500; paying 1000 leaves 1500 owed.
        waitText(a, R.id.txtresult, "فوترة، المستحق 2500");
        type(a, R.id.amount, "1000");
        confirm(a.findViewById(R.id.btnbill));
        waitText(a, R.id.txtresult, "تم تسديد مبلغ 1000");
        assertEquals("1499000 ريال يمني", text(a, R.id.txtbalance));
        assertEquals("1500", line("711234567", "owed"));

        SadadActivity s = sadad("711234567", "rasid"); // the postpaid kind pays the whole bill
        // sabapostpaid selects the postpaid option; paying 1500 then clears what is left, so owed
        // becomes 0.
        click(s.findViewById(R.id.sabapostpaid));
        type(s, R.id.amount, "1500");
        confirm(s.findViewById(R.id.btnbilln));
        waitText(s, R.id.txtResponsebaga, "تم تسديد فاتورة الرقم 711234567 بمبلغ 1500");
        assertEquals("0", line("711234567", "owed"));
    }

    @Test
    public void offlineTheSmsCarriesTheTypedNumberAndAmount() {
        SadadActivity a = sadad("771112233", "rasid");
        type(a, R.id.amount, "1000");
        // The SMS button contacts no server: it starts a SENDTO intent to AppHelper.smsReceiver,
        // and the balance stays 1500000.
        confirm(a.findViewById(R.id.btnbillsms));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + AppHelper.smsReceiver, sms.getDataString());
        // The body is a 32-hex-digit hash, a number, the phone, the amount, an empty field and a
        // fixed tail; group 1 must equal the md5 of group 2, the string tok1 and the phone.
        Matcher m = Pattern.compile("##@([0-9a-f]{32})@([0-9]+)@771112233@1000@@Y@N").matcher(sms.getStringExtra("sms_body"));
        assertTrue(sms.getStringExtra("sms_body"), m.matches());
        assertEquals(AppHelper.md5Hex(m.group(2) + "tok1" + "771112233"), m.group(1));
        assertEquals("1500000", rial());
    }

    @Test
    public void anSmsForInstantUnitsNeedsAUnitAndTheSouthernSabaPrepaidOneCarriesItsAgent() {
        SadadActivity units = sadad("731234567", "fore");
        Dialog before = ShadowDialog.getLatestDialog();
        // With no unit chosen, the SMS button shows a dialog asking for the category instead of
        // starting an activity.
        click(units.findViewById(R.id.btnbillsms));
        assertEquals("من فضلك اختر الفئة", message(dialogAfter(before)));

        SadadActivity a = sadad("712345678", "sbay");
        clickTag(a, "rasid");
        click(a.findViewById(R.id.sabaprepaid));
        type(a, R.id.amount, "500");
        confirm(a.findViewById(R.id.btnbillsms));
        // With the sbay tag and sabaprepaid, the body ends with h where the mobile top-up had Y.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").endsWith("@712345678@500@@h@N"));
    }

    @Test
    public void aLineWithNoBundlesOfItsTypeIsAskedForABundle() {
        // Removing every offer with paidtype 1 leaves this billed line without bundles of its
        // type, so confirming must ask for a bundle and send nothing.
        state().rows("mobileoffer").removeIf(o -> o.get("paidtype").equals("1"));
        PaidActivity a = start(PaidActivity.class);
        type(a, R.id.numbertel, "775556677");
        click(a.findViewById(R.id.btnQuery));
        waitText(a, R.id.txtStatusMobile, "نوع الخط: فوترة");
        click(a.findViewById(R.id.btnConfirmpaid));
        assertEquals("من فضلك اختر الباقة المطلوبة", text(a, R.id.txtResponsebaga));
    }

    @Test
    public void aBillAmountIsSpelledOutOnceItIsWhole() {
        PayOneline a = start(PayOneline.class);
        // 12.5 goes in first and is then replaced by 12; only the whole amount is spelled out, and
        // trim drops the padding around the words.
        type(a, R.id.amount, "12.5");
        type(a, R.id.amount, "12");
        assertEquals("اثنى عشر", text(a, R.id.txtnumarabic).trim());
    }

    @Test
    public void aServiceFormWaitsForItsChoicesAndSendsAnOptionalOneLeftOpen() {
        List<Runnable> held = new ArrayList<>(); // requests wait here until let go
        // With held::add as the executor, each AsyncTask's work is queued instead of run, so the
        // test decides when each server reply arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The fields and fields_sort extras describe the form; id 4 is the service id later found
        // on the item row.
        SubmitActivity a = start(SubmitActivity.class, "fields", "2,42,3", "fields_sort", "2-42-3", "id", "4", "title", "تسديد فاتورة المياه", "snetwork", "1");
        View form = a.findViewById(R.id.linfields);
        letGo(held); // its fields and balance: the fields then ask for the currencies
        ServerRule.waitFor(() -> form.findViewWithTag("amount") != null);
        View send = texts(a.getWindow().getDecorView(), "ارسال").get(0);
        Dialog before = ShadowDialog.getLatestDialog();
        click(send); // the currencies are still on their way
        // The early click must refuse with a missing-currency message, since the curid spinner has
        // no rows yet.
        Dialog early = dialogAfter(before);
        assertEquals("يجب اختيار العملة", message(early));
        // Null restores the normal executor before the remaining work is released, so requests
        // made from here on run by themselves.
        ShadowPausedAsyncTask.overrideExecutor(null);
        letGo(held);

        // Now that the currencies are in, row 1 is chosen.
        choose(form.findViewWithTag("curid"), 1);
        ((EditText) form.findViewWithTag("amount")).setText("2000");
        click(send);
        assertTrue(message(dialogAfter(early)).startsWith("تم ارسال طلب تسديد فاتورة المياه بنجاح"));
        // 1500000 - 2000 = 1498000.
        assertEquals("1498000", rial());
        // The optional field left empty is still sent, as speed with an empty value ending in a
        // newline.
        assertTrue(state().find("item", "item_srvcid", "4").get("item_fields").contains("speed: \n"));
    }

    @Test
    public void spokenWordsPickTheNumberTheKindAndTheAmount() {
        SadadActivity a = start(SadadActivity.class);
        // Three utterances, one per voice click: the number spoken as a word and digits, the kind
        // word, then the amount; each click must start a recognition request that receiveResult
        // answers.
        for (String said : new String[]{"سبعه 7 1 1 1 2 2 3 3", "رصيد", "500"}) {
            clickTag(a, "voiceimg");
            Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
            ArrayList<String> words = new ArrayList<>(List.of(said));
            shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        }
        // The word for seven followed by the digits 7 1 1 1 2 2 3 3 becomes 771112233.
        assertEquals("771112233", text(a, R.id.numbertel));
        assertEquals("يمن موبايل", text(a, R.id.txtsrvcname));
        assertEquals("500", text(a, R.id.amount));
        // A visible btnbilln shows the spoken kind was applied too.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnbilln).getVisibility());
    }

    @Test
    public void aServiceFormChecksTheBankFeeAndSubmits() {
        ServicesActivity services = start(ServicesActivity.class, "ids", "20", "title", "ايداع بنكي");
        GridView grid = services.findViewById(R.id.gridview);
        ServerRule.waitFor(() -> grid.getChildCount() == 1);
        // Clicking the only tile starts SubmitActivity; the test then builds that activity from
        // the captured intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(services).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), open.getComponent().getClassName());

        SubmitActivity a = Robolectric.buildActivity(SubmitActivity.class, open).setup().get();
        View form = a.findViewById(R.id.linfields);
        ServerRule.waitFor(() -> form.findViewWithTag("amount") != null);
        choose(form.findViewWithTag("curid"), 1);
        choose(form.findViewWithTag("bankid"), 1);
        ((EditText) form.findViewWithTag("accountno")).setText("3300112");
        // Setting the amount to 10000 is what brings up the fee question, with a fee of 300.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewWithTag("amount")).setText("10000");
        Dialog fee = dialogAfter(before);
        assertEquals("عمولة الايداع في بنك التضامن: 300 ريال يمني، هل تريد الاستمرار؟", message(fee));
        // Agreeing to the fee sends the request.
        click(((android.app.AlertDialog) fee).getButton(DialogInterface.BUTTON_POSITIVE));
        Dialog done = dialogAfter(fee);
        assertTrue(message(done).startsWith("تم ارسال طلب ايداع في حساب بنكي بنجاح"));
        // 1500000 - 10000 - 300 = 1489700; the fee is stored on the item as item_percent.
        assertEquals("1489700", rial());
        Map<String, String> item = state().find("item", "item_srvcid", "20");
        assertEquals("300", item.get("item_percent"));
        assertTrue(item.get("item_fields").contains("accountno: 3300112"));

        // The done dialog is an androidx AlertDialog while the fee one is a platform AlertDialog,
        // hence the two casts; its positive button opens the records in section 0.
        click(((androidx.appcompat.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent records = shadowOf(a).getNextStartedActivity();
        assertEquals(GallaryActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("0", records.getStringExtra("section"));
    }

    @Test
    public void theScreenOpensAfterTheRightPassCode() {
        // Turns on the pass-code prompt before the screen starts.
        new SessionManager(RuntimeEnvironment.getApplication()).putGeneralPref("ispasscode", "1");
        SadadActivity a = start(SadadActivity.class, "activity", "sadad");
        Dialog pass = ShadowDialog.getLatestDialog();
        ((EditText) pass.findViewById(R.id.passcode)).setText("999999");
        // A wrong code keeps the dialog up with an error, and the screen stays unset: a typed
        // number shows no provider.
        click(pass.findViewById(R.id.dialog_ok));
        ServerRule.waitFor(() -> "الرمز السري غير صحيح".equals(((TextView) pass.findViewById(R.id.txtlblres)).getText().toString()));
        type(a, R.id.numbertel, "771112233");
        assertEquals("", text(a, R.id.txtsrvcname)); // not set up yet
        ((EditText) pass.findViewById(R.id.passcode)).setText("123456");
        // The right code closes the dialog; a number different from the first is then typed so the
        // field's text changes.
        click(pass.findViewById(R.id.dialog_ok));
        ServerRule.waitFor(() -> !pass.isShowing());
        type(a, R.id.numbertel, "771112234");
        assertEquals("يمن موبايل", text(a, R.id.txtsrvcname));
    }

    @Test
    public void aPickedContactFillsTheNumberAndItsName() {
        // Registers Contacts under the contacts authority so the picked data URI resolves to its
        // single row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SadadActivity a = start(SadadActivity.class);
        clickTag(a, "mobileimg");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contacts never reads the id at the end of this URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("771112233", text(a, R.id.numbertel));
        assertEquals("خالد", text(a, R.id.lblcontactname));
        assertEquals("يمن موبايل", text(a, R.id.txtsrvcname));
    }

    @Test
    public void thePaidTypeFilterHidesTheOtherBundlesAndOneIsPaid() {
        SadadActivity a = sadad("712345678", "offer");
        Spinner offers = a.findViewById(R.id.listOffers);
        // Four offer rows must be present before the postpaid filter is clicked.
        ServerRule.waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 4);
        click(a.findViewById(R.id.postpaid));
        OfferAdapter rows = (OfferAdapter) offers.getAdapter();
        // A filtered-out row comes back as a drop-down view with no title view, so prepaid row 1
        // gives null while row 3 keeps its title.
        assertNull(rows.getDropDownView(1, null, offers).findViewById(R.id.title)); // prepaid: hidden
        assertEquals("باقة سبأفون الذهبية", ((TextView) rows.getDropDownView(3, null, offers).findViewById(R.id.title)).getText().toString());
        choose(offers, 3);
        // The confirmation names the 4500 price; 1500000 - 4500 = 1495500.
        assertTrue(message(confirm(a.findViewById(R.id.btnbillf))).contains("4500"));
        waitText(a, R.id.txtResponsebaga, "تم تسديد باقة سبأفون الذهبية فوترة للرقم 712345678");
        assertEquals("1495500", rial());
    }
}
