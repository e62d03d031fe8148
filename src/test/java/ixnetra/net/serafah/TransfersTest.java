/*
 * Drives the transfer screens end to end against a server that the rule starts fresh for each
 * test. Each test logs a client in, starts a screen with extras, types fields, chooses spinner
 * rows, clicks buttons and confirms dialogs through the rule's helpers. It then checks balances
 * and rows in the server's State. Several tests repeat an action to show that a second try is
 * refused. Replies arrive on background threads, so choose, selected and confirm wait on adapters
 * and dialogs. Phone answers the contact and gallery pickers.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ixnetra.net.serafah.util.SessionManager;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/**
 * Transfers against the server stand-in (seed.txt, seed-transfers.txt): ali (1), omar (2), sara (3), huda (4);
 * currencies 1 YER, 2 SAR, 3 USD; commissions: between clients 0.5% (min 100 YER), express 1% (min 500 YER),
 * through a company 1% (min 3 SAR).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TransfersTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * The state is read through the rule's current server, which before() replaces for every test,
     * so it must not be kept between tests.
     */
    private State state() { return rule.server.state; }

    /**
     * Trailing zeros are dropped and plain notation is forced, so a balance such as 1489900.00
     * compares as "1489900" whatever its scale.
     */
    private String balance(String client, String cur) { return state().balance(client, cur).stripTrailingZeros().toPlainString(); }

    /** Chooses row pos of a spinner once the server's rows are in it. */
    private static void choose(Activity a, int id, int pos) {
        Spinner spinner = a.findViewById(id);
        // The rows come from a server reply, so selecting pos before it exists would point at a
        // missing row; waiting for a count above pos means row pos is there.
        ServerRule.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > pos);
        spinner.setSelection(pos);
        // An always-true condition idles the main looper once, so the selection listener and
        // whatever it posts run before the caller goes on.
        ServerRule.waitFor(() -> true);
    }

    private static void selected(Activity a, int pos) {
        // The screen picks the currency from its extras once the list arrives, so this waits until
        // position pos is the one selected.
        ServerRule.waitFor(() -> ((Spinner) a.findViewById(R.id.listcurrency)).getSelectedItemPosition() == pos);
    }

    /** Presses the button, confirms the dialog it opens and gives the next dialog (the reply). */
    private static Dialog confirm(View button) {
        // The dialog showing before the click is kept because ShadowDialog only reports the latest
        // one, and dialogAfter needs something to tell the new dialog apart from.
        Dialog before = ShadowDialog.getLatestDialog();
        click(button);
        Dialog ask = dialogAfter(before);
        yes(ask);
        // Waiting for a dialog other than ask gives the server's reply rather than the
        // confirmation that was just accepted.
        return dialogAfter(ask);
    }

    private static String get(String url) throws Exception {
        // Reads the whole page body as UTF-8, blocking the test thread.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aTransferMovesAmountPlusCommissionToTheOtherClient() {
        rule.login("1");
        TransferActivity screen = start(TransferActivity.class, "curid", "1", "tocid", "2");
        // The recipient's name is fetched for the tocid extra, so its arrival shows the screen's
        // first requests have answered.
        ServerRule.waitFor(() -> text(screen, R.id.txtname).contains("عمر سالم"));
        selected(screen, 1); // the currency of the curid extra, the first one
        // Only the second value stays in the field; the decimal one goes through the field's text
        // handling first and is then replaced.
        type(screen, R.id.amount, "12.5");
        type(screen, R.id.amount, "10000");

        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.btncheckpercent));
        Dialog percent = dialogAfter(before);
        // At 0.5% a 10000 YER amount costs 50, so the 100 YER minimum is what the dialog must
        // show.
        assertTrue(message(percent).startsWith("عمولة التحويل: 100 ريال يمني"));
        // Setting this preference before the dialogs are accepted makes the flow ask for a pass
        // code after the confirmation.
        new SessionManager(screen).putGeneralPref("ispasscode", "1");
        yes(percent); // then the transfer's own confirmation, then the pass code
        Dialog ask = dialogAfter(percent);
        yes(ask);
        Dialog code = dialogAfter(ask);
        ((EditText) code.findViewById(R.id.passcode)).setText("123456");
        click(code.findViewById(R.id.dialog_ok));
        // The result text changes only after the server answers, so the balances read next already
        // include the transfer.
        ServerRule.waitFor(() -> text(screen, R.id.txtresult).startsWith("تم تحويل"));

        // 1489900 + 10000 + 100 = 1500000, so client 1 paid the amount and the commission, while
        // client 2 gained only the 10000.
        assertEquals("1489900", balance("1", "1"));
        assertEquals("260000", balance("2", "1"));
        // The balance label shows the new figure with the currency name after it.
        assertEquals("1489900 ريال يمني", text(screen, R.id.txtbalance));
    }

    @Test
    public void aClientPickedByNameIsTheOneConfirmedAndPaid() {
        rule.login("1");
        TransferActivity screen = start(TransferActivity.class, "curid", "1", "tocid", "3");
        ServerRule.waitFor(() -> text(screen, R.id.txtname).contains("سارة"));
        selected(screen, 1);
        // Typing part of a name lists matching clients as child views tagged with their ids;
        // clicking tag 4 replaces the client given in the extras.
        type(screen, R.id.toclient_id, "ال");
        LinearLayout matches = screen.findViewById(R.id.linclients);
        ServerRule.waitFor(() -> matches.findViewWithTag("4") != null);
        click(matches.findViewWithTag("4"));
        type(screen, R.id.amount, "37000");

        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.btntransfer));
        Dialog ask = dialogAfter(before);
        // The confirmation names client 4, the one picked, not client 3 from the extras.
        assertTrue(message(ask).contains("الى حساب الوكيل: هدى عبدالله الحكيمي/ صيدلية الشفاء."));
        yes(ask);
        ServerRule.waitFor(() -> text(screen, R.id.txtresult).startsWith("تم تحويل"));
        // Client 4 ends 37000 higher, so the payment went to the picked client.
        assertEquals("437000", balance("4", "1"));
    }

    @Test
    public void tooLargeAnAmountAndAnUnknownClientAreRefused() {
        rule.login("4");
        TransferActivity screen = start(TransferActivity.class, "curid", "3", "tocid", "99");
        // The unknown id 99 leaves the name label showing the not-found text instead of a name.
        ServerRule.waitFor(() -> text(screen, R.id.txtname).equals("رقم الحساب غير موجود"));
        // The currency position equals the curid extra here, 3, as position 1 did for curid 1.
        selected(screen, 3);

        // Client 2 replaces the unknown id, so the refusal can only come from the amount.
        type(screen, R.id.toclient_id, "2");
        type(screen, R.id.amount, "150");
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.btntransfer));
        yes(dialogAfter(before));
        ServerRule.waitFor(() -> text(screen, R.id.txtresult).startsWith("رصيدك غير كافٍ"));
        // Both balances are unchanged, so the refused transfer moved nothing.
        assertEquals("150", balance("4", "3"));
        assertEquals("0", balance("2", "3"));
    }

    @Test
    public void anExpressTransferIsSentThenReceivedOnceByItsNumber() throws Exception {
        rule.login("1");
        MoneySendActivity send = start(MoneySendActivity.class, "title", "ارسال حوالة");
        choose(send, R.id.listcurrency, 1);
        // Each choose waits for its own spinner's rows, so the city and the place after it are
        // chosen only once those lists are filled.
        choose(send, R.id.listplace, 6); // every place, before a city narrows them
        choose(send, R.id.listcity, 2);
        choose(send, R.id.listplace, 1);
        type(send, R.id.amount, "0.5");
        type(send, R.id.amount, "100000");
        // The amount in words is trimmed because the label may carry spaces around it.
        assertEquals("مائة ألف  ريال يمني", text(send, R.id.txtnumbertoar).trim());
        type(send, R.id.receivername, "سعيد محمد الحداد");
        type(send, R.id.receivermobile, "733221100");
        Dialog receipt = confirm(send.findViewById(R.id.btnsend));
        // The newest row, taken as the last in the list, is the transfer this send created.
        Map<String, String> sent = state().rows("transfer").get(state().rows("transfer").size() - 1);
        String trnum = sent.get("tr_number");
        assertTrue(((TextView) receipt.findViewById(R.id.txtnotepopup)).getText().toString().contains(trnum));
        // 100000 at 1% is 1000, above the 500 minimum; 1500000 − 100000 − 1000 = 1399000.
        assertEquals("1399000", balance("1", "1"));
        // The stored place id resolves to the place chosen after the city.
        assertEquals("كريتر", state().find("place", "id", sent.get("tr_placeid")).get("place_name"));
        click(receipt.findViewById(R.id.btnprint));
        // Printing starts an activity with a url extra on the local server; fetching it shows the
        // receipt carries the receiver's name.
        String url = shadowOf(send).getNextStartedActivity().getStringExtra("url");
        assertTrue(get(url).contains("سعيد محمد الحداد"));

        // Logging in client 3 replaces the session while the same server state carries the
        // transfer.
        rule.login("3");
        ReceiveMoneyActivity receive = start(ReceiveMoneyActivity.class);
        type(receive, R.id.trnum, trnum);
        click(receive.findViewById(R.id.btnfind));
        LinearLayout form = receive.findViewById(R.id.linimages);
        // The photo and ID form becomes visible only after the lookup by number has answered.
        ServerRule.waitFor(() -> form.getVisibility() == View.VISIBLE);
        type(receive, R.id.regnum, "01010123456");
        addPhoto(receive);
        // The deliver button is found as the form's last child because the test has no id for it.
        Button deliver = (Button) form.getChildAt(form.getChildCount() - 1);
        Dialog before = ShadowDialog.getLatestDialog();
        click(deliver);
        assertEquals("تم تسليم الحوالة بنجاح!", ((TextView) dialogAfter(before).findViewById(R.id.txtnotepopup)).getText().toString());
        assertEquals("190500", balance("3", "1")); // 90000 + the amount + the payer's half of the commission
        // The transfer row now lists one image name, the photo picked above.
        assertEquals(1, sent.get("tr_rcv_images").split(",").length);

        click(receive.findViewById(R.id.btnfind));
        // A lookup of a delivered transfer fills the detail list with more than five rows but
        // keeps the form hidden.
        ServerRule.waitFor(() -> receive.findViewById(R.id.lindetail) instanceof LinearLayout
                && ((LinearLayout) receive.findViewById(R.id.lindetail)).getChildCount() > 5);
        assertEquals(View.GONE, form.getVisibility());
        before = ShadowDialog.getLatestDialog();
        // The hidden button still runs its listener on performClick, so the server's refusal to
        // pay a second time can be checked.
        click(form.getChildAt(form.getChildCount() - 1));
        assertTrue(message(dialogAfter(before)).startsWith("تم تسليم هذه الحوالة مسبقاً"));
        assertEquals("190500", balance("3", "1"));
    }

    @Test
    public void aCompanyTransferIsSentThenFoundAndPaidOutOnce() {
        rule.login("1");
        MoneySendCmpActivity send = start(MoneySendCmpActivity.class, "serviceId", "55", "title", "ارسال عبر شركة");
        choose(send, R.id.listcurrency, 2);
        choose(send, R.id.listcmps, 1);
        type(send, R.id.amount, "1000.5");
        type(send, R.id.amount, "1000");
        Dialog before = ShadowDialog.getLatestDialog();
        send.findViewById(R.id.amount).requestFocus();
        // Focus is put on the amount first so that moving it to the agent field really leaves the
        // amount, which asks for the commission.
        send.findViewById(R.id.prcntwakeel).requestFocus(); // leaving the amount asks for the commission
        // 1% of 1000 SAR is 10, above the 3 SAR minimum.
        assertEquals("عمولة الادارة: 10 ريال سعودي", message(dialogAfter(before)));
        type(send, R.id.prcntwakeel, "5");
        // The sum shown is the 10 commission plus the 5 typed in the agent field.
        assertEquals("15.0", text(send, R.id.sumprcnt));
        type(send, R.id.receivername, "سعيد محمد الحداد");
        type(send, R.id.receivermobile, "733221100");
        confirm(send.findViewById(R.id.btnsend));
        Map<String, String> sent = state().rows("cmptransfer").get(state().rows("cmptransfer").size() - 1);
        assertEquals("10990", balance("1", "2"));
        // The stored total matches the 15.0 shown on screen.
        assertEquals("15.0", sent.get("item_sumpercent"));

        rule.login("4");
        ViewTransferCmpActivity view = start(ViewTransferCmpActivity.class, "serviceId", "143", "title", "حوالات الشركات");
        // This screen loads its own company list, so the company is chosen again before searching.
        choose(view, R.id.listcmps, 1);
        type(view, R.id.transno, sent.get("item_transno"));
        before = ShadowDialog.getLatestDialog();
        click(view.findViewById(R.id.btnsearch));
        // Only the reply's arrival is awaited; the details land in the screen's own text.
        dialogAfter(before);
        assertTrue(text(view, R.id.txtresdetail).contains("سعيد محمد الحداد"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.linrcv).getVisibility());
        before = ShadowDialog.getLatestDialog();
        click(view.findViewById(R.id.btnrcv));
        dialogAfter(before);
        // Client 4 receives the bare 1000 of currency 2.
        assertEquals("1000", balance("4", "2"));
        assertEquals("1", sent.get("item_isget"));

        // The same number and company are searched again, and now the transfer must be reported as
        // already delivered.
        type(view, R.id.transno, sent.get("item_transno"));
        choose(view, R.id.listcmps, 1);
        before = ShadowDialog.getLatestDialog();
        click(view.findViewById(R.id.btnsearch));
        assertTrue(message(dialogAfter(before)).startsWith("تم تسليم هذه الحوالة مسبقاً"));
    }

    @Test
    public void aTransferReceivedThroughACompanyIsRecordedOnce() {
        rule.login("2");
        MoneyRcvCmpActivity screen = start(MoneyRcvCmpActivity.class, "serviceId", "66", "title", "استلام عبر شركة");
        // The same form with the same number, 88001, is sent twice: the first round records it,
        // the second must be refused.
        for (int i = 0; i < 2; i++) {
            // Every field is set again each round, so the second send does not rely on what the
            // screen kept from the first.
            choose(screen, R.id.listcurrency, 2);
            choose(screen, R.id.listcmps, 2);
            type(screen, R.id.transno, "88001");
            type(screen, R.id.amount, "2.5");
            type(screen, R.id.amount, "250");
            type(screen, R.id.sendername, "محمد علي");
            type(screen, R.id.receivername, "خالد سعيد");
            type(screen, R.id.receivermobile, "771000222");
            Dialog before = ShadowDialog.getLatestDialog();
            click(screen.findViewById(R.id.btnsend));
            Dialog reply = dialogAfter(before);
            if (i == 0) assertTrue(((TextView) reply.findViewById(R.id.txtnotepopup)).getText().toString().contains("88001"));
            else assertEquals("هذه الحوالة مسجلة مسبقاً", message(reply));
        }
        // The balance counts the 250 once, so the refused repeat changed nothing.
        assertEquals("1050", balance("2", "2"));
        // Only one row carries 88001, so the duplicate was not stored.
        assertEquals(1, state().where("cmptransfer", "item_transno", "88001").size());
    }

    @Test
    public void theSenderEditsAnExpressTransferNotYetReceived() {
        rule.login("2");
        MoneyEditActivity screen = start(MoneyEditActivity.class);
        // The edit screen opens without showing any dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        type(screen, R.id.trnum, "48213579");
        click(screen.findViewById(R.id.btnfind));
        // The lookup fills in the receiver as stored on client 2's transfer.
        ServerRule.waitFor(() -> text(screen, R.id.rcv).equals("فاطمة علي الشامي"));
        type(screen, R.id.rcv, "فاطمة علي أحمد الشامي");
        type(screen, R.id.rcvmobile, "771112224");
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.btnupdate));
        assertEquals("تم تعديل بيانات الحوالة رقم 48213579 بنجاح", message(dialogAfter(before)));
        // The server's row holds both edited fields.
        Map<String, String> t = state().find("transfer", "tr_number", "48213579");
        assertEquals("فاطمة علي أحمد الشامي", t.get("tr_reciever_name"));
        assertEquals("771112224", t.get("tr_reciever_mobile"));

        // A number sent by another client is refused with a toast, which the wait below checks.
        type(screen, R.id.trnum, "36925814"); // sent by another client
        click(screen.findViewById(R.id.btnfind));
        ServerRule.waitFor(() -> "رقم الحوالة غير موجود ضمن حوالاتك".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payingAnotherClientOnlineAfterScanningItsNumber() {
        rule.login("1");
        PayOneline screen = start(PayOneline.class);
        choose(screen, R.id.listcurrency, 1);
        // The client field is found by its tag; clicking it starts a scanner for a result,
        // answered here with a QR result holding client id 3.
        click(screen.getWindow().getDecorView().findViewWithTag("tocid"));
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        ServerRule.waitFor(() -> text(screen, R.id.txtclientname).startsWith("سارة محمد العمري"));
        type(screen, R.id.invoicenumber, "5521");
        type(screen, R.id.amount, "20000");
        Dialog done = confirm(screen.findViewById(R.id.btnpay));
        assertTrue(message(done).startsWith("تم دفع الفاتورة رقم 5521"));
        // Client 1 pays 20100 in all for the 20000 invoice, and client 3 gains exactly 20000.
        assertEquals("1479900", balance("1", "1"));
        assertEquals("110000", balance("3", "1"));
        assertEquals("3", state().find("invoice", "invoice_number", "5521").get("invoice_toclient_id"));
        // Accepting the reply opens the gallery screen with section 10.
        yes(done);
        Intent records = shadowOf(screen).getNextStartedActivity();
        assertEquals(GallaryActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("10", records.getStringExtra("section"));
    }

    @Test
    public void contactPickersFillTheFieldTheyWereOpenedFor() {
        // Phone is registered under the contacts authority, so every contacts query in this test
        // gets its three rows.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        rule.login("1");
        TransferActivity transfer = start(TransferActivity.class);
        // A contacts screen started before the permission is granted must ask for READ_CONTACTS.
        ContactsActivity asking = start(ContactsActivity.class);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(transfer.findViewById(R.id.btncontacts));
        // The contacts screen is built from the intent the transfer screen started, so a pick
        // returns to that screen.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, shadowOf(transfer).getNextStartedActivity()).setup().get();
        LinearLayout rows = contacts.findViewById(R.id.lincontent);
        // Rows become clickable once the server has said which numbers belong to clients, so the
        // wait needs both the count and a listener.
        ServerRule.waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(0).hasOnClickListeners());
        assertTrue(!rows.getChildAt(1).hasOnClickListeners()); // not a customer
        click(rows.getChildAt(0));
        // Picking the contact puts client 3's id in the transfer's client field, which then looks
        // up the name.
        assertEquals("3", text(transfer, R.id.toclient_id));
        ServerRule.waitFor(() -> text(transfer, R.id.txtname).startsWith("سارة محمد العمري"));

        MoneySendActivity send = start(MoneySendActivity.class, "title", "ارسال حوالة");
        click(send.getWindow().getDecorView().findViewWithTag("rcvr"));
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        // The screen reads the picked row through Phone and keeps the number without its country
        // prefix and separators: "+967 73-345-6789" becomes "733456789".
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("733456789", text(send, R.id.receivermobile));
        ServerRule.waitFor(() -> text(send, R.id.receivername).equals("سارة محمد العمري"));
        // The sender mobile comes from the logged-in client 1, not from the contact.
        assertEquals("771234567", text(send, R.id.sendermobile));
    }

    /** Picks a photo from the gallery (a media provider that answers with a file). */
    private static void addPhoto(Activity screen) throws Exception {
        // An 8x8 blue PNG is written to a new temp file that the gallery query will return.
        Phone.photo = File.createTempFile("photo", ".png");
        Files.write(Phone.photo.toPath(), State.png(java.awt.Color.BLUE, 8, 8));
        // The same Phone class is registered under the media authority; query tells the two apart
        // by authority.
        Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen.findViewById(R.id.btnstudio));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    /** The phone book and the gallery of the tests. */
    public static class Phone extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; addPhoto sets it before the
         * gallery is queried, and it is null until then.
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A gallery query gets one row with the file's path in the DATA column; any other
            // authority gets the phone book.
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{photo.getPath()});
                return c;
            }
            // Three contacts: one number of a client, one of no client, and one that is only the
            // prefix.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"سارة", "+967 73-345-6789"});
            c.addRow(new Object[]{"جار", "733 000 111"});
            c.addRow(new Object[]{"فاكس", "+967"}); // no number left once the prefix is taken off
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
