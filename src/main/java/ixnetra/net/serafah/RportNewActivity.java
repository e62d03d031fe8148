/*
 * Shows an account screen with balance cards per currency, a rate list, and a per-currency
 * statement. The statement appears both as signed rows grouped by date and as a printable HTML
 * table. It serves the logged-in client, or another client whose id and name come in the intent.
 * onCreate reads the extras, then starts the bank and currency requests through ApiRequestTask;
 * every reply returns to onResponse, which dispatches on the method tag to onMyBanksLoaded,
 * onCurrenciesLoaded or populateReport. A card's history button calls loadReport, and
 * populateReport turns each record into a detail row and a table item before buildStatementHtml
 * renders the table into a WebView that the print button sends to the print service. serverData,
 * childId and currencyName are shared state read by the requests and the rendering.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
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

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the ResponseListener of every ApiRequestTask it starts, so all replies, whatever their
 * request, arrive in onResponse.
 */
public class RportNewActivity extends AppCompatActivity implements ResponseListener {
    private LayoutInflater inflator;
    private SessionManager session;
    private LocalCacheDb localServer;
    private ViewGroup rootView;

    private TextView childname;
    private LinearLayout linInfoCards;
    private LinearLayout linlistcurrency;
    private LinearLayout lininfocurrency;

    /**
     * Rate rows from the last currency reply; populateCurrencyList reads it, so the selector lists
     * nothing until that reply has arrived.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyData;
    /**
     * Extra parameters of the latest reply; the loaded handlers save to the local cache only when
     * its first element is "0".
     */
    private String[] dataDownloadMode;

    /**
     * Resource names of the up and down chevron glyphs; besides choosing the glyph, addAmountRow
     * compares against iconChevronUp to decide the sign prefix and color.
     */
    private String iconChevronUp = "fa_chevron_up";
    private String iconChevronDown = "fa_chevron_down";

    /**
     * Value sent as isserver; loadCurrencies and loadMyBanks reset it to "0" after reading it, so
     * callers must set it again before each load.
     */
    private String serverData = "0";
    /**
     * Opening balance of the statement being shown, set by populateReport from the reply's
     * rembalance.
     */
    private String balance="0";
    /**
     * Currency label for the statement header and table; set from the history button's tag or from
     * the intent.
     */
    private String currencyName="";
    private Typeface iconFont;
    /**
     * Empty when the screen shows the logged-in client's own account; childName is then not used.
     */
    private String childName= "";
    /**
     * Empty for the own account; a non-empty value makes requests, card text, the statement title
     * and transfer matching use that client instead.
     */
    private String childId= "";
    private LinearLayout linreportdetail;
    private LinearLayout linreporttable;
    private TextView datefrom;
    private TextView dateto;
    private TextView printText;
    /**
     * WebView of the most recent statement table; null until a statement is built, which the print
     * button checks.
     */
    private WebView wbv1;
    private TextView txtdetail;
    private TextView txttable;


    /**
     * Hands the WebView's print adapter to the system print service under the app name plus a
     * suffix; if the service is unavailable nothing is printed.
     */
    private void printContent(WebView view) {
        String jobName = getString(R.string.app_name) + " تصدير";

        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);
        }
    }


    /**
     * Opens TransferActivity for the card's currency; the tag holds the curid set by
     * addCreditCard.
     */
    private View.OnClickListener btntansferclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String id=view.getTag().toString();
            Intent mIntent = new Intent();
            mIntent.setClass(RportNewActivity.this, TransferActivity.class);
            mIntent.putExtra("curid", id);
            startActivity(mIntent);
        }
    };

    /**
     * Clears both statement views before loading so the new currency's statement replaces the old
     * one instead of being appended below it.
     */
    private View.OnClickListener btnhistoryclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            linreportdetail.removeAllViews();
            linreporttable.removeAllViews();
            // The tag is "curid@curr_name" from addCreditCard; if the name itself contains @, only
            // the part before that @ becomes currencyName.
            String[] data=view.getTag().toString().split("@");

            String id=data[0];
            currencyName=data[1];

            // loadReport reads the dates currently in datefrom and dateto, so a changed range
            // applies to the next history tap.
            loadReport(id);
        }
    };

    /**
     * Adds one detail row for a labelled amount, skipping amounts written exactly "0" or "0.00";
     * other zero spellings such as "0.0" still get a row.
     */
    private void addAmountRow(String payan,String amount,String sing){
        if (!amount.equals("0.00") && !amount.equals("0")) {
            View v1 = inflator.inflate(R.layout.item_report_detail, null);
            TextView txtright = (TextView) v1.findViewById(R.id.txtrightreport);
            TextView txtleft = (TextView) v1.findViewById(R.id.txtleftreport);
            TextView txtsing = (TextView) v1.findViewById(R.id.txtsing);

            txtright.setText(payan);

            // Up amounts get a "+" and formatting; down amounts without a minus get a "-" and
            // formatting, while down amounts that already carry a minus are shown as received,
            // unformatted. For example, "250" going down becomes "-" plus the formatted 250, but
            // "-250" stays "-250".
            if (sing.equals(iconChevronUp)) {
                amount = "+" + AppHelper.formatAmountString(amount);
            } else if (!amount.contains("-")) {
                amount = "-" + AppHelper.formatAmountString(amount);
            }
            txtleft.setText(amount);
            txtsing.setText(AppHelper.getStringResource(this, sing));
            // Glyph and amount share one color for up and another for down, so the row reads as a
            // single direction.
            if (sing.equals(iconChevronUp)) {
                txtsing.setTextColor(Color.parseColor("#4f69f5"));
                txtleft.setTextColor(Color.parseColor("#4f69f5"));
            } else {
                txtsing.setTextColor(Color.parseColor("#f9430b"));
                txtleft.setTextColor(Color.parseColor("#f9430b"));
            }
            txtsing.setTextSize(12);
            txtsing.setTypeface(iconFont);
            linreportdetail.addView(v1);
        }
    }
    /**
     * Draws the detail list and builds the table items for one statement reply: the currency
     * header and an opening-balance row first, then one item per record under date headers. With
     * records, it hands the items to buildStatementHtml. With none, it shows a not-found toast and
     * builds no table, though the header and opening-balance row stay in the detail list.
     */
    private void populateReport(ArrayList<LinkedHashMap<String, Object>> data,String rembalance){
        addDateHeader("العملة: "+currencyName);

        // Offers the switch to the table view now that a table is being built.
        txttable.setVisibility(View.VISIBLE);
        txtdetail.setVisibility(View.GONE);



        ArrayList<LinkedHashMap<String, String>> datatable=new ArrayList<LinkedHashMap<String, String>>();

        // A minus anywhere in the opening balance makes it a debit (sign "0"); otherwise it is a
        // credit, including when the reply had no rembalance and the value is empty.
        balance=rembalance;
        String balcol="1";
        if(balance.contains("-")){
            balcol="0";
        }
        addAmountRow("رصيد سابق",balance,balcol.equals("1") ? iconChevronUp : iconChevronDown);

        // The opening-balance item keeps its signed value, which buildStatementHtml uses as the
        // start of the running balance.
        LinkedHashMap<String, String> item1=new LinkedHashMap<String, String>();
        item1.put("date", "رصيد سابق");
        item1.put("payan", "رصيد سابق");
        item1.put("balance", balance);
        item1.put("sign", balcol);



        datatable.add(item1);



        if(data!=null && data.size()>0) {
            String rdate = "";
            String rbalance = "";
            // Used only to read the logged-in client id when matching the sides of a transfer.
            SessionManager sessionManager=  new SessionManager(RportNewActivity.this);

            // account, rbalance and body_sign are declared outside the loop; an entry that matches
            // none of the branches below sets no sign and is left out of the table.
            String account = "";
            String body_sign = "0";

            // Each map may hold several entries; each entry's key carries the date and its value
            // is one JSON record.
            for (int i = 0; i < data.size(); i++) {
                Set<Map.Entry<String, Object>> entries;

                entries = data.get(i).entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    String ArrayKey = entry.getKey();
                    Object ArrayValue = entry.getValue();


                    // keys start with the entry date (yyyy-MM-dd)
                    ArrayKey = ArrayKey.trim();
                    ArrayKey= ArrayKey.substring(0, 10);
                    // A header is added whenever the date differs from the previous record's, so
                    // records arriving out of date order repeat a header; rdate starts empty, so
                    // the first record always gets one.
                    if(!ArrayKey.equals(rdate)){
                        addDateHeader(ArrayKey);
                        rdate=ArrayKey;
                    }




                    // Each matched map entry becomes one table row. Where a branch calls
                    // addAmountRow twice, the second call's values overwrite the first in that row.
                    try {

                        LinkedHashMap<String, String> itemdata1=new LinkedHashMap<String, String>();
                        // A value that does not parse as a JSON object throws here, and the record
                        // is skipped by the catch below.
                        JSONObject obj_data = new JSONObject(ArrayValue.toString());

                        // For paid records the amount's own sign picks the direction: a negative
                        // amount is a debit to the client, anything else a credit.
                        if (obj_data.has("paid_amount")) {
                            String amount = obj_data.getString("paid_amount");
                            if(amount.contains("-")){
                                account = "عليكم " + obj_data.getString("paid_payan");
                                amount = obj_data.getString("paid_amount");
                                // the debit column holds the amount without its sign
                                rbalance = amount.replace("-", "");
                                addAmountRow(account,amount,iconChevronDown);
                                body_sign = "0";
                                itemdata1.put("sign", body_sign);
                            }
                            else {
                                account = "لكم " + obj_data.getString("paid_payan");
                                amount = obj_data.getString("paid_amount");
                                rbalance = amount;
                                addAmountRow(account,amount,iconChevronUp);
                                body_sign = "1";
                                itemdata1.put("sign", body_sign);
                            }
                        } else if (obj_data.has("daily_date_created")) {

                            // When both daily_toyou and daily_mustyou are present, both detail
                            // rows are drawn, and the table row holds the entry's net.
                            if (obj_data.has("daily_toyou")) {
                                // Daily records may carry a credit (daily_toyou), a debit
                                // (daily_mustyou) or both, each drawn as its own detail row with
                                // the same label.
                                account = " " + obj_data.getString("daily_payan");
                                String amount = obj_data.getString("daily_toyou");
                                rbalance = amount;
                                addAmountRow(account,amount,iconChevronUp);
                                body_sign = "1";
                                itemdata1.put("sign", body_sign);


                            }
                            if (obj_data.has("daily_mustyou")) {
                                account = " " + obj_data.getString("daily_payan");
                                String amount = obj_data.getString("daily_mustyou");
                                rbalance = amount;
                                addAmountRow(account,amount,iconChevronDown);
                                body_sign = "0";
                                itemdata1.put("sign", body_sign);



                            }
                            if (obj_data.has("daily_toyou") && obj_data.has("daily_mustyou")) {
                                // For example, toyou 200 and mustyou 50 give net 150, sign "1" and
                                // balance "150"; toyou 30 and mustyou 80 give net -50, sign "0"
                                // and balance "50".
                                BigDecimal net = new BigDecimal(obj_data.getString("daily_toyou")).subtract(new BigDecimal(obj_data.getString("daily_mustyou")));
                                itemdata1.put("sign", net.signum() < 0 ? "0" : "1");
                                rbalance = net.abs().toPlainString();
                            }

                        } else if (obj_data.has("item_amount")) {
                            // Service item records are always a debit, and the label appends each
                            // optional detail that is present. JSONObject.get throws for a missing
                            // key, so a record lacking any of these fields is dropped by the
                            // catch.
                            account = " عليكم  " + obj_data.getString("servicename") + "/ ";

                            // The mobile and transfer-company checks also skip the literal text
                            // "null"; the other fields are only checked for being empty.
                            if (obj_data.get("item_mobile")!=null && !obj_data.get("item_mobile").toString().equals("null") && !obj_data.get("item_mobile").equals("")) {
                                account += "  الهاتف: " + obj_data.get("item_mobile") + "/ ";
                            }
                            if (obj_data.get("item_cname")!=null && !obj_data.get("item_cname").equals("")) {
                                account += " الزبون: " + obj_data.get("item_cname") + "/ ";
                            }
                            if (obj_data.get("item_sender")!=null && !obj_data.get("item_sender").equals("")) {
                                account += " المرسل: " + obj_data.get("item_sender") + "/ ";
                            }
                            if (obj_data.get("item_receiver")!=null && !obj_data.get("item_receiver").equals("")) {
                                account += " المستلم: " + obj_data.get("item_receiver") + "/ ";
                            }

                            if (obj_data.get("transfercmname")!=null && !obj_data.get("transfercmname").toString().equals("null") && !obj_data.get("transfercmname").equals("")) {
                                account += " شركة التحويل: " + obj_data.get("transfercmname") + "/ ";
                            }
                            if (obj_data.get("item_transno")!=null && !obj_data.get("item_transno").equals("")) {
                                account += " رقم الحوالة: " + obj_data.get("item_transno") + "/ ";
                            }
                            String amount = obj_data.getString("item_amount");
                            rbalance = amount;
                            addAmountRow(account,amount,iconChevronDown);

                            body_sign = "0";
                            itemdata1.put("sign", body_sign);

                        } else if (obj_data.has("item_percent")) {
                            // Commission records build their label the same way as service items
                            // but take their debit amount from item_percent.
                            account = " عليكم عمولة  " + obj_data.getString("servicename") + "/ ";

                            if (obj_data.get("item_mobile")!=null && !obj_data.get("item_mobile").toString().equals("null") && !obj_data.get("item_mobile").equals("")) {
                                account += "  الهاتف: " + obj_data.get("item_mobile") + "/ ";
                            }
                            if (obj_data.get("item_cname")!=null && !obj_data.get("item_cname").equals("")) {
                                account += " الزبون: " + obj_data.get("item_cname") + "/ ";
                            }
                            if (obj_data.get("item_sender")!=null && !obj_data.get("item_sender").equals("")) {
                                account += " المرسل: " + obj_data.get("item_sender") + "/ ";
                            }
                            if (!obj_data.get("item_receiver").equals("")) {
                                account += " المستلم: " + obj_data.get("item_receiver") + "/ ";
                            }

                            if (obj_data.get("transfercmname")!=null && !obj_data.get("transfercmname").toString().equals("null") && !obj_data.get("transfercmname").equals(""))
                            {
                                account += " شركة التحويل: " + obj_data.get("transfercmname") + "/ ";
                            }
                            if (obj_data.get("item_transno")!=null && !obj_data.get("item_transno").equals("")) {
                                account += " رقم الحوالة: " + obj_data.get("item_transno") + "/ ";
                            }
                            String amount = obj_data.getString("item_percent");
                            rbalance = amount;
                            addAmountRow(account,amount,iconChevronDown);

                            body_sign = "0";
                            itemdata1.put("sign", body_sign);


                        } else if (obj_data.has("tr_date_created")) {
                            if (obj_data.has("tr_percentclnt") || obj_data.has("tr_percentadmin"))
                            {
                                // When both commissions are present, two detail rows are drawn:
                                // the delivery commission as a credit to the client and the
                                // issuing commission as a debit.
                                if (obj_data.has("tr_percentclnt")) {
                                    account = "لكم عمولة تسليم حوالة مالية " + obj_data.getString("tr_number");
                                    if (obj_data.get("tr_sender_name")!=null && !obj_data.get("tr_sender_name").equals("")) {
                                        account += " المرسل: " + obj_data.get("tr_sender_name") + "/ ";
                                    }
                                    if (obj_data.get("tr_reciever_name")!=null && !obj_data.get("tr_reciever_name").equals("")) {
                                        account += " المستلم: " + obj_data.get("tr_reciever_name") + "/ ";
                                    }

                                    String amount = obj_data.getString("tr_percentclnt");
                                    rbalance = amount;
                                    addAmountRow(account,amount,iconChevronUp);

                                    body_sign = "1";
                                    itemdata1.put("sign", body_sign);


                                }

                                if (obj_data.has("tr_percentadmin")) {
                                    account = "عليكم عمولة اصدار حوالة مالية  " + obj_data.getString("tr_number");
                                    if (obj_data.get("tr_sender_name")!=null && !obj_data.get("tr_sender_name").equals("")) {
                                        account += " المرسل: " + obj_data.get("tr_sender_name") + "/ ";
                                    }
                                    if (obj_data.get("tr_reciever_name")!=null && !obj_data.get("tr_reciever_name").equals("")) {
                                        account += " المستلم: " + obj_data.get("tr_reciever_name") + "/ ";
                                    }

                                    String amount = obj_data.getString("tr_percentadmin");
                                    rbalance = amount;
                                    addAmountRow(account,amount,iconChevronDown);

                                    body_sign = "0";
                                    itemdata1.put("sign", body_sign);


                                }
                            } else {
                                // Whether a transfer is outgoing or incoming depends on which
                                // side's id matches the statement's client (the logged-in one, or
                                // the client the screen was opened for). If neither matches, no
                                // row is drawn.
                                if (obj_data.has("tr_fromclient_id") && obj_data.getString("tr_fromclient_id").equals(childId.equals("") ? sessionManager.getLogin("client_id") : childId)) { // حوالات  صادرة
                                    account = "عليكم اصدار حوالة مالية " + obj_data.getString("tr_number");
                                    if (obj_data.get("tr_sender_name")!=null && !obj_data.get("tr_sender_name").equals("")) {
                                        account += " المرسل: " + obj_data.get("tr_sender_name") + "/ ";
                                    }
                                    if (obj_data.get("tr_reciever_name")!=null && !obj_data.get("tr_reciever_name").equals("")) {
                                        account += " المستلم: " + obj_data.get("tr_reciever_name") + "/ ";
                                    }
                                    String amount = obj_data.getString("tr_amount");
                                    rbalance = amount;
                                    addAmountRow(account,amount,iconChevronDown);

                                    body_sign = "0";
                                    itemdata1.put("sign", body_sign);


                                }
                                // A transfer whose two sides are both the statement's client
                                // matches both checks and draws a debit row and then a credit row.
                                if (obj_data.has("tr_toclient_id") && obj_data.getString("tr_toclient_id").equals(childId.equals("") ? sessionManager.getLogin("client_id") : childId)) {
                                    account = "لكم تسليم حوالة مالية " + obj_data.getString("tr_number");
                                    if (obj_data.get("tr_sender_name")!=null && !obj_data.get("tr_sender_name").equals("")) {
                                        account += " المرسل: " + obj_data.get("tr_sender_name") + "/ ";
                                    }
                                    if (obj_data.get("tr_reciever_name")!=null && !obj_data.get("tr_reciever_name").equals("")) {
                                        account += " المستلم: " + obj_data.get("tr_reciever_name") + "/ ";
                                    }

                                    String amount = obj_data.getString("tr_amount");
                                    rbalance = amount;
                                    addAmountRow(account,amount,iconChevronUp);

                                    body_sign = "1";
                                    itemdata1.put("sign", body_sign);



                                }
                            }
                        }


                        // The date stored is the ten-character header date of this record, not the
                        // full key.
                        itemdata1.put("date", rdate);
                        itemdata1.put("payan", account);
                        itemdata1.put("balance", rbalance);


                        // An entry that matched no branch above has no sign and is left out.
                        if (itemdata1.containsKey("sign")) {
                            datatable.add(itemdata1);
                        }




                    }
                    catch (Exception e)
                    {
                        // entries that cannot be parsed are skipped
                    }
                }


            }



            // datatable always starts with the opening-balance item, so the HTML table's first row
            // is that balance.
            buildStatementHtml(datatable);




        }
        else{
            Toast.makeText(RportNewActivity.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();

        }



    }
    /**
     * Renders the items as an HTML statement. A header shows the app name, client name, date range
     * and currency. One table row per item follows, with its debit, credit and running balance,
     * then a totals row and a closing balance in figures and words. The page is loaded into a new
     * WebView appended to linreporttable, and wbv1 is pointed at it for printing.
     */
    public void buildStatementHtml(ArrayList<LinkedHashMap<String, String>> datatable){
        // Shows the logged-in client's name for the own account, otherwise the name passed in the
        // intent.
        String myclientname=childId.equals("") ? session.getLogin("client_name") : childName;

        String myhtml="<style>\n" +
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
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                " "+ getResources().getString(R.string.app_name) +""+
                "<img  src=\""+resourceUrl(R.drawable.logo,"jpg")+"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;display:none;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n"+
                "<h2>        كشف حساب : "+TextUtils.htmlEncode(String.valueOf(myclientname))+"</h2>\n" +
                "        <p>\n" +
                "من تأريخ: "+datefrom.getText().toString()+"    ألى تأريخ: "+dateto.getText().toString()+"        </p>\n" +
                "<p>العملة: "+TextUtils.htmlEncode(currencyName)+"</p>"+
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
                "            </tr>\n" +
                "\n" +
                "\n";

        // debtotal sums the credit column and credittotal the debit column; the totals row prints
        // each under its matching header.
        BigDecimal currentbalance = new BigDecimal("0");
        BigDecimal debtotal = new BigDecimal("0");
        BigDecimal credittotal = new BigDecimal("0");

        for (int i=0;i<datatable.size();i++){

            HashMap item=datatable.get(i);
            String date = ((String) item.get("date")).trim();
            String payan = (String) item.get("payan");
            // A date containing that word is reduced to its digits, dots and hyphens and labelled
            // as the opening balance.
            if(date.contains("حتى")){
                date=date.replaceAll("[^\\d.-]", "");
                payan = "رصيد سابق";
            }
            String tDebt="0";
            String tCredit="0";


            String balance=(String) item.get("balance");
            // Sign "1" puts the amount in the credit column; anything else puts it in the debit
            // column.
            if(((String) item.get("sign")).equals("1")){
                tCredit=balance;
            }
            else{
                tDebt=balance;
            }


            // An empty amount counts as zero, since new BigDecimal("") would throw.
            if(tDebt.equals("")){
                tDebt="0";
            }
            if(tCredit.equals("")){
                tCredit="0";
            }
            // The opening's minus is kept in the column it lands in: a debit opening of "-100"
            // followed by one credit of 50 gives a debit total of -100 and a credit total of 50.
            debtotal=debtotal.add(new BigDecimal(tCredit));
            credittotal=credittotal.add(new BigDecimal(tDebt));

            // The first row is always the opening balance, so the running balance starts from its
            // value, sign included (0 when the reply has none). Every later row adds its credit and
            // subtracts its debit. For example, an opening of 100 followed by a credit of 50 and a
            // debit of 30 gives 100, 150, 120.
            if(i==0){
                currentbalance=new BigDecimal(balance.equals("") ? "0" : balance);
            }
            else{
                currentbalance=currentbalance.add(new BigDecimal(tCredit)).subtract(new BigDecimal(tDebt));
            }

            // Zero amounts are shown as empty cells; only the exact text "0" is blanked, so "0.00"
            // still shows.
            if(tCredit.equals("0")){
                tCredit="";
            }
            if(tDebt.equals("0")){
                tDebt="";
            }


            // Date and label are HTML-encoded; the amount cells are inserted as they are.
            myhtml+="            <tr >\n" +
                    "                <td>"+TextUtils.htmlEncode(date)+"</td>\n" +
                    "                <td>"+TextUtils.htmlEncode(payan)+"</td>\n" +
                    "                <td>"+tDebt+"</td>\n" +
                    "                <td>"+tCredit+"</td>\n" +
                    "                <td>"+ AppHelper.formatAmount(currentbalance) +"</td>\n" +
                    "            </tr>\n" ;
        }

        // The final running balance appears in both the totals row and the balance row. longValue
        // drops the fraction, so for 120.75 the words describe 120.
        myhtml+="\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>"+ AppHelper.formatAmount(credittotal) +"</td>\n" +
                "                <td>"+ AppHelper.formatAmount(debtotal) +"</td>\n" +
                "                <td>"+AppHelper.formatAmount(currentbalance)+"</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">"+AppHelper.formatAmount(currentbalance)+" "+ArabicNumberWords.toArabicWords(currentbalance.longValue())+"</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";

        // A new WebView is created for every statement; earlier ones stay in linreporttable unless
        // a history tap has cleared it first.
        wbv1=new WebView(this);
        wbv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        wbv1.getSettings().setJavaScriptEnabled(true);
        wbv1.getSettings().setLoadWithOverviewMode(true);
        wbv1.getSettings().setUseWideViewPort(true);
        wbv1.getSettings().setSupportZoom(true);
        wbv1.getSettings().setBuiltInZoomControls(true);
        wbv1.getSettings().setDisplayZoomControls(false);
        wbv1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wbv1.setScrollbarFadingEnabled(false);
        // The page is passed as inline HTML declared UTF-8 so the Arabic text renders.
        wbv1.loadDataWithBaseURL("", myhtml, "text/html", "UTF-8", "");

        linreporttable.addView(wbv1);


    }
    /**
     * Adds a plain text divider to the detail list; used both for the currency header and for each
     * date group.
     */
    private void addDateHeader(String datetxt) {
        TextView textdate=new TextView(this);
        textdate.setText(datetxt);
        textdate.setBackgroundResource(R.drawable.txtlines);
        textdate.setPadding(10,25,10,25);
        linreportdetail.addView(textdate);
    }

    /**
     * Binds the views and wires the toggle between the detail and table views and the print
     * action. It must run before onCreate reads the intent extras, since those overwrite the
     * default date range set here.
     */
    private void initializeControls() {
        childname = findViewById(R.id.childname);

        lininfocurrency = findViewById(R.id.lininfocurrency);

        linInfoCards = findViewById(R.id.lininfocredis);
        datefrom = findViewById(R.id.datefrom);
        dateto = findViewById(R.id.dateto);
        linreportdetail = findViewById(R.id.linreportdetail);
        linreporttable = findViewById(R.id.linreporttable);
        txtdetail=findViewById(R.id.txtdetail);
        txttable=findViewById(R.id.txttable);



        // The default range ends today and starts at an offset of -3 from it, as formatted by
        // AppHelper.
        dateto.setText(AppHelper.formatDateOffset("yyyy-MM-dd",0));
        datefrom.setText(AppHelper.formatDateOffset("yyyy-MM-dd",-3));

        // Each toggle hides itself when used, so only the button for the other view is visible;
        // the print button is shown only with the table.
        txttable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linreporttable.setVisibility(View.VISIBLE);
                linreportdetail.setVisibility(View.GONE);
                printText.setVisibility(View.VISIBLE);

                txtdetail.setVisibility(View.VISIBLE);
                txttable.setVisibility(View.GONE);
            }
        });

        txtdetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linreporttable.setVisibility(View.GONE);
                linreportdetail.setVisibility(View.VISIBLE);
                txtdetail.setVisibility(View.GONE);
                txttable.setVisibility(View.VISIBLE);
                printText.setVisibility(View.GONE);
            }
        });
        // printText is bound after the toggle listeners are set; they read it only when tapped, by
        // which time it is assigned.
        printText=findViewById(R.id.txtprint);
        printText.setText(AppHelper.getStringResource(this, "fa_file_pdf_o")+" طباعة pdf ");
        printText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Printing needs an API level above KitKat and a statement already built.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                    if (wbv1 != null){
                        printContent(wbv1);
                    }
                }
            }
        });
    }


    // Builds a file:///android_res/ URL so a bundled resource can be referenced from WebView HTML.
    protected String resourceUrl(int drawableId,String ext)
    {
        Resources r = getResources();
        String s1=r.getResourceName(drawableId);
        s1=s1.substring(0,s1.indexOf("/"));
        s1=s1.substring(s1.indexOf(":")+1,s1.length());

        String s2=r.getResourceEntryName(drawableId);

        return new StringBuilder(128).append("file:///android_res/")
                .append(s1)
                .append("/")
                .append(s2)
                .append(".").append(ext)
                .toString();
    }





    /**
     * Requests the currency rates, tagging the reply "getdatacurrencies" for onResponse;
     * serverData is sent as isserver and then reset to "0".
     */
    public void loadCurrencies() {
        String[] urlpost = AppHelper.pairToArray("getcurrencies", "POST");

        LinkedHashMap<String, String> nameValuePairs =
                new LinkedHashMap<String, String>();
        nameValuePairs.put("isserver", serverData);
        serverData = "0";


        ApiRequestTask apitask = new ApiRequestTask(RportNewActivity.this, nameValuePairs, null, null, "getdatacurrencies");
        apitask.listener = this;
        apitask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlpost);

    }
    /**
     * Requests the statement for one currency over the dates currently shown, for childId when set
     * and the own account when empty; the reply arrives tagged "getreportdetail".
     */
    public void loadReport(String currid) {
        String[] urlpost = AppHelper.pairToArray("getreportdetail", "POST");

        LinkedHashMap<String, String> nameValuePairs =
                new LinkedHashMap<String, String>();
        nameValuePairs.put("curid", currid);
        nameValuePairs.put("datefrom", datefrom.getText().toString());
        nameValuePairs.put("dateto", dateto.getText().toString());
        nameValuePairs.put("childid", childId);



        ApiRequestTask apitask = new ApiRequestTask(RportNewActivity.this, nameValuePairs, null, null, "getreportdetail");
        apitask.listener = this;
        apitask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlpost);

    }

    /**
     * Stores the reply's params in dataDownloadMode before any handler runs, since the handlers
     * check it. A resultCode other than "0" shows the server's resultDesc. Malformed JSON, a
     * missing field, or an exception thrown inside a handler shows the generic processing-error
     * toast instead.
     */
    @Override
    public void onResponse(String response, String method, String... params) {
        dataDownloadMode = params;
        try {
            JSONObject jobjresult = new JSONObject(response);
            String resultCode = jobjresult.getString("resultCode");
            String resultDesc = jobjresult.getString("resultDesc");

            if (resultCode.equals("0")) {
                if (method.equals("getdatacurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(jobjresult);
                    onCurrenciesLoaded(data);

                }
                else if(method.equals("getmybank")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(jobjresult);
                    onMyBanksLoaded(data);

                }
                else if(method.equals("getreportdetail")) {
                    // A reply without rembalance passes an empty opening balance.
                    String rembalance="";
                    if(jobjresult.has("rembalance")){
                        rembalance=jobjresult.getString("rembalance");
                    }


                    ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(jobjresult);
                    populateReport(data,rembalance);

                }

            } else {
                Toast.makeText(RportNewActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(RportNewActivity.this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Adds one rate row showing the currency name with its sell price (curr_price) and buy price
     * (curr_buy).
     */
    public void addCurrencyInfo(LinkedHashMap<String, Object> data) {
        View v1 = inflator.inflate(R.layout.item_currency_info, null);
        TextView curname = (TextView) v1.findViewById(R.id.curname);
        TextView curprice = (TextView) v1.findViewById(R.id.curprice);
        TextView curbuy = (TextView) v1.findViewById(R.id.curbuy);
        curname.setText(data.get("curr_name").toString()+":");
        curprice.setText( "بيع \n"+data.get("curr_price").toString() );
        curbuy.setText("شراء \n"+data.get("curr_buy").toString());

        lininfocurrency.addView(v1);
    }
    /**
     * Requests the balance cards for the currencies selected in the session, sent as a
     * comma-separated list, or empty when none are selected.
     */
    public void loadMyBanks() {
        String[] urlpost = AppHelper.pairToArray("getmybank", "POST");

        LinkedHashMap<String, String> nameValuePairs =
                new LinkedHashMap<String, String>();
        nameValuePairs.put("curids", session.getSelectedIds().size() > 0 ? TextUtils.join(",", session.getSelectedIds()) : "");
        // A client's bank is not the cached one: it is always asked of the server, for childid.
        nameValuePairs.put("isserver", childId.equals("") ? serverData : "1");
        nameValuePairs.put("childid", childId);
        // Reset after use so the next load sends "0" unless serverData is set again.
        serverData = "0";


        ApiRequestTask apitask = new ApiRequestTask(RportNewActivity.this, nameValuePairs, null, null, "getmybank");
        apitask.listener = this;
        apitask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlpost);

    }
    /**
     * Saves the rows to the local currencies table when dataDownloadMode allows it, keeps them for
     * the selector, and redraws the rate list. An empty or null list leaves the previous rates
     * shown.
     */
    public void onCurrenciesLoaded(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0) {
            if (dataDownloadMode != null && dataDownloadMode[0].equals("0")) {
                localServer.saveRows(localServer.dataCurrenciesTable, data);
                localServer.close();
            }
            currencyData = data;

            lininfocurrency.removeAllViews();
            for (int i = 0; i < data.size(); i++) {
                addCurrencyInfo(data.get(i));
            }


        }
    }
    /**
     * Adds one balance card per currency row, with a transfer button and a history button whose
     * tags feed btntansferclick and btnhistoryclick.
     */
    public void addCreditCard(LinkedHashMap<String, Object> data) {
        View v1 = inflator.inflate(R.layout.item_credit_card, null);
        TextView txtcreditbalance = (TextView) v1.findViewById(R.id.txtcreditbalance);

        // The card text is built from the client's name and id (the session's, or the client the
        // screen was opened for) plus the row's balance and currency name.
        String clientname=(childId.equals("") ? session.getLogin("client_name") : childName)+"\n"+"حساب رقم: "+(childId.equals("") ? session.getLogin("client_id") : childId);

        txtcreditbalance.setText(clientname+"\n"+ AppHelper.formatAmountString(data.get("balance").toString())+"\n"+data.get("curr_name").toString());

        Button btntansfer = (Button) v1.findViewById(R.id.transfer);
        Button btnhistory = (Button) v1.findViewById(R.id.history);

        btntansfer.setTag(data.get("curid"));
        btnhistory.setTag(data.get("curid")+"@"+data.get("curr_name").toString());

        btntansfer.setOnClickListener(btntansferclick);
        btnhistory.setOnClickListener(btnhistoryclick);


        linInfoCards.addView(v1);
    }

    /**
     * Adds the tile that opens the currency selector; onMyBanksLoaded adds it first, so it appears
     * even when no cards are returned.
     */
    private void addnewcardbank() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView base =  new TextView(this);
        base.setText("اضافة عملة\n للبنك الخاص بي");
        base.setBackgroundResource(R.drawable.rounded_corner);
        int padding=50;
        base.setPadding(padding,padding,padding,padding);
        lp.setMargins(20,20,20,50);
        base.setLayoutParams(lp);
        base.setGravity(Gravity.CENTER);

        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            showBankSelector();

            }
        });
        linInfoCards.addView(base);
    }
    /**
     * Kept in a field so the close button's listener can dismiss it.
     */
    private PopupWindow popupWindowbank;
    /**
     * Shows a full-screen focusable popup listing currencies to add. Selections go into the
     * session at once, but the cards change only after the reload button restarts the screen with
     * the isserver extra, which makes onCreate send isserver "1".
     */
    public void showBankSelector() {
        View popupView = inflator.inflate(R.layout.layout_currency_select_my_bank, null);
        Button btnclose = popupView.findViewById(R.id.btnclose);
        Button btnreload = popupView.findViewById(R.id.btnreload);
        // Points at the newly inflated popup's list, which populateCurrencyList fills.
        linlistcurrency = popupView.findViewById(R.id.linlistcurrency);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindowbank = new PopupWindow(popupView, width, height, focusable);
        popupWindowbank.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindowbank.dismiss();
            }
        });
        btnreload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // getIntent keeps the original extras, so childid, childname and any curid carry
                // over to the restarted screen.
                startActivity(getIntent().putExtra("isserver", "1"));

            }
        });

        populateCurrencyList();

    }
    /**
     * Rebuilds the cards: the add tile first, then one card per row. Rows are cached only for the
     * own account; requests for another client always send isserver "1".
     */
    public void onMyBanksLoaded(ArrayList<LinkedHashMap<String, Object>> data) {
        linInfoCards.removeAllViews();
        addnewcardbank();
        if (data != null && data.size() > 0) {
            if (dataDownloadMode != null && dataDownloadMode[0].equals("0") && childId.equals("")) {
                localServer.saveRows(localServer.myBankTable, data);
                localServer.close();
            }

            for (int i = 0; i < data.size(); i++) {
                addCreditCard(data.get(i));
            }


        }
    }
    /**
     * Lists every loaded currency, with a check mark on those already in the session's selection;
     * tapping a row toggles it.
     */
    public void populateCurrencyList() {

        if (currencyData != null && currencyData.size() > 0) {
            for (int i = 0; i < currencyData.size(); i++) {
                View v1 = inflator.inflate(R.layout.item_select_currency_list, null);
                TextView txtlabel = (TextView) v1.findViewById(R.id.txtlabel);
                TextView txticon = (TextView) v1.findViewById(R.id.txticon);
                String currname = currencyData.get(i).get("curr_name").toString();
                String curr_id = currencyData.get(i).get("id").toString();
                txtlabel.setText(currname);
                if (session.getSelectedIds().contains(curr_id)) {
                    txticon.setText(AppHelper.getStringResource(this, "fa_check"));
                }

                linlistcurrency.addView(v1);
                txticon.setTypeface(iconFont);
                v1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View innerView) {
                        // at most six currencies can be selected; removing one is always allowed
                        if (session.getSelectedIds().size() < 6 || session.getSelectedIds().contains(curr_id)) {

                            if (session.getSelectedIds().contains(curr_id)) {
                                session.removeSelectedId(curr_id);
                                txticon.setText("");
                            } else {
                                session.addSelectedId(curr_id);
                                txticon.setText(AppHelper.getStringResource(RportNewActivity.this, "fa_check"));
                            }
                        } else {
                            Toast.makeText(RportNewActivity.this, "يمكنك اختيار ست عملات كحد اقصى لاضافتها للبنك الخاص بك", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }

    }
    /**
     * Sets up the session, a local cache, the views and the icon font, then reads the extras and
     * starts the loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rport_new);

        session = new SessionManager(this);
        // The database name includes the logged-in client id, so each client has a separate cache.
        localServer = new LocalCacheDb(this, AppHelper.appName + "db" + session.getLogin("client_id"));
        inflator = LayoutInflater.from(this);
        rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        AppHelper.setupActionBarWithButtons(
                this, "البنك الخاص بي", "home");

        initializeControls();

        // Loaded before any request is started, since addAmountRow and the selector apply it when
        // replies arrive.
        iconFont = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        // This local shadows the field; it is copied into the field just before each load because
        // each load resets the field to "0".
        String serverData = "0";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("isserver")) {
                serverData = "1";
            }
            if(extras.get("childname") != null){
                childName=extras.getString("childname");
                childname.setText("تقرير/"+childName);
            }
            // childId must be set before loadReport below, which sends it as childid.
            if(extras.get("childid") != null){
                childId=extras.getString("childid");

            }
            // A card's statement button on the home screen sends its currency and dates.
            if(extras.get("curid") != null){
                currencyName = extras.getString("currname", "");
                // The dates are set before loadReport, which reads them from these views.
                datefrom.setText(extras.getString("datefrom"));
                dateto.setText(extras.getString("dateto"));
                loadReport(extras.getString("curid"));
            }


        }



        this.serverData = serverData;
        loadMyBanks();
        // Assigned again because loadMyBanks has just reset the field to "0".
        this.serverData = serverData;
        loadCurrencies();
    }

    /**
     * Makes both loads send isserver "1"; the field is set before each call because each call
     * resets it. For another client's cards loadMyBanks already sends "1".
     */
    public void refreshMyData() {

        serverData = "1";
        loadCurrencies();
        serverData = "1";
        loadMyBanks();
    }
}
