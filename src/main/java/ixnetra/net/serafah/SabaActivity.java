/*
 * Lets the user look up and pay a phone account by number and amount. onCreate binds the views and
 * fetches the user's balance. query and bill check the typed fields, then sendRequest posts them
 * through ApiRequestTask. Each reply comes back to onResponse tagged with the type string given to
 * its task, and onResponse updates the result or balance text, may write the reply to the local
 * cache, and re-enables the buttons. isServerData is a one-shot flag: refreshMyData sets it to
 * "1", and loadBalance sends it and resets it to "0".
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SabaActivity extends AppCompatActivity implements ResponseListener {

	public TextView txtresult;
	public TextView txtbalance;
	public TextView nametel;
	public EditText numbertel;
	public EditText amount;
	public Button btnquery;
	public Button btnbill;
	private SessionManager session;
	private LocalCacheDb myDb;
	private String[] responseArgs;
	private RadioGroup radiounits;
	// for detect is server or cache data
	private  String isServerData = "0";

	/**
	 * Name last shown for the typed number, set by the name lookup reply or the contact picker; ""
	 * when no name was found.
	 */
	String contactName = "";

	/**
	 * Request code that onActivityResult matches to recognise the contact picker's result.
	 */
	public static int PICK_CONTACT_REQUEST = 409;

	/**
	 * Sends the current isServerData value, then resets it to "0", so only the first call after
	 * refreshMyData asks for server data; the reply reaches onResponse with type "getbalance".
	 */
	public void loadBalance() {
		// run query
		LinkedHashMap<String, String> queryValues;
		queryValues = new LinkedHashMap<String, String>();
		queryValues.put("isserver",isServerData);
		isServerData = "0";

		String[] url = AppHelper.pairToArray("getbalancebycurid","POST");
		ApiRequestTask apiTask = new ApiRequestTask(SabaActivity.this, queryValues,
				null, null,"getbalance");
		apiTask.listener = SabaActivity.this;
		apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Reads the number and amount fields at call time rather than taking them as arguments; both
	 * callers pass action "query" or "bill" with an empty bankid under "num", and the reply
	 * arrives with type "saba".
	 */
	public void sendRequest(String action, String bankid) {
		// run query
		String amountstrs = amount.getText().toString();
		String snum = numbertel.getText().toString();
		LinkedHashMap<String, String> queryValues;

		// add new data
		queryValues = new LinkedHashMap<String, String>();
		queryValues.put("action", action);

		queryValues.put("mobile", snum);
		queryValues.put("amount", amountstrs);
		queryValues.put("num", bankid);

		String[] url = AppHelper.pairToArray("sabaphone","POST");
		ApiRequestTask apiTask = new ApiRequestTask(SabaActivity.this, queryValues,
				null, null,"saba");
		apiTask.listener = SabaActivity.this;
		apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

	}

	@Override
	public void onResponse(String result, String type,String... args) {
		// Keeps the extra values passed with the reply; responseArgs[0] equal to "0" means the reply
		// should be written to the local cache.
		responseArgs = args;
		// Name lookup reply: the name is shown only if it has no "!"; otherwise, or if the JSON
		// can't be read, the device contact for the typed number is used, else the label is
		// cleared. The early return skips the button re-enabling at the end.
		if (type.equals("getnametel")) {
			String rname = "";
			try {
				JSONObject jobj = new JSONObject(result);
				rname = jobj.getString("Name");
				if (!rname.contains("!")) {
					nametel.setText(rname);
				} else {
					rname = AppHelper.getContactName(numbertel.getText().toString().trim(), this);
					if (!rname.isEmpty()) {
						nametel.setText(rname);
					} else {
						nametel.setText("");
						rname = "";
					}
				}
				contactName = rname;

			} catch (Exception ex) {
				rname = AppHelper.getContactName(numbertel.getText().toString().trim(), this);
				if (!rname.isEmpty()) {
					nametel.setText(rname);
				} else {
					nametel.setText("");
					rname = "";
				}
				contactName = rname;

			}
			return;
		}

		try {
			JSONObject jobj = new JSONObject(result);

			// Only resultCode "0" counts as success; any other code shows resultDesc in the result
			// text for "saba" or the balance text for "getbalance".
			String resultfinal = jobj.getString("resultCode");
			String desc = jobj.getString("resultDesc");
			if (resultfinal.equals("0")) {
				if (type.equals("saba")) {
					txtresult.setText(desc);
					// org.json getString throws rather than returning null when "balance" is
					// absent, so such a reply goes to the catch and shows the toast.
					if (jobj.getString("balance") != null) {
						txtbalance.setText(jobj.getString("balance"));
						// sync
						if (responseArgs != null ) {
							if (responseArgs[0].equals("0")) {
								myDb.saveRows(myDb.myBankTable,
										AppHelper.jsonDataToLinkedMaps(jobj));
								myDb.close();
							}
						}
					}

				}
				// Each object in "data" becomes a string map with every value converted by
				// toString; a key whose value can't be read is skipped, and the rows are turned
				// into radio buttons.
				if (type.equals("getsaba")) {
					// jdata
					JSONArray jdata = jobj.getJSONArray("data");
					ArrayList<HashMap<String, String>> listall = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < jdata.length(); i++) {
						JSONObject person = jdata.getJSONObject(i);
						HashMap<String, String> row = new HashMap<String, String>();
						Iterator<String> keys = person.keys();

						while (keys.hasNext()) {
							String key = keys.next();
							try {
								row.put(key, person.get(key).toString());
							} catch (JSONException e) {
							}
						}
						listall.add(row);
					}
					showUnits(listall);

				}
				if (type.equals("getbalance")) {

					// For a balance reply, resultDesc itself holds the balance text.
					txtbalance.setText(desc);
					// sync
					// SQLite
					if ((responseArgs != null)) {
						if (responseArgs[0].equals("0")) {
							myDb.saveRows(myDb.myBankTable,
									AppHelper.jsonDataToLinkedMaps(jobj));
							myDb.close();
						}
					}
				}
			} else {
				if (type.equals("saba")) {
					txtresult.setText(desc);
				}
				if (type.equals("getbalance"))
					txtbalance.setText(desc);

			}
		} catch (Exception ex) {
			Toast.makeText(this, "خطأ اثناء قراءة البيانات"
					, Toast.LENGTH_SHORT).show();

		}
		// Reached after success, error codes and parse errors alike, so buttons disabled by query
		// or bill become usable again.
		btnbill.setEnabled(true);
		btnquery.setEnabled(true);
	}

	/**
	 * Clears the group and adds one button per row, using saba_id parsed as the view id. Example:
	 * saba_id "5", saba_unit "100", saba_price "250" gives id 5, text "100-250YER" and tag
	 * "250YER". A non-numeric saba_id makes parseInt throw.
	 */
	public void showUnits(ArrayList<HashMap<String, String>> listall) {
		radiounits.removeAllViews();
		RadioButton rd;

		for (HashMap<String, String> map : listall) {
			String  unit_name = map.get("saba_id");
			String unit_number = map.get("saba_unit");
			String unit_price = map.get("saba_price");
			unit_price +="YER";
			rd = new RadioButton(this);
			rd.setText(unit_number + "-" + unit_price);
			rd.setTag(unit_price);
			rd.setId(Integer.parseInt(unit_name));
			radiounits.addView(rd);
		}
	}

	/**
	 * The amount is checked before the number, so an empty amount is reported first; only the
	 * dialog's confirm button disables btnbill and sends "bill", while cancel sends nothing.
	 */
	public void bill(View v) {

		String amountstrs = amount.getText().toString();
		String snum = numbertel.getText().toString();

		String error;
		if (amountstrs.equals("")) {
			error = "من فضلك اكتب المبلغ  !";
			AppHelper.showInfoDialog(this, "خطأ",
					error);
		} else {

			if(!snum.isEmpty()){

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("تسديد سبأفون");
				builder
						.setMessage("سيتم تسديد مبلغ: " + amountstrs
								+ " ريال من رصيدك! هل توافق؟")
						.setPositiveButton("موافق",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// sending req
										btnbill.setEnabled(false);
										txtresult.setText("جاري التنفيذ...");
										sendRequest("bill", "");
									}
								})
						.setNegativeButton("الغاء",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
			else {

				error = "اكتب رقم الهاتف من فضلك!";
				AppHelper.showInfoDialog(this, "خطأ",
						error);

			}
		}

	}

	/**
	 * Maps the raw touch to the field's parent coordinates as rawX + left - screenX. Example: a
	 * field at screen x 100 with left 20, touched at rawX 50, gives x = -30, which is left of 20,
	 * so the keyboard is hidden. The event is always passed on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		View v = getCurrentFocus();

		// hide the keyboard when touching outside the focused text field
		if (v != null
				&& (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				&& v instanceof EditText
				&& !v.getClass().getName().startsWith("android.webkit.")) {
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			float x = event.getRawX() + v.getLeft() - scrcoords[0];
			float y = event.getRawY() + v.getTop() - scrcoords[1];

			if (x < v.getLeft() || x > v.getRight()
					|| y < v.getTop() || y > v.getBottom()) {
				AppHelper.hideKeyboard(this);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only a successful result from the contact picker is handled. Every dash, parenthesis,
		// space, "+967" and "00967" is removed wherever it appears, e.g. "+967 77-123" becomes
		// "77123".
		if (resultCode == Activity.RESULT_OK) {
			if (reqCode == PICK_CONTACT_REQUEST) {
				Cursor cursor = managedQuery(data.getData(), null, null, null,
						null);
				cursor.moveToFirst();
				int column = cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String number = cursor.getString(column);
				number = (number.replace("-", "").replace(")", "")
						.replace("(", "").replace("+967", "")
						.replace("00967", "").replace(" ", ""));
				numbertel.setText(number);
				// search name
				String rname = AppHelper.getContactName(number,
						this);
				nametel.setText(rname);
				// end name

				contactName = rname;

			}
		}
	}

	/**
	 * The cache database name includes the session's client_id, so each client gets its own cache.
	 * The balance is loaded last, after the views it writes to are bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saba);

		// setup session
		session = new SessionManager(this);
		myDb = new LocalCacheDb(this, AppHelper.appName + "db" + session.getLogin("client_id"));

		AppHelper.setupActionBarWithButtons(this, "سبأفون","saba");

		txtresult = (TextView) findViewById(R.id.txtresult);
		numbertel = (EditText) findViewById(R.id.numbertel);
		amount = (EditText) findViewById(R.id.amount);
		btnquery = (Button) findViewById(R.id.btnquery);
		btnbill = (Button) findViewById(R.id.btnbill);
		txtbalance = (TextView) findViewById(R.id.txtbalance);

		radiounits = (RadioGroup) findViewById(R.id.radiounits);

		nametel = (TextView) findViewById(R.id.txtnametel);

		numbertel.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				numbertel.getText().toString().trim().length();
			}

		});

		//get balance
		loadBalance();
	}

	/**
	 * Validates only that the number is non-empty; the button stays disabled until onResponse
	 * re-enables it.
	 */
	public void query(View v) {
		String snum = numbertel.getText().toString();
		if (snum.isEmpty()){
			String error = "اكتب رقم الهاتف من فضلك!";
			AppHelper.showInfoDialog(this, "خطأ",
					error);
		}

		else{
			btnquery.setEnabled(false);
			txtresult.setText("جاري التنفيذ...");
			sendRequest("query", "");

		}
	}

	/**
	 * Forces the next balance request to ask for server data instead of cached data.
	 */
	public void refreshMyData() {
		//update data
		isServerData = "1";
		loadBalance();
	}

	public void selectContactNumber(View view) {

		// Limits the picker to phone number entries, so the returned row has the Phone.NUMBER
		// column that onActivityResult reads.
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(i, PICK_CONTACT_REQUEST);
	}


}
