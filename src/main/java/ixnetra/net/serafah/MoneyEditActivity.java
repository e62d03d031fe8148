/*
 * Lets a logged-in user look up a money transfer by its number, then edit its sender, receiver and
 * note details. The find and update button handlers call searchTransfer and updateTransfer. Each
 * validates the input and starts an ApiRequestTask on the thread pool with this activity as
 * listener. Both replies return through onResponse, which tells them apart by request tag: a
 * lookup fills the form through fillFields, and an update shows the server's message. Depending on
 * a stored setting, updateTransfer may first go through a passcode popup.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MoneyEditActivity extends AppCompatActivity implements ResponseListener {

	private EditText transferNumberField, senderNameField, senderMobileField,
			receiverNameField, receiverMobileField, noteField;
	private SessionManager preferences;
	private LocalCacheDb database;
	private String[] responseArgs;
	/**
	 * Result code the server sends on success; onResponse compares each reply's resultCode against
	 * it as a string.
	 */
	private String defaultCode="0";

	public void searchTransfer() {

		String transferno = transferNumberField.getText().toString();

		// Numbers shorter than five characters are rejected locally without sending a request, so
		// "1234" fails while "12345" is sent.
		if (transferno.equals("") || transferno.length()<5) {
			AppHelper.showConfirmDialog(this, "",
					"رقم الحوالة غير صحيح", 1, null, null);
			return;
		}

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// Both requests send isserver=1 and the transfer number under transfno. The tag passed to
		// ApiRequestTask is the same string that onResponse later matches.
		params.put("isserver", "1");
		params.put("transfno", transferno);

		String[] pair = AppHelper.pairToArray("getinfotrnumtoedit", "POST");
		ApiRequestTask apiReq = new ApiRequestTask(
				MoneyEditActivity.this, params, null,
				null, "getinfotrnumtoedit");
		apiReq.listener = MoneyEditActivity.this;

		apiReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);

	}

	@Override
	public void onResponse(String jsonResponse, String requestTag,
			String... args) {
		responseArgs = args;
		try {
			JSONObject jobject = new JSONObject(jsonResponse);
			// getString throws if either key is missing, so a malformed reply falls to the catch
			// and shows the generic read-error toast.
			String code = jobject.getString("resultCode");
			String desc = jobject.getString("resultDesc");

			if (code.equals(defaultCode)) {

				if (requestTag.equals("getinfotrnumtoedit")) {
					ArrayList<LinkedHashMap<String, Object>> listData = AppHelper
							.jsonDataToLinkedMaps(jobject);
					fillFields(listData);
				} else if (requestTag.equals("updatetrnumexp")) {
					AppHelper.showConfirmDialog(this, "", desc, 1, null, null);
				}

			} else {
				// For either request kind, any code other than the success code shows the server's
				// resultDesc as a short toast.
				Toast.makeText(this, "" + desc, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			Toast.makeText(this,
					"" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
		}

	}

	public void fillFields(
			ArrayList<LinkedHashMap<String, Object>> transferInfo) {

		// A null or empty list means no transfer matched, so a not-found dialog is shown and the
		// form is left as it was.
		if (transferInfo == null || transferInfo.size() <= 0) {
			AppHelper.showConfirmDialog(this, "",
					"لم يتم العثور على بيانات", 1, null, null);
			return;
		}

		// Only the first row is used. A missing key gives null and toString throws; since this
		// runs inside onResponse's try, that surfaces as the read-error toast. The transfer number
		// field is not touched, so it keeps the number that was searched.
		senderMobileField.setText(transferInfo.get(0).get("tr_sender_mobile")
				.toString());
		senderNameField.setText(transferInfo.get(0).get("tr_sender_name")
				.toString());
		receiverNameField.setText(transferInfo.get(0).get("tr_reciever_name")
				.toString());
		receiverMobileField.setText(transferInfo.get(0)
				.get("tr_reciever_mobile").toString());
		noteField.setText(transferInfo.get(0).get("tr_note").toString());

	}

	public void updateTransfer() {

		String senderName = senderNameField.getText().toString();
		String senderMobile = senderMobileField.getText().toString();
		String receiverName = receiverNameField.getText().toString();
		String receiverMobile = receiverMobileField.getText().toString();
		String note = noteField.getText().toString();
		final String transferno = transferNumberField.getText().toString();

		// The checks run in order and stop at the first failure, so only one dialog appears. Names
		// need at least ten characters and each mobile exactly nine, so an eight-digit "77123456"
		// is rejected.
		if (transferno.equals("") || transferno.length()<5) {
			
			AppHelper.showConfirmDialog(this, "",
					"رقم الحوالة غير صحيح", 1, null, null);
			return;
		} else if (senderName.equals("") || senderName.length()<10) {
			AppHelper.showConfirmDialog(this, "",
					"اسم المرسل قصير جدا", 1, null, null);
			return;
		} else if (receiverName.equals("") || receiverName.length()<10) {
			AppHelper.showConfirmDialog(this, "",
					"اسم المستلم قصير جدا", 1, null, null);
			return;
		} else if (senderMobile.equals("") || senderMobile.length()!=9) {
			AppHelper.showConfirmDialog(
					this, "",
					"رقم موبايل المرسل يجب ان يكون تسعة ارقام",
					1, null, null);
			return;
		} else if (receiverMobile.equals("") || receiverMobile.length()!=9) {
			AppHelper.showConfirmDialog(
					this, "",
					"رقم موبايل المستلم يجب ان يكون تسعة ارقام",
					1, null, null);
			return;
		}

		// Final because the passcode callback below reads it after this method has returned.
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("isserver", "1");
		params.put("transfno", transferno);
		params.put("sender", senderName);
		params.put("sendermobile", senderMobile);
		params.put("rcvr", receiverName);
		params.put("rcvrmobile", receiverMobile);
		params.put("note", note);

		final String[] pair = AppHelper.pairToArray("updatetrnumexp", "POST");
		
		// When a passcode is required, the request is sent only after it is confirmed
		if(preferences.getGeneral("ispasscode").equals("1"))
		{
			AppHelper.showPasscodePopup(this, params, new Callable() {
				// call() delegates here, so the request starts only when the popup invokes the
				// Callable. It returns null because Callable must return a value.
				public Void submit() {
							
					ApiRequestTask apiReq = new ApiRequestTask(
							MoneyEditActivity.this, params, null,
							null, "updatetrnumexp");
					apiReq.listener = MoneyEditActivity.this;

					apiReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
					return null;
				}

				@Override
				public Object call() {
					return submit();
				}
			});
			
			
		}else {
			// Without the passcode setting, the same update request is sent at once.
			ApiRequestTask apiReq = new ApiRequestTask(
					MoneyEditActivity.this, params, null,
					null, "updatetrnumexp");
			apiReq.listener = MoneyEditActivity.this;

			apiReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);	
		}
		
		

	}

	public void initViews() {
		preferences = new SessionManager(this);
		// The cache database name is built per client as appName + "db" + the stored client_id, so
		// each login gets its own database.
		database = new LocalCacheDb(this, AppHelper.appName + "db"
				+ preferences.getLogin("client_id"));
		transferNumberField = (EditText) findViewById(R.id.trnum);
		senderNameField = (EditText) findViewById(R.id.sendername);
		senderMobileField = (EditText) findViewById(R.id.sendermobile);
		receiverNameField = (EditText) findViewById(R.id.rcv);
		receiverMobileField = (EditText) findViewById(R.id.rcvmobile);
		noteField = (EditText) findViewById(R.id.note);
	}

	/**
	 * Button handler referenced from the layout; the View argument is not used.
	 */
	public void find(View view) {
		searchTransfer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_edit);

		preferences = new SessionManager(this);

		// If the session check fails, onCreate returns before initViews, so the fields and cache
		// stay unset.
		if (!preferences.ensureLoggedIn())
			return;

		initViews();
		
		AppHelper.setupActionBarWithButtons(this,"تعديل حوالة اإكسبرس","moneyeditmanually");

	}

	public void update(View view) {
		updateTransfer();
	}

}
