/*
 * Feeds a spinner with bundle rows built from the maps in the caller's list. getView draws the
 * closed spinner and getDropDownView the open list, and both go through row. row picks the name
 * and price keys by kind and reads the paid type from words in the name. Only in the open list
 * does it blank rows whose type conflicts with paidFilter.
 */
package ixnetra.net.serafah.util;

import ixnetra.net.serafah.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Spinner rows for bundles: name, price and paid type ("دفع مسبق" or "فوترة", read from the name).
 * kind picks the keys: "mobileoffer" baga_arname/baga_price, "adenet" unit/price, else offer_name/
 * offer_price. Row 0 is the caller's empty placeholder. paidFilter "0" hides postpaid rows and "1"
 * prepaid ones; hidden rows keep their position, so positions still match the caller's list.
 */
public class OfferAdapter extends BaseAdapter {

    private final Context context;
    private final int layoutId;
    private final ArrayList<HashMap<String, String>> offers;
    private final String kind;
    private final String paidFilter;

    public OfferAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> offers, String kind) {
        // An empty filter turns the paid-type check off, so every row shows.
        this(context, layoutId, offers, kind, "");
    }

    public OfferAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> offers, String kind, String paidFilter) {
        this.context = context;
        this.layoutId = layoutId;
        // A null list becomes an empty one, so getCount answers 0 instead of failing.
        this.offers = offers == null ? new ArrayList<HashMap<String, String>>() : offers;
        this.kind = kind;
        this.paidFilter = paidFilter;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner is never filtered, so the selected row always shows.
        return row(position, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, parent, true);
    }

    private View row(int position, ViewGroup parent, boolean dropDown) {
        HashMap<String, String> offer = offers.get(position);
        String nameKey = kind.equals("mobileoffer") ? "baga_arname" : kind.equals("adenet") ? "unit" : "offer_name";
        String priceKey = kind.equals("mobileoffer") ? "baga_price" : kind.equals("adenet") ? "price" : "offer_price";
        String name = offer.get(nameKey) == null ? "" : offer.get(nameKey);
        // A name containing فوترة or فوتره gives "1". A name with neither word gives "", and such
        // rows are never hidden.
        String type = name.contains("دفع مسبق") ? "0" : name.contains("فوترة") || name.contains("فوتره") ? "1" : "";
        // With paidFilter "0", a row at position 3 whose name carries فوترة gets type "1" and is
        // replaced by an empty View. Its position is kept, and position 0 and rows of unknown type
        // always stay.
        if (dropDown && position > 0 && !paidFilter.equals("") && !type.equals("") && !type.equals(paidFilter)) {
            return new View(context);
        }
        // A fresh row is inflated on each call, and convertView is not reused.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView typeView = (TextView) view.findViewById(R.id.type);
        // Only a row 0 without a name is the placeholder; a named row 0 is drawn like any offer.
        if (position == 0 && offer.get(nameKey) == null) {
            title.setText("اختر الباقة");
            price.setText("");
            typeView.setVisibility(View.GONE);
            return view;
        }
        // The type words are cut from the title because typeView shows the type on its own.
        title.setText(name.replace("دفع مسبق", "").replace("فوتره", "").replace("فوترة", "").trim());
        price.setText(offer.get(priceKey) + " YER");
        typeView.setText(type.equals("0") ? "دفع مسبق" : "فوترة");
        typeView.setVisibility(type.equals("") ? View.GONE : View.VISIBLE);
        return view;
    }
}
