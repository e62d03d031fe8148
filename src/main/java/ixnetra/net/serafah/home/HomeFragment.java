/*
 * Builds a home screen of balance cards, currency prices, a statement report and an image slider,
 * all fed by server replies. Requests go out through ApiRequestTask with a tag, and onResponse
 * routes each JSON reply by that tag to a renderer that fills a layout. serverRefresh is set just
 * before each currency or bank request and reset to "0" by it. callFlags keeps the flags of the
 * latest reply; renderers read its first element to decide whether to save rows to LocalCacheDb. A
 * Timer drives the slider's ViewPager from a background thread by posting page changes to the UI
 * thread.
 */
package ixnetra.net.serafah.home;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.RportNewActivity;
import ixnetra.net.serafah.TransferActivity;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.ImagePagerAdapter;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.SliderPageTransformer;
import ixnetra.net.serafah.util.SlowScroller;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as each request task's listener, so all replies come back through onResponse.
 * The layouts, inflater and session that the renderers use are bound in onCreateView and
 * onViewCreated, and the first requests are sent only after that.
 */
public class HomeFragment extends Fragment implements ResponseListener {
    private LinearLayout currencyInfoLayout;
    private LinearLayout creditCardLayout;

    /**
     * Sent as the isserver parameter by requestCurrencies and requestMyBanks, which reset it to
     * "0" right after reading it, so a "1" applies to one request only.
     */
    private String serverRefresh = "0";
    private LinearLayout currencyListLayout;
    /**
     * A new popup is created on each showBankSelectPopup call, and its close button dismisses it.
     */
    private PopupWindow currencyPopup;
    /**
     * Saved in onCreateView. The inflater builds every row, and the container anchors the currency
     * popup.
     */
    private ViewGroup container;
    private LayoutInflater inflater;
    private Typeface iconTypeface;
    /**
     * Holds the last non-empty currency list from a getdatacurrencies reply.
     * populateCurrencySelect builds the popup list from it, so the popup list stays empty until
     * that reply has arrived.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies;
    private SessionManager prefs;
    /**
     * The opening balance of the most recent statement report, forwarded to the report screen by
     * the history button.
     */
    private String myBalance = "0";
    private TextView dateFromView;
    private TextView dateToView;
    private LinearLayout reportDetailLayout;
    private LinearLayout reportTableLayout;
    private TextView detailTabView;
    private TextView tableTabView;
    private TextView printView;
    /**
     * Set from the history button's tag and used in the report headers and the HTML title.
     */
    private String currencyName = "";
    /**
     * The WebView of the most recent statement table, and the one the print button prints. It is
     * null until a table has been built.
     */
    private WebView reportWebView;

    /**
     * Icon resource names that also serve as the up/down marker compared in addDetailRow.
     */
    private String chevronUpIcon = "fa_chevron_up";
    private String chevronDownIcon = "fa_chevron_down";
    private LocalCacheDb localDb;
    /**
     * Flags from the most recent onResponse call. showCurrencyInfo, showMyBankCards and
     * showSliderItems cache their rows only when element 0 is "0".
     */
    private String[] callFlags;

    /**
     * Gives the WebView's print adapter to the system print service under a job name built from
     * the app name. If the service is not available, nothing happens.
     */
    private void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " تصدير";

        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);
        }


    }

    /**
     * Adds one coloured amount row to the detail list. The sign argument must be chevronUpIcon or
     * chevronDownIcon, and it picks the prefix, the glyph and the colour.
     */
    private void addDetailRow(String payan, String amount, String sign) {

        // This is an exact string test, so only "0" and "0.00" are dropped; a value such as "0.0"
        // still produces a row.
        if(amount.equals("0.00") || amount.equals("0")){
            return;
        }
        View rowlayout = inflater.inflate(R.layout.item_report_detail, null);

        TextView rightText = rowlayout.findViewById(R.id.txtrightreport);
        TextView leftText = rowlayout.findViewById(R.id.txtleftreport);
        TextView iconText = rowlayout.findViewById(R.id.txtsing);

        rightText.setText(payan);

         // Up amounts are formatted and prefixed with "+". For example, ("x", "1500", up) shows
         // "+" followed by formatAmountString("1500").
         if (sign.equals(chevronUpIcon)) {
            amount = "+"+AppHelper.formatAmountString(amount);
        } else if (!amount.contains("-")) {
            amount = "-"+AppHelper.formatAmountString(amount);
        }
        leftText.setText(amount);
        iconText.setText(AppHelper.getStringResource(getActivity(), sign));

        if (sign.equals(chevronUpIcon)) {
            iconText.setTextColor(Color.parseColor("#4f69f5"));
            leftText.setTextColor(Color.parseColor("#4f69f5"));
        } else {
            iconText.setTextColor(Color.parseColor("#f9430b"));
            leftText.setTextColor(Color.parseColor("#f9430b"));
        }

        iconText.setTextSize(12);
        // The glyph text comes from a string resource and is drawn with iconTypeface. That
        // typeface is loaded in onViewCreated, before any reply can render rows.
        iconText.setTypeface(iconTypeface);

        reportDetailLayout.addView(rowlayout);
    }

    /**
     * Fills the detail list and collects rows for showStatementTable. Each list item maps a
     * timestamp-like key to a JSON string. The entry type is chosen by the first key present:
     * paid_amount, daily_date_created, item_amount, item_percent or tr_date_created. Each branch
     * adds detail rows and sets payan, balance and sign for the table row.
     */
    private void showStatementReport(ArrayList<LinkedHashMap<String, Object>> reportDetailList, String rembalance) {
        addHeaderText("العملة: " + currencyName);
        tableTabView.setVisibility(View.VISIBLE);
        detailTabView.setVisibility(View.GONE);

        //Data Table
        ArrayList<LinkedHashMap<String, String>> tableData = new ArrayList<LinkedHashMap<String, String>>();
        // Kept so the history button can forward it as mrembalance.
        myBalance = rembalance;

        // In the table rows, sign "1" puts the balance in the credit column and "0" puts it in the
        // debit column. For example, rembalance "-250" gives "0", a down chevron, and a first
        // debit row.
        String sign = "1";

        if (myBalance.contains("-")) {
            sign = "0";
        }

        addDetailRow("رصيد سابق", myBalance, sign.equals("1") ? chevronUpIcon : chevronDownIcon);

        // This first row's balance becomes the starting running total in showStatementTable,
        // because that method treats index 0 specially.
        LinkedHashMap<String, String> balanceLine = new LinkedHashMap<>();
        balanceLine.put("date", "رصيد سابق");
        balanceLine.put("payan", "رصيد سابق");
        balanceLine.put("balance", myBalance);
        balanceLine.put("sign", sign);

        tableData.add(balanceLine);
        // If the list is null or empty, only a toast is shown, and no table or WebView is built.
        if (reportDetailList != null && reportDetailList.size() > 0) {
            String date = "";
            // Used to compare the transfer client ids with the logged-in client_id.
            SessionManager session = new SessionManager(getActivity());
            // payan and balance are declared outside the loops, so each entry's table row takes
            // whatever its branch last assigned.
            String balance = "";
            String payan = "";
            for (int i = 0; i < reportDetailList.size(); i++) {
                for (Map.Entry<String, Object> entry : reportDetailList.get(i).entrySet()) {
                    // The trimmed key must be at least ten characters long. Its first ten
                    // characters, such as a yyyy-MM-dd prefix, become the day shown in the
                    // headers. This line sits outside the try below.
                    String thisDate = entry.getKey().trim().substring(0, 10);

                    // A header is added only when the day differs from the previous entry's, so
                    // consecutive entries of one day share a single header.
                    if (!thisDate.equals(date)) {
                        date = thisDate;
                        addHeaderText(date);
                    }

                    try {
                        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
                        // If the value does not parse as a JSON object, the catch below skips the
                        // entry.
                        JSONObject line = new JSONObject(entry.getValue().toString());
                        if (line.has("paid_amount")) { // دفعه مدفوعة

                            // A paid entry is a debit when its amount contains '-' and a credit
                            // otherwise, and it gets one detail row.
                            if (line.getString("paid_amount").contains("-")) {
                                payan = "عليكم " + line.getString("paid_payan");
                                balance = line.getString("paid_amount");
                                addDetailRow(payan, balance, chevronDownIcon);

                                data.put("sign", "0");
                            } else {
                                data.put("sign", "1");
                                payan = "لكم " + line.getString("paid_payan");
                                balance = line.getString("paid_amount");
                                addDetailRow(payan, balance, chevronUpIcon);
                            }
                        } else if (line.has("daily_date_created")) { // بيان سجل يومي

                            // A daily entry can carry both amounts. Each amount gets its own
                            // detail row, and the later branch sets the sign until the net step
                            // below overrides it.
                            if (line.has("daily_toyou")) {
                                data.put("sign", "1");
                                payan = " " + line.getString("daily_payan");
                                balance = line.getString("daily_toyou");
                                addDetailRow(payan, balance, chevronUpIcon);
                            }
                            if (line.has("daily_mustyou")) {
                                data.put("sign", "0");
                                payan = " " + line.getString("daily_payan");
                                balance = line.getString("daily_mustyou");
                                addDetailRow(payan, balance, chevronDownIcon);
                            }
                            // with both amounts the table row holds the entry's net, so neither is lost
                            if (line.has("daily_toyou") && line.has("daily_mustyou")) {
                                // For example, toyou "100" and mustyou "30" give a net of 70, so
                                // sign is "1" and balance is "70". Toyou "20" and mustyou "50"
                                // give -30, so sign is "0" and balance is "30".
                                BigDecimal net = new BigDecimal(line.getString("daily_toyou")).subtract(new BigDecimal(line.getString("daily_mustyou")));
                                data.put("sign", net.signum() < 0 ? "0" : "1");
                                balance = net.abs().toPlainString();
                            }
                        } else if (line.has("item_amount")) { // بطاقة

                            // A card entry is always a debit. Each optional field that is present
                            // and non-empty is appended, followed by "/ ". org.json's get throws
                            // when a key is absent, so an entry missing any of these keys is
                            // dropped by the catch below.
                            payan = " عليكم  " + line.getString("servicename") + "/ ";
                            if (line.get("item_mobile") != null
                                    && !line.get("item_mobile").toString().equals("null")
                                    && !line.get("item_mobile").equals("")) {
                                payan += "  الهاتف: " + line.get("item_mobile") + "/ ";
                            }
                            if (line.get("item_cname") != null && !line.get("item_cname").equals("")) {
                                payan += " الزبون: " + line.get("item_cname") + "/ ";
                            }
                            if (line.get("item_sender") != null && !line.get("item_sender").equals("")) {
                                payan += " المرسل: " + line.get("item_sender") + "/ ";
                            }
                            if (line.get("item_receiver") != null && !line.get("item_receiver").equals("")) {
                                payan += " المستلم: " + line.get("item_receiver") + "/ ";
                            }
                            if (line.get("transfercmname") != null && !line.get("transfercmname").toString().equals("null")
                                    && !line.get("transfercmname").equals("")) {
                                payan += " شركة التحويل: " + line.get("transfercmname") + "/ ";
                            }
                            if (line.get("item_transno") != null && !line.get("item_transno").equals("")) {
                                payan += " رقم الحوالة: " + line.get("item_transno") + "/ ";
                            }
                            balance = line.getString("item_amount");
                            addDetailRow(payan, balance, chevronDownIcon);

                            data.put("sign", "0");
                        } else if (line.has("item_percent")) { // عمولة بطاقة

                            // A card commission is built the same way as a card entry, but its
                            // amount is taken from item_percent.
                            payan = " عليكم عمولة  " + line.getString("servicename") + "/ ";
                            if (line.get("item_mobile") != null
                                    && !line.get("item_mobile").toString().equals("null")
                                    && !line.get("item_mobile").equals("")) {
                                payan += "  الهاتف: " + line.get("item_mobile") + "/ ";
                            }
                            if (line.get("item_cname") != null && !line.get("item_cname").equals("")) {
                                payan += " الزبون: " + line.get("item_cname") + "/ ";
                            }
                            if (line.get("item_sender") != null && !line.get("item_sender").equals("")) {
                                payan += " المرسل: " + line.get("item_sender") + "/ ";
                            }
                            if (!line.get("item_receiver").equals("")) {
                                payan += " المستلم: " + line.get("item_receiver") + "/ ";
                            }
                            if (line.get("transfercmname") != null && !line.get("transfercmname").toString().equals("null")
                                    && !line.get("transfercmname").equals("")) {
                                payan += " شركة التحويل: " + line.get("transfercmname") + "/ ";
                            }
                            if (line.get("item_transno") != null && !line.get("item_transno").equals("")) {
                                payan += " رقم الحوالة: " + line.get("item_transno") + "/ ";
                            }
                            balance = line.getString("item_percent");
                            addDetailRow(payan, balance, chevronDownIcon);
                            data.put("sign", "0");
                        } else if (line.has("tr_date_created")) { // حوالة
                            // A transfer with commission keys can match both branches. Each match
                            // adds its own detail row, and the table row keeps the later admin
                            // values.
                            if (line.has("tr_percentclnt") || line.has("tr_percentadmin")) {
                                if (line.has("tr_percentclnt")) { // عمولة تسليم حوالة
                                    payan = "لكم عمولة تسليم حوالة مالية " + line.getString("tr_number");
                                    if (line.get("tr_sender_name") != null && !line.get("tr_sender_name").equals("")) {

                                        payan += " المرسل: " + line.get("tr_sender_name") + "/ ";

                                    }
                                    if (line.get("tr_reciever_name") != null && !line.get("tr_reciever_name").equals("")) {

                                        payan += " المستلم: " + line.get("tr_reciever_name") + "/ ";
                                    }

                                    balance = line.getString("tr_percentclnt");
                                    addDetailRow(payan, balance, chevronUpIcon);

                                    data.put("sign", "1");
                                }
                                if (line.has("tr_percentadmin")) { // عمولة حوالة
                                    payan = "عليكم عمولة اصدار حوالة مالية  " + line.getString("tr_number");
                                    if (line.get("tr_sender_name") != null && !line.get("tr_sender_name").equals("")) {

                                        payan += " المرسل: " + line.get("tr_sender_name") + "/ ";

                                    }
                                    if (line.get("tr_reciever_name") != null && !line.get("tr_reciever_name").equals("")) {

                                        payan += " المستلم: " + line.get("tr_reciever_name") + "/ ";
                                    }

                                    balance = line.getString("tr_percentadmin");
                                    addDetailRow(payan, balance, chevronDownIcon);
                                    data.put("sign", "0");
                                }
                            } else {
                                // A plain transfer is a debit when the logged-in client sent it
                                // and a credit when that client received it. If both ids match,
                                // the table row keeps the incoming values. If neither matches, no
                                // sign is set, so no table row is added.
                                if (line.has("tr_fromclient_id") && line.getString("tr_fromclient_id").equals(session.getLogin("client_id"))) {

                                    payan = "عليكم اصدار حوالة مالية " + line.getString("tr_number");
                                    if (line.get("tr_sender_name") != null && !line.get("tr_sender_name").equals("")) {
                                        payan += " المرسل: " + line.get("tr_sender_name") + "/ ";
                                    }
                                    if (line.get("tr_reciever_name") != null && !line.get("tr_reciever_name").equals("")) {
                                        payan += " المستلم: " + line.get("tr_reciever_name") + "/ ";
                                    }
                                    balance = line.getString("tr_amount");
                                    addDetailRow(payan, balance, chevronDownIcon);
                                    data.put("sign", "0");
                                }
                                if (line.has("tr_toclient_id") && line.getString("tr_toclient_id").equals(session.getLogin("client_id"))) {

                                    payan = "لكم تسليم حوالة مالية " + line.getString("tr_number");
                                    if (line.get("tr_sender_name") != null && !line.get("tr_sender_name").equals("")) {
                                        payan += " المرسل: " + line.get("tr_sender_name") + "/ ";
                                    }
                                    if (line.get("tr_reciever_name") != null && !line.get("tr_reciever_name").equals("")) {
                                        payan += " المستلم: " + line.get("tr_reciever_name") + "/ ";
                                    }
                                    balance = line.getString("tr_amount");
                                    addDetailRow(payan, balance, chevronUpIcon);
                                    data.put("sign", "1");
                                }
                            }
                        }

                        // date is the header day of the current group, not a value read from the
                        // entry.
                        data.put("date", date);
                        data.put("payan", payan);
                        data.put("balance", balance);

                        // an entry that no branch above read has no sign and gets no table row
                        if (data.containsKey("sign")) {
                            tableData.add(data);
                        }
                    } catch (Exception e) {
                        // entries that cannot be read are skipped
                    }
                }
            }

            // The HTML table is built once, after every entry has been read.
            showStatementTable(tableData);

        } else {
            Toast.makeText(getActivity(), "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Appends a padded section label to the detail list, above the rows that follow it.
     */
    private void addHeaderText(String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setBackgroundResource(R.drawable.txtlines);
        textView.setPadding(10, 25, 10, 25);
        reportDetailLayout.addView(textView);
    }

    /**
     * Finds the report views in the fragment's own view, so it can run only after onCreateView has
     * returned that view. It also fills the date range fields and wires the tab and print buttons.
     */
    private void bindViews() {
        currencyInfoLayout = (LinearLayout) getView().findViewById(R.id.lininfocurrency);
        creditCardLayout = (LinearLayout) getView().findViewById(R.id.lininfocredis);

        dateFromView = (TextView) getView().findViewById(R.id.datefrom);
        dateToView = (TextView) getView().findViewById(R.id.dateto);

        reportDetailLayout = (LinearLayout) getView().findViewById(R.id.linreportdetail);
        reportTableLayout = (LinearLayout) getView().findViewById(R.id.linreporttable);
        detailTabView = (TextView) getView().findViewById(R.id.txtdetail);
        tableTabView = (TextView) getView().findViewById(R.id.txttable);

        // The default range comes from AppHelper.formatDateOffset with offsets 0 and -3, both in
        // yyyy-MM-dd format.
        dateToView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", 0));
        dateFromView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", -3));

        // Each tab button hides itself and shows the other, and the print button is visible only
        // in table view. printView is assigned below, before any click can happen.
        tableTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportTableLayout.setVisibility(View.VISIBLE);
                reportDetailLayout.setVisibility(View.GONE);
                printView.setVisibility(View.VISIBLE);
                detailTabView.setVisibility(View.VISIBLE);
                tableTabView.setVisibility(View.GONE);
            }
        });
        detailTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportTableLayout.setVisibility(View.GONE);
                reportDetailLayout.setVisibility(View.VISIBLE);
                detailTabView.setVisibility(View.GONE);
                tableTabView.setVisibility(View.VISIBLE);
                printView.setVisibility(View.GONE);
            }
        });
        printView = (TextView) getView().findViewById(R.id.txtprint);
        printView.setText(AppHelper.getStringResource(getActivity(), "fa_file_pdf_o") + " طباعة pdf ");
        printView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing runs only on API levels above KITKAT, and only once a report WebView
                // exists.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    if (reportWebView != null) {
                        printWebView(reportWebView);
                    }
                }
            }
        });
    }

    protected String buildResourceUri(int id, String extension) {

		/*
		 the resource type (e.g. "drawable") is read from the full resource name
	    */
        String resType = getResources().getResourceName(id);
        resType = resType.substring(0, resType.indexOf("/"));
        resType = resType.substring(resType.indexOf(":") + 1);

        return new StringBuilder(128)
                .append("file:///android_res/")
                .append(resType).append("/")
                .append(getResources().getResourceEntryName(id))
                .append(".").append(extension)
                .toString();
    }

    /**
     * Copies values into prcnt_ keys on the same map and returns that map. A missing source key
     * stores null under its alias. The three bulk aliases all read one shared source key.
     */
    public HashMap<String, String> addPercentAliases(HashMap<String, String> data) {
        data.put("prcnt_yem", data.get("yemenmobile"));
        data.put("prcnt_mtn", data.get("mtn"));
        data.put("prcnt_saba", data.get("sabaphone"));
        data.put("prcnt_sbay", data.get("sabaoffer"));
        data.put("prcnt_sabapot", data.get("sabafawtara"));
        data.put("prcnt_why", data.get("why"));

        data.put("prcnt_yem_bulk", data.get("yemenmobilebulk"));
        data.put("prcnt_mtn_bulk", data.get("yemenmobilebulk"));
        data.put("prcnt_saba_bulk", data.get("yemenmobilebulk"));

        data.put("prcnt_adsl", data.get("adsl"));
        data.put("prcnt_line", data.get("line"));
        return data;
    }

    /**
     * Always asks the server for fresh data (isserver "1"). The reply tag routes it to
     * showClientPaidPercents.
     */
    public void requestPaidPercents() {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("isserver", "1");
        String[] urlPass = AppHelper.pairToArray("getclntpaidprcnts", "POST");
        // The last constructor argument is the tag that onResponse switches on.
        ApiRequestTask requestTask = new ApiRequestTask(getActivity(), param, null, null, "getclntpaidprcnts");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPass);
    }

    /**
     * Installs the page transformer and a slower scroller, then schedules SliderTask every sec
     * seconds, starting at once. For example, 5 gives a period of 5000 ms.
     */
    public void startSliderTimer(int sec) {
        viewPager.setPageTransformer(true, new SliderPageTransformer());
        try {
            // swap the pager's internal scroller for a slower one
            Field mScroller;
            // This replaces ViewPager's private mScroller field through reflection. If the field
            // cannot be found or set, the error is ignored and the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            SlowScroller scroller = new SlowScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // Any earlier timer is cancelled first, so repeated calls leave a single timer running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new SliderTask(), 0, sec * 1000);
    }

    /**
     * With isServer not equal to "1", cached sliderItems are shown again without a request.
     * Otherwise the pager is emptied first and the reply later repopulates it.
     */
    public void loadSliderData(String isServer) {
        if (sliderItems != null && !isServer.equals("1")) {

            showSliderItems(sliderItems);
            return;
        }

        showSliderItems(null);

        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("isserver", isServer);

        String[] urlPass = AppHelper.pairToArray("getslider", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(getActivity(), param, null, null, "getslider");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPass);
    }


    /**
     * Stores the flags before rendering, because the renderers read callFlags. A resultCode of "0"
     * routes the reply by tag. Any other code toasts resultDesc, and any exception during parsing
     * or rendering shows a generic error toast.
     */
    @Override
    public void onResponse(String result, String tag, String... flags) {
        callFlags = flags;
        try {
            JSONObject jsonObject = new JSONObject(result);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");
            if (resultCode.equals("0")) {

                if (tag.equals("getdatacurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> listDetail = AppHelper.jsonDataToLinkedMaps(jsonObject);
                    showCurrencyInfo(listDetail);
                } else if (tag.equals("getmybank")) {
                    ArrayList<LinkedHashMap<String, Object>> listDetail = AppHelper.jsonDataToLinkedMaps(jsonObject);
                    showMyBankCards(listDetail);
                } else if (tag.equals("getreportdetail")) {
                    ArrayList<LinkedHashMap<String, Object>> listDetail = AppHelper.jsonDataToLinkedMaps(jsonObject);
                    // A reply without rembalance passes "" as the opening balance.
                    String rembalance = jsonObject.has("rembalance") ? jsonObject.getString("rembalance") : "";
                    showStatementReport(listDetail, rembalance);

                } else if (tag.equals("getclntpaidprcnts")) {

                    showClientPaidPercents(AppHelper.jsonDataToHashMaps(jsonObject));
                } else if (tag.equals("getslider")) {
                    // Slider failures are only logged here, so they never reach the generic error
                    // toast.
                    try {
                        showSliderItems(AppHelper.jsonDataToHashMaps(jsonObject));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w("yrbsod", "error");
                    }
                }
            } else {
                Toast.makeText(getActivity(), "" + resultDesc,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(getActivity(), "" + "خطاء اثنا معالجة البيانات",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs curr_name, curr_price and curr_buy. A missing key throws, and onResponse's catch turns
     * that into the error toast.
     */
    public void addCurrencyInfo(LinkedHashMap<String, Object> curItem) {
        View rowlayout = inflater.inflate(R.layout.item_currency_info, null);
        TextView curname = rowlayout.findViewById(R.id.curname);
        TextView curprice = rowlayout.findViewById(R.id.curprice);
        TextView curbuy = rowlayout.findViewById(R.id.curbuy);

        curname.setText(curItem.get("curr_name").toString() + ":");
        curprice.setText("بيع \n" + curItem.get("curr_price").toString());
        curbuy.setText("شراء \n" + curItem.get("curr_buy").toString());

        currencyInfoLayout.addView(rowlayout);
    }

    /**
     * The endpoint name and the tag differ here. onResponse matches on the tag
     * "getdatacurrencies", not on the endpoint.
     */
    public void requestCurrencies() {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("isserver", serverRefresh);
        serverRefresh = "0";
        String[] urlPass = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(getActivity(), param, null, null, "getdatacurrencies");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPass);
    }

    /**
     * Renders the rows as an HTML table in a new WebView added to reportTableLayout. The first
     * row's balance seeds the running total, and each later row adds its credit and subtracts its
     * debit. For example, seed "500", then credit "100", then debit "50" gives 500, 600 and 550.
     * The totals row sums every debit and credit, the seed row included.
     */
    public void showStatementTable(ArrayList<LinkedHashMap<String, String>> data) {

        String clientName = prefs.getLogin("client_name");

        String content = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n " +
                getActivity().getResources().getString(R.string.app_name) +
                "<img  src=\"" + buildResourceUri(R.drawable.logo, "jpg") +
                "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;display:none;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>        كشف حساب : " + clientName + "</h2>\n        <p>\n" +
                "من تأريخ: " +
                dateFromView.getText().toString() + "    " + "ألى تأريخ: " + dateToView.getText().toString() +
                "        </p>\n" +
                "<p>العملة: " + currencyName + "</p>" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>البيان</td>\n" +
                "                <td>مدين (عليكم)</td>\n" +
                "                <td>(لكم) دائن</td>\n" +
                "                <td>الرصيد</td>\n" +
                "            </tr>\n\n\n";
        String debit = "0";
        String credit = "0";

        BigDecimal total = new BigDecimal("0");
        BigDecimal payDebit = new BigDecimal("0");
        BigDecimal payCredit = new BigDecimal("0");
        for (int i = 0; i < data.size(); i++) {
            LinkedHashMap<String, String> thisData = data.get(i);
            String date = thisData.get("date").trim();
            String payan = thisData.get("payan");
            // A date cell containing this marker word is stripped to digits, dots and hyphens, and
            // its description is replaced with the previous-balance label.
            if (date.contains("حتى")) {
                date = date.replaceAll("[^\\d.-]", "");
                payan = "رصيد سابق";
            }
            debit = "0";
            credit = "0";
            String thisSign = thisData.get("sign");
            String payBalance = thisData.get("balance");
            if (thisSign.equals("1")) {
                credit = payBalance;
            } else {
                debit = payBalance;
            }

            // An empty balance counts as zero, so the BigDecimal parsing below does not fail on
            // it.
            if (credit.equals("")) {
                credit = "0";
            }
            if (debit.equals("")) {
                debit = "0";
            }
            payDebit = payDebit.add(new BigDecimal(debit));
            payCredit = payCredit.add(new BigDecimal(credit));
            if (i == 0) {
                // The seed row sets the total directly instead of adding to it, so a seed of
                // "-250" starts the total at -250.
                total = new BigDecimal(payBalance.equals("") ? "0" : payBalance);

            } else {
                total = total.add(new BigDecimal(credit));
                total = total.subtract(new BigDecimal(debit));
            }
            // Zero cells are blanked for display only after they have been added to the sums. The
            // test is an exact string match, so "0.00" is still shown.
            if (credit.equals("0")) {
                credit = "";
            }

            if (debit.equals("0")) {
                debit = "";
            }
            content += "            <tr >\n" +
                    "                <td>" + date + "</td>\n" +
                    "                <td>" + payan + "</td>\n" +
                    "                <td>" + debit + "</td>\n" +
                    "                <td>" + credit + "</td>\n" +
                    "                <td>" + AppHelper.formatAmount(total) + "</td>\n" +
                    "            </tr>\n";
        }

        content += "\n\n            <tr >\n" +
                "                <td colspan=\"2\">" + "الاجمالي" + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(payDebit) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(payCredit) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(total) + "</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">" + "الرصيد" + "</td>\n" +
                "                <td colspan=\"3\">" + AppHelper.formatAmount(total) + " " + ArabicNumberWords.toArabicWords(total.longValue()) + "</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";


        // A new WebView is created on each call. The history button clears reportTableLayout
        // before a new report is opened.
        reportWebView = new WebView(getActivity());
        reportWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // the report holds server-supplied text and needs no scripts
        reportWebView.getSettings().setJavaScriptEnabled(false);
        reportWebView.getSettings().setLoadWithOverviewMode(true);
        reportWebView.getSettings().setUseWideViewPort(true);
        reportWebView.getSettings().setSupportZoom(true);
        reportWebView.getSettings().setBuiltInZoomControls(true);
        reportWebView.getSettings().setDisplayZoomControls(false);
        reportWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        reportWebView.setScrollbarFadingEnabled(false);
        reportWebView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");

        reportTableLayout.addView(reportWebView);
    }

    /**
     * The card text is built from the client name, the client id and the formatted balance with
     * its currency. A currency name containing the given word also refreshes the balance widget.
     */
    public void addCreditCard(LinkedHashMap<String, Object> cardItem) {
        View rowlayout = inflater.inflate(R.layout.item_credit_card, null);
        TextView dataText = rowlayout.findViewById(R.id.txtcreditbalance);

        String holder = prefs.getLogin("client_name");
        holder += "\nحساب رقم: " + prefs.getLogin("client_id");
        holder += "\n\n\n\n" + AppHelper.formatAmountString(cardItem.get("balance").toString()) + " " + cardItem.get("curr_name").toString();

        if (cardItem.get("curr_name").toString().contains("يمني")) {
            AppHelper.refreshBalanceWidget(getActivity(), AppHelper.formatAmountString(cardItem.get("balance").toString()) + " ريال يمني ");
        }

        dataText.setText(holder);

        Button transferButton = rowlayout.findViewById(R.id.transfer);
        Button historyButton = (Button) rowlayout.findViewById(R.id.history);

        // The transfer tag carries only curid. The history tag is "curid@curr_name", which
        // historyClickListener splits on '@'.
        transferButton.setTag(cardItem.get("curid"));
        historyButton.setTag(cardItem.get("curid") + "@" + cardItem.get("curr_name").toString());

        transferButton.setOnClickListener(transferClickListener);

        historyButton.setOnClickListener(historyClickListener);

        creditCardLayout.addView(rowlayout);
    }

    /**
     * Sends the selected currency ids as a comma-joined list, or "" when none are selected, and
     * then resets serverRefresh.
     */
    public void requestMyBanks() {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("curids", prefs.getSelectedIds().size() > 0 ? TextUtils.join(",", prefs.getSelectedIds()) : "");
        param.put("isserver", serverRefresh);
        serverRefresh = "0";
        String[] urlPass = AppHelper.pairToArray("getmybank", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(getActivity(), param, null, null, "getmybank");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPass);
    }

    /**
     * Does nothing on a null or empty result, so the previous rows and currencies stay in place.
     * Otherwise it may cache the rows, then replaces the price rows.
     */
    public void showCurrencyInfo(ArrayList<LinkedHashMap<String, Object>> result) {
        if (result != null && result.size() > 0) {
            if (callFlags != null && callFlags[0].equals("0")) {
                localDb.saveRows(localDb.dataCurrenciesTable, result);
                localDb.close();
            }
            currencies = result;
            currencyInfoLayout.removeAllViews();
            for (int i = 0; i < result.size(); i++) {
                addCurrencyInfo(result.get(i));
            }
        }
    }

    /**
     * Opens the transfer screen for the currency id held in the clicked button's tag.
     */
    private View.OnClickListener transferClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String curid = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(getActivity(), TransferActivity.class);
            intent.putExtra("curid", curid);
            startActivity(intent);
        }
    };

    /**
     * Clears both report layouts, then opens the report screen with the date range, the currency
     * id, the currency name and the current myBalance.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reportDetailLayout.removeAllViews();
            reportTableLayout.removeAllViews();
            String[] data = v.getTag().toString().split("@");
            String curid = data[0];
            currencyName = data[1];
            Intent intent = new Intent();
            intent.setClass(getActivity(), RportNewActivity.class);
            intent.putExtra("datefrom", dateFromView.getText().toString());
            intent.putExtra("dateto", dateToView.getText().toString());
            intent.putExtra("curid", curid);
            intent.putExtra("mrembalance", myBalance);
            intent.putExtra("currname", currencyName);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Shows a full-screen, focusable popup listing the currencies. Reload finishes the activity
     * and restarts its own intent with an isserver extra, which onViewCreated reads to force
     * server requests.
     */
    public void showBankSelectPopup() {
        View view = inflater.inflate(R.layout.layout_currency_select_my_bank, null);
        currencyListLayout = (LinearLayout) view.findViewById(R.id.linlistcurrency);
        currencyPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        currencyPopup.showAtLocation(container, Gravity.CENTER, 0, 0);

        Button bClose = (Button) view.findViewById(R.id.btnclose);
        Button bReload = (Button) view.findViewById(R.id.btnreload);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyPopup.dismiss();
            }
        });

        bReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                startActivity((getActivity().getIntent()).putExtra("isserver", "1"));

            }
        });


        populateCurrencySelect();
    }

    /**
     * The add-currency tile is always added first, even for an empty result, and opens the
     * selection popup. Cards follow for each row.
     */
    public void showMyBankCards(ArrayList<LinkedHashMap<String, Object>> result) {

        creditCardLayout.removeAllViews();

        TextView tvBank = new TextView(getActivity());
        tvBank.setText("اضافة عملة\n للبنك الخاص بي");
        tvBank.setBackgroundResource(R.drawable.rounded_corner);
        tvBank.setPadding(50, 50, 50, 50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 20, 20, 50);
        tvBank.setLayoutParams(params);
        tvBank.setGravity(Gravity.CENTER);

        tvBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankSelectPopup();
            }
        });

        creditCardLayout.addView(tvBank);

        if (result != null && result.size() > 0) {
            if (callFlags != null && callFlags[0].equals("0")) {
                localDb.saveRows(localDb.myBankTable, result);
                localDb.close();
            }
            for (int i = 0; i < result.size(); i++) {

                addCreditCard(result.get(i));
            }
        }

    }


    /**
     * Lists each cached currency and marks the ones already selected. Selections are stored in
     * SessionManager and sent by requestMyBanks on the next load; a click here does not reload the
     * cards.
     */
    public void populateCurrencySelect() {
        if (currencies != null && currencies.size() > 0) {
            for (int i = 0; i < currencies.size(); i++) {
                View row = inflater.inflate(R.layout.item_select_currency_list, null);
                TextView label = (TextView) row.findViewById(R.id.txtlabel);
                final TextView iconView = (TextView) row.findViewById(R.id.txticon);

                final String curName = currencies.get(i).get("curr_name").toString();
                final String curId = currencies.get(i).get("id").toString();

                label.setText(curName);

                if (prefs.getSelectedIds().contains(curId)) {
                    iconView.setText(AppHelper.getStringResource(getActivity(), "fa_check"));
                }

                currencyListLayout.addView(row);
                iconView.setTypeface(iconTypeface);

                row.setOnClickListener(

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The limit is six ids. With six selected, clicking an unselected
                                // currency only shows a toast, while clicking a selected one still
                                // removes it.
                                if (prefs.getSelectedIds().size() >= 6 && !prefs.getSelectedIds().contains(curId)) {
                                    Toast.makeText(getActivity(), "يمكنك اختيار ست عملات كحد اقصى لاضافتها للبنك الخاص بك", Toast.LENGTH_SHORT).show();
                                } else if (prefs.getSelectedIds().contains(curId)) {
                                    prefs.removeSelectedId(curId);

                                    iconView.setText("");
                                } else {
                                    prefs.addSelectedId(curId);
                                    iconView.setText(AppHelper.getStringResource(getActivity(), "fa_check"));
                                }
                            }
                        }
                );
            }

        }
    }


    /**
     * Picks the row whose client_id matches the logged-in client. If none matches, it takes the
     * first row whose cat_id is not "0"; if there is still none, nothing is saved. The chosen row
     * gets its aliases added and is saved through AppHelper.saveSettings.
     */
    public void showClientPaidPercents(ArrayList<HashMap<String, String>> response) {
        if (response != null && response.size() > 0) {
            String clientId = prefs.getLogin("client_id");
            HashMap<String, String> thePercents = null;
            for (int i = 0; i < response.size(); i++) {
                HashMap<String, String> perItem = response.get(i);
                if (perItem.get("client_id").equals(clientId)) {
                    thePercents = perItem;
                    break;
                }
            }
            if (thePercents == null) {
                for (int i = 0; i < response.size(); i++) {
                    HashMap<String, String> perItem = response.get(i);
                    if (!perItem.get("cat_id").equals("0")) {
                        thePercents = perItem;
                        break;
                    }
                }
            }
            if (thePercents == null) {
                return;
            }
            thePercents = addPercentAliases(thePercents);

            AppHelper.saveSettings(thePercents, getActivity());

        }
    }

    /**
     * Runs on the Timer's thread. After the fragment is detached getActivity is null, so the tick
     * is skipped. Pager changes are posted to the UI thread.
     */
    class SliderTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The pager holds one page more than the item count because of the leading
                    // empty page. With three items, the ticks show pages 0 through 3. The next
                    // tick finds index 4, which is greater than 3, so it resets to 0 without
                    // moving the pager.
                    if (sliderItems != null && sliderIndex > sliderItems.size()) {
                        sliderIndex = 0;
                    } else {
                        viewPager.setCurrentItem(sliderIndex++);
                    }

                }
            });
        }
    }

    /**
     * Found through the activity in onViewCreated and used by both the slider setup and
     * SliderTask.
     */
    private ViewPager viewPager;
    private Timer timer;
    private int sliderIndex = 1;
    /**
     * The last slider data, or null. loadSliderData reuses it when no server request is asked for.
     */
    public ArrayList<HashMap<String, String>> sliderItems;


    /**
     * Saves the inflater and container and opens a cache database named after the app and the
     * logged-in client_id, so each client gets its own cache. The layout is inflated without being
     * attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        this.inflater = inflater;
        prefs = new SessionManager(getActivity());
        localDb = new LocalCacheDb(getActivity(), AppHelper.appName + "db" + prefs.getLogin("client_id"));
        return inflater.inflate(R.layout.home_layout, container, false);
    }

    /**
     * Resets the slider index and stores the data. For null or empty data, an empty adapter is set
     * and no new timer is started. Otherwise the rows may be cached, the adapter gets a leading ""
     * path followed by each item's path, and the timer runs every 5 seconds.
     */
    public void showSliderItems(ArrayList<HashMap<String, String>> data) {
        sliderIndex =0;
        sliderItems = data;
        if (data != null && (data == null || data.size() > 0)) {
            if (callFlags != null && callFlags[0].equals("0")) {
                localDb.saveStringRows("slidertbl", data);
                localDb.close();
            }
            List<String> mPaths = new ArrayList<>();
            // The empty first path fills page 0, so the images start at page 1.
            mPaths.add("");
            for (int i = 0; i < data.size(); i++) {
                String path = data.get(i).get("path");
                String title = data.get(i).get("title");

                mPaths.add(path);
            }
            String[] imagePaths = mPaths.toArray(new String[mPaths.size()]);
            ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), imagePaths);
            viewPager.setAdapter(adapter);
            startSliderTimer(5);
        } else {
            String[] imagePaths = new String[0];
            ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), imagePaths);
            viewPager.setAdapter(adapter);
        }

    }

    /**
     * Sets the pager height from the screen height: up to 800 gives 200, up to 1280 gives 300, and
     * anything larger keeps the layout's height; for example, 1000 gives 300. It binds views and
     * loads the icon typeface before any request, so replies can render rows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);


        int screenHeight = AppHelper.getScreenHeight(getActivity());
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        if (screenHeight <= 800) {
            lp.height = 200;
            viewPager.setLayoutParams(lp);
        } else if (screenHeight <= 1280) {
            lp.height = 300;
            viewPager.setLayoutParams(lp);
        }


        AppHelper.setupActionBarWithButtons(this.getActivity(), "البنك الخاص بي", "home");
        bindViews();
        iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

        Bundle bundle = getActivity().getIntent().getExtras();
        serverRefresh = "0";
        // The isserver extra set by the popup's reload sets serverRefresh to "1". It is set again
        // before requestCurrencies because requestMyBanks resets it to "0".
        if (bundle != null && bundle.containsKey("isserver")) {
            serverRefresh = "1";
        }
        requestMyBanks();
        serverRefresh = "0";
        if (bundle != null && bundle.containsKey("isserver")) {
            serverRefresh = "1";
        }
        requestCurrencies();

        requestPaidPercents();

        // Slider data is always requested from the server here, not taken from sliderItems.
        loadSliderData("1");
    }

    /**
     * Forces server data for currencies, bank cards and the slider. serverRefresh is set again
     * before the second request because each request resets it to "0".
     */
    public void refreshMyData() {
        serverRefresh = "1";
        requestCurrencies();
        serverRefresh = "1";
        requestMyBanks();
        serverRefresh = "1";
        loadSliderData("1");
    }
}
