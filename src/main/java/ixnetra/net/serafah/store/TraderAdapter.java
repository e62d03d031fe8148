/*
 * Shows traders as list rows with name, address, vote score and the first JPEG image, each row a
 * map of text fields. getView reuses a cached ViewHolder for recycled rows and rebinds all fields
 * from the item at that position. Tapping anywhere on a row opens ProductsActivity limited to that
 * trader's products.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.imageloader.ImageLoader;
import ixnetra.net.serafah.util.AppHelper;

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

import java.util.ArrayList;
import java.util.HashMap;

public class TraderAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * The same list passed to the superclass; getView reads rows from it directly.
     */
    private ArrayList<HashMap<String, String>> items=null;
    private Context context;
    private int layoutId;
    private Typeface typeface;
    private ImageLoader imageLoader;

    public TraderAdapter(Context context, int layoutResourceId,ArrayList<HashMap<String, String>> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items=items;
        // Loaded once per adapter; the vote text is made of glyph strings that need this typeface.
        typeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        imageLoader=new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        HashMap<String,String> item=items.get(position);
        ViewHolder holder;
        if (convertView == null) {

            if(convertView == null){
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            }
            holder=new ViewHolder();
            holder.nameView= (TextView) convertView.findViewById(R.id.name);
            holder.voteView = (TextView) convertView.findViewById(R.id.vote);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);


            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Final copies taken so the row's click listener uses this trader, not one a recycled view
        // showed before.
        final String clientId=item.get("client_id");
        final String tradeName=item.get("trade_name");

        holder.nameView.setText(item.get("trade_name"));
        String allpath=item.get("path_img");
        // The city is always shown, and the place is added only when it is present, not empty and
        // not the text "null"; a missing city shows as the text "null".
        String address="المدينة: "+item.get("city_name");
        if(item.get("place_name")!=null && !item.get("place_name").equals("null") && !item.get("place_name").equals("")){

            address+=" المنطقة: "+item.get("place_name");


        }
        holder.addressView.setText(address);

        // Paths are "@" separated and the first one containing ".jpg" is loaded relative to the
        // base URL; otherwise the row shows no image, not the one a recycled view had.
        holder.imageView.setImageDrawable(null);
        holder.imageView.setTag(null);
        // path_img must not be null, since equals is called on it directly.
        if(!allpath.equals("")){
            if(allpath.contains("jpg") ){
                for(String pathi:allpath.split("@")){
                    if(pathi.contains(".jpg")){
                        imageLoader.displayImage(AppHelper.baseUrl+pathi, holder.imageView);
                        break;
                    }
                }
            }
        }
        // Only the integer part of the score is kept, so "3.9" shows as 3; a missing score,
        // "null", "0" or "0.4" end as "0" and are shown as a dash.
        String vote="0";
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


        // Even rows get a white background and odd rows the row's own, also when reused from an
        // even row.
        if(position%2!=1){
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }else convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));


        // Set again on each bind. The extras give an empty category id, a title built from a fixed
        // prefix and the trade name, and the trader's client id.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent i=new Intent();
                i.putExtra("catid","");
                i.putExtra("catname","متجر "+tradeName);
                i.putExtra("fullpathcat","متجر "+tradeName);
                i.putExtra("traderid",clientId);
                i.setClass(context,ProductsActivity.class);
                context.startActivity(i);
            }
        });

        return convertView;
    }


    /**
     * Holds the four views found once per inflated row, kept in the row's tag for reuse.
     */
    private static class ViewHolder{
        private TextView nameView;
        private TextView voteView;

        private ImageView imageView;
        private TextView addressView;
    }
}
