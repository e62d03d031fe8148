/*
 * Pays or queries landline and ADSL numbers from the client's balance, and shows that balance.
 * onCreate checks the login, opens a per-client cache database and calls loadBalance. query and
 * bill validate the form and call sendPayment, which posts to "postadsl" either at once or after
 * the passcode popup. Replies reach onResponse tagged "getbalance", "post" or "getnametel". The
 * first two may write the returned rows to the cache. Every reply except "getnametel" re-enables
 * the query and bill buttons disabled when sending.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements ResponseListener {

	private SessionManager sessionStore;
	private LocalCacheDb database;
	private String[] responseArgs;
	/**
	 * Sent as "isserver" by the next loadBalance and reset to "0" right after, so one
	 * refreshMyData call marks exactly one balance request with "1".
	 */
	private String serverRequestFlag = "0";
	/**
	 * Last name found for the entered number, from the server reply or from the phone contacts;
	 * empty when neither has one.
	 */
	String customerName = "";
	public EditText phoneInput;
	public EditText amountInput;
	public Button queryButton;
	public Button billButton;
	public RadioButton adslRadio;
	public RadioButton localRadio;
	public TextView resultView;
	public TextView balanceView;
	public TextView nameView;
	/**
	 * Request code for the contact picker started in selectContactNumber, checked again in
	 * onActivityResult.
	 */
	public static int contactRequestCode = 409;

	public void loadBalance() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("isserver", serverRequestFlag);
		serverRequestFlag = "0";
		String[] req = AppHelper.pairToArray("getbalancebycurid", "POST");
		// The request goes to "getbalancebycurid" but is tagged "getbalance", and onResponse
		// branches on the tag.
		ApiRequestTask t = new ApiRequestTask(this, params, null, null, "getbalance");
		t.listener = this;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
	}

	/**
	 * Builds the parameters from the current field text, with cmd ("query" or "bill") as action
	 * and type as numtype ("5" for ADSL, "4" for landline). When the general preference
	 * "ispasscode" is "1", the send is wrapped in a Callable for showPasscodePopup, and it goes
	 * out only if call() is invoked. Otherwise it is sent immediately. Either way the reply is
	 * tagged "post".
	 */
	public void sendPayment(final String cmd, final String type) {
		String amt = amountInput.getText().toString();
		String num = phoneInput.getText().toString();
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("action", cmd);
		params.put("mobile", num);
		params.put("amount", amt);
		params.put("numtype", type);
		if (sessionStore.getGeneral("ispasscode").equals("1")) {
			AppHelper.showPasscodePopup(this, params, new Callable() {
				public Void postRequest() {
					String[] req = AppHelper.pairToArray("postadsl", "POST");
					ApiRequestTask t = new ApiRequestTask(AdslActivity.this, params, null, null, "post");
					t.listener = AdslActivity.this;
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
					return null;
				}

				@Override
				public Object call() {
					return postRequest();
				}
			});
		} else {
			String[] req = AppHelper.pairToArray("postadsl", "POST");
			ApiRequestTask t = new ApiRequestTask(this, params, null, null, "post");
			t.listener = this;
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		}
	}

	@Override
	public void onResponse(String result, String path, String... responseArgs) {
		// Kept in the field so the cache checks below read the extra arguments of the reply being
		// handled.
		this.responseArgs = responseArgs;
		// The name lookup reply skips the resultCode handling and returns early, so it never
		// re-enables the buttons.
		if (path.equals("getnametel")) {
			try {
				JSONObject response = new JSONObject(result);
				String retrievedName = response.getString("Name");
				String displayName;
				// A name containing "!" is treated as no match, and the name is taken from
				// getContactName on the trimmed number instead.
				if (!retrievedName.contains("!")) {
					displayName = retrievedName;
					nameView.setText(displayName);
				} else {
					displayName = AppHelper.getContactName(phoneInput.getText().toString().trim(), this);
					if (!displayName.isEmpty()) {
						nameView.setText(displayName);
					} else {
						nameView.setText("");
						displayName = "";
					}
				}
				customerName = displayName;
			} catch (Exception e) {
				// If the reply is not JSON or lacks "Name", the contact name for the trimmed
				// number is used, or an empty name when there is none.
				String fallback = AppHelper.getContactName(phoneInput.getText().toString().trim(), this);
				if (!fallback.isEmpty()) {
					nameView.setText(fallback);
				} else {
					nameView.setText("");
					fallback = "";
				}
				customerName = fallback;
			}
			return;
		}
		try {
			JSONObject response = new JSONObject(result);
			String responseCode = response.getString("resultCode");
			String message = response.getString("resultDesc");
			// Only "0" counts as success. For any other code the description goes to the result or
			// balance view matching the tag.
			if (responseCode.equals("0")) {
				if (path.equals("post")) {
					resultView.setText(message);
					// A reply without "balance" leaves the shown balance and the cache as they are.
					if (response.has("balance")) {
						balanceView.setText(response.getString("balance"));
						if (this.responseArgs != null) {
							// Rows are cached only when the first extra argument is "0"; a null
							// argument array skips caching.
							if (this.responseArgs[0].equals("0")) {
								database.saveRows(database.myBankTable, AppHelper.jsonDataToLinkedMaps(response));
								// The database is closed after each cache write. Later writes rely
								// on saveRows reopening it.
								database.close();
							}
						}
					}
				}
				if (path.equals("getbalance")) {
					// For a balance request the balance itself arrives as the description text.
					balanceView.setText(message);
					if (this.responseArgs != null) {
						if (this.responseArgs[0].equals("0")) {
							database.saveRows(database.myBankTable, AppHelper.jsonDataToLinkedMaps(response));
							database.close();
						}
					}
				}
			} else {
				if (path.equals("post")) {
					resultView.setText(message);
				}
				if (path.equals("getbalance")) {
					balanceView.setText(message);
				}
			}
		} catch (Exception e) {
			// A parse failure shows a generic error but still falls through to re-enable both
			// buttons.
			resultView.setText("خطأ اثناء قراءة البيانات");
		}
		this.billButton.setEnabled(true);
		this.queryButton.setEnabled(true);
	}

	/**
	 * Validates in this order and reports only the first problem: amount empty, amount rejected by
	 * isParsableDouble, no type chosen, number empty. With amount "abc" the second check fails
	 * even when the number is also empty. The bill button is disabled and the payment sent only
	 * after the user confirms. Cancelling changes nothing.
	 */
	public void bill(View v) {
		String atext = amountInput.getText().toString();
		String nmb = phoneInput.getText().toString();
		String error = "";
		if (atext.isEmpty()) {
			error = "من فضلك اكتب المبلغ !";
		} else if (!AppHelper.isParsableDouble(atext)) {
			error = "المبلغ غير صحيح!";
		} else if (!adslRadio.isChecked() && !localRadio.isChecked()) {
			error = "اختر من فضلك النوع!";
		} else if (nmb.isEmpty()) {
			error = "اكتب رقم الهاتف من فضلك!";
		} else {
			String action = "";
			final String type;
			if (adslRadio.isChecked()) {
				action = "تسديد الانترنت الارضي ADSL";
				type = "5";
			} else {
				action = "تسديد الهاتف الثابت";
				type = "4";
			}
			new AlertDialog.Builder(this).setTitle(action)
					.setMessage(
							"   سيتم تسديد  الرقم " + nmb + " مبلغ: " + atext + " ريال يمني  ريال من رصيدك! هل توافق؟")
					.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							billButton.setEnabled(false);
							resultView.setText("جاري التنفيذ...");
							sendPayment("bill", type);
						}
					}).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
			// Returning here skips the error dialog, which is reached only when a check above set
			// error.
			return;
		}
		AppHelper.showInfoDialog(this, "خطأ", error);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hides the soft keyboard when a finger lifts or moves outside the focused EditText,
		// except for webkit views. The event is always passed on to super afterwards.
		View v = getCurrentFocus();
		if ((v != null) && ((event.getAction() == MotionEvent.ACTION_UP)
				|| (event.getAction() == MotionEvent.ACTION_MOVE)) && (v instanceof EditText)
				&& (!v.getClass().getName().startsWith("android.webkit."))) {
			int[] scrcoords = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Converts the raw screen position into the parent's coordinates, the same space as
			// getLeft, getRight, getTop and getBottom, so the bounds test below compares like with
			// like.
			float x = event.getRawX() + v.getLeft() - scrcoords[0];
			float y = event.getRawY() + v.getTop() - scrcoords[1];
			if ((x < v.getLeft()) || (x > v.getRight()) || (y < v.getTop()) || (y > v.getBottom())) {
				AppHelper.hideKeyboard(this);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK && (requestCode == contactRequestCode)) {
			Uri contactUri = intent.getData();
			Cursor cursor = managedQuery(contactUri, null, null, null, null);
			cursor.moveToFirst();
			int col = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String number = cursor.getString(col);
			// Strips formatting and the country prefix. For example, "+967 (1) 234-567" loses the
			// dash, both brackets, "+967" and the spaces, giving "1234567".
			number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "")
					.replace(" ", "");
			phoneInput.setText(number);
			String displayName = AppHelper.getContactName(number, this);
			nameView.setText(displayName);
			customerName = displayName;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adsl);
		sessionStore = new SessionManager(this);
		if (!sessionStore.ensureLoggedIn()) {
			return;
		}
		AppHelper.setupActionBarWithButtons(this, "الهاتف الثابت والنت الارضي", "adsl");

		// The database name ends with the client id, so each logged-in client has a separate
		// cache.
		database = new LocalCacheDb(this, AppHelper.appName + "db" + sessionStore.getLogin("client_id"));

		resultView = (TextView) findViewById(R.id.txtresult);
		phoneInput = (EditText) findViewById(R.id.numbertel);
		amountInput = (EditText) findViewById(R.id.amount);
		queryButton = (Button) findViewById(R.id.btnquery);
		billButton = (Button) findViewById(R.id.btnbill);
		adslRadio = (RadioButton) findViewById(R.id.radioadsl);
		localRadio = (RadioButton) findViewById(R.id.radiolocal);
		balanceView = (TextView) findViewById(R.id.txtbalance);
		nameView = (TextView) findViewById(R.id.txtnametel);

		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phoneInput.getText().toString().trim().length();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
		loadBalance();
	}

	/**
	 * Only type and number are checked; the amount is sent as it stands, even when empty. The
	 * query button stays disabled until onResponse handles a "post" or "getbalance" reply.
	 */
	public void query(View v) {
		String nmb = phoneInput.getText().toString();
		String error = "";
		if (!adslRadio.isChecked() && !localRadio.isChecked()) {
			error = "اختر من فضلك النوع!";
		} else if (nmb.isEmpty()) {
			error = "اكتب رقم الهاتف من فضلك!";
		} else {
			String type = "5";
			if (adslRadio.isChecked()) {
				type = "5";
			} else {
				type = "4";
			}
			queryButton.setEnabled(false);
			resultView.setText("جاري التنفيذ...");
			sendPayment("query", type);
			return;
		}
		AppHelper.showInfoDialog(this, "خطأ", error);
	}

	public void refreshMyData() {
		serverRequestFlag = "1";
		loadBalance();
	}

	public void selectContactNumber(View v) {
		// Picks from phone-number entries, so the returned URI points at a row with the NUMBER
		// column read in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, contactRequestCode);
	}
}
