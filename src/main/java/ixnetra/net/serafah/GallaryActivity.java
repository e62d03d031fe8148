/*
 * Hosts GalleryFragment pages under a bottom navigation bar. Each item builds a new fragment with
 * a section code and swaps it into rootLayout, starting with section "0" or the intent's "section"
 * extra. print turns a tapped view's tag into a signed print URL and opens it in WebActivity.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.home.GalleryFragment;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class GallaryActivity extends AppCompatActivity {

    private SessionManager prefs;
    /**
     * replace leaves a single fragment in rootLayout, and the transaction is not added to the back
     * stack, so back leaves the activity instead of returning to an earlier section.
     */
    protected void showFragment(Fragment fragment) {

        if (fragment == null )
            return;

        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null)
            {
                transaction.replace(R.id.rootLayout, fragment);
                transaction.commit();
            }
            currentFragment = fragment;
        }
    }

    public Fragment currentFragment;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Items map to section codes 0, 1, 2, 4 and 9; for any other item it returns false, so the bar
     * does not select it and the current fragment stays.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {

                    Fragment selectedFragment = new GalleryFragment();
                    String sectionval = "";
                    switch (item.getItemId()) {
                        case R.id.navigation_ops:
                            sectionval = "0";
                            break;
                        case R.id.navigation_paids:
                            sectionval = "1";
                            break;
                        case R.id.navigation_daily:
                            sectionval = "2";
                            break;
                        case R.id.navigation_money_data:
                            sectionval = "4";
                            break;
                        case R.id.navigation_invoes:
                            sectionval = "9";
                            break;
                        default:
                            return false;
                    }
                    ((GalleryFragment) selectedFragment).section = sectionval;
                    showFragment(selectedFragment);
                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallary);

        prefs = new SessionManager(this);
        // Returns before the bar and first fragment are set up when the login check fails.
        if(!prefs.ensureLoggedIn())
            return;

        BottomNavigationView bottomNav = findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(navListener);

        // By default, load the section with id 0
        GalleryFragment selectedFragment = new GalleryFragment();
        // The intent's "section" extra, when present, overrides this default.
        selectedFragment.section = "0";
        // unless passed with intent a section id, load that section instead
        if(getIntent().hasExtra("section"))
            selectedFragment.section = getIntent().getExtras().getString("section");

        showFragment(selectedFragment);
    }

    public void print(View v)
    {
        String info[] = v.getTag().toString().split("@");

        String print_opt = info[0], rNum = info[1];
        int start = Integer.parseInt(info[2]);
        start    += 1;

        String sm = "0", url = "";
        if(print_opt.equals("small"))
            sm = "1";

        String length = "8";
        String tk = prefs.getLogin("token");
        // A random 8-character key and the MD5 of key plus the stored login token go in the URL;
        // the token itself does not.
        String key = AppHelper.randomAlphanumeric(Integer.parseInt(length));
        String token = AppHelper.md5Hex(key + tk);
        String uid = prefs.getLogin("client_id");
        if(start == 5) {
            String trNum = info[3], type = info[4];
            url = AppHelper.baseUrl + "app/mexp/print?trnum=" + trNum + "&s=" + start + "&t=" + type +
                "&uid=" + uid + "&token=" + token + "&key=" + key + "&sap=" + "1" +
                "&sm=" + "";
            sm = "0";
        }
        else
            url = AppHelper.baseUrl + "page/print?id=" + rNum + "&s=" + start + "&j=" + "1" +
                    "&uid=" + uid + "&token=" + token + "&key=" + key + "&sap=" + "1" +
                    "&sm=" + sm;
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("sm", sm);
        startActivity(intent);
    }
}
