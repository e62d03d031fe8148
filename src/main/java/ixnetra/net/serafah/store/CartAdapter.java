/*
 * Shows each cart entry, a map of text fields, as one list row with name, price, quantity, line
 * sum, trader, vote score, date, favourite state and the first product image. getView reuses a
 * cached ViewHolder when the row is recycled, rebinds every field from the item at that position,
 * and stores the item id (and for some views the position) in view tags. Icons are Font Awesome
 * glyphs drawn with one typeface loaded once per adapter. Images are fetched through ImageLoader
 * from an AesCipher-encrypted request built from session values. Tapping the image or the name
 * opens DetailActivity for that item.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class CartAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * The same list handed to the superclass, so getView reads rows directly from it.
     */
    private ArrayList<HashMap<String, String>> items=null;
    private Context context;
    private int layoutId;
    private Typeface typeface;
    private ImageLoader imageLoader;
    private SessionManager sessionPrefs;
    private AesCipher encoder;

    public CartAdapter(Context context, int layoutResourceId,ArrayList<HashMap<String, String>> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items=items;
        // Loaded once here rather than per row; the minus, plus, trash, star and vote texts are
        // glyph strings that only render correctly with this typeface.
        typeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        imageLoader=new ImageLoader(context);
        encoder=new AesCipher();
        // Supplies the logged-in client id and the device id, both placed into every image
        // request.
        sessionPrefs=new SessionManager(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final HashMap<String,String> item = items.get(position);

        ViewHolder holder;
        if (convertView == null) {

            if(convertView == null){
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            }
            holder=new ViewHolder();
            holder.nameView= (TextView) convertView.findViewById(R.id.name);
            holder.priceView= (TextView) convertView.findViewById(R.id.price);
            holder.minusView= (TextView) convertView.findViewById(R.id.minus);
            holder.qtyView= (TextView) convertView.findViewById(R.id.qty);
            holder.plusView= (TextView) convertView.findViewById(R.id.plus);
            holder.cartView= (TextView) convertView.findViewById(R.id.cart);
            holder.favView= (TextView) convertView.findViewById(R.id.fav);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img);
            holder.traderView = (TextView) convertView.findViewById(R.id.trader);
            holder.dateView= (TextView) convertView.findViewById(R.id.datetime);
            holder.sumView= (TextView) convertView.findViewById(R.id.sumitem);
            holder.voteView = (TextView) convertView.findViewById(R.id.vote);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        // Captured as final so the click listeners below use this row's id, not that of whichever
        // item a recycled view showed before.
        final String id=item.get("id");
        holder.nameView.setText(item.get("product_name"));

        // The price is formatted for display and given a currency suffix, while the sum further
        // down is shown as the raw product.
        holder.priceView.setText(AppHelper.formatAmountString(item.get("price")) + " YER");

        holder.minusView.setText(AppHelper.getStringResource(context,"fa_minus_circle"));
        holder.minusView.setTypeface(typeface);

        holder.plusView.setText(AppHelper.getStringResource(context,"fa_plus_circle"));
        holder.plusView.setTypeface(typeface);

        holder.cartView.setText(AppHelper.getStringResource(context,"fa_trash"));
        holder.cartView.setTypeface(typeface);

        holder.favView.setText(AppHelper.getStringResource(context,"fa_star"));
        holder.favView.setTypeface(typeface);
        // The tags join a prefix with the item id, so each control of the row can be told apart by
        // its tag alone.
        holder.minusView.setTag("minus"+id);
        holder.qtyView.setTag("qty"+id);
        holder.plusView.setTag("plus"+id);
        // The cart and favourite tags also carry the row position after an "@" separator.
        holder.cartView.setTag("cart"+id+"@cart@"+position);

        String clientname="";
        // client_id must be present, or equals throws; the value "0" selects a fixed trader label
        // instead of the client name.
        if(item.get("client_id").equals("0"))
            clientname="التاجر: الإدارة";
        else
            clientname="التاجر: "+item.get("clientname");


        holder.traderView.setText(clientname);
        // The vote tag holds id, client id and the same trader label shown in the row, joined by
        // "@".
        holder.voteView.setTag("vote"+id+"@" +
                item.get("client_id")+"@" +
                clientname
        );

        String vote="0";
        // Only the integer part of the score is kept, so "4.75" shows as 4; a missing score, the
        // text "null", "0" or "0.5" all end as "0" and are shown as a dash.
        if(item.get("resvote")!=null && !item.get("resvote").equals("null")){
            if(item.get("resvote").contains(".")){
                vote=item.get("resvote").split("\\.")[0];
            }else{
                vote=item.get("resvote");
            }
        }
        if(vote.equals("0"))
            vote="—";
        holder.voteView.setText(AppHelper.getStringResource(context,"fa_thumbs_o_up")+" "+vote+" "+AppHelper.getStringResource(context,"fa_thumbs_o_down"));
        holder.voteView.setTypeface(typeface);


        // date_created must have at least ten characters, or substring throws; only its first ten
        // are shown.
        holder.dateView.setText(item.get("date_created").substring(0,10));
        String favcid=item.get("favcid");
        // An item counts as favourited unless favcid is null, empty, "0" or the text "null". A
        // favourited star is blue and tagged "undone"; otherwise it is grey and tagged "done".
        if(favcid!=null && !favcid.equals("0")&& !favcid.equals("")&& !favcid.equals("null")){
            holder.favView.setTextColor(Color.parseColor("#2196f3"));
            holder.favView.setTag("fav"+id+"@undone@"+position);
        }else{
            holder.favView.setTextColor(Color.parseColor("#545251"));
            holder.favView.setTag("fav"+id+"@done@"+position);
        }



        // A decimal price such as "12.5" counts too; e.g. qty 3 at price 200 gives 600.
        String sum=new BigDecimal(item.get("qtycart")).multiply(new BigDecimal(item.get("price"))).toPlainString();

        // qtycart and price must both parse as decimals, or the BigDecimal constructor throws
        // NumberFormatException.
        holder.sumView.setText(sum);

        holder.sumView.setTag("sumitem"+id);
        holder.priceView.setTag("price"+id);
        holder.qtyView.setText(item.get("qtycart"));
        // The trash icon is given the same blue on every row.
        holder.cartView.setTextColor(Color.parseColor("#2196f3"));

        // path_img must not be null, since equals is called on it directly.
        String allpath=item.get("path_img");
        // A recycled row drops the previous item's picture and any load still pending for it, so an
        // empty path shows no image.
        holder.imageView.setImageDrawable(null);
        holder.imageView.setTag(null);
        if(!allpath.equals("")){
            // the first numeric image id is requested through the encrypted action endpoint
            for(String pathi:allpath.split(",")){
                // Entries are comma separated and the first made only of digits wins; with
                // "abc,17,23" only image 17 is requested.
                if(!pathi.equals("") && AppHelper.isDigitsOnly(pathi)){
                    // Fields are joined with "&&&" and include the client id, device id, app
                    // version and the key from AppHelper; the whole string is encrypted and sent
                    // as the text parameter.
                    String str="method=displayimage&&&client_id="+sessionPrefs.getLogin("client_id")+"&&&id="+pathi+"&&&app=android&&&&&&" +
                            "device_number="+sessionPrefs.getAndroidId()+"&&&version_number="+AppHelper.getVersionCode(context)+"&&&key="+AppHelper.apiKey;

                    String encryptedMessage = encoder.encrypt(str);
                    imageLoader.displayImage(AppHelper.baseUrl+"App/action?text="+encryptedMessage, holder.imageView);
                    break;
                }
            }
        }


        // Both listeners are set again on each bind, so a recycled row always opens the item it
        // currently shows, passing the whole map and its id.
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent i=new Intent();
                i.putExtra("map",item);
                i.putExtra("id",id);
                i.setClass(context,DetailActivity.class);
                context.startActivity(i);
            }
        });

        holder.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent i=new Intent();
                i.putExtra("map",item);
                i.putExtra("id",id);
                i.setClass(context,DetailActivity.class);
                context.startActivity(i);
            }
        });


        // Even rows are set to white and odd rows back to the row's own background, also when
        // reused from an even row.
        if(position%2!=1){
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }else convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));


        return convertView;
    }


    /**
     * Holds the views found once per inflated row; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    private static class ViewHolder{
        private TextView nameView;
        private TextView priceView;
        private TextView minusView;
        private TextView qtyView;
        private TextView plusView;
        private TextView favView;
        private TextView cartView;
        private ImageView imageView;
        private TextView traderView;
        private TextView dateView;
        private TextView sumView;
        private TextView voteView;
    }
}
