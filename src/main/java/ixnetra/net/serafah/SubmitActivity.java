/*
 * Builds a service form at run time from field definitions that come from the server or the local
 * cache, then checks the entries and posts them, with any images, to the server. onCreate reads
 * the service extras and starts loadFieldsByIds and loadBalance. Every request goes through
 * ApiRequestTask with this activity as listener, so all replies come back to onResponse, which
 * dispatches by request tag to renderFields, renderSelectOptions, balance, client-name, fee-check
 * or submit handling. Each input view is tagged with its field name, so postForm and
 * renderSelectOptions find it again with findViewWithTag, while fieldDefinitions and selectOptions
 * hold each field's definition and loaded options.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Acts as its own ResponseListener, so every request started here reports back to onResponse with
 * the tag it was created with.
 */
public class SubmitActivity extends AppCompatActivity implements ResponseListener {
    private Button submitButton;
    private String serviceId;
    /**
     * Filled in renderFields and not cleared there; postForm walks these entries to collect
     * values, and onResponse treats any request tag found here as option data for that field.
     */
    LinkedHashMap<String, LinkedHashMap<String, Object>> fieldDefinitions; // field definitions by field name
    private String title = ""; // activity title
    /**
     * Comma-separated field ids from the "fields" extra; renderFields compares how many ids it
     * holds with how many definitions came back.
     */
    private String fieldsSpec =""; // field ids which will be loaded
    /**
     * Paths of picked or captured images after AppHelper.compressImage; they feed the gallery grid
     * and become the File array sent with the submit request.
     */
    private ArrayList<String> imagePaths;
    /**
     * Request code for the gallery pick; onActivityResult also handles 2 for the camera and
     * contactRequestCode for the phone picker.
     */
    private int galleryRequestCode = 1;
    /**
     * MediaStore row created in camera() before the capture intent starts; onActivityResult reads
     * the photo back from it for request code 2.
     */
    private Uri photoUri;
    public static int contactRequestCode =409;
    private LocalCacheDb localDb;
    /**
     * Extra params of the latest reply; when callArgs[0] is "0", renderFields and
     * renderSelectOptions save the rows to localDb.
     */
    private String[] callArgs;
    private LinearLayout fieldsContainer,wifiLayout;
    private TextView clientNameView,mobileNameView,balanceView;
    private EditText amountInput;
    /**
     * Options per select field name; option i sits at spinner position i+1 because position 0
     * holds the placeholder.
     */
    LinkedHashMap<String,ArrayList<LinkedHashMap<String, Object>>> selectOptions; // select fields
    /**
     * Select fields whose options are fetched from the server, so refreshMyData knows which tables
     * to clear and reload.
     */
    private ArrayList<String> selectFieldNames;
    private SessionManager prefs;
    /**
     * One-shot value sent as "isserver": a caller sets it to "1", and the next loader copies it
     * into its request and resets it to "0", so only that one request carries it.
     */
    private String serverFlag ="0";
    private EditText mobileInput;
    /**
     * Id of the item last chosen in the curid spinner; used by checkPercent(String) and by
     * refreshMyData when it reloads the balance.
     */
    private String currencyId ="0";
    /**
     * From the "snetwork" extra: "501" links fee checks to changes in amount, currency and bank,
     * and "55" makes a button press run checkPercent(amount) before submitting.
     */
    private String serviceNetwork ="";
    private Spinner currencySpinner,bankSpinner;
    private ArrayList<LinkedHashMap<String, Object>> currencyItems,bankItems;
    ArrayList<LinkedHashMap<String,Object>> formFields;
    /**
     * Passed through unchanged as "fields_sort" in the fields request.
     */
    private String fieldsSort ="";

   /**
    * Must run after setContentView and before any loader, since the loaders, onResponse and
    * renderFields all use these collections and views. The cache name joins the app name, "db" and
    * the logged-in client_id, so each client gets its own local database.
    */
   public void initViews(){
       prefs = new SessionManager(this);
       selectFieldNames = new ArrayList<>();
       localDb = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
       selectOptions = new LinkedHashMap<>();
       fieldsContainer = (LinearLayout)findViewById(R.id.linfields);
       fieldDefinitions = new LinkedHashMap<>();
       imagePaths = new ArrayList<>();
       balanceView = (TextView)findViewById(R.id.txtbalance);
       wifiLayout = (LinearLayout)findViewById(R.id.linwifi);

   }


   /**
    * Requests the definitions for the given ids under the tag "getfields"; the reply reaches
    * renderFields through onResponse.
    */
   public void loadFieldsByIds(String ids){
       LinkedHashMap<String, String> postData = new LinkedHashMap<>();
       postData.put("ids", ids);
       postData.put("srvcid", serviceId);
       postData.put("getfields", "1");
       postData.put("fields_sort", fieldsSort);
       postData.put("isserver", serverFlag);
       // Cleared after being copied into postData, so later requests send "0" unless a caller sets
       // it again.
       serverFlag ="0";
       String[] pairs = AppHelper.pairToArray("getfields", "POST");
       ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, "getfields");
       servicesRequest.listener = this;
       // THREAD_POOL_EXECUTOR lets this run alongside the balance and option requests started in
       // the same pass, instead of waiting in AsyncTask's default serial queue.
       servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
   }

  /**
   * Shows a result message in a custom popup with copy and send hidden; close dismisses it and
   * print opens WebActivity on a print page for the given id and type (onResponse passes 2 or 3).
   */
  public void showNoteDialog(String msg,final String id,final int type){
      final AlertDialog.Builder alertD = new AlertDialog.Builder(this);
      View view = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
      TextView textView = (TextView)view.findViewById(R.id.txtnotepopup);
      textView.setText(msg);
      alertD.setCancelable(true);
      alertD.setView(view);
      alertD.create();
      // show() returns the displayed dialog, which the close button needs in order to dismiss it.
      final AlertDialog dd= alertD.show();
      Button btnclose = (Button)view.findViewById(R.id.btnclose);
      btnclose.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
             dd.dismiss();
          }
      });

      Button btncopy = (Button)view.findViewById(R.id.btncopy);
      Button btnsend = (Button)view.findViewById(R.id.btnsend);
      btncopy.setVisibility(View.GONE);
      btnsend.setVisibility(View.GONE);
      Button btnprint = (Button)view.findViewById(R.id.btnprint);
      btnprint.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              String token,savedKey,savedToken;
              token = prefs.getLogin("token");
              // The URL carries a fresh 8-character key and the AppHelper.md5Hex of that key
              // followed by the login token, rather than the token itself.
              savedKey = AppHelper.randomAlphanumeric(8);
              savedToken = AppHelper.md5Hex(savedKey+token);
              String url = prefs.getLogin("client_id");
              url = AppHelper.baseUrl+"page/print?id="+id+"&s="+type+"&j=1&uid="+url+"&token="+savedToken+"&key="+savedKey+"&sap=1&sm=";
              Intent intent = new Intent();
              intent.setClass(SubmitActivity.this, WebActivity.class);
              intent.putExtra("url", url);
              intent.putExtra("sm", "");
              startActivity(intent);
          }
      });

  }

    /**
     * Requests option rows for a select field under a tag equal to the column name, so onResponse
     * can match the reply to that field. For a dependent select, parentid carries the id chosen in
     * the parent and fieldidp the parent's field id; a top-level load sends "0" and "".
     */
    public void loadDataTable(String fieldId,String fieldName,String valueFieldId,String valueFieldName,String fieldIdWhere){
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("fieldid", fieldId);
        postData.put("columnname", fieldName);
        postData.put("parentid", valueFieldId);
        postData.put("keyfield", valueFieldName);
        postData.put("fieldidp", fieldIdWhere);
        postData.put("isserver", serverFlag);
        serverFlag ="0";
        String[] pairs = AppHelper.pairToArray("getdatatable", "POST");
        ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, fieldName);
        servicesRequest.listener = this;
        servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
    }

    @Override
    public void onResponse(String response, String requestTag ,String ...params)  {
        // Saved before parsing so the render methods called below can see whether the reply's rows
        // should be cached.
        callArgs = params;
        try {
            JSONObject json = new JSONObject(response);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            if(resultCode.equals("0")){
               if(requestTag.equals("getfields")){
                   formFields = AppHelper.jsonDataToLinkedMaps(json);
                    renderFields(formFields);
               }else if(fieldDefinitions.containsKey(requestTag)){
                   renderSelectOptions(AppHelper.jsonDataToLinkedMaps(json),requestTag);
               }else if(requestTag.equals("submit")){
                   if(submitButton!=null) submitButton.setEnabled(true);
                   // A successful submit can return the new balance, which updates the label and
                   // the balance widget; the rows are cached only when params[0] is "0".
                   if(json.has("balance")){
                       balanceView.setText(json.getString("balance"));
                       AppHelper.refreshBalanceWidget(this,json.getString("balance"));
                       if(params!=null && params[0].equals("0")){
                           localDb.saveRows(localDb.myBankTable,AppHelper.jsonDataToLinkedMaps(json));
                           localDb.close();
                       }
                   }
                   prefs.putGeneralPref("isserversubmit", "1");
                   // A print id in the reply opens the note popup (2 for idpaidprint, 3 for
                   // iddailyprint); otherwise a dialog that cannot be cancelled opens
                   // GallaryActivity with section "0" and isserver "1", then finishes this
                   // activity.
                   if(json.has("idpaidprint") && json.get("idpaidprint")!=null){
                       showNoteDialog(resultDesc,json.getString("idpaidprint"),2);
                   }else if(json.has("iddailyprint") && json.get("iddailyprint")!=null){
                       showNoteDialog(resultDesc,json.getString("iddailyprint"),3);
                   }  else {

                       final androidx.appcompat.app.AlertDialog.Builder alertD = new androidx.appcompat.app.AlertDialog.Builder(this);
                       alertD.setMessage(resultDesc).setCancelable(false).setTitle(title)
                               .setPositiveButton("تم", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int id) {
                                       Intent intent = new Intent();
                                       intent.setClass(SubmitActivity.this, GallaryActivity.class);
                                       intent.putExtra("section","0");
                                       intent.putExtra("isserver","1");
                                       startActivity(intent);
                                       finish();
                                   }
                               });
                       androidx.appcompat.app.AlertDialog alert = alertD.create();
                       alert.show();
                   }
               }else if(requestTag.equals("getbalance")){
                    balanceView.setText(resultDesc);
                   AppHelper.refreshBalanceWidget(this,resultDesc);
                   if(params!=null && params[0].equals("0")){
                       localDb.saveRows(localDb.myBankTable,AppHelper.jsonDataToLinkedMaps(json));
                       localDb.close();
                   }
                }else if(requestTag.equals("checkpercent")){
                   // Shows the fee returned by getpercenttosendmanually or
                   // getpercenttosendmanuallybank; confirming calls postForm(null), and a null
                   // view skips the fee step and submits at once.
                   new AlertDialog.Builder(this)
                           .setTitle("عمولة الارسال")
                           .setMessage(resultDesc)
                           .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   postForm(null);
                               }

                           })
                           .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                               }
                           })
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .show();
                }  else if(requestTag.equals("getclient")) {
                   // clientNameView only exists if a rendered text field had the showInfoCleint
                   // onblur event.
                   if(clientNameView ==null) return;
                   clientNameView.setText(resultDesc);
               } else if(requestTag.equals("checkpercent")) {
                   AppHelper.showInfoDialog(this, "عمولة الارسال",resultDesc);

               }
            }else {
                // A failed submit shows the message and re-enables the button so the user can try
                // again; a failed balance shows its message in the balance label; other failures
                // show a toast.
                if(requestTag.equals("submit")){
                    AppHelper.showInfoDialog(this, title,resultDesc);
                    if(submitButton!=null) submitButton.setEnabled(true);
                }else if(requestTag.equals("getbalance")) {
                    balanceView.setText(resultDesc);
                }  else if(requestTag.equals("getclient")) {
                    if(clientNameView ==null) return;
                    clientNameView.setText(resultDesc);
                   }else Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception error) {
            // Reached on invalid JSON, a missing resultCode or resultDesc, or any exception in the
            // handlers above; the raw reply is logged and a submit button is re-enabled.
            Log.w("mdata",response);
            error.printStackTrace();
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
            if(requestTag.equals("submit") && submitButton!=null) submitButton.setEnabled(true);
        }
    }

    /**
     * Draws one input per definition into fieldsContainer. Before drawing, a non-empty list is
     * cached when callArgs[0] is "0"; otherwise it must hold at least one definition per requested
     * id. Example: fieldsSpec "3,7,9" with two definitions returned and callArgs[0] "1" sets
     * serverFlag to "1", requests the fields again and returns without drawing.
     */
    public void renderFields(ArrayList<LinkedHashMap<String,Object>> fields){
        View view;
        if(fields ==null) return;
        if(fields.size()>0) {
            if (callArgs!=null && callArgs[0].equals("0")) {
                localDb.saveRows(localDb.fieldsTable, fields);
                localDb.close();
            }else {
              String arr[] = fieldsSpec.split(",");
              if(fields.size()<arr.length) {
                  serverFlag = "1";
                  loadFieldsByIds(fieldsSpec);
                  return;
              }
            }
        }
        // Removes the old views and the list of server-loaded selects before rebuilding;
        // fieldDefinitions keeps its earlier entries.
        fieldsContainer.removeAllViews();
        selectFieldNames.clear();
        LayoutInflater inflater = getLayoutInflater();
         for(int i=0;i<fields.size();i++){
             LinkedHashMap<String, Object> field = fields.get(i);
             final String fieldName = field.get("field_name").toString();
             fieldDefinitions.put(fieldName, field);
            // Text, number and date fields share an EditText layout; "mobileno" gets a layout with
            // a contact-name label, and both views are kept for the contact-pick result.
            if(field.get("field_type").toString().equals("text")||field.get("field_type").toString().equals("number")||field.get("field_type").toString().equals("date")){
                if(fieldName.equals("mobileno")) {
                    view = inflater.inflate(R.layout.input_layout_mobile, null);
                    mobileInput =(EditText)view.findViewById(R.id.text_input);
                    mobileNameView = (TextView)view.findViewById(R.id.txtmobilename);
                }else view = inflater.inflate(R.layout.input_layout, null);
                final EditText text = (EditText)view.findViewById(R.id.text_input);
                text.setHint(field.get("field_placeholder").toString());
                // The field-name tag is how postForm and checkPercent's caller find this EditText
                // again.
                text.setTag(fieldName);
                if(field.get("field_type").toString().equals("number")){
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                }else if(field.get("field_type").toString().equals("date")){
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDate(text);
                        }
                    });
                }
                // Kept for checkPercent, which reads the amount from it.
                if(fieldName.equals("amount")) amountInput = text;
                fieldsContainer.addView(view);
                final String events = field.get("events").toString();
                // For this event, a TextView placed under the field shows the client name, and
                // every change that leaves only digits sends a getclient request.
                if(!events.equals("") && events.contains("onblur") && events.contains("showInfoCleint")){
                    clientNameView = new TextView(this);
                    clientNameView.setGravity(Gravity.CENTER);
                    clientNameView.setTextSize(16);
                    clientNameView.setPadding(4,4,4,4);
                    fieldsContainer.addView(clientNameView);
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String id = text.getText().toString();
                            if(id.equals("") || !AppHelper.isDigitsOnly(id)) return;
                            loadClientName(id);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }if(serviceNetwork.equals("501") && fieldName.equals("amount")){
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                           if(!amountInput.getText().toString().equals(""))checkPercent();

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }else if(field.get("field_type").equals("select")) {
                view = inflater.inflate(R.layout.select_layou, null);
                final Spinner spinner = (Spinner)view.findViewById(R.id.sinput_select);
                spinner.setTag(fieldName);
                fieldsContainer .addView(view);
                // A comma in field_data means the options are given inline, one "id,value" pair
                // per line. Example: "1,A\n2,B" gives items with ids 1 and 2 and skips the server
                // request.
                if(field.get("field_data").toString().contains(",")){ // options listed in the field definition
                    ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<>();
                    String dataItems[] =field.get("field_data").toString().split("\n");
                    for(String item:dataItems){
                        LinkedHashMap<String, Object> itemobj = new LinkedHashMap<>();
                        String obj[] =item.split(",");
                        itemobj.put("id",obj[0]);
                        itemobj.put("value",obj[1]);
                        items.add(itemobj);
                    }
                    renderSelectOptions(items,fieldName);

                }else { // data on server
                    // Recorded so refreshMyData can clear and reload this table; parentid "0" asks
                    // for unfiltered rows.
                    selectFieldNames.add(fieldName);
                    loadDataTable(field.get("id").toString(), fieldName, "0", "", "");
                   }
                // currencyItems may still be null here because the options arrive later, which is
                // why checkPercent reads selectOptions again. Position i > 0 maps to option i-1,
                // whose id becomes currencyId and drives a balance load.
                if(fieldName.equals("curid")){
                    currencySpinner = spinner;
                    currencyItems = selectOptions.get("curid");
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                           if(i>0) {
                               String selectionId = selectOptions.get("curid").get(i - 1).get("id").toString();
                               currencyId = selectionId;
                               loadBalance(selectionId);
                               if(serviceNetwork.equals("501"))checkPercent();
                           }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                // The bank spinner and its options are read by checkPercent; for network "501"
                // choosing a bank re-runs the fee check.
                if(fieldName.equals("bankid")){
                    bankItems = selectOptions.get("bankid");
                    bankSpinner = spinner;
                   if(serviceNetwork.equals("501")) {
                       spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                           @Override
                           public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                               if (i > 0) {
                                   checkPercent();
                               }
                           }

                           @Override
                           public void onNothingSelected(AdapterView<?> adapterView) {

                           }
                       });
                   }
                }
              // An events value longer than 3 characters is split as "fieldId,columnName,keyField"
              // for a child select; choosing an option loads the child's rows filtered by the
              // chosen id. A Spinner holds one item-selected listener, so on a curid or bankid
              // field with events this listener replaces the one set above.
              final String events = field.get("events").toString();
              if(!events.equals("") && events.length()>3){ // has events like loading data
                  final String arr[]=events.split(","); // field id, column name, key field
                      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                          @Override
                          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                              if(i>0){
                                  i=i-1;
                                  ArrayList<LinkedHashMap<String, Object>> items = selectOptions.get(fieldName);
                                  if(items !=null && items.size()>0) {
                                      String value = items.get(i).get("id").toString();
                                      loadDataTable(arr[0], arr[1], value, arr[2], field.get("id").toString());
                                  }
                              }
                          }

                          @Override
                          public void onNothingSelected(AdapterView<?> adapterView) {

                          }
                      });
              }
              // A field named wifinetwork makes the wifi buttons visible, and their results come
              // back through onResponse as that field's options.
              if(field.get("field_name").equals("wifinetwork")) wifiLayout.setVisibility(View.VISIBLE);
            }else if(field.get("field_type").equals("images")){
                // Only the picker layout is added; images reach imagePaths through camera() and
                // studio() and are sent from postForm.
                view = inflater.inflate(R.layout.image_select_layout, null);
                fieldsContainer.addView(view);
            }
        }
    }

    /**
     * Stores the list (null becomes empty), caches it when callArgs[0] is "0", then builds spinner
     * labels. callArgs is whatever the latest reply carried, so inline options built during
     * renderFields follow the same rule as the fields reply. The field must already be in
     * fieldDefinitions and have a tagged spinner in fieldsContainer.
     */
    public void renderSelectOptions(ArrayList<LinkedHashMap<String, Object>> items , String fieldName){
        if(items ==null ) items = new ArrayList<>();
        selectOptions.put(fieldName,items);
        if(items.size()>0 && callArgs!=null && callArgs[0].equals("0")) {
            localDb.saveRows(fieldName, items);
            localDb.close();
        }
        ArrayList<String> dataList = new ArrayList<>();
        dataList.add(fieldDefinitions.get(fieldName).get("field_placeholder").toString());// placeholder entry
        String columns[] =fieldDefinitions.get(fieldName).get("field_columns").toString().split(",");
        String name;
        for(int i=0;i<items.size();i++) {
            name = "";
            int y = 0;
            // Every field_columns entry except the first adds " - " and that column's value.
            // Example: columns "id,name,code" with name "A" and code "7" give the label " - A -
            // 7".
            for (String opColumn : columns) { y++; if (y == 1) continue; name = name + " - " + items.get(i).get(opColumn); }
            dataList.add(name);
        }
        ArrayAdapter<String> spinnerArrayAdapter =  new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,dataList);
        Spinner spinner = (Spinner)fieldsContainer.findViewWithTag(fieldName);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Builds a SQL WHERE clause from words in the scanned SSIDs and shows the matching rows of the
     * local wifinetwork table. Each word found becomes a name LIKE test joined by OR. Example:
     * tokens "Home" and "Net" give " where name like '%Home%' or name like '%Net%'".
     */
    public void showWifiNetworks(){
        List<android.net.wifi.ScanResult> wifiScanResult =AppHelper.getWifiScanResults(this);
        if(wifiScanResult ==null) return;
        StringBuilder query= new StringBuilder();
        String filters[] ={"نت","يمن","شبكة",""};
        int y=0;
        for (android.net.wifi.ScanResult scanResult : wifiScanResult) {
            String ssid =scanResult.SSID.trim();
           // Hidden networks report an empty SSID and add no terms.
           if(ssid.isEmpty()) continue;
            String arr[] =AppHelper.replaceAllOf(ssid," " , new String[]{"(" ,")" ,"-","@","#","$","&","!"}).split(" ");
            for (String item:arr) {
                item =item.trim();
                item =AppHelper.replaceAllOf(item,"" , new String[]{"(" ,")" ,"-","@","#","$","&","!"});
                // Empty tokens and any token equal to an entry in filters add no term.
                if(item.isEmpty()|| Arrays.asList(filters).contains(item)) continue;
                // escape quotes for the SQL string literal
                item =item.replace("'", "''");
                // The first kept token opens the clause with "where"; y counts kept tokens across
                // all networks, so later ones are joined with "or".
                if(y==0)query.append(" where name like '%").append(item).append("%'");
                else query.append(" or name like '%").append(item).append("%'");
                y++;
            }
        }
        String whereValue = query.toString();
        LinkedHashMap<String, String> sqlWhere = new LinkedHashMap<>();
        sqlWhere.put("wifinetworksquery", whereValue);
        // The local result goes through onResponse with param "1", so the rows are not cached
        // again and render as options of the wifinetwork field.
        if(localDb.tableExists("wifinetwork"))this.onResponse(localDb.queryJson("wifinetwork", sqlWhere), "wifinetwork" ,"1");
    }


    /**
     * Sent without isserver under the tag "getclient"; onResponse writes resultDesc into
     * clientNameView, on success or failure.
     */
    public void loadClientName(String id){
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("tocid", id);
        String[] pairs = AppHelper.pairToArray("getclientnamebyid", "POST");
        ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, "getclient");
        servicesRequest.listener = this;
        servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
    }

    /**
     * onCreate calls this with "0" before a currency is chosen; the reply under "getbalance" fills
     * the balance label and widget.
     */
    public void loadBalance(String id){
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("curid", id);
        postData.put("isserver", serverFlag);
        serverFlag ="0";
        String[] pairs = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, "getbalance");
        servicesRequest.listener = this;
        servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
    }

     /**
      * Without the camera permission it explains why, requests it with code 1 and returns, so the
      * user taps again once it is granted. Otherwise it inserts an empty MediaStore image row and
      * passes its URI as EXTRA_OUTPUT, so the camera writes the photo there and the result arrives
      * with request code 2.
      */
     public void camera(View view){
         List<String> permissionNeeds = new ArrayList<>();
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                 != PackageManager.PERMISSION_GRANTED ) {
             permissionNeeds.add(Manifest.permission.CAMERA);
             AppHelper.showInfoDialog(this, "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير\u066b لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
         }
         if (!permissionNeeds.isEmpty()) {
             ActivityCompat.requestPermissions(this, permissionNeeds.toArray(new String[permissionNeeds.size()]), 1);
             return;
         }
         ContentValues values = new ContentValues();
         values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
         values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
         photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
         Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
         startActivityForResult(imageCapture, 2);
     }

    /**
     * Fee check for bank transfers. It reads the options again because the values saved during
     * renderFields can be null, and it returns quietly until both spinners are past the
     * placeholder and the amount parses as a number. The positions minus 1 pick the currency and
     * bank ids.
     */
    public void checkPercent(){ //getpercenttosendmanuallybank
        currencyItems = selectOptions.get("curid");
        bankItems = selectOptions.get("bankid");
        if(currencySpinner==null || bankSpinner==null || bankItems ==null || currencyItems==null) return;
        if(currencySpinner.getSelectedItemPosition()<=0) return;
        String amount = amountInput.getText().toString();
        if(!AppHelper.isParsableDouble(amount)) return;
        if(bankSpinner.getSelectedItemPosition()<=0) return;
        String curId =currencyItems.get(currencySpinner.getSelectedItemPosition()-1).get("id").toString();
        String bankId =bankItems.get(bankSpinner.getSelectedItemPosition()-1).get("id").toString();
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("curid",curId);
        postData.put("amount",amount);
        postData.put("isserver","1");
        postData.put("transnameid",bankId);
        String[] pairs = AppHelper.pairToArray("getpercenttosendmanuallybank", "POST");
        ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, "checkpercent");
        servicesRequest.listener = this;
        servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
    }

    /**
     * Fee check used by postForm for network "55"; it sends the amount from the form with
     * currencyId, and the reply's confirm dialog submits through postForm(null).
     */
    public void checkPercent(String amount){
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("curid",currencyId);
        postData.put("amount",amount);
        postData.put("isserver","1");
        String[] pairs = AppHelper.pairToArray("getpercenttosendmanually", "POST");
        ApiRequestTask servicesRequest = new ApiRequestTask(this, postData, null, null, "checkpercent");
        servicesRequest.listener = this;
        servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
    }

    /**
     * Only RESULT_OK results are handled. After a gallery or camera image is added, the grid
     * adapter is rebuilt from imagePaths and its height reset with
     * AppHelper.setGridViewHeight(gridView, 3).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode==this.galleryRequestCode) {
                Cursor cursor = null;
                Uri selectedImage = data.getData();
                // The DATA column gives a file path for the picked content URI; a missing cursor,
                // no row or no such column adds nothing.
                String[] imageProjection = {MediaStore.Images.Media.DATA};
                int fileNameColumnIndex;
                cursor = getContentResolver().query(selectedImage,
                        imageProjection, null, null, null);
                if(cursor != null && cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                    fileNameColumnIndex = cursor.getColumnIndex(imageProjection[0]);
                    if(fileNameColumnIndex>=0) {
                        String filePath = cursor.getString(fileNameColumnIndex);
                        filePath =AppHelper.compressImage(filePath);
                        imagePaths.add(filePath);
                        GridView gridView = (GridView) fieldsContainer.findViewById(R.id.imageslayout);
                        gridView.setAdapter(new GalleryAdapter(this, imagePaths));
                        AppHelper.setGridViewHeight(gridView,3);
                    }
                }
            }
            if (requestCode == 2) {
                String path = "";
                try {
                    // The camera result has no data, so the photo is read back from photoUri, the
                    // URI passed to the camera earlier.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    path = AppHelper.getPathFromUri(photoUri, this);
                } catch (Throwable e) {
                }
                path =AppHelper.compressImage(path);
                imagePaths.add(path);
                GalleryAdapter adapter = new GalleryAdapter(this, imagePaths);
                GridView gridView = (GridView) fieldsContainer.findViewById(R.id.imageslayout);
                gridView.setAdapter(adapter);
                AppHelper.setGridViewHeight(gridView, 3);
            }
            if (requestCode==contactRequestCode) {
                    // The picked phone row's NUMBER column is taken from the first row of the
                    // returned URI.
                    Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                    cursor.moveToFirst();
                    String columnToFind = ContactsContract.CommonDataKinds.Phone.NUMBER;
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(columnToFind));
                    // Dashes, brackets and spaces are removed, along with a leading "+967" or
                    // "00967" wherever they appear, before the number fills the mobile field.
                    number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
                    if(mobileInput !=null) mobileInput.setText(number);
                    if(mobileNameView !=null){
                        // The name comes from AppHelper.getContactName for the cleaned number.
                        String name = AppHelper.getContactName(number,this);
                        mobileNameView.setText(name);
                    }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views, and ensureLoggedIn returning
        // false stops setup before any request. The extras "fields", "title", "id", "snetwork" and
        // "fields_sort" are required, since getExtras() is used without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit);
        prefs = new SessionManager(this);
        if (!prefs.ensureLoggedIn()) return;
        initViews();
        fieldsSpec = getIntent().getExtras().getString("fields");
        title =  getIntent().getExtras().getString("title");
        serviceId =  getIntent().getExtras().getString("id");
        serviceNetwork =  getIntent().getExtras().getString("snetwork");
        fieldsSort =  getIntent().getExtras().getString("fields_sort");
        loadFieldsByIds(fieldsSpec);
        AppHelper.setupActionBarWithButtons(this, title,"submit");
        loadBalance("0");
    }

    /**
     * Walks fieldDefinitions in insertion order. The first required field left empty shows its
     * field_msg, takes focus and stops the submit. A non-null view is the tapped button: it is
     * kept for re-enabling, it allows the network "55" fee step, and it is disabled while the
     * request runs.
     */
    public void postForm(View view){
        if(view!=null) submitButton = (Button)view;
        LinkedHashMap<String,String> postForm = new LinkedHashMap<>();
        String amount = "0";
        File files[] =null;
        for (Map.Entry<String, LinkedHashMap<String, Object>> entry : fieldDefinitions.entrySet()) {
            String key = entry.getKey();
            LinkedHashMap<String, Object> item = entry.getValue();
            if(item.get("field_type").toString().equals("text")||item.get("field_type").toString().equals("number")||item.get("field_type").toString().equals("date")){
                EditText text = (EditText)fieldsContainer .findViewWithTag(key);
                String value = text.getText().toString();
                if(item.get("field_required").equals("1") && (value.equals("")|| value.isEmpty() )){
                    AppHelper.showInfoDialog(this, title, item.get("field_msg").toString());
                    text.requestFocus();
                    return;
                }
                postForm.put(key,value);
                // The amount sent for the fee check comes only from the field named "amount" whose
                // field_column is "item_amount"; otherwise it stays "0".
                if(item.get("field_column").equals("item_amount") && item.get("field_name").equals("amount")) amount = value;
            }else if(item.get("field_type").equals("select")){
                Spinner spinner = (Spinner)fieldsContainer .findViewWithTag(key);
                String value = String.valueOf(spinner.getSelectedItem());
                int i = spinner.getSelectedItemPosition();
                // Position 0 is the placeholder, so a required select fails at position 0 or when
                // its label equals the placeholder text.
                if(item.get("field_required").equals("1") && (value.equals(item.get("field_placeholder")) || i<=0)){
                    AppHelper.showInfoDialog(this, title, item.get("field_msg").toString());
                    spinner.requestFocus();
                    return;
                }
                // Converts the spinner position to an index into selectOptions; example: position
                // 3 posts the id of option 2.
                i = i-1;
                ArrayList<LinkedHashMap<String, Object>> selectOp = selectOptions.get(key);
                if(i<0) {
                    postForm.put(key, ""); // an optional choice left on its placeholder
                }else if(selectOp!=null && selectOp.size()>0) {
                    postForm.put(key, selectOp.get(i).get("id").toString());
                }else {
                    AppHelper.showInfoDialog(this, title, "البيانات المطلوبة غير صحيحة");
                    spinner.requestFocus();
                    return;
                }
            } else if(item.get("field_type").equals("images")) {
                // files is set from every image path whenever an images field passes the check, so
                // the upload holds all images picked so far.
                if(item.get("field_required").equals("1") && imagePaths.size()<=0){
                    AppHelper.showInfoDialog(this, title, "يجب تحميل صور البطاقة الشخصية");
                    return;
                }else {
                    files =AppHelper.listToFiles(imagePaths);
                }
            }
        }
        // For network "55" a button press only asks for the fee; the confirm dialog calls
        // postForm(null), which goes on to the submit branch.
        if(this.serviceNetwork.equals("55") && view !=null){
            checkPercent(amount);
        } else{//submit
            // Nothing is sent if no field produced a value.
            if(postForm.size()>0){
                postForm.put("srvcid", serviceId);
                if(view !=null) view.setEnabled(false);
                // The anonymous Callable can only capture effectively final locals, and files is
                // reassigned in the loop, so final copies are made.
                final File filesCopy[] =files;
                final LinkedHashMap<String, String> params = postForm;
                // With the general pref ispasscode set to "1", the request is sent only when the
                // passcode popup calls this Callable.
                if(this.prefs.getGeneral("ispasscode").equals("1")) {
                    AppHelper.showPasscodePopup(this, params, new Callable<Void>() {
                        @Override
                        public Void call() {
                            String[] pairs = AppHelper.pairToArray("submit", "POST");
                            ApiRequestTask servicesRequest = new ApiRequestTask(SubmitActivity.this, params, filesCopy, null, "submit");
                            servicesRequest.listener = SubmitActivity.this;
                            servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
                            return null;
                        }
                    });
                }else {
                    String[] pairs = AppHelper.pairToArray("submit", "POST");
                    ApiRequestTask servicesRequest = new ApiRequestTask(this, postForm, files, null, "submit");
                    servicesRequest.listener = this;
                    servicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs);
                }
             }
        }
    }

    /**
     * Forces a server reload of the fields, each server-loaded select and the balance. serverFlag
     * is set again before each loader because each one resets it to "0" after use, and each
     * select's local table is cleared before its options are reloaded.
     */
    public void refreshMyData(){
        serverFlag ="1";
        loadFieldsByIds(fieldsSpec);
        for(final String key:selectFieldNames){
            // Only fields with an id can be reloaded, since loadDataTable sends that id as
            // fieldid.
            if(fieldDefinitions.get(key).get("id")!=null) {
                serverFlag ="1";
                localDb.clearTable(key);
                loadDataTable(fieldDefinitions.get(key).get("id").toString(), key, "0", "", "");

            }
        }
        serverFlag ="1";
        loadBalance(currencyId);
    }

    /**
     * The picked phone row is handled under contactRequestCode in onActivityResult, which fills
     * mobileInput.
     */
    public void selectContactNumber(View view){
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, contactRequestCode);
    }

    /**
     * Opens a picker on today's date and writes the choice as year-MM-dd. DatePicker months start
     * at 0, hence the +1; example: month index 2 and day 5 produce "-03-05".
     */
    public void selectDate(final EditText date_in) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        // date select dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,  new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        monthOfYear=monthOfYear+1;
                        String month=monthOfYear+"";
                        if(monthOfYear<10) month="0"+monthOfYear;
                        String day = dayOfMonth+"";
                        if(dayOfMonth<10) day = "0"+dayOfMonth;
                        date_in
                                .setText(year + "-"
                                        + month + "-" + day);

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    public void showAllWifiNetwork(View view){
        // With a null where map the local wifinetwork rows are shown unfiltered, through
        // onResponse with param "1" as in showWifiNetworks.
        if(localDb.tableExists("wifinetwork"))this.onResponse(localDb.queryJson("wifinetwork", null), "wifinetwork" ,"1");
    }

    public void showAvailableWifiNetwork(View view){
        // Filters the local table by words from the current wifi scan instead of showing all rows.
        showWifiNetworks();
    }

    /**
     * Like camera(), but for storage: without WRITE_EXTERNAL_STORAGE it explains, requests it with
     * code 1 and returns. Otherwise it opens the image picker, and onActivityResult reads the file
     * path under galleryRequestCode.
     */
    public void studio(View view) {
        List<String> permissionNeeds = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionNeeds.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(this, "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة\u066b يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }
        if (!permissionNeeds.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionNeeds.toArray(new String[permissionNeeds.size()]), 1);
            return;
        }
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, galleryRequestCode);
    }
}
