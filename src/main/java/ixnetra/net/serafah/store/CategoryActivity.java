/*
 * Shows one level of the store's category tree as a grid and moves down the tree one screen per
 * level. onCreate reads this level's id, title, breadcrumb path and add-product mode from the
 * intent. It then calls loadCategories, which posts a getcategories request whose reply comes back
 * to onResponse. If the reply is flagged as product level, its rows go to the product list or
 * add-product screen and this screen closes. Otherwise showCategories fills the grid and keeps the
 * rows in groups, which the item click handler reads to open the next level with a longer
 * breadcrumb.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements ResponseListener {

    public GridView categoryGrid;
    private TextView tradersButton;
    private TextView allProductsButton;

    /**
     * Default title for the top level. onCreate replaces it with the catname extra, or with a
     * fixed choose-category title when adding a product at the root.
     */
    String catName = "أقسام المتجر";
    /**
     * Empty at the top level, so the first request is sent with an empty pid.
     */
    String catId="";
    private String refreshFlag = "0";
    private Typeface iconFont;
    /**
     * Equals "1" when this chain of screens is choosing a category for a new product. It is passed
     * down to every child level and decides which screen receives a product-level reply.
     */
    private String isAddProd = "";
    /**
     * Breadcrumb of group names from the root, joined with "/ ". Empty at the top level.
     */
    private String fullPathCat = "";

    /**
     * Posts the getcategories command with pid set to the given parent id. The listener is set
     * before execute so the reply reaches onResponse with cmd "getcategories".
     */
    public void loadCategories(String cid) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("pid", cid);
        map.put("isserver", "1");
        refreshFlag = "0";
        String cmd = "getcategories";
        String data[] = AppHelper.pairToArray(cmd, "POST");
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, cmd);
        task.listener = this;
        task.execute(data);
    }

    /**
     * Extra values the request task passes back with the reply.
     */
    private String[] responseArgs;

    @Override
    public void onResponse(String resp, String cmd, String... args) {

        responseArgs = args;
        String resultCode = "";
        String resultDesc;
        try {
            // Both fields are read with getString, so a reply missing either one jumps to the
            // catch block and shows the read-error toast.
            JSONObject jsonObj = new JSONObject(resp);
            resultCode = jsonObj.getString("resultCode");
            resultDesc = jsonObj.getString("resultDesc");

            if (resultCode.equals("0")) {
                if (cmd.equals("getcategories")) {
                    // When isproduct is "1", the rows are handed to a product screen instead of
                    // being drawn in the grid.
                    String isproduct = jsonObj.getString("isproduct");
                    if (!isproduct.equals("1")) {
                        ArrayList<HashMap<String, String>> list = AppHelper.jsonDataToHashMaps(jsonObj);
                        showCategories(list);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("list", AppHelper.jsonDataToHashMaps(jsonObj));
                        intent.putExtra("catid", catId);
                        intent.putExtra("catname",catName);
                        intent.putExtra("fullpathcat", fullPathCat);
                        // finish after startActivity removes this level from the back stack, so
                        // pressing back on the product screen returns to the parent category
                        // level.
                        intent.setClass(CategoryActivity.this, isAddProd.equals("1") ? AddProductActivity.class : ProductsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {
                // A non-zero resultCode for getcategories is handled the same way as success, so
                // the reply's rows still decide between the grid and a product screen.
                if (cmd.equals("getcategories")) {
                    String isproduct = jsonObj.getString("isproduct");
                    if (!isproduct.equals("1")) {
                        ArrayList<HashMap<String, String>> list = AppHelper.jsonDataToHashMaps(jsonObj);
                        showCategories(list);

                    } else {
                        Intent intent = new Intent();

                        intent.putExtra("list", AppHelper.jsonDataToHashMaps(jsonObj));
                        intent.putExtra("catid", catId);
                        intent.putExtra("catname",catName);
                        intent.putExtra("fullpathcat", fullPathCat);
                        intent.setClass(CategoryActivity.this, isAddProd.equals("1") ? AddProductActivity.class : ProductsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

            }
        } catch (Exception e) {
            Toast.makeText(CategoryActivity.this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // Assigning here keeps resultDesc definitely assigned for the check below, which Java
            // requires before the variable can be read.
            resultDesc = "خطأ اثناء قراءة البيانات";
        }

        // getcategories errors show no toast here; only other commands show the server's
        // resultDesc.
        if (!resultCode.equals("0") && !cmd.equals("getcategories")) {
            Toast.makeText(CategoryActivity.this, resultDesc, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Rows of the grid currently shown. The click handler indexes this list by grid position,
     * which matches because the adapter is built from the same list.
     */
    ArrayList<HashMap<String, String>> groups;
    String groupNames[];
    String groupDescs[];
    String groupIds[];
    String groupIconColors[];
    String groupIcons[];
    String groupIconBkColors[];

    /**
     * Copies each row's name, id and icon fields into arrays aligned by index, then gives them,
     * with the rows, to a GroupAdapter using the pr_item_cat_new layout. An empty list still
     * replaces groups but leaves the grid's adapter as it was.
     */
    public void showCategories(ArrayList<HashMap<String, String>> list) {
        groups = list;
        if (list.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
            }
            groupNames = new String[list.size()];
            groupDescs = new String[list.size()];
            groupIds = new String[list.size()];
            groupIconColors = new String[list.size()];
            groupIcons = new String[list.size()];
            groupIconBkColors = new String[list.size()];
            int i = 0;
            for (HashMap<String, String> hash : list) {
                groupNames[i] = hash.get("group_name");
                groupIds[i] = hash.get("id");
                groupIconColors[i] = hash.get("group_iconcolor");
                groupIcons[i] = hash.get("group_icon");
                groupIconBkColors[i] = hash.get("group_iconbkcolor");
                i++;
            }
            GroupAdapter groupAdapter = new GroupAdapter(CategoryActivity.this, R.layout.pr_item_cat_new, groupNames, groupIconColors, groupIcons, groupIconBkColors, list);
            categoryGrid.setAdapter(groupAdapter);
        }

    }


    /**
     * Opens the product list for every category, with an empty catid and a fixed title used as
     * both name and breadcrumb. This screen stays open underneath.
     */
    public void allProducts(View view) {
        Intent intent = new Intent();
        intent.putExtra("catid", "");
        intent.putExtra("catname","كل المنتجات");
        intent.putExtra("fullpathcat", "كل المنتجات");
        intent.setClass(CategoryActivity.this, ProductsActivity.class);
        startActivity(intent);
    }

    public void gototraders(View view) {
        Intent intent = new Intent();
        intent.setClass(CategoryActivity.this, TradersActivity.class);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Bundle extras = getIntent().getExtras();

        // Each extra is read only when present, so a missing one keeps the field default declared
        // above.
        if (extras != null) {
            if (extras.get("catname") != null)
                catName = (String) extras.get("catname");
            if (extras.get("catid") != null) {
                catId = (String) extras.get("catid");
            }
            if (extras.get("isaddprod") != null) {
                isAddProd = (String) extras.get("isaddprod");
            }
            if (extras.get("fullpathcat") != null) {
                fullPathCat = extras.getString("fullpathcat");
            }
        }
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        categoryGrid = (GridView) findViewById(R.id.gridview);
        allProductsButton = findViewById(R.id.allproducts);
        tradersButton = findViewById(R.id.traders);
        tradersButton.setText(AppHelper.getStringResource(this, "fa_users") + " المتاجر ");
        tradersButton.setTypeface(iconFont);
        allProductsButton.setText(AppHelper.getStringResource(this, "fa_th_list") + " كل المنتجات ");
        allProductsButton.setTypeface(iconFont);
        // Each tap opens another CategoryActivity for the tapped group without finishing this one,
        // so back walks up the tree one level at a time.
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                String newFullPath = "";
                // Example: with path "A" and tapped group "B" the child receives "A/ B"; at the
                // top level it receives just "B".
                if (fullPathCat.equals("")) {
                    newFullPath = groups.get(position).get("group_name");
                } else {
                    newFullPath = fullPathCat + "/ " + groups.get(position).get("group_name");
                }
                    Intent intent = new Intent();
                    intent.putExtra("catid", groups.get(position).get("id"));
                    intent.putExtra("catname", groups.get(position).get("group_name"));
                    // Passing isaddprod on keeps add-product mode through every level until a
                    // product-level reply ends the chain.
                    intent.putExtra("isaddprod", isAddProd);
                    intent.putExtra("fullpathcat", newFullPath);

                    intent.setClass(CategoryActivity.this, CategoryActivity.class);
                    startActivity(intent);
            }
        });
        // Only the root level of add-product mode gets the choose-category title; deeper levels
        // keep the tapped group's name.
        if (isAddProd.equals("1") && fullPathCat.equals("")) {

            catName = "اختر التصنيف";
        }

        // The action bar shows this level's title and the store's buttons.
        AppHelper.setupActionBarWithButtons(CategoryActivity.this, catName, "ops");

        // Runs after the title is set and the click listener is attached, so the grid and taps are
        // ready when the reply arrives.
        loadCategories(catId);

    }

    /**
     * Reloads the current level by requesting the same catId again.
     */
    public void refreshMyData() {
        refreshFlag = "1";
        loadCategories(catId);
    }


}
