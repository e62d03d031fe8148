/*
 * Turns records, each a map from column name to value, into list rows whose title, summary text
 * and print buttons depend on a section code fixed at construction. getView reuses a RecordHolder
 * from the row tag, builds the summary from section-specific map keys, stripes the background, and
 * tags both print buttons with a string encoding the record. For every section except "3" it also
 * wires the title and label to start DetailActivity with the record id, the section and a heading
 * from buildTitle. For section "4", the client id held by SessionManager decides whether a
 * transfer counts as outgoing or incoming.
 */
package ixnetra.net.serafah.adapter;

import ixnetra.net.serafah.DetailActivity;
import ixnetra.net.serafah.R;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RecordAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    private Context context;
    private int layoutResId;
    private ArrayList<LinkedHashMap<String, Object>> items;
    private SessionManager prefs;
    private Typeface iconFont;
    /**
     * Always replaced by the constructor's argument; getView calls equals on it, so it must not be
     * null.
     */
    private String section = "-1";

    public RecordAdapter(Context context, int layoutResourceId, ArrayList<LinkedHashMap<String, Object>> items, String section) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
        this.section = section;

        // Read in getView to compare each transfer's sender with the logged-in client id.
        prefs = new SessionManager(context);
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");


    }

    private class RecordHolder {
        private TextView title;
        private TextView printBig;
        private TextView printSmall;
        private TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RecordHolder holder = null;


        if (convertView == null) {
            // The context must be an Activity for this cast; inflating against parent without
            // attaching keeps the parent's layout params.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new RecordHolder();
            holder.title = (TextView) row.findViewById(R.id.txttitle);
            holder.label = (TextView) row.findViewById(R.id.txtlabel);
			holder.printBig = (TextView) row.findViewById(R.id.txtprintbig);
            holder.printSmall = (TextView) row.findViewById(R.id.txtprintsm);
           
            row.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }


        // Final so the click listeners created below capture this row's record.
        final LinkedHashMap<String, Object> item = items.get(position);
        // stays null for unknown sections, which leave the label untouched
        String num = null;
        if (section.equals("0")) {
            holder.title.setText(item.get("servicename").toString());

            String isReady = "غير جاهز";
            // Only a value equal to the String "1" counts, and the key must be present or equals
            // on null throws; item_isBan below follows the same rule.
            if (item.get("item_isDone").equals("1")) {
                isReady = "جاهز";
            }
            String isbanned = "مقيد";

            if (item.get("item_isBan").equals("1")) {
                isbanned = "ملغي";
            }
            // Appending "" turns a missing amount into the text "null" before formatAmountString
            // sees it, while the toString calls here need their keys present.
            num = "الرقم: " + AppHelper.toSafeString(item.get("item_mobile").toString()) + " " +
                    "السعر: " + AppHelper.formatAmountString(item.get("item_amount")+"")+ " " +
                    "العملة:  " + item.get("currencyname") + " " +
                    "العمولة:" + item.get("item_percent") + " " +
                    "الجاهزية: " + isReady + " " +
                    "الحالة: " + isbanned;

        } else if (section.equals("1")) {
            holder.title.setText("تأمين");
            num = "" + "المبلغ: " + AppHelper.formatAmountString(item.get("paid_amount")+"") + " " +
                    "العملة: " + item.get("curr_name") + " " +
                    "التأريخ: " + item.get("paid_date");
        } else if (section.equals("2")) {
            holder.title.setText("يومية");
            num = "" + "لكم: " + AppHelper.formatAmountString(item.get("daily_toyou")+"") +
                    " عليكم: " + AppHelper.formatAmountString(item.get("daily_mustyou")+"") + " " +
                    "العملة: " + item.get("curr_name") + " " +
                    "التأريخ: " + item.get("daily_date");
        } else if (section.equals("4")) {

            // Uses equals between the map value and the stored client id, so a String id matches
            // only an equal String; a match later sets the direction to out.
            if (item.get("tr_fromclient_id").equals(prefs.getLogin("client_id"))) {
                holder.title.setText("حوالة مالية صادرة  ");
            } else {
                holder.title.setText("حوالة مالية واردة  ");

            }
            num = "" + "المبلغ: " + AppHelper.formatAmountString(item.get("tr_amount")+"") + " " +
                    "العملة: " + item.get("currencyname") + " " +
                    "عمولة الادارة: " + AppHelper.formatAmountString(item.get("tr_percentadmin")+"") + " " +
                    "عمولة الوكيل:  " + item.get("tr_percentclnt") + " " +
                    "المدينة: " + item.get("cityname");

        } else if (section.equals("9")) {

            holder.title.setText("فاتورة رقم " + item.get("id"));
            num = "" +
                    " اجمالي لكم: " + AppHelper.formatAmountString(item.get("sumtoyou")+"") +
                    " اجمالي عليكم: " + AppHelper.formatAmountString(item.get("summustyou")+"") + " " +
                    "الرصيد: " + AppHelper.formatAmountString(item.get("endsum") + "") + " " +
                    "العملة:  " + item.get("currencyname") + " " +
                    "التأريخ " + item.get("date_created");
        } else if (section.equals("3")) {
            holder.title.setText("اشعار");
            // The notification text and its creation date go on separate lines of the label.
            num = "" + item.get("note_text") + "\n " + item.get("note_date_created");
        } else if (section.equals("10")) {
            holder.title.setText(" فاتورة " + context.getResources().getString(R.string.mobilepay) + " رقم  "
                    + item.get("invoice_number") + " " + item.get("toclientname"));
            num = "" + " مبلغ الفاتورة:  " + AppHelper.formatAmountString(item.get("amount")+"") + "  "
                    + item.get("currencyname") + " الدافع: " + item.get("fromclientname");
        }

        if (num != null) {
            holder.label.setText(num);
        }


        String colorBack = "#ffffff";
        // Odd positions get the tinted colour and even ones white. For example, position 3 gives 3
        // % 2 == 1 and #d3eeec. Both cases set a colour, so a recycled row never keeps the other
        // stripe.
        if (position % 2 == 1) {
            colorBack = "#d3eeec";
        }
        row.setBackgroundColor(Color.parseColor(colorBack));

        // Both print buttons show an icon glyph from the icon font followed by their caption.
        holder.printBig.setTypeface(iconFont);
        holder.printSmall.setTypeface(iconFont);
        holder.printBig.setText(AppHelper.getStringResource(context, "fa_print") + " طباعة السند ");
        holder.printSmall.setText(AppHelper.getStringResource(context, "fa_file_pdf_o") + " سند حرارية ");
        // Non-transfer sections keep these defaults, so their tags carry 0 and out.
        String trid = "0";
        String trsource = "out";
		
		if (section.equals("4")) {
            trid = item.get("tr_number").toString();

            if (item.get("tr_fromclient_id").equals(prefs.getLogin("client_id"))) {
                trsource = "out";
            } else {
                trsource = "in";
            }
        }
		
		
        // tag format: size@id@section@transferNumber@direction
        holder.printBig.setTag("big@" + item.get("id") + "@" + section + "@" + trid + "@" + trsource);
        // Example: a section "4" record with id 12 and tr_number 500 sent by another client gets
        // big@12@4@500@in and small@12@4@500@in.
        holder.printSmall.setTag("small@" + item.get("id") + "@" + section + "@" + trid + "@" + trsource);

        // Print buttons stay visible only for sections 0, 1, 2 and 4; the section is fixed per
        // adapter, so every row of one adapter gets the same visibility.
        if (!section.equals("0") && !section.equals("4") && !section.equals("1") && !section.equals("2")) {
            holder.printSmall.setVisibility(View.GONE);
            holder.printBig.setVisibility(View.GONE);
        }

        // Section "3" rows get no click handling. Listeners are replaced on every bind, so a
        // recycled row opens its current record.
        if (!section.equals("3")) {

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();

                    // The id key must be present, since toString on a missing value throws.
                    intent.putExtra("id", item.get("id").toString());
                    intent.putExtra("section", section);
                    intent.putExtra("title", buildTitle(item.get("id").toString()));
                    intent.setClass(context, DetailActivity.class);
                    context.startActivity(intent);


                }
            });
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", item.get("id").toString());
                    intent.putExtra("section", section);
                    intent.putExtra("title", buildTitle(item.get("id").toString()));
                    intent.setClass(context, DetailActivity.class);
                    context.startActivity(intent);

                }
            });
        }

        return row;

    }

    /**
     * Builds the detail heading from the section and id. Sections without a branch, such as "3",
     * yield an empty string, and section "10" inserts the mobilepay string resource.
     */
    private String buildTitle(String id) {
        String title = "";
        if (section.equals("0")) {
            title = " تفاصيل عملية رقم  " + id;
			
        } else if (section.equals("1")) {
            title = "تفاصيل التأمين رقم " + id;
        } else if (section.equals("2")) {
            title = "تفاصيل اليومية رقم " + id;
        } else if (section.equals("4")) {
            title = "تفاصيل الحوالة المالية رقم " + id;
        } else if (section.equals("9")) {
            title = "تفاصيل الفاتورة رقم " + id;
        }
		else if (section.equals("10")) {
            title = "تفاصيل فاتورة "+context.getResources().getString(R.string.mobilepay)+" رقم " + id;
			
        }
        return title;
    }


}
