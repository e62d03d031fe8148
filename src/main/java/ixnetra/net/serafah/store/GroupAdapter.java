/*
 * Fills one list row per group, taking the title from the group's map and the icon, icon color and
 * icon background from arrays indexed by the same position. The row count comes from the names
 * array passed to the superclass, so the groups list and the other arrays must be at least that
 * long. A row shows either a font icon or an image loaded from the server. The image request is an
 * encrypted query built from the login, the device id, the app version and the image id. Any
 * exception while filling a row is printed, and the partly filled row is still returned.
 */
package ixnetra.net.serafah.store;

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
import java.util.HashMap;

public class GroupAdapter extends ArrayAdapter<String>{
	
	Context context;
	int layoutId;
	String[] names=null;
	/**
	 * Read only by position in getView, so each must have an entry for every row index.
	 */
	private String[] icons, bgColors,textColors;
	/**
	 * Per-row maps read by key: group_name, group_txtcolor, group_txtbkcolor, group_tdisplay and
	 * group_imgid.
	 */
	ArrayList<HashMap<String, String>> groups;
	ImageLoader imageLoader;
	private SessionManager session;
	private AesCipher encryptor;
	
	public GroupAdapter(Context context, int layoutId, String[] names, String[] txtColors, String[] icons, String[] bgColors, ArrayList<HashMap<String, String>> groups) {
		super(context, layoutId, names);
		this.context = context;
		this.layoutId=layoutId;
		this.names=names;
		this.textColors=txtColors;
		this.icons=icons;
		this.bgColors=bgColors;

		this.groups = groups;
		// One loader serves every row this adapter builds.
		imageLoader=new ImageLoader(context);

        encryptor = new AesCipher();
		session = new SessionManager(context);
	}
	
	/*view holder class*/
	public static class GroupViewHolder {
		public TextView title;
		public TextView iconView;
		ImageView imageView;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in its tag, so the findViewById lookups run only when a
		// view is first inflated.
		View rowView = convertView;
		GroupViewHolder viewHolder;
		
		if (rowView == null) {
			
			if (rowView==null) {
				//inflate resource layout
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);
            }
	
			/*cache view fields into the holder*/
            viewHolder = new GroupViewHolder();

			viewHolder.title = (TextView) rowView.findViewById(R.id.textnote);
			viewHolder.iconView = (TextView) rowView.findViewById(R.id.txticon);

			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.img);
		
			/*associate the holder with the view for later lookup*/
			rowView.setTag(viewHolder);	
				
		} else {
			viewHolder = (GroupViewHolder) rowView.getTag();
		}
		

		// A missing key, a null entry or a color string that Color.parseColor rejects throws here
		// and stops the row part way through, leaving earlier settings in place.
		try{
			
			/*fetch text title*/
			String groupName = groups.get(position).get("group_name");
			viewHolder.title.setText(groupName);
			
			// The icon font is created from assets again on every getView call.
			Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
			//font-awesome icon
			if(icons[position]!=null && !icons[position].isEmpty() && !icons[position].equals("")
					&& icons[position].contains("fa")){
				// The icon entry is a resource name, looked up as a string resource only when it
				// contains "fa".
				viewHolder.iconView.setText(AppHelper.getStringResource(context, icons[position]));
				viewHolder.iconView.setTypeface(iconFont);
			}

			//icon text color
		    if(!textColors[position].isEmpty() && !textColors[position].equals("") && textColors[position].contains("#"))
		    	viewHolder.iconView.setTextColor(Color.parseColor(textColors[position]));
		    else viewHolder.iconView.setTextColor(ContextCompat.getColor(context,R.color.colorBasemain2));
		    	
			//change rounded view background
			if(!bgColors[position].isEmpty() && bgColors[position].contains("#")) {
				// mutate() gives this row its own copy of the drawable state, so setting the color
				// does not repaint other views built from the same background.
				GradientDrawable shape = (GradientDrawable) viewHolder.iconView.getBackground().mutate();
				shape.setColor(Color.parseColor(bgColors[position]));
			}

			//change text color
			if(groups.get(position).get("group_txtcolor") !=null
					&& groups.get(position).get("group_txtcolor").contains("#"))
				viewHolder.title.setTextColor(Color.parseColor(groups.get(position).get("group_txtcolor")));

			//change background color
			if(groups.get(position).get("group_txtbkcolor") !=null
					&& groups.get(position).get("group_txtbkcolor").contains("#")) {
				// Each color is applied only when its value contains '#'. Otherwise a recycled row
				// keeps whatever color the previous group set.
				viewHolder.title.setBackgroundColor(Color.parseColor(groups.get(position).get("group_txtbkcolor")));
			}

			//check if display image instead of font-awesome icon
			String displayType=groups.get(position).get("group_tdisplay");
			// Only the value "img" switches to an image. Any other value, or none, shows the font
			// icon and hides the image.
			if(displayType!=null && displayType.equals("img")){
				viewHolder.iconView.setVisibility(View.GONE);

				String imgId=groups.get(position).get("group_imgid");

				// group_imgid must be present here. An empty id falls back to the icon, the same
				// as a non-image row.
				if(!imgId.equals("")){
					//generate request url
					String data = "method=displayimage&&&client_id=" + session.getLogin("client_id") + "&&&id=" + imgId + "&&&app=android&&&&&&" +
							"device_number=" + session.getAndroidId() + "&&&version_number=" + AppHelper.getVersionCode(context) + "&&&key=" + AppHelper.apiKey;
					//encrypt request data
					String encryptedData = encryptor.encrypt(data);

					//display image
					imageLoader.displayImage(AppHelper.baseUrl + "App/action?text=" + encryptedData, viewHolder.imageView);
					// Both views are set explicitly in every branch because a recycled row may
					// carry the opposite visibility from its last group.
					viewHolder.imageView.setVisibility(View.VISIBLE);
					viewHolder.iconView.setVisibility(View.GONE);
				}
				else{
					viewHolder.imageView.setVisibility(View.GONE);
					viewHolder.iconView.setVisibility(View.VISIBLE);
				}
			}
			else{
				viewHolder.imageView.setVisibility(View.GONE);
				viewHolder.iconView.setVisibility(View.VISIBLE);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
				
		return rowView;
	} 
	
}
