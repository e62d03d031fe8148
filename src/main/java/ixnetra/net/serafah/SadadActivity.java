package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.OfferAdapter;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.SmsSender;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class SadadActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Rows behind the offers spinner. The populate methods point this field at the same list they
     * pass to OfferAdapter and then insert an empty map at index 0, so spinner position i reads
     * offersList.get(i) directly and position 0 is the blank first row. lookupOfferField searches
     * this list by "id" for prices, keys and names.
     */
    private ArrayList<HashMap<String,String>> offersList;
    /**
     * Shared status line: request methods write a progress text here, and onResponse replaces it
     * with the server's resultDesc or clears it when a list arrives.
     */
    private TextView txtResponsebaga;
    private LinearLayout linyem;
    private Button btnbillf;
    /**
     * Filled by showOffersList with one card per offer taken from a querymoffer or querybalance
     * reply; each card carries cancel and renew buttons.
     */
    private LinearLayout queryBagatLayout;
    private LinearLayout selectedOfferLayout;
    private TextView txtStatusMobile;
    private TextView txtbalance;
    /**
     * queryButton is bound in bindViews; balanceButton, confirmButton, actionButton and
     * paidOfferButton stay null until a request is started from the matching button. onResponse
     * re-enables each of them that is non-null after every reply, success or failure.
     */
    private Button queryButton;
    private Button balanceButton;
    private Button confirmButton;
    private Button actionButton;
    private Button paidOfferButton;
    private GifImageView loadingGif;
    /**
     * Created in onCreate before initScreen runs, because bindViews, billSms and btnfclick1 read
     * the client id, the login token and the isyoug flag from it.
     */
    private SessionManager prefStore;
    private Button solfaButton;
    private Button btnCheckSolfa2;
    private LinearLayout linbalance;
    private RelativeLayout relmain;
    private LinearLayout linmobile;
    private LinearLayout linbtnsmobile;
    /**
     * Offer spinner shared by the yem, saba, sbay and adenet offer lists; each populate call
     * replaces both its adapter and its selection listener.
     */
    private Spinner listOffers;
    private LinearLayout linoffers;
    private Button btnbillsms;
    private TextView infoprcnt;
    /**
     * Shown with the saba, sbay, adenet and mtn offer lists and hidden by hideAllControls;
     * btnfclick1 clears its checked button whenever a kind button is pressed.
     */
    private RadioGroup seltype;
    /**
     * Unfiltered mtn offer rows from the last mtnoffers reply; filterPaidType hands them back to
     * populateMtnOffers with "0" or "1" to rebuild the dialog with one payment type hidden.
     */
    private ArrayList<HashMap<String,String>> mtnOffers;
    /**
     * The button that started the latest action. disableActionButton greys it while the request
     * runs, and enableActionButton, called first in onResponse, gives it the theme colour back;
     * performOfferAction sets it to null when it is called from an offer card.
     */
    private Button lastButton;
    /**
     * Container inside the mtn offers dialog. createOffersDialog replaces it with a freshly
     * inflated layout on each call, and onCheckedChanged looks up the checked radio button inside
     * it by offer id.
     */
    private LinearLayout mtnOffersLayout;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Dialog holding the mtn offers; it stays null until the first mtn offer list is populated,
     * which is why showOffersDialog returns early on null. Choosing an offer cancels it.
     */
    private AlertDialog mtnoffer;
    /**
     * Area that shows the chosen mtn offer: tapping an offer card moves that card here after the
     * area's non-text children have been removed.
     */
    private LinearLayout linmtnoffer;
    /**
     * Type choice for saba and sbay balance work. billBalance, query and billSms read its checked
     * button's tag; "1" routes to billSaba, billSbaY, querySaba or querySbaY, and having no
     * checked button stops the action with a dialog.
     */
    private RadioGroup seltypesaba;
    private Button btnCheckSolfa;
    private Button btnbilln;
    private Button btnConfirmpaid;
    private TextView sbaybtn;
    /**
     * Made visible by btnfclick1 only when the isyoug general preference is "1"; its checked state
     * is sent as isyoug "1" or "" with the yem balance, offer, submit and offer-action requests.
     */
    public CheckBox chkbxyoug;
    /**
     * Clicked by the request code 13 voice reply on the matching spoken word, and only when it is
     * non-null.
     */
    public Button yesButton;
    public Button noButton;
    /**
     * Phone number field. Its text watcher in bindViews picks the provider from the first digits,
     * so setting its text from code, as the contact picker and voice input do, also switches the
     * provider.
     */
    private EditText phoneEdit;
    private TextView contactNameView;
    private LinearLayout filterButtonsLayout;
    private HorizontalScrollView filterScroll;
    private LinearLayout secondLayout;
    /**
     * Extra arguments of the most recent onResponse call. Lists are saved to cacheDb only when
     * this is non-null and its first entry is "0".
     */
    private String[] lastArgs;
    /**
     * Local cache opened in bindViews; each save is followed by close(), and offer rows read back
     * from it in the query replies feed populateOffersSpinner.
     */
    private LocalCacheDb cacheDb;
    /**
     * Grid of unit options built by createOptionView; its column count is set again to 2 or 3 for
     * each option added, based on screen width.
     */
    private GridLayout unitsGrid;
    private HorizontalScrollView unitsScroll;
    private LinearLayout linpaid;
    private TextView serviceNameView;
    private EditText amountEdit;
    private CheckBox solfaCheckBox;
    private TextView txtnoteprice;
    /**
     * Tag of the selected provider filter button, such as "yem" or "saba", or "" when none is
     * selected. Every check uses contains(), so a tag only has to include the key; "sbay" does not
     * contain "saba", which keeps those two providers apart.
     */
    private String serviceType="";
    /**
     * True after the user picks a provider button by hand; while it is true the phone text watcher
     * neither switches provider by prefix nor resets the filters when the number gets shorter than
     * two characters.
     */
    boolean ignoreInput = false;
    /**
     * Fallback display name used when AppHelper.getContactName finds nothing for the number.
     */
    private String contactInfo="";
    /**
     * Kind tag from the second button row: "rasid", "fore", "offer" or "gomla", possibly still
     * ending in "_selected" when set from btnfclick1. Checks use contains(), so the suffix does
     * not change their outcome; selectFilter stores the bare prefix.
     */
    private String offerTier="";
    /**
     * isserver value for the next request. Each request method copies it into its options and then
     * resets it to "0", so a "1" set by refreshMyData reaches only the first request that reads it
     * afterwards.
     */
    private String isServerFlag ="0";
    /**
     * Intent extra "servtype". The unit lists switch to a provider-specific price column when it
     * equals "77", "73", "71" or "70", and use unit_price otherwise.
     */
    private String servType="";
    /**
     * Id of the chosen unit or offer, or "" when nothing is chosen. For grid options it is the
     * part of the option tag before the first "_"; sendRequest requires it to be all digits.
     */
    private String selectedOfferKey="";
    /**
     * Amount proposed for a yem offer: the offer's baga_price plus 120 when solfaCheckBox is
     * checked. For example baga_price "1000" with the box checked gives 1120.0, written into
     * amountEdit as "1120.0".
     */
    private double selectedPrice=0;
    private String selectedOfferId="";
    /**
     * Payment type from the "typepaid" field of querybalance and querymbalance replies.
     * queryMobileBalance resets it to "100" before each query, and while it is "100" the
     * querymoffer branch skips the cached-offer lookup.
     */
    private String paidType="100";
    public String contactName="";
    /**
     * Display text of the chosen unit or offer, split later to recover the amount: grid options
     * store their whole tag "id_number\nprice", spinner offers store "name/price", and mtn offers
     * store "name-price YER ".
     */
    private String selectedOfferLabel="";
    /**
     * Current theme colour string, parsed with Color.parseColor wherever buttons and selections
     * are painted; initScreen replaces the default with the primary colour, and setThemeColor with
     * the provider colour.
     */
    private String themeColor="#01939f";
    private String lastAction="";
    /**
     * Set by selectTypeByTag before it clicks a kind button, so the list that arrives next opens
     * itself; every populate method clears it after checking it.
     */
    private boolean pendingOpen = false;
    private boolean postpaid = false;
    /**
     * Line type from the "typeid" field of a querymoffer reply, "100" by default. Together with
     * paidType it decides which cached mobileoffers rows are listed.
     */
    private String typeId="100";
    private String clientId="";
    /**
     * Column name of the most recent requestColumnData call; sendRequest posts the chosen unit id
     * under this key as well as under unit_id.
     */
    private String columnName="";

    /**
     * Click handler from the layout; it does nothing until populateMtnOffers has built the dialog.
     */
    public void showMtnoffer(View view) {
        showOffersDialog();
    }

    public void loadYidUnits()
    {
        // The column name "yid" doubles as the reply purpose, so onResponse hands the rows to
        // populateYidUnits.
        txtResponsebaga.setText("جاري التحميل...");
        requestColumnData("","yid","0","","");
    }

    public  void loadAdenetUnits()
    {
        txtResponsebaga.setText("جاري التحميل...");
        // adenet has no unit grid: the "adenet" reply goes to populateAdenetOffers, which fills
        // the offers spinner instead.
        requestColumnData("","adenet","0","","");
    }


    public void loadSabaOffers()
    {
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("isserver",isServerFlag);
        isServerFlag="0";
        txtResponsebaga.setText("جاري التحميل...");
        // The "sabaoffer" reply routes to populateSabaOffers.
        requestColumnData("","sabaoffer","0","","");
    }

    public void loadSbayOffers()
    {
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("isserver",isServerFlag);
        isServerFlag="0";
        txtResponsebaga.setText("جاري التحميل...");
        // The "sbayoffers" reply routes to populateSbayOffers, which draws the rows with the same
        // adapter type as saba.
        requestColumnData("","sbayoffers","0","","");
    }

    public  void loadSabaUnits()
    {
        // No loading text is set before this request; the "sabunit" reply goes to
        // populateSabaUnits.
        requestColumnData("","sabunit","0","","");
    }
    public  void loadSbayUnits()
    {
        // The "sbayunits" reply goes to populateSabaYUnits, which reads saba_id, saba_unit and
        // saba_price instead of the usual unit keys.
        requestColumnData("","sbayunits","0","","");
    }

    public void loadYemUnits()
    {
        txtResponsebaga.setText("جاري التحميل...");
        // The "mobileid" reply goes to populateUnits, which may also cache the rows under the same
        // name.
        requestColumnData("","mobileid","0","","");
    }

    public void loadMtnUnits()
    {
        txtResponsebaga.setText("جاري التحميل...");
        // The "mtnunit" reply goes to populateMtnUnits.
        requestColumnData("","mtnunit","0","","");
    }
    public void loadMtnOffers()
    {

        // The "mtnoffers" reply goes to populateMtnOffers, which rebuilds the offers dialog from
        // scratch.
        requestColumnData("","mtnoffers","0","","");
    }

    private void showYemOffers()
    {
    }

    public void checkSolfaRequest()
    {
        // Asks the server whether the typed number carries a solfa. onResponse calls this from the
        // querymbalance branch when the reported balance is below 100, and the "checksolfa" reply
        // can tick solfaCheckBox and add 120 to selectedPrice.
        String to = phoneEdit.getText().toString();
        LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
        options.put("mobile",to);
        // The button is looked up again and greyed out; onResponse re-enables it only on a
        // "checksolfa" reply, so other replies arriving meanwhile leave it disabled.
        btnCheckSolfa2=(Button) findViewById(R.id.btnCheckSolfa);
        btnCheckSolfa2.setEnabled(false);
        disableButton(btnCheckSolfa2);
        String[] par = AppHelper.pairToArray("android/checkSolfa","POST");
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,"checksolfa");
        runner.listener=this;
        // Set before execution so this task runs without its loader.
        runner.showLoader=false;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
    }

    //  <editor-fold desc="Balance">

    public void refreshMyData()
    {
        // The balance request reads the current isServerFlag first; the flag is then set to "1"
        // before the reloads below. Only the branches matching serviceType and offerTier reload:
        // for example "mtn" with "fore" calls loadMtnUnits, and "saba" with "offer" calls
        // loadSabaOffers.
        requestBalance("1");
        isServerFlag="1";
        if(serviceType.contains("yem"))
        {
            if(offerTier.contains("fore")) {
                loadYemUnits();
            }
        }
        else if(serviceType.contains("saba"))
        {
            if(offerTier.contains("fore")) {
                loadSabaUnits();
            }
        }
        else if(serviceType.contains("sbay"))
        {
            if(offerTier.contains("fore")) {
                loadSbayUnits();
            }
        }

        if(serviceType.contains("mtn"))
        {
            if(offerTier.contains("fore")) {
                loadMtnUnits();
            }
        }

        if(serviceType.contains("why"))
        {
            if(offerTier.contains("fore")) {
                loadYidUnits();
            }
        }

        if(serviceType.contains("adenet"))
        {
            if(offerTier.contains("offer")) {
                loadAdenetUnits();
            }
        }

        if(serviceType.contains("saba"))
        {
            if(offerTier.contains("offer")) {
                loadSabaOffers();
            }
        }

        if(serviceType.contains("sbay"))
        {
            if(offerTier.contains("offer")) {
                loadSbayOffers();
            }
        }

        if(serviceType.contains("mtn"))
        {
            if(offerTier.contains("offer")) {
                loadMtnOffers();
            }
        }
        if(serviceType.contains("yem"))
        {
            if(offerTier.contains("offer")) {
                showYemOffers();
            }
        }
        if(serviceType.contains("adsl")) {
            if(offerTier.contains("rasid")) {

            }
        }
    }//end of refresh data

    public void requestBalance(String curId)
    {
        // curid is sent as given: initScreen passes "0" and refreshMyData passes "1". The
        // "getbalance" reply writes the balance text and the balance widget.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("curid", curId);
        options.put("isserver",isServerFlag);
        isServerFlag="0";
        String[] par = AppHelper.pairToArray("getbalancebycurid","POST");
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,"getbalance");
        runner.listener=this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
    }
//  </editor-fold>

    public void requestColumnData(String idvalue, String column,String pid,String keyvalue,String idcolumn)
    {
        // Kept so sendRequest can post the chosen unit id under the same column key.
        columnName= column;
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("fieldid", idvalue);
        options.put("columnname", column);
        options.put("parentid",pid);
        options.put("keyfield",keyvalue);
        options.put("fieldidp",idcolumn);
        // The flag is consumed by this request and reset, so later requests send "0" unless it is
        // set again.
        options.put("isserver",isServerFlag);
        isServerFlag="0";
        String[] par = AppHelper.pairToArray("getdatatablet","POST");
        // The column name is also the purpose, which is how onResponse tells an "mtnunit" reply
        // from a "yid" reply.
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,column);
        runner.listener=this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);

    }

    @Override
    public void onResponse(String data, String purpose, String... extra) {

        // Stored before anything else because the populate methods called below read lastArgs to
        // decide whether to cache.
        this.lastArgs=extra;
        // lastButton gets its colour and enabled state back on every reply, before the body is
        // parsed.
        enableActionButton();
        try {
            // A missing resultCode or resultDesc, or any other JSON error below, ends in the catch
            // block, which shows a read-error toast and status text.
            JSONObject obj = new JSONObject(data);
            String result = obj.getString("resultCode");
            String resultDesc = obj.getString("resultDesc");

            // resultCode "0" is success. Most list purposes accept either a "get..." name or the
            // column name used by requestColumnData, and each hands the parsed rows to its
            // populate method.
            if(result.equals("0")) {

                if(purpose.equals("getadslwliner")) {
                    // getadslwliner rows go to populateUnitsByName, which labels options by
                    // unit_name and does not cache.
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateUnitsByName(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getmtn") || purpose.equals("mtnunit")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateMtnUnits(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getwhy") || purpose.equals("yid")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateYidUnits(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getadenet") || purpose.equals("adenet")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateAdenetOffers(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getsaba") || purpose.equals("sabunit")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateSabaUnits(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getsbay") || purpose.equals("sbayunits")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateSabaYUnits(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getmobile") || purpose.equals("mobileid")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateUnits(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getsabaoffers") || purpose.equals("sabaoffer")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateSabaOffers(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getsbayoffers") || purpose.equals("sbayoffers")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateSbayOffers(dataList);
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getmtnoffers") || purpose.equals("mtnoffers")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateMtnOffers(dataList,"");
                    txtResponsebaga.setText("");
                }
                if(purpose.equals("getmobileoffers") || purpose.equals("mobileoffers")) {
                    ArrayList<HashMap<String, String>> dataList = AppHelper.jsonDataToHashMaps(obj);
                    populateOffersSpinner(dataList,"");
                    txtResponsebaga.setText("");
                }

                // The balance reply updates the text and the widget and, when the first extra
                // argument is "0", saves the rows to the local bank table.
                if(purpose.equals("getbalance")) {
                    txtbalance.setText(resultDesc);
                    AppHelper.refreshBalanceWidget(this,resultDesc);
                    if(lastArgs!=null && lastArgs[0].equals("0"))
                    {
                        cacheDb.saveRows(cacheDb.myBankTable, AppHelper.jsonDataToLinkedMaps(obj));
                        cacheDb.close();
                    }
                }

                if(purpose.equals("actionbaga")) {
                    txtResponsebaga.setText(resultDesc);
                }

                if(purpose.equals("paidoffer")) {
                    txtResponsebaga.setText(resultDesc);
                    // isinsert "1" marks a recorded operation, after which the amount field is
                    // cleared.
                    if(obj.has("isinsert") && obj.getString("isinsert").equals("1")) {
                        amountEdit.setText("");
                    }
                }

                if(purpose.equals("post")) {
                    lastAction.equals("bill");
                    // The post reply is shown as HTML. The amount is cleared first on isinsert "1"
                    // and then replaced by bagaprice when the reply carries one that is not "0",
                    // so a server price wins over the clearing.
                    txtResponsebaga.setText(Html.fromHtml(resultDesc));
                    if(obj.has("isinsert") && obj.getString("isinsert").equals("1")) {
                        amountEdit.setText("");
                    }
                    if(obj.has("bagaprice") && obj.get("bagaprice")!=null && !obj.get("bagaprice").toString().equals("0")) {
                        amountEdit.setText(obj.get("bagaprice").toString());
                    }
                }

                if(purpose.equals("billbalance")) {
                    txtResponsebaga.setText(resultDesc);
                    if(obj.has("isinsert") && obj.getString("isinsert").equals("1")) {
                        amountEdit.setText("");
                    }
                }

                if(purpose.equals("saba")) {
                    txtResponsebaga.setText(resultDesc);
                }

                if(purpose.equals("sbay")) {
                    txtResponsebaga.setText(resultDesc);
                }

                // Reply to a yem balance query. paidType is taken from the reply before the cached
                // offers are filtered by it.
                if(purpose.equals("querymbalance")) {
                    if(serviceType.contains("yem")) {
                        AppHelper.removeLoader(this,loadingGif);
                        paidType = obj.getString("typepaid");
                        txtStatusMobile.append(Html.fromHtml(resultDesc));
                        txtResponsebaga.setText("");
                        solfaCheckBox.setVisibility(View.VISIBLE);
                        // When typeId is not "100", cached mobileoffers rows are read with a
                        // filter built from typeId and paidType: typeId "5" with paidType "2"
                        // gives "paidtype=? and (type_id=? or type_id=0)" with arguments "2" and
                        // "5"; typeId "99" filters by paidtype alone; paidType "100" with another
                        // typeId adds no WHERE clause.
                        if(!typeId.equals("100")) {
                            String sqli = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  mobileoffers ";
                            ArrayList<String> sqlArgs = new ArrayList<String>();
                            if(typeId.equals("100") || typeId.equals("99")) {
                                sqli += " WHERE paidtype=? ";
                                sqlArgs.add(paidType);
                            }else{
                                if(!paidType.equals("100")) {
                                    sqli += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                                    sqlArgs.add(paidType);
                                    sqlArgs.add(typeId);
                                }
                            }
                            // Passing "no" keeps populateOffersSpinner from saving rows it has
                            // just read back from the cache.
                            populateOffersSpinner(cacheDb.queryRows(sqli, sqlArgs.toArray(new String[0])),"no");
                        }

                        double balance=0;

                        if(obj.has("balance")) {
                            // Only the integer part is used, so "150.75" gives 150. A balance of
                            // 100 or more is reported as not in solfa; below that, or with no
                            // balance field at all, checkSolfaRequest asks the server.
                            String[] entry = obj.get("balance").toString().split("\\.");
                            balance = Double.parseDouble(entry[0]);
                        }
                        if(balance>=100) {
                            txtStatusMobile.append(Html.fromHtml(" | الرقم غير متسلف | "));
                        }
                        else {
                            checkSolfaRequest();
                        }
                    }
                }

                if(purpose.equals("querymoffer")) {
                    if(serviceType.contains("yem")) {
                        AppHelper.removeLoader(this,loadingGif);
                        // Reply to an offer query: typeId is taken from the reply, each offer
                        // object is flattened into a map of strings, and a non-empty list is drawn
                        // as cards by showOffersList.
                        typeId = obj.getString("typeid");
                        txtStatusMobile.append(Html.fromHtml(resultDesc));
                        txtResponsebaga.setText("");
                        solfaCheckBox.setVisibility(View.VISIBLE);
                        JSONArray jsonOffers = obj.getJSONArray("offers");
                        ArrayList<HashMap<String, String>> lst = new ArrayList<HashMap<String, String>>();
                        for (int k = 0; k < jsonOffers.length(); k++) {
                            JSONObject oo = jsonOffers.getJSONObject(k);
                            HashMap<String, String> hash = new HashMap<String, String>();
                            // Values are stored with toString(), so numbers and nested objects
                            // become text; a key whose value cannot be read is left out of the
                            // map.
                            for (Iterator<String> iter = oo.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    Object value = oo.get(key);
                                    String s1 = (value!=null)?value.toString():"";
                                    hash.put(key, s1);
                                } catch (JSONException e) {
                                }
                            }
                            lst.add(hash);
                        }
                        if(lst.size()>0) {
                            showOffersList(lst);
                        }
                        // The cached-offer lookup runs only when paidType is not "100", that is
                        // after a balance reply has set it, since queryMobileBalance resets it
                        // before each query.
                        if(!paidType.equals("100")) {
                            String sqli = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  mobileoffers";
                            ArrayList<String> sqlArgs = new ArrayList<String>();
                            if(typeId.equals("100") || typeId.equals("99")) {
                                sqli += " WHERE paidtype=? ";
                                sqlArgs.add(paidType);
                            }else{
                                if(!paidType.equals("100")) {
                                    sqli += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                                    sqlArgs.add(paidType);
                                    sqlArgs.add(typeId);
                                }
                            }
                            populateOffersSpinner(cacheDb.queryRows(sqli, sqlArgs.toArray(new String[0])),"no");
                        }
                    }
                }

                if(purpose.equals("querybalance")) {
                    if(serviceType.contains("yem")) {

                        // The reply's own data rows fill the spinner, with "no" so they are not
                        // cached. Unlike the querymbalance branch, this one replaces
                        // txtStatusMobile rather than appending to it.
                        populateOffersSpinner(AppHelper.jsonDataToHashMaps(obj),"no");
                        paidType = obj.getString("typepaid");

                        txtStatusMobile.setText(Html.fromHtml(resultDesc));
                        txtResponsebaga.setText("");
                        solfaCheckBox.setVisibility(View.VISIBLE);
                        JSONArray jsonOffers = obj.getJSONArray("offers");
                        ArrayList<HashMap<String, String>> lst = new ArrayList<HashMap<String, String>>();
                        for (int k = 0; k < jsonOffers.length(); k++) {
                            JSONObject oo = jsonOffers.getJSONObject(k);
                            HashMap<String, String> hash = new HashMap<String, String>();
                            for (Iterator<String> iter = oo.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    Object value = oo.get(key);
                                    String s1 = (value!=null)?value.toString():"";
                                    hash.put(key, s1);
                                } catch (JSONException e) {
                                }
                            }
                            lst.add(hash);
                        }
                        if(lst.size()>0) {
                            showOffersList(lst);
                        }


                    }
                }

                // A completed submission clears the amount field; both the addEditOp and the
                // submit routes report under these purposes.
                if(purpose.equals("addeditop") || purpose.equals("submit")) {
                    txtResponsebaga.setText(resultDesc);
                    amountEdit.setText("");
                }

            }else{
                if(purpose.equals("addeditop")) {
                    txtResponsebaga.setText(resultDesc);
                }else {
                    txtResponsebaga.setText(resultDesc);
                }
            }

            // Handled outside the success check, so a solfa answer is read whatever the
            // resultCode. A "solfa" value of "2" ticks the box and adds 120 once; the isChecked
            // guard keeps a repeated reply from adding it twice.
            if(purpose.equals("checksolfa")) {
                if(obj.getString("solfa").equals("2")) {
                    if(!solfaCheckBox.isChecked()) {
                        solfaCheckBox.setChecked(true);
                        selectedPrice+=120;
                        amountEdit.setText(String.valueOf(selectedPrice));
                    }
                    txtStatusMobile.append(" |الرقم متسلف | ");
                }else{
                    txtStatusMobile.append(" |الرقم غير متسلف | ");
                }
            }



            // Any reply carrying a balance field refreshes the balance display and widget, with
            // the same caching rule as the getbalance branch.
            if(obj.has("balance")) {
                txtbalance.setText(obj.getString("balance"));
                AppHelper.refreshBalanceWidget(this,obj.getString("balance"));
                if(lastArgs!=null && lastArgs[0].equals("0"))
                {
                    cacheDb.saveRows(cacheDb.myBankTable, AppHelper.jsonDataToLinkedMaps(obj));
                    cacheDb.close();
                }
            }

        }
        catch (Exception ex) {
            // Also reached when a populate method throws, for example on a non-numeric offer id in
            // populateMtnOffers.
            ex.printStackTrace();
            Toast.makeText(this, "error:" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            txtResponsebaga.setText("خطأ اثناء قراءة البيانات");
        }

        // The buttons are re-enabled after every reply, including failed ones, so a failed request
        // can be started again.
        if(queryButton!=null) { queryButton.setEnabled(true); }
        if(balanceButton!=null) { balanceButton.setEnabled(true); }
        if(confirmButton!=null) { confirmButton.setEnabled(true); }
        if(actionButton!=null) { actionButton.setEnabled(true); }
        if(paidOfferButton!=null) { paidOfferButton.setEnabled(true); }
        if(solfaButton!=null) { solfaButton.setEnabled(true); }
        if(btnCheckSolfa2!=null && purpose.equals("checksolfa")) { btnCheckSolfa2.setEnabled(true); }
    }

    public  void populateUnits(ArrayList<HashMap<String,String>> units)
    {
        // Rows are cached under "mobileid" only when the list is non-empty and the first extra
        // reply argument is "0"; close() follows the save.
        if(units.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("mobileid",units);
            cacheDb.close();
        }
        // The grid is cleared first so a reload replaces the options rather than adding to them.
        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("id");
            String number = unit.get("unit_number");
            String price = unit.get("unit_price");
            // Each option reads "number-price": unit_number and unit_price with "YER" appended, or
            // mobile_price1 when servType is "77". For example unit_number "500" and unit_price
            // "520" give "500-520YER", which createOptionView shows on two lines.
            price += "YER";
            if(servType.equals("77")) {
                price = unit.get("mobile_price1");
                price += "YER";
            }
            String desc = number +"-"+ price;
            unitsGrid.addView(createOptionView(desc, id));
        }

    }

    public  void populateOffersSpinner(ArrayList<HashMap<String,String>> offers,String saveDb)
    {

        // offersList and offers are the same list, so the blank row inserted below appears in both
        // and spinner position i matches offersList index i.
        offersList = offers;

        // Saved before the blank first row is inserted, so the cache holds only real rows. Callers
        // that read from the cache pass "no" to skip this save.
        if(offers.size()>0 && saveDb!="no" && lastArgs!=null && lastArgs[0].equals("0"))
        {
            cacheDb.saveStringRows("mobileoffers",offers);
            cacheDb.close();
        }

        unitsGrid.removeAllViews();
        HashMap<String, String> emptyFirst=new HashMap<>();
        offers.add(0,emptyFirst);
        OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offers,"mobileoffer");listOffers.setAdapter(adapter);
        listOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Position 0 is the blank row and is ignored. Otherwise the offer's id and
                // baga_price are taken, 120 is added when solfaCheckBox is checked, and the result
                // goes into the amount field and the price note.
                if(i>0) {
                    selectedOfferKey = offersList.get(i).get("id");
                    selectedPrice = Double.parseDouble(offersList.get(i).get("baga_price"));
                    if (solfaCheckBox.isChecked()) {
                        selectedPrice += 120;
                    }

                    amountEdit.setText(String.valueOf(selectedPrice));
                    txtnoteprice.setText("سيتم تسديد الرقم بملغ:" + selectedPrice + ". يمكنك تعديل المبلغ!");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // When a voice command chose this kind, the spinner is opened; the flag is cleared either
        // way.
        if(pendingOpen) {
            listOffers.performClick();
        }
        pendingOpen=false;
    }

    public  void populateMtnUnits(ArrayList<HashMap<String,String>> units)
    {
        // Same caching rule as populateUnits, under "mtnunit".
        if(units.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("mtnunit",units);
            cacheDb.close();
        }
        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("id");
            String number = unit.get("unit_number");
            String price = unit.get("unit_price");
            price += "YER";
            // With servType "73" the mtn_price1 column replaces unit_price in the label.
            if(servType.equals("73")) {
                price = unit.get("mtn_price1");
                price += "YER";
            }
            String desc = number +"-"+ price;
            unitsGrid.addView(createOptionView(desc, id));
        }

    }

    public  void populateUnitsByName(ArrayList<HashMap<String,String>> units)
    {
        // Used for getadslwliner replies: options are labelled by unit_name and nothing is cached.
        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("id");
            String number = unit.get("unit_name");
            String price = unit.get("unit_price");
            price += "YER";
            String desc = number + "-" + price;
            unitsGrid.addView(createOptionView(desc, id));
        }

    }

    public  void populateSabaUnits(ArrayList<HashMap<String,String>> units)
    {
        if(units.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("sabunit",units);
            cacheDb.close();
        }
        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("id");
            String number = unit.get("unit_number");
            // With servType "71" the saba_price column replaces unit_price in the label.
            String price = unit.get("unit_price")+"YER";
            if(servType.equals("71")) {
                price = unit.get("saba_price") + "YER";
            }
            String desc = number +"-"+ price;
            unitsGrid.addView(createOptionView(desc, id));
        }

    }

    public  void populateYidUnits(ArrayList<HashMap<String,String>> units)
    {
        if(units.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("yid",units);
            cacheDb.close();
        }

        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
            String id = unit.get("id");
            String number = unit.get("unit_number");
            String price = unit.get("unit_price");
            price += "YER";
            // With servType "70" the why_price1 column replaces unit_price in the label.
            if(servType.equals("70")) {
                price = unit.get("why_price1");
                price += "YER";
            }
            String desc = number +"-"+ price;
            unitsGrid.addView(createOptionView(desc, id));
        }

    }


    public  void populateSabaYUnits(ArrayList<HashMap<String,String>> units)
    {
        if(units.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("sbayunits",units);
            cacheDb.close();
        }
        unitsGrid.removeAllViews();
        for (HashMap<String, String> unit : units) {
             // These rows use saba_id, saba_unit and saba_price rather than id, unit_number and
             // unit_price.
             String id = unit.get("saba_id");
             String number = unit.get("saba_unit");
             String price = unit.get("saba_price");
             price += "YER";
             if(servType.equals("71")) {
                price = unit.get("saba_price");
                price += "YER";
             }
             String desc = number +"-"+ price;
             unitsGrid.addView(createOptionView(desc, id));
        }

    }

    public  void populateSabaOffers(ArrayList<HashMap<String,String>> offers)
    {

        // offersList is the same list that gets the blank first row below, so spinner positions
        // match list indexes.
        offersList = offers;
        if(offers.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("sabaoffer",offers);
            cacheDb.close();
        }

        // The payment-type radio group is shown so filterPaidType can narrow the saba list.
        seltype.setVisibility(View.VISIBLE);
        unitsGrid.removeAllViews();
        HashMap<String, String> emptyFirst=new HashMap<>();
        offers.add(0,emptyFirst);
        OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offers,"sabaoffer");listOffers.setAdapter(adapter);
        listOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if(i>0) {
                    // The label is "offer_name/offer_price"; sendRequest and billSms split it on
                    // "/" and take the last part as the amount, so a name "X" priced "300" yields
                    // "300".
                    HashMap<String, String> item =  offersList.get(i);
                    selectedOfferKey = item.get("id");
                    selectedOfferLabel= item.get("offer_name")+"/"+ item.get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listOffers.setVisibility(View.VISIBLE);

        if(pendingOpen) {
            listOffers.performClick();
        }
        pendingOpen=false;
    }

    public  void populateAdenetOffers(ArrayList<HashMap<String,String>> offers)
    {

        offersList = offers;
        if(offers.size()>0 && lastArgs!=null) {
            lastArgs[0].equals("0");
        }

        seltype.setVisibility(View.VISIBLE);
        unitsGrid.removeAllViews();
        HashMap<String, String> emptyFirst=new HashMap<>();
        offers.add(0,emptyFirst);
        // adenet rows use the keys unit and price; the label "unit/price" is later split on "/"
        // the same way as saba labels.
        OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offers,"adenet");listOffers.setAdapter(adapter);
        listOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if(i>0) {
                    HashMap<String, String> item =  offersList.get(i);
                    selectedOfferKey = item.get("id");
                    selectedOfferLabel= item.get("unit")+"/"+ item.get("price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listOffers.setVisibility(View.VISIBLE);

        if(pendingOpen) {
            listOffers.performClick();
        }
        pendingOpen=false;
    }

    public  void populateSbayOffers(ArrayList<HashMap<String,String>> offers)
    {

        offersList = offers;
        if(offers.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("sbayoffers",offers);
            cacheDb.close();
        }

        seltype.setVisibility(View.VISIBLE);
        unitsGrid.removeAllViews();
        HashMap<String, String> emptyFirst=new HashMap<>();
        offers.add(0,emptyFirst);
        // sbay offers are drawn with the "sabaoffer" adapter type and the same
        // "offer_name/offer_price" label.
        OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offers,"sabaoffer");listOffers.setAdapter(adapter);
        listOffers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if(i>0) {
                    HashMap<String, String> item =  offersList.get(i);
                    selectedOfferKey = item.get("id");
                    selectedOfferLabel= item.get("offer_name")+"/"+ item.get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listOffers.setVisibility(View.VISIBLE);

        if(pendingOpen) {
            listOffers.performClick();
        }
        pendingOpen=false;
    }

    public  void populateMtnOffers(ArrayList<HashMap<String,String>> offers,String isPrePayed)
    {
        seltype.setVisibility(View.VISIBLE);
        // The unfiltered rows are kept for filterPaidType before anything else happens.
        mtnOffers = offers;
        if(offers.size()>0 && lastArgs!=null && lastArgs[0].equals("0")) {
            cacheDb.saveStringRows("mtnoffers",offers);
            cacheDb.close();
        }
        // The inline offer area and the units grid are emptied and a new dialog is built, so the
        // radio group below goes into a fresh mtnOffersLayout.
        linoffers.removeAllViews();
        unitsGrid.removeAllViews();
        createOffersDialog();
        if (mtnOffersLayout != null) {
            mtnOffersLayout.removeAllViews();
        }
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(10, 10, 10, 10);
        radioGroup.setLayoutParams(layoutParams);

        // Each row becomes a hidden RadioButton plus a visible inflated card, and a row whose
        // parent_id is "0" becomes a plain heading instead. The hidden button carries the offer id
        // as both tag and view id, so the id has to parse as an int or parseInt throws.
        for (HashMap<String, String> unit : offers) {

            String id = unit.get("id");
            String name = unit.get("offer_name");
            String unitNumber = unit.get("parent_id");
            String price = unit.get("offer_price");
            price += " YER ";
            RadioButton radioButtonOffer = new RadioButton(this);
            String desc = name +"-"+ price;
            String mainId = id;
            radioButtonOffer.setTag(mainId);
            radioButtonOffer.setText(desc);
            radioButtonOffer.setId(Integer.parseInt(mainId));
            radioButtonOffer.setTextSize(16);
            radioButtonOffer.setPadding(5, 10, 5, 10);
            radioButtonOffer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            radioButtonOffer.setVisibility(View.GONE);

            View mviewInflater = getLayoutInflater().inflate(R.layout.item_spin_offer,null);
            TextView mTitle = (TextView) mviewInflater.findViewById(R.id.title);
            TextView mPrice = (TextView) mviewInflater.findViewById(R.id.price);
            TextView type = (TextView) mviewInflater.findViewById(R.id.type);

            // The payment-type words are removed from the title and shown in the type field.
            // isPrePayed "1" hides the prepaid cards, "0" hides the postpaid cards, and "" shows
            // every card.
            mTitle.setText(name.replace("دفع مسبق", "").replace("فوتره","").replace("فوترة",""));
            mPrice.setText(price);
            if (name.contains("دفع مسبق")) {
                type.setText("دفع مسبق");
                if(isPrePayed.equals("1")) {
                    mviewInflater.setVisibility(View.GONE);
                }
            } else if (name.contains("فوترة") || name.contains("فوتره")) {
                type.setText("فوترة");
                if(isPrePayed.equals("0")) {
                    mviewInflater.setVisibility(View.GONE);
                }
            } else {
                type.setVisibility(View.GONE);
            }
            // The "cmvs" tag marks cards so a click can reset all of them to white before
            // highlighting one.
            mviewInflater.setTag("cmvs");
            mviewInflater.setContentDescription("cmvs_"+id);
            final RadioButton radio = radioButtonOffer;
            final View v = mviewInflater;
            // A heading row adds only its text; the card and hidden button built for it are not
            // attached.
            if(unitNumber.equals("0")) {
                TextView newTextView = new TextView(SadadActivity.this);
                newTextView.setText(name);
                newTextView.setTextColor(getResources().getColor(R.color.black));
                newTextView.setPadding(5, 10, 5, 10);
                newTextView.setTextSize(18);
                newTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                radioGroup.addView(newTextView);
            }else{
                radioGroup.addView(radioButtonOffer);
                radioGroup.addView(mviewInflater);
            }

            // Checking the hidden button first fires onCheckedChanged, which records the selection
            // and cancels the dialog. The card is then detached from the radio group before it is
            // added to linmtnoffer, because Android does not let a view that still has a parent be
            // added to another group.
            mviewInflater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radio.setChecked(true);
                    for (View vv : AppHelper.flattenViews(radioGroup)) {
                        if (vv.getTag() != null && vv.getTag().equals("cmvs")) {
                            vv.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                    view.setBackgroundColor(Color.parseColor("#c5f9f5"));
                    if (v.getParent() != null) {
                        ((ViewGroup)v.getParent()).removeView(v);
                    }

                    // keep only the text views of the selected-offer area, then show the chosen offer there
                    for (View vv : AppHelper.flattenViews(linmtnoffer)) {
                        if (!(vv instanceof TextView)) {
                            linmtnoffer.removeView(vv);
                        }
                    }
                    linmtnoffer.addView(v);
                }
            });
        } // end foreach

        mtnOffersLayout.addView(radioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // The view id was set to the offer id, so findViewById finds the checked button;
                // its tag is the id, and its text "name-price YER " becomes the label that
                // sendRequest splits on "-".
                RadioButton checkedButton=(RadioButton) mtnOffersLayout.findViewById(i);
                String offerId = checkedButton.getTag().toString();
                selectedOfferKey=offerId;
                selectedOfferLabel = checkedButton.getText().toString();
                mtnoffer.cancel();
            }
        });

        if(pendingOpen) {
            linmtnoffer.performClick();
        }
        pendingOpen=false;

    }

    //  <editor-fold desc="Dialog">
    public void showOffersDialog()
    {
        // mtnoffer stays null until the first mtn offer list has been populated.
        if(mtnoffer==null) {
            return;
        }
        mtnoffer.show();
    }

    public void createOffersDialog()
    {
        // A new dialog and container are inflated on every call; the previous dialog is dropped.
        View viewDialog = getLayoutInflater().inflate(R.layout.layout_mtn,null);
        dialogBuilder = new AlertDialog.Builder(this);
        mtnOffersLayout = (LinearLayout) viewDialog.findViewById(R.id.linoffers);
        dialogBuilder.setView(viewDialog);
        mtnoffer = dialogBuilder.create();
    }
    //  </editor-fold>

    //  <editor-fold desc="act send post request">
    public void sendPostRequest(String action,String iscateg)
    {
        // Amount and number are read when the request is sent, not when the popup was shown.
        String amount = amountEdit.getText().toString();
        String number = phoneEdit.getText().toString();
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        this.lastAction=action;
        options.put("action",action);
        options.put("mobile",number);
        options.put("amount",amount);
        // numtype is the category passed by the caller, "5" for adsl and "4" for line. Query and
        // bill both go to the same route under purpose "post" and are told apart by the action
        // field.
        options.put("numtype",iscateg);
        disableActionButton();
        String[] par = AppHelper.pairToArray("apostadsl","POST");
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,"post");
        runner.listener=this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
    }
    //  </editor-fold>

    public void updateFieldVisibility()
    {
        // The hint is reset first so leaving saba or sbay, which use a units hint, restores the
        // amount hint. The first matching provider wins: for example "why" shows only the "fore"
        // kind and "adenet" only "offer".
        amountEdit.setHint("المبلغ");

        if(serviceType.contains("yem")) {
            showTagsOnly(secondLayout, new String[]{"rasid","fore", "offer", "gomla" });
            queryButton.setVisibility(View.VISIBLE);
        }else if(serviceType.contains("mtn")) {
            showTagsOnly(secondLayout, new String[]{"fore", "offer", "gomla" });
        }else
        if(serviceType.contains("saba")) {
            showTagsOnly(secondLayout, new String[]{"rasid","fore", "offer", "gomla" });
            queryButton.setVisibility(View.GONE);
            amountEdit.setHint("عدد الوحدات");
        }else if(serviceType.contains("sbay")) {
            showTagsOnly(secondLayout, new String[]{"rasid","fore", "offer", "gomla" });
            queryButton.setVisibility(View.GONE);
            amountEdit.setHint("عدد الوحدات");
        }

        else if(serviceType.contains("why")) {
            showTagsOnly(secondLayout, new String[]{"fore" });
        }else if(serviceType.contains("adenet")) {
            showTagsOnly(secondLayout, new String[]{"offer" });
        }else if(serviceType.contains("line")) {
            showTagsOnly(secondLayout, new String[]{"rasid" });
            queryButton.setVisibility(View.VISIBLE);
        }else if(serviceType.contains("adsl")) {
            showTagsOnly(secondLayout, new String[]{"rasid" });
            queryButton.setVisibility(View.VISIBLE);
        }


    } //end of refresh



    public  TextView createOptionView(String text,String optionId)
    {
        TextView opt = new TextView(this);
        // Labels arrive as "number-price" and are shown on two lines; a label without "-" stays as
        // it is.
        String[] entry = text.split("-");
        if(entry.length>=2) {
            text = entry[0]+"\n"+entry[1];
        }
        opt.setText(text);
        opt.setPadding(20, 20, 20, 20);
        opt.setTextSize(18);
        opt.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        opt.setTextColor(ContextCompat.getColor(this, R.color.black));
        // The tag is "id_text" with the two-line text; selectOption takes the id before the first
        // "_", and the voice handlers compare spoken digits with that same id part. A "_selected"
        // suffix marks the chosen option.
        opt.setTag(optionId+"_"+text);
        opt.setGravity(Gravity.AXIS_PULL_AFTER);
        opt.setGravity(Gravity.CENTER);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.white));
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
        opt.setBackgroundDrawable(gradientDrawable);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int margin = 4 ;
        params.setMargins(margin, margin, margin, margin);
        opt.setLayoutParams(params);
        // Half the screen width is the base: at or above 310 it is capped at 310, otherwise 30 is
        // taken off. A 1080-pixel screen gives 540, capped to 310, and since 1080 ≥ 930 the grid
        // gets 3 columns; a 480-pixel screen gives 240 − 30 = 210 and, as 480 < 630, 2 columns.
        int[] dimensions = AppHelper.getScreenSize(this);
        float standardItemWidth = dimensions[0]/2;
        standardItemWidth = (standardItemWidth >=310)?310:standardItemWidth-30;
        int standardWidth = (int) standardItemWidth;
        opt.setMinWidth(standardWidth);
        if(dimensions[0] >= standardItemWidth*3) {
            unitsGrid.setColumnCount(3);
        }else{
            unitsGrid.setColumnCount(2);
        }

        final String label = text;
        opt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on the selected option clears it, because selectOption appended
                // "_selected" to its tag.
                String tag = opt.getTag().toString();
                if (tag.contains("selected")) {
                    clearSelection(opt);
                } else {
                    selectOption(opt);
                    // For adsl the amount is the second label line with "YER" removed, so
                    // "500\n520YER" puts "520" into the amount field and stops there.
                    if(serviceType.contains("adsl")) {
                        String[] entry = label.split("\n");
                        if(entry.length >= 1) {
                            String newAmount = entry[1].replace("YER","");
                            amountEdit.setText(newAmount);
                            return;
                        }
                    }
                    // For yem offers the price comes from offersList by this option's id, plus 120
                    // when the solfa box is checked.
                    if(serviceType.contains("yem") && offerTier.contains("offer")) {
                        solfaCheckBox.setVisibility(View.VISIBLE);
                        String amount = lookupOfferField(offersList,optionId,"baga_price");
                        selectedPrice = Double.parseDouble(amount);
                        if (solfaCheckBox.isChecked()) {
                            selectedPrice += 120;
                        }

                        amountEdit.setText(String.valueOf(selectedPrice));
                    }
                }

            }
        });

        return opt;
    }

    public void billBalance(View view)
    {
        String to = "";
        String message="";
        String amount="",type="";

        // Kept so the request can grey this button and onResponse can restore it.
        lastButton=(Button)view;
        hidekeyboard(view);
        // For saba and sbay balance work a type must be chosen; type "1" goes to billSaba or
        // billSbaY and any other type continues below.
        if(serviceType.contains("saba") && offerTier.contains("rasid")) {
            RadioButton selectedType =  (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
            if(selectedType==null) {
                AppHelper.showInfoDialog(this,"","من فضلك اختر النوع");
                return;
            }
            type = selectedType.getTag().toString();
            if(type.equals("1")) {
                billSaba(view);
                return;
            }

        }
        if(serviceType.contains("sbay") && offerTier.contains("rasid")) {
            RadioButton selectedType =  (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
            if(selectedType==null) {
                AppHelper.showInfoDialog(this,"","من فضلك اختر النوع");
                return;
            }
            type = selectedType.getTag().toString();
            if(type.equals("1")) {
                billSbaY(view);
                return;
            }
        }

        // gomla transfers for any provider: the quantity must be filled in and the number must
        // have 8 or 9 characters; after confirmation the quantity goes to android/addEditOp as
        // anothersum together with the number and the service and kind tags.
        if(offerTier.contains("gomla")) {
            to = phoneEdit.getText().toString();
            amount = amountEdit.getText().toString();
            String dialogTitle="";
            String act="";
            String message2="";
            if(serviceType.contains("yem")) {
                dialogTitle = "جملة يمن موبايل";
                act="yemgomla";
            }else
                if(serviceType.contains("saba")) {
                    dialogTitle = "جملة سبأفون";
                    act="sabagomla";
                }else
                    if(serviceType.contains("saba")) {
                        dialogTitle = "جملة سبأفون جنوب";
                        act="sabagomla";
                    }else
                        if(serviceType.contains("mtn")) {
                            dialogTitle = "جملة MTN";
                            act="mtngomla";
                        }

            if(amount.isEmpty()) {
                message = "من فضلك اكتب الكمية !";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
            if (to.length() != 9 && to.length() != 8) {
                message = "رقم التلفون غير صحيح";
                AppHelper.showInfoDialog(this,dialogTitle,message);
                return;
            }

            message = "سيتم تحويل للرقم:" + to + ". كمية: " + amount+"\n"+contactNameView.getText().toString()+"\nهل توافق؟";
            message2 = amount+" كمية ";
            final String finalTo = to;
            String finalAmount = amount;
            String finalAct = act;
            AppHelper.showBillPopup(this,finalAct,dialogTitle,message2,""+finalAmount, finalTo +" | "+contactNameView.getText().toString()
                    , new Callable() {
                @Override
                public Object call() {
                    txtResponsebaga.setText("جاري التنفيذ...");
                    // confirmButton is taken from the clicked view only once the popup is
                    // confirmed, so cancelling leaves it unchanged.
                    confirmButton=(Button)view;
                    confirmButton.setEnabled(false);
                    LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

                    options.put("anothersum",finalAmount);
                    options.put("tel",finalTo);
                    options.put("metag",serviceType);
                    options.put("secmetag",offerTier);
                    disableActionButton();
                    String[] par = AppHelper.pairToArray("android/addEditOp","POST");
                    ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"addeditop");
                    runner.listener=SadadActivity.this;
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                    return null;
                }
            });
            return;
        }


        // yem balance payments need exactly 9 parseable characters and an amount that parses and
        // is not the text "0"; the saved contact name, or contactInfo when there is none, is shown
        // in the popup.
        if(serviceType.contains("yem")) {
            to = phoneEdit.getText().toString();
            amount = amountEdit.getText().toString();
            if(to.equals("") || !AppHelper.isParsableDouble(to) || to.length()!=9) {
                txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
                return;
            }
            if(!AppHelper.isParsableDouble(amount) || amount.equals("0")) {
                txtResponsebaga.setText("المبلغ غير صحيح");
                return;
            }
            String savedName = AppHelper.getContactName(to,this);
            savedName = (savedName.isEmpty() && !contactInfo.isEmpty())?contactInfo:savedName;

            message = "سيتم تسديد الرقم:" + to + ". بمبلغ: " + amount+"\n"+savedName+"\nهل توافق؟";
            final String finalAmount = amount;
            final String finalTo = to;
            AppHelper.showBillPopup(this,"yem", "رصيد يمن موبايل",
                    "تسديد رصيد يمن موبايل", amount, to + " | " + savedName
                    , new Callable() {
                @Override
                public Object call() {
                    txtResponsebaga.setText("جاري التحميل...");
                    balanceButton = (Button) view;
                    balanceButton.setEnabled(false);
                    LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                    options.put("mobile", finalTo);
                    options.put("amount", finalAmount);
                    // isyoug is "1" when the checkbox is ticked and "" otherwise.
                    options.put("isyoug",(chkbxyoug.isChecked())?"1":"");
                    disableActionButton();
                    String[] par = AppHelper.pairToArray("mobilebillbalance", "POST");
                    ApiRequestTask runner = new ApiRequestTask(SadadActivity.this, options, null, null, "billbalance");
                    runner.listener = SadadActivity.this;
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, par);
                    return null;
                }
            });
            return;
        }//end yem
        // <editor-fold desc="line & adsl">
        else if(serviceType.contains("line") || serviceType.contains("adsl")) {
            amount = amountEdit.getText().toString();
            to = phoneEdit.getText().toString();

            if(amount.isEmpty()) {
                message="من فضلك اكتب المبلغ !";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
            if(!AppHelper.isParsableDouble(amount)) {
                message = "المبلغ غير صحيح!";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }

            if(!to.isEmpty()) {
                String title="",iscateg="";

                if(serviceType.contains("adsl")) {
                    title = "تسديد الانترنت الارضي ADSL";
                    iscateg="5";
                }
                else if(serviceType.contains("line")) {
                    title = "تسديد الهاتف الثابت";
                    iscateg="4";
                }

                final String finalTitle = title;
                final String finalAmount = amount;
                final String finalTo = to;final String finalIscateg = iscateg;
                AppHelper.showBillPopup(this,serviceType,finalTitle,finalTitle,finalAmount, finalTo +" | "+this.contactName
                        , new Callable() {
                    @Override
                    public Object call() {
                        txtResponsebaga.setText("جاري التنفيذ...");
                        disableActionButton();
                        sendPostRequest("bill",finalIscateg);
                        return null;
                    }
                });

            }else{
                message="اكتب رقم الهاتف من فضلك!";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
        }
        // </editor-fold>

        else if(serviceType.contains("saba")) {
            to = phoneEdit.getText().toString();
            amount = amountEdit.getText().toString();
            String title = serviceNameView.getText().toString();
            String message2="";
            if(amount.isEmpty()) {
                message = "من فضلك اكتب عدد الوحدات !";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
            if (to.length() != 9 && to.length() != 8) {
                message = "رقم التلفون غير صحيح";
                AppHelper.showInfoDialog(this,title,message);
                return;
            }

            message = "سيتم تحويل للرقم:" + to + ". وحدات: " + amount+"\n"+contactNameView.getText().toString()+"\nهل توافق؟";
            message2 = amount+" وحدة ";
            final String finalTo = to;
            String finalAmount = amount;
            AppHelper.showBillPopup(this,"sabagomla",title,message2,""+finalAmount, finalTo +" | "+contactNameView.getText().toString()
                    , new Callable() {
                @Override
                public Object call() {
                    txtResponsebaga.setText("جاري التنفيذ...");
                    confirmButton=(Button)view;
                    confirmButton.setEnabled(false);
                    LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                    options.put("anothersum",finalAmount);
                    options.put("tel",finalTo);
                    options.put("metag",serviceType);
                    options.put("secmetag",offerTier);
                    disableActionButton();
                    String[] par = AppHelper.pairToArray("android/addEditOp","POST");
                    ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"addeditop");
                    runner.listener=SadadActivity.this;
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                    return null;
                }
            });
        }

        else if(serviceType.contains("sbay")) {
            to = phoneEdit.getText().toString();
            amount = amountEdit.getText().toString();
            String message2="";
            String dialogTitle = "سبأفون جنوب";
            if(amount.isEmpty()) {
                message = "من فضلك اكتب عدد الوحدات !";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
            if (to.length() != 9 && to.length() != 8) {
                message = "رقم التلفون غير صحيح";
                AppHelper.showInfoDialog(this,dialogTitle,message);
                return;
            }

            message = "سيتم تحويل للرقم:" + to + ". وحدات: " + amount+"\n"+contactNameView.getText().toString()+"\nهل توافق؟";
            message2 = amount+" وحدة ";
            final String finalTo = to;
            String finalAmount = amount;
            AppHelper.showBillPopup(this,"sbaygomla",dialogTitle,message2,""+finalAmount, finalTo +" | "+contactNameView.getText().toString()
                    , new Callable() {
                @Override
                public Object call() {
                    txtResponsebaga.setText("جاري التنفيذ...");
                    confirmButton=(Button)view;
                    confirmButton.setEnabled(false);
                    LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                    options.put("anothersum",finalAmount);
                    options.put("tel",finalTo);
                    options.put("metag",serviceType);
                    options.put("secmetag",offerTier);
                    disableActionButton();
                    String[] par = AppHelper.pairToArray("android/addEditOp","POST");
                    ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"addeditop");
                    runner.listener=SadadActivity.this;
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                    return null;
                }
            });
        }

        else if(serviceType.contains("mtn")) {
            to = phoneEdit.getText().toString();
            amount = amountEdit.getText().toString();
            String dialogTitle="رصيد MTN";
            String message2="";

            if(amount.isEmpty()) {
                message = "من فضلك اكتب الكمية !";
                AppHelper.showInfoDialog(this,"خطأ",message);
                return;
            }
            if (to.length() != 9 && to.length() != 8) {
                message = "رقم التلفون غير صحيح";
                AppHelper.showInfoDialog(this,dialogTitle,message);
                return;
            }

            message2 = amount+" كمية ";
            final String finalTo = to;
            String finalAmount = amount;
            AppHelper.showBillPopup(this,"mtngomla",dialogTitle,message2,""+finalAmount, finalTo +" | "+contactNameView.getText().toString()
                    , new Callable() {
                @Override
                public Object call() {
                    txtResponsebaga.setText("جاري التنفيذ...");
                    confirmButton=(Button)view;
                    confirmButton.setEnabled(false);
                    LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                    options.put("anothersum",finalAmount);
                    options.put("tel",finalTo);
                    options.put("metag",serviceType);
                    options.put("secmetag",offerTier);
                    disableActionButton();
                    String[] par = AppHelper.pairToArray("android/addEditOp","POST");
                    ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"addeditop");
                    runner.listener=SadadActivity.this;
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                    return null;
                }
            });
        }

    }

    public void querySaba(View view)
    {
        String to = phoneEdit.getText().toString();
        String message="";
        if(to.isEmpty()) {
            message="اكتب رقم الهاتف من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
    }

    public void querySbaY(View view)
    {
        String to = phoneEdit.getText().toString();
        String message="";
        if(to.isEmpty()) {
            message="اكتب رقم الهاتف من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
    }

    public void query(View view)
    {
        // For yem the query panels are made visible after queryMobileBalance returns, whether or
        // not it accepted the number.
        Button button = lastButton = (Button) view;
        hidekeyboard(view);
        if(serviceType.contains("yem")) {
            queryMobileBalance(view);
            linyem.setVisibility(View.VISIBLE);
            linpaid.setVisibility(View.VISIBLE);
            listOffers.setVisibility(View.VISIBLE);
        }
        else if(!serviceType.contains("line") && !serviceType.contains("adsl")) {
            if(serviceType.contains("saba")) {
                RadioButton selectedType = (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
                if(selectedType==null) {
                    AppHelper.showInfoDialog(this,"","من فضلك اختر النوع.");
                    return;
                }
                if(selectedType.getTag().toString().equals("1")) {
                    querySaba(null);
                    return;
                }
            } else if(serviceType.contains("sbay")) {
                RadioButton selectedType = (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
                if(selectedType==null) {
                    AppHelper.showInfoDialog(this,"","من فضلك اختر النوع.");
                    return;
                }
                if(selectedType.getTag().toString().equals("1")) {
                    querySbaY(null);
                    return;
                }
            }
            AppHelper.showInfoDialog(this,"","لا يتوفر الاستعلام في هذه الخدمة!");
        }
        else {
            if(phoneEdit.getText().toString().isEmpty()) {
                AppHelper.showInfoDialog(this,"خطأ","اكتب رقم الهاتف من فضلك!");
            } else {
                String iscateg = "";
                if(serviceType.contains("adsl")) {
                    iscateg = "5";
                } else if(serviceType.contains("line")) {
                    iscateg = "4";
                }
                queryButton = button;
                queryButton.setEnabled(false);
                txtResponsebaga.setText("جاري التنفيذ...");
                sendPostRequest("query",iscateg);
            }
            hidekeyboard(view);
        }
    }

    public void bill(View view)
    {
        // adsl bills a typed amount through billBalance; the other providers submit the chosen
        // unit or offer through sendRequest.
        if(serviceType.contains("adsl")) {
            billBalance(view);
            return;
        }
        sendRequest(view);
    }

    public void sendRequest(View view)
    {
        lastButton=(Button)view;
        String number = phoneEdit.getText().toString();
        // main is the id before any "_"; both it and selectedOfferKey must be all digits.
        String main = selectedOfferKey.split("_")[0];
        String servTitle = serviceNameView.getText().toString();
        String message;

        if(number.length()!=9 && number.length()!=8) {
            message = "رقم التلفون غير صحيح";
        }
        else if(!selectedOfferKey.equals("") && !main.equals("")) {
            if(AppHelper.isDigitsOnly(selectedOfferKey) && AppHelper.isDigitsOnly(main)) {
                String lineSep="\n";
                String selectedOfferSimpleLabel=selectedOfferLabel;
                // The separator matches how the label was built: "\n" for fore grid options, "-"
                // for mtn offers, "/" for saba, sbay and adenet offers. The fore label also loses
                // its "id_" prefix for display, so "12_500\n520YER" shows "500\n520YER" and yields
                // the amount "520YER".
                if(offerTier.contains("fore")) {
                    lineSep = "\n";
                    selectedOfferSimpleLabel=selectedOfferLabel.split("_")[1];
                }else if (offerTier.contains("offer") && serviceType.contains("mtn")) {
                    lineSep = "-";
                } else {
                    if (serviceType.contains("saba")) {
                        lineSep = "/";
                    }
                    if (serviceType.contains("sbay")) {
                        lineSep = "/";
                    }
                    if (serviceType.contains("adenet")) {
                        lineSep = "/";
                    }
                }
                String title = offerTier.contains("offer")?"باقات "+servTitle:servTitle;

                String savedName = AppHelper.getContactName(number,this);
                savedName = (savedName.isEmpty() && !contactInfo.isEmpty())?contactInfo:savedName;

                String[] entry=selectedOfferLabel.split(lineSep);
                final String amount2 = entry[entry.length - 1];
                String message2 = "سيتم تسديد الرقم:" + number + ". بمبلغ: " + amount2+"\n"+contactNameView.getText().toString()+"\nهل توافق؟";

                AppHelper.showBillPopup(this,providerKey(serviceType),title,selectedOfferSimpleLabel,amount2, number +" | "+savedName
                        , new Callable() {
                        @Override
                        public Object call() {
                            txtResponsebaga.setText("جاري التنفيذ...");
                            confirmButton=(Button)view;
                            confirmButton.setEnabled(false);
                            LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                            // The unit id is sent both as unit_id and under the column name of the
                            // last list request, such as "mtnunit".
                            options.put("unit_id", main);
                            options.put(columnName, main);
                            options.put("mobileno",number);
                            options.put("metag",serviceType);
                            options.put("secmetag",offerTier);
                            options.put("isyoug",(chkbxyoug.isChecked())?"1":"");
                            disableActionButton();
                            // Sent to the "submit" route but reported under purpose "addeditop",
                            // which clears the amount on success.
                            String[] par = AppHelper.pairToArray("submit","POST");
                            ApiRequestTask runner = new ApiRequestTask(SadadActivity.this, options, null, null, "addeditop");
                            runner.listener = SadadActivity.this;
                            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, par);
                            return null;
                        }
                    });
                return;
            }
            // Reached when the key or its id part contains characters other than digits.
            message = "رقم الفئة غير صحيح!";
        }
        else {
            message = "من فضلك اختر الفئة";
        }
        AppHelper.showInfoDialog(this, servTitle, message);
    } //end send request

    public void paidOffer(View view)
    {
        lastButton=(Button)view;
        String number = phoneEdit.getText().toString();
        String message="";
        String amount = amountEdit.getText().toString();
        // baga_key of the chosen offer, or "0" when it is not found; the check below rejects "0"
        // as well as "".
        String offerKey =lookupOfferField(offersList,selectedOfferKey,"baga_key");

        if(number.equals("") || !AppHelper.isParsableDouble(number) || number.length()!=9) {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if(offerKey.equals("0") || offerKey.equals("")) {
            txtResponsebaga.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        String offerName =lookupOfferField(offersList,selectedOfferKey,"baga_arname");
        String savedName = AppHelper.getContactName(number,this);
        savedName = (savedName.isEmpty() && !contactInfo.isEmpty())?contactInfo:savedName;
        message = "سيتم تسديد الرقم:" + number + ". بمبلغ: " + amount+"\n"+savedName+"\nهل توافق؟";
        final String finalAmount = amount;
        final String finalTo = number;
        // The amount sent is whatever amountEdit holds, which may already include the 120 added
        // for a ticked solfa box.
        AppHelper.showBillPopup(this,"yem", "باقات يمن موبايل", offerName,
                finalAmount, finalTo + " | " + savedName
                , new Callable() {
            @Override
            public Object call() {
                paidOfferButton = (Button) view;
                paidOfferButton.setEnabled(false);
                txtResponsebaga.setText("جاري التنفيذ...");
                LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                options.put("mobile", finalTo);
                options.put("amount", finalAmount);
                options.put("offer_key", offerKey);
                options.put("isyoug", (chkbxyoug.isChecked()) ? "1" : "");
                disableActionButton();
                String[] par = AppHelper.pairToArray("billwactive", "POST");
                ApiRequestTask runner = new ApiRequestTask(SadadActivity.this, options, null, null, "paidoffer");
                runner.listener = SadadActivity.this;
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, par);
                return null;
            }
        });

    }

    public void activeOffer(View view)
    {
        lastButton=(Button)view;
        // Activates the chosen offer by its baga_key through performOfferAction with action "New".
        performOfferAction("New", lookupOfferField(offersList,selectedOfferKey,"baga_key"), view);
    }


    public void filterPaidType(View view)
    {

        // saba balance work has no payment-type filter. A view tag of "0" or "1" is passed on:
        // saba offers get a new adapter with that filter over offersList, and mtn offers are
        // rebuilt from mtnOffers with that value.
        if(serviceType.contains("saba") && offerTier.contains("rasid")) {
            return;
        }
        if(view.getTag().toString().equals("0")) {
            if(serviceType.contains("saba")) {
                OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offersList,"sabaoffer","0");listOffers.setAdapter(adapter);
            } else if(serviceType.contains("mtn")) {
                populateMtnOffers(mtnOffers,"0");
            }
        }
        else if(view.getTag().toString().equals("1")) {
            if(serviceType.contains("saba")) {
                OfferAdapter adapter = new OfferAdapter(SadadActivity.this,R.layout.item_spin_offer, offersList,"sabaoffer","1");listOffers.setAdapter(adapter);
            } else if(serviceType.contains("mtn")) {
                populateMtnOffers(mtnOffers,"1");
            }
        }
    }

    public String lookupOfferField(ArrayList<HashMap<String,String>> offers, String keyValue, String keyToFind)
    {
        // Returns "0" for a null or empty list or when no row matches; otherwise the first row
        // whose "id" equals keyValue decides, and the value may be null if that row lacks
        // keyToFind. The blank first row has no id and is skipped, so rows [{}, {id:"7",
        // baga_price:"900"}] with "7" and "baga_price" give "900".
        String keyFound="0";
        if(offers==null || offers.size()<=0) {
            return keyFound;
        }
        for (int i = 0; i< offers.size(); i++)
        {
            if(offers.get(i).get("id")!=null && offers.get(i).get("id").equals(keyValue)) {
                keyFound = offers.get(i).get(keyToFind);
                break;
            }

        } //end of for
        return  keyFound;
    }

    public boolean billSms(View view)
    {
        // The number is checked first; the order of the checks decides which dialog the user sees.
        String to = phoneEdit.getText().toString();
        if(to.equals("")) {
            AppHelper.showInfoDialog(this,"","من فضلك اكتب رقم الهاتف");
            return false;
        }

        String amount = amountEdit.getText().toString();
        // Balance payments need an amount that is not empty, not "0" and parseable.
        if(offerTier.contains("rasid") && (amount.equals("") || amount.equals("0") || !AppHelper.isParsableDouble(amount))) {
            AppHelper.showInfoDialog(this,"",serviceType.contains("saba")?"من فضلك اكتب عدد الوحدات ":
                    "من فضلك اكتب المبلغ ");
            return false;
        }

        if(offerTier.contains("fore") && selectedOfferKey.equals("")) {
            AppHelper.showInfoDialog(this,"","من فضلك اختر الفئة");
            return false;
        }

        // _key and _str both start as the id before the first "_" of the selected key.
        String _key = selectedOfferKey.split("_")[0];

        if(to.length()!=9 && to.length()!=8) {
            AppHelper.showInfoDialog(this,"","قم التلفون غير صحيح ");
            return false;
        }

        // The time in whole seconds, the stored login token and the number are hashed with md5,
        // and the same seconds string is sent beside the hash in the SMS.
        long nowTime = System.currentTimeMillis();
        String timeInSecondsStr = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(nowTime));
        final String myMd5 = AppHelper.md5Hex(timeInSecondsStr+prefStore.getLogin("token")+to);
        String smsPrefix = to.substring(0, 2);
        String _agent = "";
        // An empty amount becomes "0", which makes the charge amount come from the selected label
        // further down.
        if(amount.equals("")) {
            amount="0";
        }
        // "Y" when the solfa box is ticked, "N" otherwise.
        String _skiptest = (solfaCheckBox.isChecked())?"Y":"N";
        String _str = selectedOfferKey.split("_")[0];
        String kedta = to.substring(0, 1);


        // The agent letter comes from the first branch matching the two-digit prefix, the kind and
        // the provider: a number starting "73" with kind "offer" gets "T", and one starting "0"
        // with kind "rasid" and provider "line" gets "L". With no match it stays "".
        if(smsPrefix.equals("77") && offerTier.contains("fore"))
        {
            _agent="Y";
        }
        else if(smsPrefix.equals("71") && offerTier.contains("fore") && serviceType.contains("saba"))
        {
            _agent="S";
        }
        else if(smsPrefix.equals("71") && offerTier.contains("fore") && serviceType.contains("sbay"))
        {
            _agent="s";
        }
        else if(smsPrefix.equals("70") && offerTier.contains("fore"))
        {
            _agent="W";
        }
        else if(smsPrefix.equals("73") && offerTier.contains("fore"))
        {
            _agent="M";
        }
        else if(smsPrefix.equals("73") && offerTier.contains("offer"))
        {
            _agent="T";
        }
        else if(smsPrefix.equals("79") && offerTier.contains("offer"))
        {
            _agent="D";
        }
        else if(smsPrefix.equals("71") && offerTier.contains("offer") && serviceType.contains("saba"))
        {
            _agent="C";
        }
        else if(smsPrefix.equals("71") && offerTier.contains("offer") && serviceType.contains("sbay"))
        {
            _agent="c";
        }
        else if(smsPrefix.equals("77") && offerTier.contains("offer"))
        {
            _agent="O";
            _str = _key;
        }
        else if(smsPrefix.equals("77") && offerTier.contains("rasid"))
        {
            _agent="Y";
        }
        else if(offerTier.contains("rasid") && kedta.equals("0") && serviceType.contains("adsl"))
        {
            _agent="A";
        }
        else if(offerTier.contains("rasid") && kedta.equals("0") && serviceType.contains("line"))
        {
            _agent="L";
        }
        else if(offerTier.contains("rasid") && serviceType.contains("saba") && serviceType.contains("saba"))
        {
            _agent="H";
        }
        else if(offerTier.contains("rasid") && serviceType.contains("sbay"))
        {
            _agent="h";
        }
        else if(offerTier.contains("gomla"))
        {
            _agent="G";
        }

        // For saba and sbay balance work a type must be chosen, and type "1" replaces the letter
        // with "R" or "r".
        if(offerTier.contains("rasid") && serviceType.contains("saba")) {
            RadioButton selectedType =  (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
            if(selectedType==null) {
                AppHelper.showInfoDialog(this,"","اختر النوع من فضلك");
                return false;
            }
            if(selectedType.getTag().toString().equals("1")) {
                _agent = "R";
            }
        }
        if(offerTier.contains("rasid") && serviceType.contains("sbay")) {
            RadioButton selectedType =  (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
            if(selectedType==null) {
                AppHelper.showInfoDialog(this,"","اختر النوع من فضلك");
                return false;
            }
            if(selectedType.getTag().toString().equals("1")) {
                _agent = "r";
            }
        }

        // When no amount was typed, the amount is the last part of the label split on "\n" for
        // fore or "/" otherwise, so "12_500\n520YER" gives "520YER".
        String chargeAmount;
        if(amount.equals("0")) {
            String[] labelParts = selectedOfferLabel.split((offerTier.contains("fore"))?"\n":"/");
            chargeAmount = labelParts[labelParts.length-1];
        } else {
            chargeAmount = amount;
        }
        // For numbers starting "77" with offers, the offer's baga_price is used instead, with a
        // note about the 120 solfa amount appended when the box is ticked.
        if(smsPrefix.equals("77") && offerTier.contains("offer")) {
            chargeAmount=lookupOfferField(offersList,selectedOfferKey,"baga_price");
            if (_skiptest.equals("Y")){
                chargeAmount += " + 120 مبلغ سلفة . " ;
            }
        }

        String message = "سيتم تسديد مبلغ: "+chargeAmount+"  ريال من رصيدك! للرقم "+to+" هل توافق؟ ";
        if(_agent.equals("H") || _agent.equals("h"))
        {
            String unitsMessage = "سيتم تحويل وحدات: "+chargeAmount+"   للرقم "+to+" هل توافق؟ ";
        }

        String delims = "\n";
        String numType = "";
        // numType is the description line of the popup: the label without its "id_" prefix for
        // fore, a fixed word for balance, and for offers the yem baga_arname or the label itself.
        if(offerTier.contains("fore") || offerTier.contains("offer")) {
            numType = selectedOfferLabel;
            if(offerTier.contains("fore")) {
                delims = "\n";
                numType = selectedOfferLabel.split("_")[1];
            }
            else{
                if(serviceType.contains("saba")) {
                    delims = "/";
                }
                if(serviceType.contains("sbay")) {
                    delims = "/";
                }
                if(serviceType.contains("adenet")) {
                    delims = "/";
                }
            }
        }
        if(offerTier.contains("rasid")) {
            numType="رصيد";
        }
        else if(offerTier.contains("offer")) {
            numType = (serviceType.contains("yem"))?lookupOfferField(offersList,selectedOfferKey,"baga_arname"):selectedOfferLabel;
        }
        // The popup amount is the last part of the label, split on "-" for mtn offers and on
        // delims otherwise; balance and yem offers use chargeAmount instead.
        String labelSep = (offerTier.contains("offer") && serviceType.contains("mtn"))?"-":delims;
        String[] entry=selectedOfferLabel.split(labelSep);
        String amountToCharge = entry[entry.length-1];
        String servTitle = serviceNameView.getText().toString();
        if(offerTier.contains("rasid")) {
            amountToCharge = chargeAmount;
        }
        if(offerTier.contains("offer") && serviceType.contains("yem")) {
            amountToCharge = chargeAmount;
        }
        String gomlaKey = "";
        // gomla sets its own popup title and key and takes the amount straight from the amount
        // field.
        if(offerTier.contains("gomla")) {
            if(serviceType.contains("yem")) {
                servTitle = "جملة يمن موبايل";
                gomlaKey = "yemgomla";
            }else
            if(serviceType.contains("saba")) {
                servTitle = "جملة سبأفون";
                gomlaKey = "sabagomla";
            }else
            if(!serviceType.contains("sbay")) {
                if(serviceType.contains("mtn")) {
                    servTitle = "جملة MTN";
                    gomlaKey = "mtngomla";
                }
            }
            else {
                servTitle = "جملة سبأفون جنوب";
                gomlaKey = "sabagomla";
            }
            amountToCharge = amountEdit.getText().toString();
        }

        // Letters H, h, R, r and G describe the line as chargeAmount followed by a unit word.
        if(_agent.equals("H") || _agent.equals("h"))
        {
            numType=chargeAmount+"وحدة";
        }
        if(_agent.equals("R") || _agent.equals("r"))
        {
            numType=chargeAmount+" مبلغ الفاتورة ";
        }
        if(_agent.equals("G"))
        {
            numType=chargeAmount+" كمية ";
        }

        String savedName = AppHelper.getContactName(to,this);
        savedName = (savedName.isEmpty() && !contactInfo.isEmpty())?contactInfo:savedName;
        // The popup key is the gomla key when one was set, otherwise providerKey of the service.
        String serviceKey = (gomlaKey.equals(""))?providerKey(serviceType):gomlaKey;
        String serviceTitle = (offerTier.contains("offer"))?"باقات "+servTitle:servTitle;

        final String smsAmount = amount;
        final String smsKey = _str;
        final String smsAgent = _agent;
        AppHelper.showBillPopup(this,serviceKey,serviceTitle, numType, amountToCharge,to +" | "+savedName, new Callable() {
            @Override
            public Object call() {
                // The SMS is "##@hash@seconds@number@amount@key@agent@Y/N" with '@' between
                // fields; an unticked box, amount "0", key "12" and agent "Y" end it with
                // "@0@12@Y@N".
                String message = "##@"+myMd5+"@"+timeInSecondsStr+"@"+to+"@"+smsAmount+"@"+smsKey+"@"+smsAgent+"@"+_skiptest;
                SmsSender smsSender = new SmsSender();
                Toast.makeText(SadadActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                smsSender.sendSms(SadadActivity.this,message);
                return null;
            }
        });

        // Returns false on every path, including after the popup is shown.
        return  false;
    }

    public void btnfclick(View view)
    {
        TextView filterView = (TextView) view;
        // A second tap on the selected provider clears it and lets the phone field pick providers
        // by prefix again.
        if(view.getTag().toString().contains("selected")) {
            resetFilter(filterView);
            ignoreInput = false;
        } else {
            onFilterSelected(filterView);
            String to = phoneEdit.getText().toString();
            if(to.length() >= 2) {
                // Each && pair below binds before the ||s, so a prefix is tested only against its
                // own provider: "73" is cleared unless serviceType contains "mtn", and a leading
                // "0" unless it contains "adsl" or "line".
                String smsPrefix = to.substring(0, 2);
                String kedta = to.substring(0, 1);
                // clear a number that does not belong to the chosen provider
                if(smsPrefix.equals("77") && !serviceType.contains("yem") || smsPrefix.equals("73") && !serviceType.contains("mtn")
                        || smsPrefix.equals("71") && !serviceType.contains("saba") && !serviceType.contains("sbay")
                        || smsPrefix.equals("70") && !serviceType.contains("why") || smsPrefix.equals("79") && !serviceType.contains("adenet")
                        || kedta.equals("0") && !serviceType.contains("adsl") && !serviceType.contains("line")) {
                    phoneEdit.setText("");
                }
            }
            ignoreInput = true;
        }
        // Buttons are repainted in the theme colour that onFilterSelected or resetFilter left in
        // place.
        refreshButtonColors();
    }

    public void btnfclick1(View view)
    {
        // Kind buttons in secondLayout: every panel is hidden first, and offerTier takes the raw
        // tag, which may still end in "_selected".
        hideAllControls();
        String tag = view.getTag().toString();
        offerTier = tag;
        TextView typeView = (TextView) view;
        seltype.clearCheck();
        // Tapping the selected kind resets it, and resetUnitView clears offerTier because the
        // parent id passed is "lintype".
        if(tag.contains("selected")) {
            resetUnitView(typeView, "lintype");
        } else {
            amountEdit.setText("");
            selectFilter(typeView);
            // fore loads the provider's unit grid; rasid hides the grid and, for saba and sbay,
            // shows the type choice; offer loads the provider's offers and for yem clicks query so
            // the balance-and-offers reply arrives; gomla hides the grid and the query button.
            if(tag.contains("fore")) {
                showFastUnits();
                btnbillf.setVisibility(View.VISIBLE);
            } else if(tag.contains("rasid")) {
                amountEdit.setHint("المبلغ");
                if(serviceType.contains("adsl")) {
                    showFastUnits();
                    btnbillf.setVisibility(View.VISIBLE);
                    queryButton.setVisibility(View.VISIBLE);
                }
                if(serviceType.contains("saba")) {
                    amountEdit.setHint("عدد الوحدات");
                }
                if(serviceType.contains("sbay")) {
                    amountEdit.setHint("عدد الوحدات");
                }
                hideUnits();
                if(serviceType.contains("saba") || serviceType.contains("sbay")) {
                    queryButton.setVisibility(View.VISIBLE);
                    seltypesaba.setVisibility(View.VISIBLE);
                }
            } else if(tag.contains("offer")) {
                amountEdit.setHint("المبلغ");
                showOffers();
                if(!serviceType.contains("yem")) {
                    btnbillf.setVisibility(View.VISIBLE);
                }
                if(serviceType.contains("yem")) {
                    queryButton.setVisibility(View.VISIBLE);
                    queryButton.performClick();
                }
                if(serviceType.contains("mtn")) {
                    linmtnoffer.setVisibility(View.VISIBLE);
                }
            } else if(tag.contains("gomla")) {
                hideUnits();
                amountEdit.setHint("الكمية");
                queryButton.setVisibility(View.GONE);
            }
            // The SMS button appears for every kind once one is selected.
            btnbillsms.setVisibility(View.VISIBLE);
        }
        // The isyoug checkbox follows the general preference after each kind press.
        if(prefStore.getGeneral("isyoug").equals("1")) {
            chkbxyoug.setVisibility(View.VISIBLE);
        } else {
            chkbxyoug.setVisibility(View.GONE);
        }
        hidekeyboard(view);
    }

    public void showOffers()
    {
        // Starts the provider's offer display: yem shows its panels without any request here, mtn,
        // saba and sbay request their offer lists, and adenet requests its units, which arrive as
        // offers.
        hideAllControls();
        unitsGrid.removeAllViews();
        if(serviceType.contains("yem")) {
            showYemOffers();
            linyem.setVisibility(View.VISIBLE);
            linpaid.setVisibility(View.VISIBLE);
            listOffers.setVisibility(View.VISIBLE);
            infoprcnt.setVisibility(View.VISIBLE);
        } else if(serviceType.contains("mtn")) {
            loadMtnOffers();
            linoffers.setVisibility(View.VISIBLE);
        } else if(serviceType.contains("saba")) {
            loadSabaOffers();
        } else if(serviceType.contains("sbay")) {
            loadSbayOffers();
        } else if(serviceType.contains("adenet")) {
            loadAdenetUnits();
        }
        unitsScroll.setVisibility(View.VISIBLE);
    }

    public void showFastUnits()
    {
        // Requests the unit grid for yem, mtn, why, saba or sbay, then shows the grid and hides
        // the paid-offer panel and tax note.
        if(serviceType.contains("yem")) {
            loadYemUnits();
        } else if(serviceType.contains("mtn")) {
            loadMtnUnits();
        } else if(serviceType.contains("why")) {
            loadYidUnits();
        } else if(serviceType.contains("saba")) {
            loadSabaUnits();
        } else if(serviceType.contains("sbay")) {
            loadSbayUnits();
        } else {
            serviceType.contains("adsl");
        }
        unitsScroll.setVisibility(View.VISIBLE);
        linpaid.setVisibility(View.GONE);
        infoprcnt.setVisibility(View.GONE);
    }


    //  <editor-fold desc="onActivityResult">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            // Contact picker result from selectContactNumber. The first row's number and display
            // name are read, and the name fills contactName and contactNameView.
            if (requestCode == 100 ) {

                Cursor c = managedQuery(data.getData(), null, null, null, null);
                c.moveToFirst();

                String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Punctuation, spaces and the country prefixes "+967" and "00967" are removed
                // before all other non-digits are dropped; in the other order the "+" would go
                // first and "967" would remain. For example "+967 (12) 345-678" becomes
                // "12345678".
                number = number.replace("-", "").replace(")","").replace("(","")
                        .replace("+967","")
                        .replace("00967","")
                        .replace(" ","");
                number=number.replaceAll("[^0-9]", "");
                this.contactName=name;
                // Setting the number runs the phone text watcher, which picks the provider from
                // its prefix.
                phoneEdit.setText(number);
                contactNameView.setText(name);

            }
            // Voice result from speak. The first match is read, number words become digits, and
            // the text is tried in turn as a payment type, a provider name, a phone number, a
            // kind, a command, and finally a unit id or amount.
            if (requestCode == 9  && data!=null) {

                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this,matches.get(0),Toast.LENGTH_SHORT).show();
                String str = matches.get(0);
                str = convertArabicDigits(str);
                // For saba, sbay and mtn a spoken payment-type word checks the matching radio
                // button and ends the handling.
                if ((serviceType.contains("saba")) || (serviceType.contains("mtn")) || (serviceType.contains("sbay"))) {
                    if ((serviceType.contains("saba")) || (serviceType.contains("sbay"))) {
                        if (str.contains("دفع مسبق"))
                        {
                            RadioButton vas3 = (RadioButton) findViewById(R.id.sabaprepaid);
                            vas3.setChecked(true);
                            Toast toast3 = Toast.makeText(this,"تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ",Toast.LENGTH_SHORT);
                            toast3.show();

                            return;
                        } else if ((str.contains("فوترة")) || (str.contains("فوتره")))
                        {
                            RadioButton vas4 = (RadioButton) findViewById(R.id.sabapostpaid);
                            vas4.setChecked(true);
                            Toast toast4 = Toast.makeText(this,"تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ",Toast.LENGTH_SHORT);
                            toast4.show();

                            return;
                        }
                    } else if ((serviceType.contains("mtn"))) {
                        if (str.contains("دفع مسبق"))
                        {

                            RadioButton vas1 = (RadioButton) findViewById(R.id.prepaid);
                            vas1.setChecked(true);
                            Toast toast5 = Toast.makeText(this,"تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ",Toast.LENGTH_SHORT);
                            toast5.show();

                            return;
                        } else if ((str.contains("فوترة")) || (str.contains("فوتره")))
                        {
                            RadioButton vas2 = (RadioButton) findViewById(R.id.postpaid);
                            vas2.setChecked(true);
                            Toast toast6 = Toast.makeText(this,"تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ",Toast.LENGTH_SHORT);
                            toast6.show();

                            return;
                        }

                    }

                } //end if inner

                    // The position of each name decides the tag clicked below: 0 yem, 1 and 2
                    // saba, 3 mtn, 4 why, 5 and 6 line, 7 and 8 adsl, 9 sbay, 10 adenet. Any new
                    // name has to keep this order in step with the index checks.
                    String[] servicesName = new String[]{
                            "يمن موبايل","سبأفون","سبافون",
                            "ام تي ان","واي",
                            "الهاتف الثابت","الثابت",
                            "الانترنت الارضي","انترنت","جنوب","عدن نت"
                    };

                    int indexFound=0;
                    boolean serviceFound = false;
                    for (String servName:servicesName) {
                        // A match works both ways, spoken text containing a name or a name
                        // containing the spoken text, so one phrase can match several entries and
                        // click several provider buttons.
                        if (str.contains(servName) || servName.contains(str)) {

                            if (indexFound == 0) {
                                clickButtonByTag("yem"); serviceFound=true;
                            }if (indexFound==1) {
                                clickButtonByTag("saba"); serviceFound=true;
                            }if (indexFound==2) {
                                clickButtonByTag("saba"); serviceFound=true;
                            }if (indexFound==3) {
                                clickButtonByTag("mtn"); serviceFound=true;
                            }if (indexFound == 4) {
                                clickButtonByTag("why");serviceFound=true;
                            }if (indexFound == 5) {
                                clickButtonByTag("line");serviceFound=true;
                            }if (indexFound == 6) {
                                clickButtonByTag("line");serviceFound=true;
                            }
                            if (indexFound == 7) {
                                clickButtonByTag("adsl");serviceFound=true;
                            }
                            if (indexFound==8) {
                                clickButtonByTag("adsl");serviceFound=true;
                            }
                            if (indexFound==9) {
                                clickButtonByTag("sbay"); serviceFound=true;
                            }
                            if (indexFound==10) {
                                clickButtonByTag("adenet");serviceFound=true;
                            }

                        }
                        indexFound++;
                    }

                    if(serviceFound) {
                        Toast toast = Toast.makeText(this, "تحدث  رقم الهاتف أوأي أمر في النافذة بصوتك", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                Toast toast10;
                String unspaced = str.replace(" ","");
                // Eight or more digits starting "77", "71", "73", "70" or "0" become the phone
                // number; a long digit string with another prefix is ignored.
                if(AppHelper.isDigitsOnly(unspaced) && unspaced.length()>= 8) {

                    String smsPrefix = unspaced.substring(0, 2);
                    String kedta = unspaced.substring(0, 1);
                    if (smsPrefix.equals("77") || smsPrefix.equals("71") || smsPrefix.equals("73") || smsPrefix.equals("70") || kedta.equals("0")) {
                        phoneEdit.setText(unspaced);

                        toast10 = Toast.makeText(this, "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT);
                        toast10.show();
                    }

                }else
                   if(!AppHelper.isDigitsOnly(unspaced)) {
                       // Non-digit text is tried first as a kind word; a match selects that kind
                       // and asks for the amount.
                       String[] ents = new String[]{"رصيد","شحن فوري","باقات","جملة"};
                       boolean serviceFound2=false;
                       for (String ent:ents) {
                           if (ent.contains(str) || str.contains(ent)) {
                               if(ent.equals("رصيد"))
                               {
                                   selectTypeByTag("rasid");
                               }
                               if(ent.equals("شحن فوري"))
                               {
                                   selectTypeByTag("fore");
                               }
                               if(ent.equals("باقات"))
                               {
                                   selectTypeByTag("offer");
                               }
                               if(ent.equals("جملة"))
                               {
                                   selectTypeByTag("gomla");
                               }
                               serviceFound2=true;
                               break;
                           }
                       }
                       if(serviceFound2) {
                           toast10 = Toast.makeText(this, "تحدث (المبلغ أو الكمية مثل 1 0 0 0)", Toast.LENGTH_SHORT);
                           toast10.show();
                           return;
                       }

                       // Command words follow, each index picking a button: 0 pays with btnbilln
                       // for yem and saba outside fore and for adsl and line, btnbillf otherwise;
                       // 1 queries, 2 confirms the paid offer, 3 checks solfa and 4 clicks
                       // actionButton.
                       ents = new String[]{"تسديد","استعلام","تفعيل","فحص","تفعيل من الرصيد"};
                       indexFound=0;
                       serviceFound=false;
                       for (String ent:ents) {
                           if (ent.contains(str) || str.contains(ent)) {

                               if (indexFound == 0) {
                                   if((serviceType.contains("yem") && !offerTier.contains("fore")) || serviceType.contains("adsl") ||
                                           serviceType.contains("line") ||
                                           (serviceType.contains("saba") && !offerTier.contains("fore")))
                                   {
                                      btnbilln.performClick();
                                   }
                                   else {
                                      btnbillf.performClick();
                                   }
                                   serviceFound=true;
                               }
                               if (indexFound == 1) {
                                   queryButton.performClick();
                                   serviceFound=true;
                               }
                               if (indexFound == 2) {
                                   btnConfirmpaid.performClick();
                                   serviceFound=true;
                               }
                               if (indexFound == 3) {
                                   btnCheckSolfa.performClick();
                                   serviceFound=true;
                               }
                               if (indexFound == 4) {
                                   actionButton.performClick();
                                   serviceFound=true;
                               }

                           }
                           indexFound++;
                       }

                       if (serviceFound) {
                           return;
                       }

                       if (offerTier.contains("offer")) {

                       }

                   }
                   else{

                      // Digit strings shorter than eight are a unit id for fore, matched against
                      // the id part of each grid option's tag, and an amount otherwise; an
                      // unmatched unit ends without a hint.
                      if (offerTier.contains("fore")) {
                          View matchedUnit = null;
                          for (View vv : AppHelper.flattenViews(unitsGrid)) {
                              if (vv.getTag() != null && vv.getTag().toString().split("_")[0].trim().equals(unspaced)) {
                                  matchedUnit = vv;
                                  break;
                              }
                          }
                          if (matchedUnit == null) {
                              return;
                          }
                          matchedUnit.performClick();
                      } else {
                          amountEdit.setText(unspaced);
                      }

                      Toast toast3 = Toast.makeText(this, "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT);
                      toast3.show();

                  }

            } //end of requestcode 9



            // Request code 10 accepts digits only and puts them in the phone field.
            if (requestCode == 10  && data!=null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this,matches.get(0),Toast.LENGTH_SHORT).show();
                String str = matches.get(0);
                str = convertArabicDigits(str);
                if(AppHelper.isDigitsOnly(str) ) {
                    phoneEdit.setText(str);
                    Toast toast100 = Toast.makeText(this, "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT);
                    toast100.show();
                }
            } //end of requestcode 10

            // Request code 12 treats digits as a unit id for fore or as the amount otherwise; the
            // next hint is shown unless no unit matched.
            if (requestCode == 12  && data!=null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this,matches.get(0),Toast.LENGTH_SHORT).show();
                String str = matches.get(0);
                str = convertArabicDigits(str);
                if(AppHelper.isDigitsOnly(str)  ) {
                    boolean unitHandled = true;
                    if (offerTier.contains("fore")) {
                        View matchedUnit = null;
                        for (View vv : AppHelper.flattenViews(unitsGrid)) {
                            if (vv.getTag() != null && vv.getTag().toString().split("_")[0].trim().equals(str)) {
                                matchedUnit = vv;
                                break;
                            }
                        }
                        if (matchedUnit != null) {
                            matchedUnit.performClick();
                        } else {
                            unitHandled = false;
                        }
                    }else {
                        amountEdit.setText(str);
                    }
                    if (unitHandled) {
                        Toast.makeText(this, "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                    }
                }

            }


            if (requestCode == 13  && data!=null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this,matches.get(0),Toast.LENGTH_SHORT).show();
                String str = matches.get(0);
                str = convertArabicDigits(str);
                // Request code 13 answers a confirmation: the yes word clicks yesButton and the no
                // word clicks noButton, each only when set.
                if(str.contains("نعم")) {
                    if(yesButton!=null)
                    {
                        yesButton.performClick();
                    }
                }
                if(str.contains("لا")) {
                    if(noButton!=null)
                    {
                        noButton.performClick();
                    }
                }
            }

            if (requestCode == 11  && data!=null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                Toast.makeText(this,matches.get(0),Toast.LENGTH_SHORT).show();
                String str = matches.get(0);
                str = convertArabicDigits(str);
                // Request code 11 reads only a kind word and selects that kind.
                String[] ents = new String[]{"رصيد","شحن فوري","باقات","جملة"};
                boolean serviceFound2=false;
                for (String ent:ents) {
                    if (ent.contains(str) || str.contains(ent)) {
                        if(ent.equals("رصيد"))
                        {
                            selectTypeByTag("rasid");
                        }
                        if(ent.equals("شحن فوري"))
                        {
                            selectTypeByTag("fore");
                        }
                        if(ent.equals("باقات"))
                        {
                            selectTypeByTag("offer");
                        }
                        if(ent.equals("جملة"))
                        {
                            selectTypeByTag("gomla");
                        }
                        serviceFound2=true;
                        break;
                    }
                }
                if(serviceFound2) {
                    Toast toast = Toast.makeText(this, "تحدث (المبلغ أو الكمية مثل ألف 1 0 0 0 )", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        } //end of onactivity result

    //</editor-fold>

    }

    public void clickButtonByTag(String tag)
    {
        // Exact tag equality, so a provider button already tagged "_selected" is not clicked
        // again; each matching view in the flattened tree is clicked.
        for (View vw : AppHelper.flattenViews(filterButtonsLayout)) {
            if (vw.getTag() != null && vw.getTag().toString().equals(tag)) {
                vw.performClick();
            }
        }

    }

    public void selectTypeByTag(String tag)
    {
        // pendingOpen is set before the click so that the list the kind press requests opens
        // itself when it arrives.
        for (View vw : AppHelper.flattenViews(secondLayout)) {
            if (vw.getTag() != null && vw.getTag().toString().equals(tag)) {
                pendingOpen=true;
                vw.performClick();
            }
        }

    }

    public String convertArabicDigits(String str)
    {
        // Replaces spoken number words, in both listed spellings, with digits; words not listed
        // stay as they are. Spaces are kept, so "سبعة سبعة" becomes "7 7", and request code 9
        // removes the spaces before reading a number.
        if(str.contains("سبعه")) {
            str = str.replace("سبعه", "7");
        }
        if(str.contains("سبعة")) {
            str = str.replace("سبعة", "7");
        }
        if(str.contains("ثمانيه")) {
            str = str.replace("ثمانيه", "8");
        }
        if(str.contains("ثمانية")) {
            str = str.replace("ثمانية", "8");
        }
        if(str.contains("تسعة")) {
            str = str.replace("تسعة", "9");
        }
        if(str.contains("تسعه")) {
            str = str.replace("تسعه", "9");
        }
        if(str.contains("ثلاثه")) {
            str = str.replace("ثلاثه", "3");
        }
        if(str.contains("ثلاثة")) {
            str = str.replace("ثلاثة", "3");
        }
        if(str.contains("اربعه")) {
            str = str.replace("اربعه", "4");
        }
        if(str.contains("اربعة")) {
            str = str.replace("اربعة", "4");
        }
        if(str.contains("أربعه")) {
            str = str.replace("أربعه", "4");
        }
        if(str.contains("أربعة")) {
            str = str.replace("أربعة", "4");
        }
        if(str.contains("خمسه")) {
            str = str.replace("خمسه", "5");
        }
        if(str.contains("خمسة")) {
            str = str.replace("خمسة", "5");
        }
        if(str.contains("ستة")) {
            str = str.replace("ستة", "6");
        }
        if(str.contains("سته")) {
            str = str.replace("سته", "6");
        }
        if(str.contains("صفر")) {
            str = str.replace("صفر", "0");
        }
        if(str.contains("واحد")) {
            str = str.replace("واحد", "1");
        }
        if(str.contains("اثنين")) {
            str = str.replace("اثنين", "2");
        }
        return str;
    }

    //  <editor-fold desc="show and hide">
    public void hidekeyboard(View v)
    {
        // Hides the soft keyboard for the window holding v.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideAllControls()
    {
        // Hides the kind-specific panels and clears the tax note; btnfclick1, showOffers,
        // selectProviderByTag and onFilterSelected call it before showing what they need.
        seltypesaba.setVisibility(View.GONE);
        linmtnoffer.setVisibility(View.GONE);
        linyem.setVisibility(View.GONE);
        btnbillf.setVisibility(View.GONE);
        linyem.setVisibility(View.GONE);
        linpaid.setVisibility(View.GONE);
        infoprcnt.setVisibility(View.GONE);
        infoprcnt.setText("");
        listOffers.setVisibility(View.GONE);
        linoffers.setVisibility(View.GONE);
        btnbillsms.setVisibility(View.GONE);
        seltype.setVisibility(View.GONE);
        chkbxyoug.setVisibility(View.GONE);
    }

    public void hideUnits()
    {
        // Clears and hides the unit grid and shows the paid panel and tax note, for kinds that use
        // a typed amount.
        unitsGrid.removeAllViews();
        unitsScroll.setVisibility(View.GONE);
        linpaid.setVisibility(View.VISIBLE);
        infoprcnt.setVisibility(View.VISIBLE);
    }
    //  </editor-fold>


    public void setThemeColor(String color)
    {
        // The field is set first because applyThemeColor reads themeColor rather than the
        // argument. applyProviderStyle returns before calling this when no provider matches, so
        // the colour it passes is not empty.
        this.themeColor = color;
        setStatusBarColor(color);
        linbalance.setBackgroundColor(Color.parseColor(color));
        serviceNameView.setBackgroundColor(Color.parseColor(color));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        applyThemeColor(linpaid);
        applyThemeColor(linmobile);
        applyThemeColor(linbtnsmobile);
        btnbillf.setBackgroundColor(Color.parseColor(color));
        btnbillsms.setBackgroundColor(Color.parseColor(color));
        // Only direct LinearLayout children of relmain are recoloured, and within them only their
        // own direct children.
        for (int i = 0; i<relmain.getChildCount(); i++) {
            View view = relmain.getChildAt(i);
            if (view instanceof LinearLayout) {
                applyThemeColor((LinearLayout)view);
            }
        }


    }//end of set thema color

    public void applyThemeColor(final LinearLayout ll)
    {
        // Buttons get the theme background; other children are matched by tag: "mobiletxt" and
        // "txtamttg" get the background colour, and "mobileimg" or "voiceimg" images get a colour
        // filter.
        for (int i = 0; i< ll.getChildCount(); i++) {
            final View vvv = ll.getChildAt(i);
            if (vvv instanceof Button) {
                final Button ll2 = (Button)vvv;
                ll2.setBackgroundColor(Color.parseColor(themeColor));
            } else if (vvv.getTag() != null) {
                String tag = vvv.getTag().toString();
                if (tag.equals("mobiletxt")) {
                    vvv.setBackgroundColor(Color.parseColor(themeColor));
                }

                if (tag.equals("txtamttg")) {
                    vvv.setBackgroundColor(Color.parseColor(themeColor));
                }

                if ((tag.equals("mobileimg") || tag.equals("voiceimg")) && vvv instanceof ImageView) {
                    ImageView im = (ImageView)vvv;
                    im.setColorFilter(Color.parseColor(themeColor));
                }
            }
        }
    }

    public void showFilterButtons()
    {
        // Every view under the filter row is made visible again, undoing the prefix-based hiding
        // done by the phone watcher.
        for (View vv : AppHelper.flattenViews(filterButtonsLayout)) {
            vv.setVisibility(View.VISIBLE);
        }

    }

    public void selectProviderByTag(String tag)
    {
        // Direct TextView children whose tag prefix before "_" equals the tag are scrolled into
        // view and selected; line and adsl then get their own service title.
        hideAllControls();
        View vv ;
        for (int i = 0; i< filterButtonsLayout.getChildCount(); i++) {
            vv = filterButtonsLayout.getChildAt(i);
            if (vv instanceof TextView && vv.getTag().toString().split("_")[0].equals(tag)) {
                TextView opt = (TextView) vv;
                scrollToCenter(filterScroll,vv);
                onFilterSelected(opt);
            }
        }//end of for

        if(tag.equals("line")) {
            serviceNameView.setText("الهاتف الثابت");
        }else
            if(tag.equals("adsl")) {
                serviceNameView.setText("والانترنت الارضي");
            }
    }//end select provider by tag

    public void resetFilters()
    {
        // Unstyles each provider button, which also clears serviceType inside resetFilter, and
        // clears it once more at the end.
        int i=0;
        for(i = 0; i< filterButtonsLayout.getChildCount(); ++i) {
            View vv = filterButtonsLayout.getChildAt(i);
            if(vv instanceof TextView) {
                TextView ll = (TextView)vv;
                resetFilter(ll);
            }
        }
        serviceType="";
    }

    private void scrollToCenter(final HorizontalScrollView scrollView, final View childView) {
        // Posted so positions are read after the current layout pass. The scroll x is (left +
        // right − width) / 2: a child from 400 to 600 in a 500-wide view scrolls to 250, putting
        // its centre 500 in the middle of the visible range 250 to 750.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int selectedItemLeft = childView.getLeft();
                int selectedItemRight = childView.getRight();
                int width = scrollView.getWidth();
                int centerPosition = (selectedItemLeft + selectedItemRight - width) / 2;

                scrollView.smoothScrollTo(centerPosition, 0);
            }
        });
    }

    public void selectFilter(final TextView typeView)
    {
        // Siblings are reset first so only one kind is highlighted; the tag gains "_selected" and
        // offerTier gets the tag's part before "_".
        resetChildStyles(secondLayout);
         typeView.setTextColor(ContextCompat.getColor(this,R.color.white));
         if(serviceType.contains("mtn")) {
             typeView.setTextColor(Color.parseColor("#000000"));
         }
         typeView.setBackgroundColor(Color.parseColor(themeColor));
         GradientDrawable gradientDrawable = new GradientDrawable();
         gradientDrawable.setColor(Color.parseColor(themeColor));
         gradientDrawable.setCornerRadius(15);
         gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
         typeView.setBackgroundDrawable(gradientDrawable);
         String pId = typeView.getTag().toString();
         typeView.setTag(pId + "_selected");
         offerTier=pId.split("_")[0];

    }

    public void resetFilter(final TextView filterView)
    {
        // Besides unstyling the button and removing "_selected", clearing a provider clears
        // serviceType, hides and unstyles the kind row and empties the unit grid.
        filterView.setTextColor(ContextCompat.getColor(this,R.color.black));
        filterView.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this,R.color.white));
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
        filterView.setBackgroundDrawable(gradientDrawable);
        String pId = filterView.getTag().toString();
        pId = pId.replace("_selected", "");
        filterView.setTag(pId);
        serviceType="";
        secondLayout.setVisibility(View.GONE);
        resetChildStyles(secondLayout);
        unitsScroll.setVisibility(View.GONE);
        unitsGrid.removeAllViews();
    }

    public void showTagsOnly(LinearLayout ll,String[] tags) {
        int i=0;
        View vv;
        // Direct TextView children stay visible only when their tag prefix is listed, so
        // "offer_selected" is matched as "offer".
        for(i = 0; i< ll.getChildCount(); ++i) {
            vv = ll.getChildAt(i);
            if(vv instanceof TextView) {
                String[] entry = vv.getTag().toString().split("_");
                if(Arrays.asList(tags).contains(entry[0])) {
                    vv.setVisibility(View.VISIBLE);
                }else{
                    vv.setVisibility(View.GONE);
                }
            }
        }

    }

    public void selectOption(TextView optionView)
    {
        // The grid is reset first so only one option is selected. For tag "12_500\n520YER" the key
        // becomes "12" and the label the whole tag, and the tag then ends in "_selected".
        resetUnitStyles(unitsGrid);
        optionView.setTextColor(ContextCompat.getColor(this,R.color.white));
        optionView.setBackgroundColor(Color.parseColor(themeColor));
        String pId = optionView.getTag().toString();
        optionView.setTag(pId + "_selected");
        selectedOfferKey=pId.split("_")[0];
        selectedOfferLabel=pId;
    }

    public void clearSelection(TextView optionView)
    {
        // Empties the key and label so sendRequest and billSms report that nothing is chosen.
        optionView.setTextColor(ContextCompat.getColor(this,R.color.black));
        optionView.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        String pId = optionView.getTag().toString();
        pId = pId.replace("_selected", "");
        optionView.setTag(pId);
        selectedOfferKey="";
        selectedOfferLabel="";

    }

    public void showOffersList(ArrayList<HashMap<String,String>> offersList)
    {
        // Rebuilds the list from scratch for each reply. Each card shows the offer name, formatted
        // start and end dates and two buttons; the shared halfWidthParams with weight 50 give each
        // button half of the row.
        queryBagatLayout.removeAllViews();

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams halfWidthParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        halfWidthParams.weight = 50f;
        for (HashMap<String,String> offer:offersList) {
            String offerId = offer.get("offerId");
            String offerName = offer.get("offerName");
            String startDate = formatDate(offer.get("offerStartDate"));
            String endDate = formatDate(offer.get("offerEndDate"));
            LinearLayout itemLinearLayout = new LinearLayout(this);
            itemLinearLayout.setOrientation(LinearLayout.VERTICAL);
            TextView txtOfferStartDate = new TextView(this);
            TextView txtOfferName = new TextView(this);
            TextView unActiveButton = new TextView(this);
            TextView renewButton = new TextView(this);
            unActiveButton.setPadding(10, 15, 10, 15);
            renewButton.setPadding(10, 15, 10, 15);
            unActiveButton.setGravity(Gravity.CENTER);
            renewButton.setGravity(Gravity.CENTER);
            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setLayoutParams(containerParams);
            unActiveButton.setLayoutParams(halfWidthParams);
            renewButton.setLayoutParams(halfWidthParams);
            unActiveButton.setTextColor(Color.parseColor("#ffffff"));
            unActiveButton.setBackgroundColor(Color.parseColor("#ff5722"));
            renewButton.setTextColor(Color.parseColor("#ffffff"));
            renewButton.setBackgroundColor(Color.parseColor("#2196f3"));

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#ff5722"));
            gradientDrawable.setCornerRadius(15);
            gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
            unActiveButton.setBackgroundDrawable(gradientDrawable);

            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setColor(Color.parseColor("#2196f3"));
            gradientDrawable2.setCornerRadius(15);
            gradientDrawable2.setStroke(2, Color.parseColor("#ffc107"));
            renewButton.setBackgroundDrawable(gradientDrawable2);

            txtOfferName.setText(offerName);
            txtOfferName.setTextColor(Color.parseColor("#0d66ad"));
            txtOfferName.setTextSize(18);
            txtOfferName.setTypeface(Typeface.DEFAULT_BOLD);
            txtOfferStartDate.setText( "تاريخ الاشتراك:"+startDate+"\n تاريخ الانتهاء: "+endDate);
            txtOfferStartDate.setTextColor(Color.parseColor("#000000"));
            txtOfferStartDate.setTextSize(16);
            unActiveButton.setTag(offerId);
            unActiveButton.setText("الغاء");
            renewButton.setText("تجديد");
            linearLayout2.addView(unActiveButton);
            linearLayout2.addView(renewButton);
            itemLinearLayout.addView(txtOfferName);
            itemLinearLayout.addView(txtOfferStartDate);
            itemLinearLayout.addView(linearLayout2);
            itemLinearLayout.setBackgroundResource(R.drawable.bordershape);
            // Cancel sends action "Remove" and renew sends "Renew" for this card's offerId through
            // performOfferAction without a button, and both remember the card and id; a card
            // without an offerId shows an error text instead.
            unActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String offerId2 = (offerId!=null)?offerId:null;
                    if (offerId2 != null) {
                        performOfferAction("Remove", offerId2, null);
                        selectedOfferId = offerId2;
                        selectedOfferLayout = itemLinearLayout;
                    } else {
                        txtResponsebaga.setText("خطاء");
                    }
                }
            });
            renewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String offerId2 = (offerId!=null)?offerId:null;
                    if (offerId2 != null) {
                        performOfferAction("Renew", offerId2, null);
                        selectedOfferId = offerId2;
                        selectedOfferLayout = itemLinearLayout;
                    } else {
                        txtResponsebaga.setText("خطاء");
                    }
                }
            });
            queryBagatLayout.addView(itemLinearLayout);
        }
        txtResponsebaga.setText("");

    }//end of showOffersList

    // Turns a compact timestamp (yyyyMMddHHmmss) into "yyyy-MM-dd HH:mm:ss"
    public String formatDate(String dateValue) {
        // Empty input yields "". Separators follow characters 3 and 5 ("-"), 7 (a space) and 9 and
        // 11 (":"), so "abcdefghijklmn" becomes "abcd-ef-gh ij:kl:mn".
        String s = "";
        if(!dateValue.equals("")) {
            char[] entry = dateValue.toCharArray();
            for (int i = 0; i < entry.length; i++) {
                String s1 = String.valueOf(entry[i]);
                if(i==3 || i==5) {
                    s1+="-";
                }
                if(i==7) {
                    s1+=" ";
                }
                if(i==9 || i==11) {
                    s1+=":";
                }
                s+=s1;
            }
        }
        return s;
    }

    public void performOfferAction(String action,String offerId,View view)
    {
        // view is null when called from offer cards, which sets lastButton to null so
        // disableActionButton and the next enableActionButton do nothing. The number must be
        // exactly 9 parseable characters.
        Button button = lastButton = (Button) view;
        String to = phoneEdit.getText().toString();
        if(!to.equals("") && AppHelper.isParsableDouble(to) && to.length()==9) {
            txtResponsebaga.setText("جاري تنفيذ العملية...");
            if(view!=null) {
                actionButton = button;
                actionButton.setEnabled(false);
            }
            LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
            options.put("action",action);
            options.put("bagakey",offerId);
            options.put("mobile",to);
            options.put("isyoug",(chkbxyoug.isChecked())?"1":"");
            disableActionButton();
            String[] par = AppHelper.pairToArray("actionoffermobile","POST");
            // The "actionbaga" reply writes resultDesc to the status line.
            ApiRequestTask runner = new ApiRequestTask(this,options,null,null,"actionbaga");
            runner.listener=this;
            runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
        } else {
            AppHelper.showInfoDialog(this,"","قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    public void applyProviderStyle(String provider) {
        // The first provider key the tag contains sets the title, action bar and colour, so
        // "saba_selected" matches "saba". An unknown tag clears the title and returns without
        // changing the theme.
        String color="";
        if(provider.contains("yem")) {
            serviceNameView.setText("يمن موبايل");
            AppHelper.setupActionBarWithButtons(this,"يمن موبايل","sadad");
            color = "#ba0549";
        }else
            if(provider.contains("mtn")) {
                serviceNameView.setText("ام تي ان");
                AppHelper.setupActionBarWithButtons(this,"ام تي ان","sadad");
                color = "#ffca08";
            }else
                if(provider.contains("saba")) {
                    serviceNameView.setText("سبافون");
                    AppHelper.setupActionBarWithButtons(this,"سبافون","sadad");
                    color = "#005098";
                } else
                    if(provider.contains("sbay")) {
                        serviceNameView.setText("سبافون جنوب");
                        AppHelper.setupActionBarWithButtons(this,"سبافون جنوب","sadad");
                        color = "#005098";
                    }else
                        if(provider.contains("why")) {
                            serviceNameView.setText("واي");
                            AppHelper.setupActionBarWithButtons(this,"واي","sadad");
                            color = "#703aab";
                        }else
                            if(provider.contains("adenet")) {
                                serviceNameView.setText("عدن نت");
                                AppHelper.setupActionBarWithButtons(this,"عدن نت","sadad");
                                color = "#00b9c5";
                            }else
                                if(provider.contains("line")) {
                                    serviceNameView.setText("الهاتف الثابت");
                                    AppHelper.setupActionBarWithButtons(this,"الهاتف الثابت","sadad");
                                    color = "#e87d10";
                                }else
                                    if(provider.contains("adsl")) {
                                        serviceNameView.setText("الانترنت الارضي");
                                        AppHelper.setupActionBarWithButtons(this,"الانترنت الارضي","sadad");
                                        color = "#333491";
                                    }else {
                                        serviceNameView.setText("");
                                        return ;
                                    }
        setThemeColor(color);
    }//end of set style

    public void onFilterSelected(TextView filterView) {

        // Provider buttons and panels are reset first, then applyProviderStyle sets themeColor,
        // which the highlight below uses.
        resetFilters();
         hideAllControls();
         amountEdit.setText("");
         String pId = filterView.getTag().toString();
         applyProviderStyle(pId);

        filterView.setTextColor(ContextCompat.getColor(this,R.color.white));
        if(serviceType.contains("mtn")) {
            filterView.setTextColor(Color.parseColor("#000000"));
        }
        filterView.setBackgroundColor(Color.parseColor(themeColor));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(themeColor));
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
        filterView.setBackgroundDrawable(gradientDrawable);
         // serviceType takes the tag before "_selected" is appended, and it has to be set before
         // updateFieldVisibility reads it.
         serviceType = filterView.getTag().toString();
         filterView.setTag(pId+"_selected");
        secondLayout.setVisibility(View.VISIBLE);
        updateFieldVisibility();

    }//end of click on button filter

    public void setStatusBarColor(String color)
    {
        // Status bar colouring needs API 21 or later; older devices keep their bar as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }


    //  <editor-fold desc="UI">
    public void authenticateThenInit() {
        // With the ispasscode preference "1", initScreen runs only after the passcode popup calls
        // back; otherwise it runs at once.
        String isP = prefStore.getGeneral("ispasscode");
        if (isP.equals("1")) {
            AppHelper.showPasscodePopup(this, new LinkedHashMap<String, String>(), new Callable() {
                @Override
                public Object call() {
                    initScreen();
                    return null;
                }
            });
        } else {
            this.initScreen();
        }
    }

    /**
     * Binds the views before the first balance request, because the reply updates them. The soft
     * keyboard starts hidden.
     */
    public void initScreen() {

        AppHelper.setupActionBarWithButtons(this,"التسديدات","sadad");
        bindViews();
        requestBalance("0");
        // Integer.toHexString of an opaque ARGB colour gives eight hex digits, so the value
        // becomes a string like "#ff01939f", which Color.parseColor reads as #AARRGGBB.
        this.themeColor ="#"+ Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimary));
        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }//end oninitscreen
    //</editor-fold>

    public void disableButton(Button btn)
    {
        // Does nothing on null; otherwise disables the button and gives it a rounded grey
        // background.
        if(btn!=null) {
            btn.setEnabled(false);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#cecece"));
            gradientDrawable.setCornerRadius(15);
            gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
            btn.setBackgroundDrawable(gradientDrawable);
        }
    }

     public void disableActionButton()
    {
        // Greys lastButton while its request runs; nothing happens when lastButton is null.
        if(lastButton!=null) {
            lastButton.setEnabled(false);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#cecece"));
            gradientDrawable.setCornerRadius(15);
            gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
            lastButton.setBackgroundDrawable(gradientDrawable);
        }
    }

    public void enableActionButton()
    {
        // Restores lastButton with the current theme colour, so a theme change made while the
        // request ran is reflected.
        if(lastButton!=null) {
            lastButton.setEnabled(true);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor(themeColor));
            gradientDrawable.setCornerRadius(15);
            gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
            lastButton.setBackgroundDrawable(gradientDrawable);
        }
    }

    public void checkSolfa(View view)
    {
        // Manual solfa check from a button: the number must be 9 parseable characters, and the
        // "checksolfa" reply is handled in onResponse like the automatic one.
        Button button = lastButton = (Button) view;
        String to = phoneEdit.getText().toString();
        if(to.equals("") || !AppHelper.isParsableDouble(to) || to.length()!=9) {
            txtResponsebaga.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        txtResponsebaga.setText("جاري التحميل...");
        solfaButton = button;
        solfaButton.setEnabled(false);
        LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
        options.put("mobile",to);
        disableActionButton();
        String[] par = AppHelper.pairToArray("checksolfa","POST");
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,"checksolfa");
        runner.listener=this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
        runner.showLoader=false;

    }

    public void clickSolfa(View view)
    {
        // Recomputes the amount when the solfa box is toggled: the chosen offer's baga_price, plus
        // 120 when ticked. baga_price "1000" gives 1120.0 ticked and 1000.0 unticked; with no
        // chosen offer lookupOfferField returns "0", giving 0.0 or 120.0. A typed amount is
        // overwritten.
        String amount = lookupOfferField(offersList,selectedOfferKey,"baga_price");
        selectedPrice = Double.parseDouble(amount);
        if(solfaCheckBox.isChecked()) {
            selectedPrice+=120;
        }

        txtnoteprice.setText("سيتم تسديد الرقم بملغ:"+selectedPrice+". يمكنك تعديل المبلغ!");
        amountEdit.setText(String.valueOf(selectedPrice));
    }

    public String providerKey(String servType)
    {
        // The first contained key wins; adenet and unknown services give "".
        String action="";
        if(servType.contains("yem")) {
            action="yem";
        }else
        if(servType.contains("mtn")) {
            action="mtn";
        }else
        if(servType.contains("saba")) {
            action="saba";
        }else
        if(servType.contains("sbay")) {
            action="sbay";
        }else
        if(servType.contains("why")) {
            action="why";
        }else
        if(servType.contains("line")) {
            action="line";
        }else
        if(servType.contains("adsl")) {
            action="adsl";
        }
        return action;
    }

    public void resetChildStyles(LinearLayout ll) {
        // Unstyles each direct TextView child; offerTier is cleared in resetUnitView only for the
        // literal "lintype" parent id, which btnfclick1 passes.
        int j=0;
        View vv;
        for(j = 0; j< ll.getChildCount(); ++j) {
            vv = ll.getChildAt(j);
            if(vv instanceof TextView) {
                TextView ll2 = (TextView)vv;
                resetUnitView(ll2,ll.getId()+"");
            }
        }
    }

    public void resetUnitStyles(GridLayout ll2) {
        int j=0;
        View vv ;
        // Unstyles each TextView in the unit grid before one is selected.
        for(j = 0; j< ll2.getChildCount(); ++j) {
            vv = ll2.getChildAt(j);
            if(vv instanceof TextView) {
                TextView ll = (TextView)vv;
                resetUnitView(ll,ll2.getId()+"");
            }
        }
    }

    public void resetUnitView(TextView v, String parentId)
    {
        // Restores black text on white with the yellow border and removes "_selected" from the
        // tag; the parent id "lintype" also clears offerTier.
        v.setTextColor(ContextCompat.getColor(this,R.color.black));
        v.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this,R.color.white));
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
        v.setBackgroundDrawable(gradientDrawable);
        v.setTag(v.getTag().toString().replace("_selected",""));
        if(parentId.equals("lintype")) {
            offerTier = "";
        }
    }

    public  void bindViews()
    {
        // Each view field is looked up here, so no handler that uses them may run before
        // initScreen has called this.
        sbaybtn = (TextView)findViewById(R.id.sbaybtn);
        btnConfirmpaid = (Button) findViewById(R.id.btnConfirmpaid);
        btnbilln = (Button) findViewById(R.id.btnbilln);
        btnCheckSolfa = (Button) findViewById(R.id.btnCheckSolfa);
        seltypesaba = (RadioGroup) findViewById(R.id.seltypesaba);
        linmtnoffer = (LinearLayout) findViewById(R.id.linmtnoffer);
        chkbxyoug = (CheckBox) findViewById(R.id.chkbxyoug);
        seltype = (RadioGroup) findViewById(R.id.seltype);
        infoprcnt = (TextView) findViewById(R.id.infoprcnt);
        queryButton = (Button) findViewById(R.id.mbtnquery);
        btnbillsms = (Button) findViewById(R.id.btnbillsms);
        linoffers = (LinearLayout) findViewById(R.id.linoffers);
        listOffers = (Spinner) findViewById(R.id.listOffers);
        linbtnsmobile = (LinearLayout) findViewById(R.id.linbtnsmobile);
        linmobile = (LinearLayout) findViewById(R.id.linmobile);
        relmain = (RelativeLayout) findViewById(R.id.relmain);
        linbalance = (LinearLayout) findViewById(R.id.linbalance);
        txtbalance = (TextView) findViewById(R.id.txtbalance);
        txtStatusMobile = (TextView) findViewById(R.id.txtStatusMobile);
        queryBagatLayout = (LinearLayout) findViewById(R.id.listQueryBagat);
        btnbillf = (Button) findViewById(R.id.btnbillf);
        linyem = (LinearLayout) findViewById(R.id.linyem);

        txtResponsebaga = (TextView) findViewById(R.id.txtResponsebaga);
        txtnoteprice = (TextView) findViewById(R.id.txtnoteprice);
        solfaCheckBox = (CheckBox) findViewById(R.id.checksolfa);
        amountEdit = (EditText) findViewById(R.id.amount);
        serviceNameView = (TextView) findViewById(R.id.txtsrvcname);

        linpaid = (LinearLayout) findViewById(R.id.linpaid);
        // servType from the launching intent decides the alternate price columns of the unit
        // lists.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("servtype")) {
            this.servType  = (String) extras.get("servtype");
        }

        unitsGrid = (GridLayout) findViewById(R.id.linunits);
        unitsScroll = (HorizontalScrollView) findViewById(R.id.scrollunits);
        new SessionManager(this).getLogin("client_id");
        // The cache database name includes the client id, so different client ids use different
        // cached lists.
        cacheDb = new LocalCacheDb(this, AppHelper.appName + "db" + prefStore.getLogin("client_id"));
        this.secondLayout = (LinearLayout)findViewById(R.id.linsecond);

        this.phoneEdit = (EditText) findViewById(R.id.numbertel);
        contactNameView = (TextView)findViewById(R.id.lblcontactname);
        filterButtonsLayout = (LinearLayout) findViewById(R.id.linfbtns);
        filterScroll = (HorizontalScrollView) findViewById(R.id.scrollfbtns);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count )
            {
                final EditText phoneView = (EditText) findViewById(R.id.numbertel);
                InputFilter[] FilterArray = new InputFilter[1];
                final int maxNumLength = 9;
                FilterArray[0] = new InputFilter.LengthFilter(maxNumLength);
                phoneView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.length() == maxNumLength) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(phoneView.getWindowToken(), 0);
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count )
                    {
                    }
                });


                // With two or more characters and no manual provider choice, the prefix picks the
                // provider: "77" yem, "73" mtn, "71" saba with the sbay button also shown, "70"
                // why, "79" adenet, and a leading "0" adsl with the line button also shown. Other
                // prefixes leave the filter row hidden.
                String to = phoneEdit.getText().toString();
                if(to.length() >= 2) {
                    if(!ignoreInput) {
                        String smsPrefix =  to.substring(0,2);
                        String kedta = to.substring(0,1);
                        filterButtonsLayout.setVisibility(View.GONE);
                        if (smsPrefix.equals("77"))
                        {
                            applyProviderStyle("yem");
                            selectProviderByTag("yem");
                        } else if (smsPrefix.equals("73")) {
                            applyProviderStyle("mtn");
                            selectProviderByTag("mtn");
                        } else if (smsPrefix.equals("71")) {
                            applyProviderStyle("saba");
                            selectProviderByTag("saba");
                            for (View vw : AppHelper.flattenViews(filterButtonsLayout)) {
                                if (vw.getTag() != null) {
                                    if (vw.getTag().toString().contains("sbay") || vw.getTag().toString().contains("saba")) {
                                        vw.setVisibility(View.VISIBLE);
                                        filterButtonsLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        vw.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else if (smsPrefix.equals("70")) {
                            applyProviderStyle("why");
                            selectProviderByTag("why");
                        } else if (smsPrefix.equals("79")) {
                            applyProviderStyle("adenet");
                            selectProviderByTag("adenet");
                        } else if (kedta.equals("0")) {
                            applyProviderStyle("adsl");
                            selectProviderByTag("adsl");
                            for (View vw : AppHelper.flattenViews(filterButtonsLayout)) {
                                if (vw.getTag() != null) {
                                    if (vw.getTag().toString().contains("adsl") || vw.getTag().toString().contains("line")) {
                                        vw.setVisibility(View.VISIBLE);
                                        filterButtonsLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        vw.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    else{
                        filterButtonsLayout.setVisibility(View.VISIBLE);
                    }

                    // Buttons are repainted after any provider change.
                    refreshButtonColors();

                }
                else{
                    // Below two characters every filter button is shown again and, unless a
                    // provider was chosen by hand, the selection is cleared.
                    showFilterButtons();
                    if(!ignoreInput) {
                        resetFilters();
                    }
                    filterButtonsLayout.setVisibility(View.VISIBLE);
                }

                // At nine characters the contact name is looked up.
                if(to.length() == 9) {
                    updateContactName(to);
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count )
            {
                // The tax note applies to yem outside gomla only; an empty or unparseable amount
                // clears it.
                if(!serviceType.contains("yem")) {
                    return;
                }
                if(offerTier.contains("gomla")) {
                    return;
                }
                String to = amountEdit.getText().toString();
                if(to.equals("") || !AppHelper.isParsableDouble(to)) {
                    infoprcnt.setText("");
                    return ;
                }

                // Yemen Mobile only, excluding bulk transfers. Shows the amount after the tax
                // factor 0.844: for example, 1000 becomes 844.00.
                Double amt = Double.parseDouble(to);
                Double amt2 = 0.844*amt;
                infoprcnt.setText("المبلغ بعد خصم الضريبة الحكومية: "+String.format("%.2f", amt2)+" ريال");


            }
        });
        // Filter buttons start as white rounded outlines with a yellow border.
        for (View vv : AppHelper.flattenViews(filterButtonsLayout)) {
            if(vv instanceof TextView) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor("#ffffff"));
                gradientDrawable.setCornerRadius(15);
                gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
                vv.setBackgroundDrawable(gradientDrawable);
            }
        }

        // sbaybtn is made visible only when the isyoug preference is "1".
        if(prefStore.getGeneral("isyoug").equals("1")) {
            sbaybtn.setVisibility(View.VISIBLE);
        }

    }//end of bindViews

    public  void refreshButtonColors()
    {
        // Walks every view under relmain. Each Button, including RadioButton and CheckBox, which
        // extend it on Android, gets a rounded theme-colour background; chkbxyoug is set back to
        // white after the loop, so that line has to stay last.
        for (View vv : AppHelper.flattenViews(relmain)) {
            if (vv.getClass().getSimpleName().contains("Button") && !vv.getClass().getSimpleName().contains("Radio")) {
                Button temp = (Button)vv;
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor(themeColor));
                gradientDrawable.setCornerRadius(15);
                gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
                temp.setBackgroundDrawable(gradientDrawable);
            }

            if (vv instanceof Button) {
                Button temp = (Button)vv;
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor(themeColor));
                gradientDrawable.setCornerRadius(15);
                gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
                temp.setBackgroundDrawable(gradientDrawable);
            }

            if (vv instanceof RadioButton) {
                RadioButton temp = (RadioButton)vv;
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor(themeColor));
                gradientDrawable.setCornerRadius(15);
                gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
                temp.setBackgroundDrawable(gradientDrawable);
            }

            if (vv instanceof CheckBox) {
                CheckBox temp = (CheckBox)vv;
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor(themeColor));
                gradientDrawable.setCornerRadius(15);
                gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
                temp.setBackgroundDrawable(gradientDrawable);
            }
        }

        chkbxyoug.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    private void queryMobileBalance(View curview)
    {
        String to = phoneEdit.getText().toString();
        if(to.equals("") || !AppHelper.isParsableDouble(to) || to.length()!=9) {
            AppHelper.showInfoDialog(this,"","قم بكتابة رقم التلفون بشكل صحيح");
            return ;
        }

        // paidType is reset before each query so a type from an earlier number cannot filter the
        // new number's offers. isserver is sent as "1" here regardless of the shared flag, which
        // is reset, and the reply comes back under purpose "querybalance".
        paidType = "100";
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put("isserver","1");
        options.put("mobile",to);
        String action="querybalance";
        options.put("act",action);
        isServerFlag="0";
        txtStatusMobile.setText("");
        txtResponsebaga.setText("جاري التنفيذ");
        lastButton=(Button)curview;
        disableActionButton();
        String[] par = AppHelper.pairToArray("mobilequerybalance","POST");
        ApiRequestTask runner = new ApiRequestTask(this,options,null,null,action);
        runner.listener=this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
    }

     public void selectContactNumber(View view)
    {
        // Request code 100 brings the picked phone row back to onActivityResult.
        Intent i = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        this.startActivityForResult(i, 100);
    }

    /**
     * Starts speech input; onActivityResult reads the spoken provider, number, kind, amount or
     * command under request code 9.
     */
    public void speak(View view)
    {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition runs in Arabic, the language of the words onActivityResult looks for.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
        try {
            this.startActivityForResult(i, 9);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "لا تتوفر الاوامر الصوتية في جهازك", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    public void selTypeSabaClick(View view)
    {
        // Type "1" switches the amount hint to a bill amount; any other type to a unit count.
        RadioButton selectedType =  (RadioButton) findViewById(seltypesaba.getCheckedRadioButtonId());
        String type = selectedType.getTag().toString();
        if(type.equals("1")) {
            amountEdit.setHint("مبلغ الفاتورة");
        }
        else {
            amountEdit.setHint("عدد الوحدات");
        }
    }

    //  <editor-fold desc="sadad methods">
    public void billSaba(View view)
    {
        // Type "1" saba billing: number and amount must not be empty; after confirmation the query
        // button is disabled too, and the request goes to "submit" under purpose "submit", whose
        // success reply clears the amount.
        String to = phoneEdit.getText().toString();
        String amount = amountEdit.getText().toString();
        String message="";
        if(to.isEmpty()) {
            message="اكتب رقم الهاتف من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
        if(amount.isEmpty()) {
            message="اكتب الكمية من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
        String title = "سبإفون فوترة";
        final String finalTo = to;
        AppHelper.showBillPopup(this,"sabapost",title,"كمية "+amount,amount, finalTo +" | "+this.contactName
                , new Callable() {
            @Override
            public Object call() {
                txtResponsebaga.setText("جاري التنفيذ...");
                confirmButton=(Button)view;
                confirmButton.setEnabled(false);
                queryButton.setEnabled(false);
                txtResponsebaga.setText("جاري التنفيذ...");
                LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                options.put("action","bill");
                options.put("mobile",finalTo);
                options.put("amount","0");
                options.put("num","0");
                String[] par = AppHelper.pairToArray("submit","POST");
                ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"submit");
                runner.listener=SadadActivity.this;
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                return null;
            }
        });
    }

    public void  billSbaY(View view)
    {
        // Works like billSaba, with the "sbaypost" popup key and its own title.
        String to = phoneEdit.getText().toString();
        String amount = amountEdit.getText().toString();
        String message="";
        if(to.isEmpty()) {
            message="اكتب رقم الهاتف من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
        if(amount.isEmpty()) {
            message="اكتب الكمية من فضلك!";
            AppHelper.showInfoDialog(this,"خطأ",message);
            return;
        }
        String title = "سبإفون فوترة جنوب";
        final String finalTo = to;
        AppHelper.showBillPopup(this,"sbaypost",title,"كمية "+amount,amount, finalTo +" | "+this.contactName
                , new Callable() {
            @Override
            public Object call() {
                txtResponsebaga.setText("جاري التنفيذ...");
                confirmButton=(Button)view;
                confirmButton.setEnabled(false);
                queryButton.setEnabled(false);
                txtResponsebaga.setText("جاري التنفيذ...");
                LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
                options.put("action","bill");
                options.put("mobile",finalTo);
                options.put("amount","0");
                options.put("num","0");
                String[] par = AppHelper.pairToArray("submit","POST");
                ApiRequestTask runner = new ApiRequestTask(SadadActivity.this,options,null,null,"submit");
                runner.listener=SadadActivity.this;
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,par);
                return null;
            }
        });
    }

    //  </editor-fold>

    public void updateContactName(String mobile)
    {
        contactNameView.setText(AppHelper.getContactName(mobile,SadadActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefStore is created before initScreen because bindViews reads from it. Launches whose
        // "activity" extra is "sadad" go through the passcode check; all others initialise
        // directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);
        prefStore = new SessionManager(this);
        clientId = prefStore.getLogin("client_id");
        Bundle extras = getIntent().getExtras();
        boolean authenticated=false;

        if (extras != null && extras.get("activity")!=null && extras.get("activity").toString().equals("sadad"))
        {
            authenticateThenInit();
            authenticated=true;
        }
        if(!authenticated) {
            initScreen();
        }


    }
}//end class
