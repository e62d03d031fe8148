/*
 * Builds one list row per product map: name, price, fixed icon-font controls, trader, a rounded
 * rating, the creation date, a favourite star colored by state, and the product's first numeric
 * image. Each control's tag carries the product id, and for some the row position, trader or
 * favourite state, joined with '@'. Tapping the image or the name opens DetailActivity with the
 * whole map and the id. Inside MyProductsActivity, the vote view loses its click listener, and the
 * actions row is visible only for products whose client_id matches the logged-in client.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.imageloader.ImageLoader;
import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//Custom adapter for displaying a list of products.
public class ProductAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private int layoutId;
    private ArrayList<HashMap<String, String>> products = null;

    /**
     * Created once in the constructor and shared by every row's icon views.
     */
    private Typeface iconFont;
    private ImageLoader imageLoader;
    private SessionManager session;
    private AesCipher encryptor;

    /**
     * The same list is handed to the superclass, so the row count and the index used in getView
     * refer to one list.
     */
    public ProductAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> products) {
        super(context, layoutId, products);

        this.context = context;
        this.layoutId = layoutId;
        this.products = products;
        this.iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        imageLoader = new ImageLoader(context);

        //encryption class
        encryptor = new AesCipher();
        session = new SessionManager(context);
    }


    private static class ProductViewHolder {
        private TextView nameView, priceView, qtyView, minusView, plusView, favView, cartView, traderView, dateView;
        private TextView editView,deleteView,voteView;
        private LinearLayout actionsLayout;
        private ImageView imageView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductViewHolder viewHolder;
        // Declared final so the click listeners below capture this row's product.
        final HashMap<String, String> product = products.get(position);

        View rowView = convertView;

        if (rowView == null) {

            if (rowView == null) {
                //inflate new view layout
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);
            }

            //cache view fields into the holder
            viewHolder = new ProductViewHolder();

            viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            viewHolder.priceView = (TextView) rowView.findViewById(R.id.price);

            viewHolder.minusView = (TextView) rowView.findViewById(R.id.minus); //minus button
            viewHolder.qtyView = (TextView) rowView.findViewById(R.id.qty);     //qty count
            viewHolder.plusView = (TextView) rowView.findViewById(R.id.plus);   //plus icon

            viewHolder.cartView = (TextView) rowView.findViewById(R.id.cart);   //cart icon
            viewHolder.favView = (TextView) rowView.findViewById(R.id.fav);     //fav icon

            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.img);  //product image

            viewHolder.traderView = (TextView) rowView.findViewById(R.id.trader);  //trader name
            viewHolder.dateView = (TextView) rowView.findViewById(R.id.datetime);  //date created

            viewHolder.deleteView = (TextView) rowView.findViewById(R.id.delete); //delete icon
            viewHolder.editView = (TextView) rowView.findViewById(R.id.edit);     //edit icon

            // Its visibility is set on every call further down, depending on the screen and the
            // product's owner.
            viewHolder.actionsLayout = (LinearLayout) rowView.findViewById(R.id.linactions);

            viewHolder.voteView = (TextView) rowView.findViewById(R.id.vote);     //rate stats
            // the own products' screen shows the rate stats but votes for no trader
            if (context instanceof MyProductsActivity) viewHolder.voteView.setOnClickListener(null);


            //associate the holder with the view for later lookup
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ProductViewHolder) rowView.getTag();
        }

        // Example: id "17" at position 3 gives the tags "minus17", "qty17", "plus17", "cart17",
        // "edit17" and "delete17@3".
        final String id = product.get("id");

        //set fetched values into the ui
        viewHolder.nameView.setText(product.get("product_name"));
        viewHolder.priceView.setText(AppHelper.formatAmountString(product.get("price")) + " YER");

        viewHolder.minusView.setText(AppHelper.getStringResource(context, "fa_minus_circle"));
        viewHolder.minusView.setTypeface(iconFont);

        viewHolder.plusView.setText(AppHelper.getStringResource(context, "fa_plus_circle"));
        viewHolder.plusView.setTypeface(iconFont);

        viewHolder.cartView.setText(AppHelper.getStringResource(context, "fa_shopping_cart"));
        viewHolder.cartView.setTypeface(iconFont);

        viewHolder.favView.setText(AppHelper.getStringResource(context, "fa_star"));
        viewHolder.favView.setTypeface(iconFont);

        viewHolder.editView.setText(AppHelper.getStringResource(context, "fa_pencil"));  //edit icon
        viewHolder.editView.setTypeface(iconFont);

        viewHolder.deleteView.setText(AppHelper.getStringResource(context, "fa_trash")); //delete icon
        viewHolder.deleteView.setTypeface(iconFont);

        //define views tags
        viewHolder.minusView.setTag("minus" + id);
        viewHolder.qtyView.setTag("qty" + id);
        viewHolder.plusView.setTag("plus" + id);
        viewHolder.cartView.setTag("cart" + id);

        viewHolder.deleteView.setTag("delete" + id+"@"+position);
        viewHolder.editView.setTag("edit" + id);


        String traderText;
        String traderId = product.get("client_id");
        // client_id must be present. The value "0" labels the row with the administration text,
        // and any other value uses clientname.
        if (traderId.equals("0")) {
            traderText = "التاجر: الإدارة";
        } else {
            traderText = "التاجر: " + product.get("clientname");
        }
        viewHolder.traderView.setText(traderText);

        //tag rate stats
        viewHolder.voteView.setTag("vote" + id+ "@" + product.get("client_id")+"@"+traderText);

        //display rate stats
        String voteRes = "0";
        // A missing value or the text "null" counts as 0. A decimal is cut at the dot rather than
        // rounded, so "4.75" shows 4 and "0.9" shows a dash.
        if (product.get("resvote") == null || product.get("resvote").equals("null"))
            voteRes = "0";
        else {
            if (product.get("resvote").contains(".")) {
                String[] resVal = product.get("resvote").split("\\.");
                voteRes = resVal[0];
            } else voteRes = product.get("resvote");
        }

        voteRes=voteRes.equals("0")?"—":voteRes;
        viewHolder.voteView.setText( AppHelper.getStringResource(context, "fa_thumbs_o_up") + " "
                + voteRes + " " + AppHelper.getStringResource(context, "fa_thumbs_o_down"));
        viewHolder.voteView.setTypeface(iconFont);


        //get date created ,just check only date , not time
        String strDate = product.get("date_created").substring(0, 10);
        // date_created must be at least ten characters long, or substring throws before this line.
        viewHolder.dateView.setText(strDate);

        //check favorite status (done|undone)
        String favCid = product.get("favcid");
        // A null, empty, "0", "null" or non-digit favcid draws the star grey and tags it "done",
        // e.g. "fav17@done@3". A digit-only id draws it blue with "undone".
        if (favCid == null || favCid.equals("0") || favCid.equals("") || favCid.equals("null")
                || !AppHelper.isDigitsOnly(favCid)) {
            viewHolder.favView.setTextColor(Color.parseColor("#545251"));
            viewHolder.favView.setTag("fav" + id + "@done@"+position);
        } else {
            viewHolder.favView.setTextColor(Color.parseColor("#2196f3"));
            viewHolder.favView.setTag("fav" + id + "@undone@"+position);
        }


        //view for the first image only
        String imgPaths = product.get("path_img");
        // A recycled row drops the previous product's picture and any load still pending for it.
        viewHolder.imageView.setImageDrawable(null);
        viewHolder.imageView.setTag(null);
        if (!imgPaths.equals("")) {
            String[] imgIds = imgPaths.split(",");
            // Shows the first numeric id in the comma list only, e.g. "a,17,18" loads 17. When
            // none match, the row shows no image.
            for (String s : imgIds) {

                // Fields are joined with "&&&", and the whole string is encrypted and sent as the
                // text parameter of App/action.
                if(!s.equals("") && AppHelper.isDigitsOnly(s)){

                    //generate request url
                    String data = "method=displayimage&&&client_id=" + session.getLogin("client_id") + "&&&id=" + s + "&&&app=android&&&&&&" +
                            "device_number=" + session.getAndroidId() + "&&&version_number=" + AppHelper.getVersionCode(context) + "&&&key=" + AppHelper.apiKey;
                    //encrypt request data
                    String encryptedData = encryptor.encrypt(data);

                    //display image
                    imageLoader.displayImage(AppHelper.baseUrl + "App/action?text=" + encryptedData, viewHolder.imageView);
                    // Stops at the first numeric id, so a product with several images loads only
                    // one request per row.
                    break;
                }

            }
        }


        //when image click
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            // Both listeners are set again on every call, so a recycled view opens the product it
            // now shows, not the one it was built for.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The HashMap goes into the extra as a Serializable, so DetailActivity receives a
                // copy rather than this list's instance.
                intent.putExtra("map", product);
                intent.putExtra("id", id);

                intent.setClass(context, DetailActivity.class);
                context.startActivity(intent);

            }
        });
        //when name click
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("map", product);
                intent.putExtra("id", id);

                intent.setClass(context, DetailActivity.class);
                context.startActivity(intent);

            }
        });

        //check user own product, edited and deleted from the own products' screen
        if(context instanceof MyProductsActivity && product.get("client_id").equals(session.getLogin("client_id")))
            viewHolder.actionsLayout.setVisibility(View.VISIBLE);
        else viewHolder.actionsLayout.setVisibility(View.GONE);

        // Even rows are painted white and odd rows the row's own background, whatever the recycled
        // view had.
        if(position%2!=1)
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));
        else rowView.setBackgroundColor(Color.parseColor("#FAFAFA"));


        // The row is returned even when no image matched. The ImageView then stays cleared.
        return rowView;
    }
}
