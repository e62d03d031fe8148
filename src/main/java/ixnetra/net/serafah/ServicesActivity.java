/*
 * Shows, as a grid, the services whose ids arrive in the launching intent's "ids" extra, and opens
 * a screen chosen by each service's network code. onCreate checks the login, then initViews builds
 * the per-client cache and binds views, and loadServices posts the ids. The reply goes through
 * onResponse to showServices. That method saves replies whose first argument is "0" to the cache.
 * Otherwise, if there are fewer services than requested ids, it asks again with isserver set to
 * "1".
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.adapter.GroupServiceAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ServicesActivity extends AppCompatActivity implements ResponseListener {

	GridView servicesGrid;
	SessionManager session;
	private FloatingActionButton floatingActionButton;
	/**
	 * Comma-separated ids from the intent, reused for each request and for the count check in
	 * showServices.
	 */
	private String service_ids = "";
	private LocalCacheDb myDb;
	private String[] responseArgs;

	// for detect is server or cache data
	private  String isServerData = "0";

	/**
	 * Must run after session is set, since the cache name uses its client_id; the floating button
	 * opens PayOneline directly, whatever services are listed.
	 */
	public void initViews() {
		myDb = new LocalCacheDb(this, AppHelper.appName + "db" + session.getLogin("client_id"));
		servicesGrid = (GridView) findViewById(R.id.gridview);
		floatingActionButton = (FloatingActionButton) findViewById(R.id.onlinepay);
		floatingActionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ServicesActivity.this, PayOneline.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * The isserver value is copied into the request before the flag is reset to "0", so a forced
	 * server load affects only this request.
	 */
	public void loadServices(String service_ids) {


		// run query
		LinkedHashMap<String, String> queryValues;
		// add new data
		queryValues = new LinkedHashMap<String, String>();
		queryValues.put("srids", service_ids);
		queryValues.put("isserver", isServerData);
		isServerData = "0";
		String[] url = AppHelper.pairToArray("getservices","POST");
		ApiRequestTask apiTask = new ApiRequestTask(ServicesActivity.this,
				queryValues, null, null,"getservices");
		apiTask.listener = ServicesActivity.this;
		apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

	}

	// services goups
	@Override
	public void onResponse(String result, String type,String... args) {
		// Kept so showServices can tell whether the reply should be written to the cache.
		responseArgs = args;
		try {
			JSONObject jobj = new JSONObject(result);

			String resultfinal = jobj.getString("resultCode");
			String desc = jobj.getString("resultDesc");
			if (resultfinal.equals("0")) {

				if (type.equals("getservices")) {
					showServices(AppHelper.jsonDataToLinkedMaps(jobj));
				}
			} else {
				// Error codes show resultDesc as a toast; successful replies of other types are
				// ignored.
				Toast.makeText(ServicesActivity.this, "" + desc, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(ServicesActivity.this, "خطاء اثنا معالجة البيانات"
					, Toast.LENGTH_SHORT).show();

		}
	}

	public void showServices(final ArrayList<LinkedHashMap<String, Object>> services) {

		if (services != null && services.size() > 0) {
			// if get data from server then save it .
			if (responseArgs != null && responseArgs[0].equals("0")) {
				myDb.saveRows(myDb.servicesTable, services);
				myDb.close();
			} else {
				// check if delete service from server , then delete it from cache
				String rsids[] = service_ids.split(",");
				if(services.size() < rsids.length){
					//load services from server
					isServerData = "1";
					loadServices(service_ids);
					return;
				}
			}
			GroupServiceAdapter adapter = new GroupServiceAdapter(
					this, R.layout.item_group_new, services, "services");
			servicesGrid.setAdapter(adapter);

			// Click event for single list row
			servicesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					// The network code picks the target screen, with SubmitActivity for any code
					// not listed. Every target gets fields, title, id, snetwork and fields_sort;
					// some branches also add serviceId, and codes 53 and 54 add opt "0" and "1".
					String snetwork = services.get(position).get("service_network").toString();
					Intent intent = new Intent();
					intent.putExtra("fields", services.get(position).get("service_fields").toString());
					intent.putExtra("title", services.get(position).get("service_name").toString());
					intent.putExtra("id", services.get(position).get("id").toString());
					intent.putExtra("snetwork", services.get(position).get("service_network").toString());
					intent.putExtra("fields_sort", services.get(position).get("fields_sort").toString());

					// case of snetwork use right
					Class cls = SubmitActivity.class;
					if (snetwork.equals("01"))//adsl
						cls = AdslActivity.class;
					else if (snetwork.equals("77"))//Paid
						cls = PaidActivity.class;
					else if (snetwork.equals("11"))//Money Transfer
						cls = TransferActivity.class;
					else if (snetwork.equals("22")) {//send Money
						intent.putExtra("title",services.get(position).get("service_name").toString());
						cls = MoneySendActivity.class;

					}
					else if (snetwork.equals("33")) {//Recive Money
						intent.putExtra("title",services.get(position).get("service_name").toString());
						cls = ReceiveMoneyActivity.class;
					}
					else if (snetwork.equals("44"))//Payment Online
						cls = PayOneline.class;
					else if (snetwork.equals("71"))//سباأفون
						cls = SabaActivity.class;
					else if (snetwork.equals("00"))//شحن هاتف
						cls = TelActivity.class;
					else if (snetwork.equals("53") || snetwork.equals("54"))
					{
						cls = CurrBSActivity.class;
						if (snetwork.equals("53"))
							intent.putExtra("opt", "0");
						else
							intent.putExtra("opt", "1");
					}
					else if (snetwork.equals("83"))
						cls = MoneyEditActivity.class;
					else if (snetwork.equals("55")) {//ايصال مقابل حوالة
						intent.putExtra("title",services.get(position).get("service_name").toString());
						intent.putExtra("serviceId",services.get(position).get("id").toString());

						cls = MoneySendCmpActivity.class;
					}else if (snetwork.equals("66")){//استلام حوالة
						intent.putExtra("title",services.get(position).get("service_name").toString());
						intent.putExtra("serviceId",services.get(position).get("id").toString());
						cls = MoneyRcvCmpActivity.class;
					}else if (snetwork.equals("94")) {//ايصال محول مقابل عملة
						intent.putExtra("title",services.get(position).get("service_name").toString());
						intent.putExtra("serviceId",services.get(position).get("id").toString());

						cls = ChngCurrActivity.class;
					}
					else if (snetwork.equals("143")) {//عرض حوالة
						intent.putExtra("title",services.get(position).get("service_name").toString());
						intent.putExtra("serviceId",services.get(position).get("id").toString());

						cls = ViewTransferCmpActivity.class;
					}
					else if (snetwork.equals("502"))//سداد
						cls = SadadActivity.class;


					intent.setClass(ServicesActivity.this, cls);
					startActivity(intent);
				}
			});

		} else {
			Toast.makeText(ServicesActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If the login check fails, setup stops before views are bound or services loaded;
		// otherwise the intent must carry "title" and "ids" extras.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services);
		session = new SessionManager(this);
		if (!session.ensureLoggedIn()) {
			return;
		}
		AppHelper.setupActionBarWithButtons(this, getIntent().getExtras().getString("title"),"services");
		service_ids = getIntent().getExtras().getString("ids");
		// initilize
		initViews();
		//load services
		loadServices(service_ids);
	}

	/**
	 * Forces the next services request to ask for server data, using the same ids as before.
	 */
	public void refreshMyData() {
		//update data
		isServerData = "1";
		loadServices(service_ids);
	}
}
