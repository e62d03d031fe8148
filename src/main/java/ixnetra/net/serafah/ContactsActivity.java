/*
 * Shows the phone book and marks contacts who are registered customers; tapping a customer writes
 * their id into the transfer screen and closes this one. After the permission check, onCreate
 * reads contacts on a background thread into the index-matched lists mName and mphone, plus
 * mobileNumbers, which holds cleaned numbers that start with 7. Back on the UI thread,
 * sendContacts posts those numbers, and onResponse fills the index-matched lists mobileNumbersReg
 * and cids before drawing every row. Rows are matched to customers by comparing normalizePhone of
 * a contact number with the server's mobile strings, so that cleanup has to stay the same as the
 * one in loadContacts.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity implements ResponseListener {
    LinearLayout lincontent;
    /**
     * mphone and mName line up by index: entry i of each belongs to the same contact.
     */
    ArrayList<String> mphone;
    ArrayList<String> mName;
    ArrayList<String> mobileNumbers;
    /**
     * Index-matched with cids: the customer at mobileNumbersReg index i has the id cids[i].
     */
    ArrayList<String> mobileNumbersReg;
    ArrayList<String> cids;
    ArrayList<String> mNamefiltered;
    ArrayList<String> mphonefiltered;
    EditText fields;
    TransferActivity transferActivity;
    /**
     * True while every contact is shown, so the next filterbycustomer call narrows the list to
     * customers; false after any filter, so the next call shows everything again.
     */
    boolean afilterIncustomer;

    private void loadContacts() {

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        // A number already seen is skipped, so the first name read for a number is the one kept.
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!mphone.contains(phoneNumber)) {
                mphone.add(phoneNumber);
                mName.add(name);
                // Example: "(+967) 700-000" is cleaned to "700000", which starts with 7 and so is
                // added to mobileNumbers.
                String onlyNum = phoneNumber
                        .replace(" ", "")
                        .replace("-", "")
                        .replace(")", "")
                        .replace("(", "")
                        .replace("+967", "")
                        .replace("00967", "");
                // A number left empty by the cleanup has no first digit. Only numbers starting
                // with 7 are sent to the server.
                String first = onlyNum.isEmpty() ? "" : onlyNum.substring(0, 1);
                if (first.equals("7")) {
                    mobileNumbers.add(onlyNum);
                }
            }
        }
        phones.close();
    }

    public void sendContacts() {
        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
        String snumbers = "";
        for (String i : mobileNumbers) {
            snumbers += "@" + i;
        }
        pdata.put("nums", snumbers);
        String[] servletpair = AppHelper.pairToArray("getcontactsnames", "POST");
        ApiRequestTask conttask = new ApiRequestTask(ContactsActivity.this, pdata, null, null, "getcontacts");
        conttask.listener = ContactsActivity.this;
        conttask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, servletpair);
    }


    /**
     * Keeps contacts whose name contains str, with a case-sensitive match; the counter i keeps
     * each kept name paired with its phone.
     */
    public void filterContacts(String str) {
        afilterIncustomer = false;
        mNamefiltered = new ArrayList<String>();
        mphonefiltered = new ArrayList<String>();
        int i = 0;
        for (String n : mName) {
            if (n.contains(str)) {
                mphonefiltered.add(mphone.get(i));
                mNamefiltered.add(n);
            }
            i++;
        }
        lincontent.removeAllViews();
        for (int s = 0; s < mNamefiltered.size(); s++) {
            String cname = mNamefiltered.get(s);
            String cphone = mphonefiltered.get(s);
            addContactRow(cname, cphone, mobileNumbersReg.contains(normalizePhone(cphone)));
        }
    }

    /**
     * Builds one row with the name in bold over the phone number. Customer rows get the small logo
     * and a click handler; other rows cannot be clicked.
     */
    public void addContactRow(String cname, String cphone, boolean isCustomer) {
        LinearLayout amobLout = new LinearLayout(this);
        amobLout.setOrientation(LinearLayout.VERTICAL);
        amobLout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#eff0f1")); // Changes this drawbale to use a single color instead of a gradient
        gd.setStroke(1, Color.parseColor("#fcfdff"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            amobLout.setBackgroundDrawable(gd);
        } else {
            amobLout.setBackground(gd);
        }
        TextView tName = new TextView(this);
        TextView tphone = new TextView(this);
        tName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tphone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tName.setText(cname);
        tName.setTypeface(null, Typeface.BOLD);
        tName.setTextSize(18);
        tphone.setText(cphone);
        amobLout.addView(tName);
        amobLout.addView(tphone);
        amobLout.setPadding(5, 15, 5, 15);
        if (isCustomer) {
            // The same index in cids gives the customer id that belongs to this number.
            int indexcid = mobileNumbersReg.indexOf(normalizePhone(cphone));
            final String id = cids.get(indexcid);
            Drawable logo = getApplicationContext().getResources().getDrawable(R.drawable.logomini);
            logo.setBounds(0, 0, 60, 60);
            tName.setCompoundDrawables(logo, null, null, null);
            amobLout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fills the transfer screen's recipient field and loads the name for that id,
                    // then closes this screen and returns there.
                    transferActivity.toClientInput.setText(id);
                    transferActivity.loadClientName(id);
                    finish();
                }
            });
        }
        lincontent.addView(amobLout);
    }

    @Override
    public void onResponse(String results, String mode, String... more) {
        try {
            JSONObject jObj = new JSONObject(results);
            String code = jObj.getString("resultCode");
            String messg = jObj.getString("resultDesc");
            JSONArray enty;
            if (code.equals("0")) {
                if (mode.equals("getcontacts")) {
                    enty = jObj.getJSONArray("data");
                    if (enty == null) return;
                    for (int j = 0; j < enty.length(); j++) {
                        JSONObject entyObj = enty.getJSONObject(j);
                        mobileNumbersReg.add(entyObj.get("mobile").toString());
                        cids.add(entyObj.get("id").toString());
                    }
                }
            }
        } catch (Exception e) {
        }
        showAll();
    }

    /**
     * Applies the same replacements as loadContacts. "+967" is removed before "00967", so
     * "+967700000" becomes "700000".
     */
    public String normalizePhone(String phone) {
        return phone
                .replace(" ", "")
                .replace("-", "")
                .replace(")", "")
                .replace("(", "")
                .replace("+967", "")
                .replace("00967", "");
    }

    /**
     * Redraws every contact and marks the ones whose normalized number the server returned.
     */
    public void showAll() {
        afilterIncustomer = true;
        lincontent.removeAllViews();
        for (int i = 0; i < mName.size(); i++) {
            String cname = mName.get(i);
            String cphone = mphone.get(i);
            boolean isCustomer = mobileNumbersReg.contains(normalizePhone(cphone));
            addContactRow(cname, cphone, isCustomer);
        }
    }

    public void readContacts() {
        loadContacts();
    }

    /**
     * Toggles between all contacts and customers only, using afilterIncustomer to decide which way
     * to go.
     */
    public void filterbycustomer(View view) {
        if (!afilterIncustomer) {
            showAll();
            return;
        }
        afilterIncustomer = false;
        mNamefiltered = new ArrayList<String>();
        mphonefiltered = new ArrayList<String>();
        int i = 0;
        for (String p : mphone) {
            boolean known = mobileNumbersReg.contains(normalizePhone(p));
            if (known) {
                mphonefiltered.add(p);
                mNamefiltered.add(mName.get(i));
            }
            i++;
        }
        lincontent.removeAllViews();
        for (int s = 0; s < mNamefiltered.size(); s++) {
            String cname = mNamefiltered.get(s);
            String cphone = mphonefiltered.get(s);
            addContactRow(cname, cphone, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        SessionManager session = new SessionManager(this);
        if (!session.ensureLoggedIn()) {
            return;
        }
        // Without the permission, the notice is shown and the request is made, and the method
        // returns before any list is set up.
        int hasReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        List<String> permissions = new ArrayList<String>();
        // Without permission the notice is shown and the permission is requested; the user opens
        // the screen again once it is granted.
        if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
            AppHelper.showInfoDialog(this, "اذونات", "لاستخدام هذه الميزة يتطلب السماح للتطبيق بقراءة الاسماء والارقام من دليل الهاتف");
        }
        if (!permissions.isEmpty()) {
            // Request code 1; the method returns here, so the lists and the views are left unset.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
            return;
        }

        setTitle("المشتركين");
        AppHelper.setupActionBarWithButtons(ContactsActivity.this, "المشتركين", "");
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        lincontent = (LinearLayout) findViewById(R.id.lincontent);
        lincontent.setFocusable(true);

        fields = (EditText) findViewById(R.id.fieldtxtsearchnums);

        mphone = new ArrayList<String>();
        mName = new ArrayList<String>();
        mobileNumbers = new ArrayList<String>();
        mobileNumbersReg = new ArrayList<String>();
        cids = new ArrayList<String>();
        mNamefiltered = new ArrayList<String>();
        mphonefiltered = new ArrayList<String>();

        // A static reference read from TransferActivity; addContactRow's click handler writes the
        // chosen id into it.
        transferActivity = (TransferActivity) TransferActivity.instance;


        // Reading contacts happens off the main thread. sendContacts is then posted back to the UI
        // thread, because its reply leads to view changes. The search field, which reads the
        // lists being filled, waits until the phone book is read.
        fields.setEnabled(false);
        final Thread thread = new Thread(new Runnable() {

            public void run() {
                // read the phone book off the main thread
                readContacts();

                lincontent.post(new Runnable() {
                    public void run() {
                        fields.setEnabled(true);
                        sendContacts();
                    }
                });

            }
        });
        thread.start();


        // Every change of the text redraws the list: an empty text shows all contacts, and any
        // other text filters by name.
        fields.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String serachtext = fields.getText().toString();
                if (!serachtext.equals("")) {
                    filterContacts(serachtext);
                } else {
                    showAll();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


    }


}
