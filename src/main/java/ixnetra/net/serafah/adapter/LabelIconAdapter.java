/*
 * Binds each row to two texts: a label from the toString of the item at that position, and an icon
 * glyph from the icons array at the same position, drawn in an icon font loaded from the app's
 * assets. getView inflates a row only when none is recycled. It caches the row's two text views in
 * a LabelIconHolder stored as the tag, and rebinds both texts on every call.
 */
package ixnetra.net.serafah.adapter;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.AppHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LabelIconAdapter extends ArrayAdapter {

    Context context;
    int layoutResId;
    private ArrayList<Object> items;
    private Object[] icons;
    private Typeface iconFont;

    /**
     * items and icons are paired by index, so icons needs at least as many entries as items, or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    public LabelIconAdapter(Context context, int layoutResourceId, ArrayList<Object> items, Object[] icons) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
        this.icons = icons;

        // The font is loaded once per adapter and applied to every row.
        this.iconFont = Typeface.createFromAsset(context
                .getAssets(), "fontawesome-webfont.ttf");
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LabelIconAdapter.LabelIconHolder holder = null;
        View row = convertView;


        if (convertView == null) {

            // This check always passes, since row equals the null convertView here.
            if (row == null) {
                // The context must be an Activity for this cast.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
            }

            holder = new LabelIconAdapter.LabelIconHolder();
            holder.label = (TextView) row.findViewById(R.id.textView);
            holder.iconView = (TextView) row.findViewById(R.id.txticon);
            row.setTag(holder);

        } else {
            holder = (LabelIconAdapter.LabelIconHolder) row.getTag();
        }
        String lbl = items.get(position).toString();
    
		// The entry's string form is passed as a name to AppHelper.getStringResource, whose result
		// becomes the icon text.
		String icon = icons[position].toString();
        
		
		holder.label.setText(lbl);
        holder.iconView.setText(AppHelper.getStringResource(context, icon));
		
        holder.iconView.setTypeface(iconFont);

        return row;

    }


    private static class LabelIconHolder {
        private TextView label;
        private TextView iconView;

    }


}
