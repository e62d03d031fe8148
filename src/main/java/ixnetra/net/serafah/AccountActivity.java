/*
 * Shows the logged-in client's account details and lets them change their login name and password.
 * onCreate binds the views and calls loadAccountInfo. Every server call goes out as an
 * ApiRequestTask whose tag ("getclientinfo", "updateusername" or "updatepass") comes back to
 * onResponse as path, which picks the branch. A resultCode of "0" counts as success. On success
 * either the detail rows are built or the new credentials are written to the session preferences.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements ResponseListener {

	private SessionManager sessionStore;
	private LinearLayout infoLayout;
	private EditText usernameInput;
	private EditText currentPassInput;
	private EditText newPassInput;
	private EditText confirmPassInput;
	private AesCipher crypto;

	/**
	 * Appends one styled row to the detail layout. Nothing here clears the layout, so each
	 * successful getclientinfo reply adds its rows after any already shown.
	 */
	private void addInfoRow(String text) {
		TextView row = new TextView(this);
		row.setText(text);
		row.setBackgroundResource(R.drawable.txtlines);
		row.setPadding(10, 25, 10, 25);
		infoLayout.addView(row);
	}

	public void loadAccountInfo() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String[] req = AppHelper.pairToArray("getclientinfo", "POST");
		// The last argument is the tag handed back to onResponse as path, which routes this reply
		// to showAccountDetails.
		ApiRequestTask t = new ApiRequestTask(this, params, null, null, "getclientinfo");
		t.listener = this;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
	}

	@Override
	public void onResponse(String result, String path, String... responseArgs) {
		// Any parse failure, including a reply without resultCode or resultDesc, lands in the
		// catch and only shows a toast.
		try {
			JSONObject response = new JSONObject(result);
			String responseCode = response.getString("resultCode");
			String message = response.getString("resultDesc");
			if (responseCode.equals("0")) {
				if (path.equals("getclientinfo")) {
					showAccountDetails(response.getJSONObject("data"));
					// The username is read from the top level of the reply, not from "data", and
					// pre-fills the field that updateUsername later sends.
					usernameInput.setText(response.getString("username"));
				} else if (path.equals("updateusername")) {
					AppHelper.showInfoDialog(this, "تحديث اسم الدخول", message);
					// Both stored forms use the field's text at the moment the reply arrives, not
					// the value sent with the request.
					String enc = crypto.encrypt(usernameInput.getText().toString());
					sessionStore.putGeneralPref("client_username", enc);
					// The saved login (fingerprint) follows the change, after encryptForDevice.
					String loc = AppHelper.encryptForDevice(usernameInput.getText().toString(), this);
					sessionStore.putGeneralPref("un", loc);
				} else if (path.equals("updatepass")) {
					AppHelper.showInfoDialog(this, "تحديث كلمة السر", message);
					// Only the device-encrypted copy of the new password is stored, under "up";
					// the password fields keep what was typed.
					String loc = AppHelper.encryptForDevice(newPassInput.getText().toString(), this);
					sessionStore.putGeneralPref("up", loc);
				}
			} else {
				if (path.equals("updateusername")) {
					AppHelper.showInfoDialog(this, "تحديث اسم الدخول", message);
				} else if (path.equals("updatepass")) {
					AppHelper.showInfoDialog(this, "تحديث كلمة السر", message);
				} else {
					// Failures of getclientinfo, or of any other tag, get a short toast instead of
					// a dialog.
					Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null object adds nothing. Keys are read in display order, so a missing key throws at that
	 * row. The rows before it stay, while the rest and the closing note are skipped and a toast is
	 * shown.
	 */
	public void showAccountDetails(JSONObject info) {
		if (info != null) {
			try {
				addInfoRow("رقم الحساب: " + info.getString("id"));
				addInfoRow("اسم الوكيل: " + info.getString("full_name"));
				addInfoRow("الاسم التجاري: " + info.getString("trade_name"));
				addInfoRow("رقم العقد: " + info.getString("contract_number"));
				addInfoRow("رقم الموبايل: " + info.getString("mobile"));
				addInfoRow("رقم الهاتف الثابت: " + info.getString("line_number"));
				addInfoRow("رقم البطاقة: " + info.getString("registration_number"));
				addInfoRow("محل الاصدار: " + info.getString("registration_place"));
				addInfoRow("مبلغ القرض: " + info.getString("credit") + " ريال يمني ");
				addInfoRow("تاريخ الميلاد: " + info.getString("bd_date"));
				addInfoRow("لطلب تعديل ايا من هذه البيانات يجب التواصل مع الادارة");
			} catch (Exception e) {
				Toast.makeText(this, "خطا اثنا قراءة البيانات", Toast.LENGTH_SHORT).show();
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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		sessionStore = new SessionManager(this);
		// When the session check fails the method stops here, so no views are bound and no request
		// is sent.
		if (!sessionStore.ensureLoggedIn()) {
			return;
		}
		crypto = new AesCipher();
		AppHelper.setupActionBarWithButtons(this, "بيانات الحساب", "");
		infoLayout = (LinearLayout) findViewById(R.id.lindetail);
		usernameInput = (EditText) findViewById(R.id.username);
		currentPassInput = (EditText) findViewById(R.id.currpass);
		newPassInput = (EditText) findViewById(R.id.newpass);
		confirmPassInput = (EditText) findViewById(R.id.cnewpass);
		loadAccountInfo();
	}

	/**
	 * Checks run in order, and the first failure shows its dialog and stops. Current, new and
	 * confirmation must be non-empty, then new must equal confirmation exactly: "abc" against
	 * "abd" is refused without a request. All three values, confirmation included, go to the
	 * server.
	 */
	public void updatePass(View v) {
		String oldPass = currentPassInput.getText().toString();
		String newPass = newPassInput.getText().toString();
		String confirm = confirmPassInput.getText().toString();
		if (oldPass.equals("")) {
			AppHelper.showInfoDialog(this, "تحديث كلمة السر", "يجب كتابة كلمة السر الحالية");
			return;
		}
		if (newPass.equals("")) {
			AppHelper.showInfoDialog(this, "تحديث كلمة السر", "يجب كتابة كلمة السر الجديدة");
			return;
		}
		if (confirm.equals("")) {
			AppHelper.showInfoDialog(this, "تحديث كلمة السر", "يجب كتابة تاكيد كلمة السر الجديدة");
			return;
		}
		if (!newPass.equals(confirm)) {
			AppHelper.showInfoDialog(this, "تحديث كلمة السر", "كلمة السر الجديدة غير متطابقة");
			return;
		}
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("currpass", oldPass);
		params.put("newpass", newPass);
		params.put("cnewpass", confirm);
		String[] req = AppHelper.pairToArray("updatepass", "POST");
		ApiRequestTask t = new ApiRequestTask(this, params, null, null, "updatepass");
		t.listener = this;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
	}

	public void updateUsername(View v) {
		String un = usernameInput.getText().toString();
		// Only an empty string is refused. The text is not trimmed, so a name made of spaces is
		// sent as is.
		if (un.equals("")) {
			AppHelper.showInfoDialog(this, "تحديث اسم الدخول", "يجب كتابة اسم المستخدم");
			return;
		}
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", un);
		String[] req = AppHelper.pairToArray("updateusername", "POST");
		ApiRequestTask t = new ApiRequestTask(this, params, null, null, "updateusername");
		t.listener = this;
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
	}
}
