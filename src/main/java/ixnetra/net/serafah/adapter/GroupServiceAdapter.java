/*
 * Renders list rows for either groups or services from server maps; listType chooses which key
 * prefix is read. Each row shows a name with an optional text color and background, plus either a
 * font-icon glyph or a remote image. Rows are recycled through a ViewHolder kept in the view tag.
 * An image is loaded by building a query from session and app data, encrypting it with AesCipher
 * and handing the resulting URL to ImageLoader.
 */
package ixnetra.net.serafah.adapter;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.imageloader.ImageLoader;
import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GroupServiceAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {
	private ArrayList<LinkedHashMap<String, Object>> items;
    private SessionManager session;
	private int layoutId;
	private Context context;
	private ImageLoader imageLoader;
	private AesCipher encryptor;
	/**
	 * A value other than "groups" or "services" leaves every field at its default, so the row gets
	 * empty text, the fallback icon color and the icon shown.
	 */
	private String listType = ""; //-- groups, services

	/**
	 * context must be an Activity, because getView casts it to get a layout inflater.
	 */
	public GroupServiceAdapter(Context context, int layoutId, ArrayList<LinkedHashMap<String, Object>> items, String listType) {
		super(context, layoutId, items);
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;

		imageLoader = new ImageLoader(context);
		this.listType = listType;

		encryptor = new AesCipher();
        session = new SessionManager(context);
	}

	/**
	 * Caches the row's child views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView image;
		private TextView textNote,textIcon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		// Only a newly inflated row looks up its children; a recycled row reuses the holder stored
		// in its tag.
		if (v == null) {
			if (v == null) {
				LayoutInflater vi = ((Activity) context).getLayoutInflater();
				v = vi.inflate(layoutId, parent, false);
			}
			
			holder = new ViewHolder();
			holder.textNote = v.findViewById(R.id.textnote);
			holder.textIcon = v.findViewById(R.id.txticon);
			holder.image = v.findViewById(R.id.img);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
	
		//-- set data values --
        try {
        	String strValue="";
        	// Single-space defaults contain no '#', so the color branches below skip them when no
        	// list type matched.
        	String strIcon="",strIconColor=" ",strIconBkColor=" ";
        	String strImgId="";
        	String strTxtColor=" ",strTxtBkColor=" ";
        	String strTdImage="";

			// Each key must be present in the map; a missing key throws, and the catch returns the
			// row as it was updated up to that point.
			if (this.listType.equals("groups")) {
				strValue = this.items.get(position).get("group_name").toString();
				strIcon = this.items.get(position).get("group_icon").toString();
				strIconColor = this.items.get(position).get("group_iconcolor").toString();
				strImgId = this.items.get(position).get("group_imgid").toString();
				strTxtColor = this.items.get(position).get("group_txtcolor").toString();
				strTxtBkColor = this.items.get(position).get("group_txtbkcolor").toString();
				strIconBkColor = this.items.get(position).get("group_iconbkcolor").toString();
				strTdImage = this.items.get(position).get("group_tdisplay").toString();
			} else if (this.listType.equals("services")) {
				strValue = this.items.get(position).get("service_name").toString();
				strIcon = this.items.get(position).get("service_icon").toString();
				strIconColor = this.items.get(position).get("service_iconcolor").toString();
				strImgId = this.items.get(position).get("service_imgid").toString();
				strTxtColor = this.items.get(position).get("service_txtcolor").toString();
				strTxtBkColor = this.items.get(position).get("service_txtbkcolor").toString();
				strIconBkColor = this.items.get(position).get("service_iconbkcolor").toString();
				strTdImage = this.items.get(position).get("service_tdisplay").toString();
			}

			holder.textNote.setText(strValue);


			//-- Font Icon --
			Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
			if (strIcon != null && !strIcon.isEmpty() && !strIcon.equals("") && strIcon.contains("fa")) {
				holder.textIcon.setText(AppHelper.getStringResource(this.context, strIcon));
				holder.textIcon.setTypeface(font);
			}

			//-- Icon Color --
			if (!strIconColor.isEmpty() && !strIconColor.equals("") && strIconColor.contains("#")) {
				holder.textIcon.setTextColor(Color.parseColor(strIconColor));
			} else
				holder.textIcon.setTextColor(ContextCompat.getColor(context, R.color.colorBasemain2));

			//-- Icon Background Color --
			if (!strIconBkColor.isEmpty() && strIconBkColor.contains("#")) {
				// This requires the layout to give txticon a GradientDrawable background; any
				// other drawable makes the cast throw.
				GradientDrawable drawable = (GradientDrawable)holder.textIcon.getBackground();
				drawable.setColor(Color.parseColor(strIconBkColor));
			}

			//-- Text Color --
			if (!strTxtColor.equals("") && strTxtColor.contains("#")) {
				holder.textNote.setTextColor(Color.parseColor(strTxtColor));
			}

			//-- Text Background Color --
			if (!strTxtBkColor.equals("") && strTxtBkColor.contains("#")) {
				holder.textNote.setBackgroundColor(Color.parseColor(strTxtBkColor));
			}

        	// A display value of "img" hides the glyph. The image is shown only when an image id
        	// exists; otherwise the row falls back to the icon.
        	if (strTdImage != null && strTdImage.equals("img")) {
        		holder.textIcon.setVisibility(View.GONE);
        		
        		if (!strImgId.equals("")) {
					//-- get image --
					String imgQuestion = "method=displayimage&&&client_id=" + session.getLogin("client_id") +
							"&&&id=" + strImgId + "&&&app=android&&&&&&device_number=" + session.getAndroidId() +
							"&&&version_number=" + AppHelper.getVersionCode(context) + "&&&key=" + AppHelper.apiKey;

					//-- encrypt query
					String argument = encryptor.encrypt(imgQuestion);
					imageLoader.displayImage(AppHelper.baseUrl + "App/action?text=" + argument, holder.image);
					
					holder.image.setVisibility(View.VISIBLE);
				} else {
					holder.image.setVisibility(View.GONE);
					holder.textIcon.setVisibility(View.VISIBLE);
				}
        	} else {
				// Any other display value shows the glyph and hides the image, which resets a
				// recycled row that was last in image mode.
				holder.image.setVisibility(View.GONE);
        		holder.textIcon.setVisibility(View.VISIBLE);
        	}
		} catch (Exception ignored) {
        	return v;
		}
		
		return v;
	}
}
