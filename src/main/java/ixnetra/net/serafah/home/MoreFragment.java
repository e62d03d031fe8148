/*
 * Builds the "more" tab's menu from the ITEMS table as one text row per entry, added in table
 * order. Each row either opens the screen named in its entry or, for the entry with no screen,
 * logs out. onViewCreated sets up the action bar and creates the rows. open turns an entry into an
 * Intent with an optional extra, or runs the logout request and clears the session when that
 * request completes.
 */
package ixnetra.net.serafah.home;

import ixnetra.net.serafah.AccountActivity;
import ixnetra.net.serafah.ClientsActivity;
import ixnetra.net.serafah.GallaryActivity;
import ixnetra.net.serafah.MapsActivity;
import ixnetra.net.serafah.R;
import ixnetra.net.serafah.SettingsActivity;
import ixnetra.net.serafah.store.CartActivity;
import ixnetra.net.serafah.store.FavActivity;
import ixnetra.net.serafah.store.MyPaidProductsActivity;
import ixnetra.net.serafah.store.MyProductsActivity;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

/** The "more" tab: the account's other screens, and logging out. */
public class MoreFragment extends Fragment {

    /**
     * Each row is {label, screen class, extra key, extra value}. A null class means logout, and a
     * null key means no extra. An empty value is replaced at tap time by the logged-in client_id,
     * so the purchases entry opens MyPaidProductsActivity for this client while the sales entry
     * above it opens the same screen without the extra.
     */
    private static final Object[][] ITEMS = {
            {"حسابي", AccountActivity.class, null, null},
            {"نقاط البيع التابعة", ClientsActivity.class, null, null},
            {"الاشعارات", GallaryActivity.class, "section", "3"},
            {"الوكلاء على الخريطة", MapsActivity.class, null, null},
            {"الاعدادات", SettingsActivity.class, null, null},
            {"سلة المشتريات", CartActivity.class, null, null},
            {"المفضلة", FavActivity.class, null, null},
            {"منتجاتي", MyProductsActivity.class, null, null},
            {"مبيعاتي", MyPaidProductsActivity.class, null, null},
            {"مشترياتي", MyPaidProductsActivity.class, "clnt", ""},
            {"تسجيل الخروج", null, null, null}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppHelper.setupActionBarWithButtons(getActivity(), "المزيد", "more");
        LinearLayout list = view.findViewById(R.id.linmore);
        // item is final so the click listener can capture it.
        for (final Object[] item : ITEMS) {
            TextView row = new TextView(getActivity());
            row.setText((String) item[0]);
            row.setTextSize(16);
            row.setTextColor(Color.BLACK);
            row.setPadding(30, 35, 30, 35);
            row.setBackgroundResource(R.drawable.txtlines);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(item);
                }
            });
            list.addView(row);
        }
    }

    private void open(Object[] item) {
        final Activity activity = getActivity();
        final SessionManager session = new SessionManager(activity);
        if (item[1] == null) {
            // the server ends the token first; the session is forgotten once it answers
            new ApiRequestTask(activity, new LinkedHashMap<String, String>(), null, null, "logout") {
                // Clears the local session and finishes the host activity after the request,
                // without looking at its result.
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    session.logout();
                    activity.finish();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("logout", "POST"));
            return;
        }
        Intent intent = new Intent(activity, (Class<?>) item[1]);
        if (item[2] != null) {
            // item[3].equals relies on item[3] being non-null whenever item[2] is, which holds for
            // every entry in ITEMS.
            intent.putExtra((String) item[2], item[3].equals("") ? session.getLogin("client_id") : (String) item[3]);
        }
        startActivity(intent);
    }
}
