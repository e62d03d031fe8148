/*
 * Supplies an adapter view with one cell per file path, each showing that file decoded as a bitmap
 * and scaled to a thumbnail. getCount and getItem read the shared path list by position. getView
 * reuses recycled cells through a GalleryHolder kept in the view's tag, so inflation and the image
 * lookup happen once per cell, while decoding runs on every bind.
 */
package ixnetra.net.serafah.adapter;

import ixnetra.net.serafah.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter{
	
	private Context context;
    private ArrayList<String>paths;
    private LayoutInflater inflater;
    
	/**
	 * The list is held by reference, so later changes by the caller show through getCount and
	 * getView.
	 */
	public GalleryAdapter(Context context, ArrayList<String> paths) {
		super();
		this.context = context;
		this.paths = paths;
		inflater=(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		 return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 GalleryHolder holder;
		  if (convertView == null) {       
		            holder = new GalleryHolder();
		            convertView = inflater.inflate(R.layout.img_item_gallery, null);
		            holder.image = (ImageView)convertView.findViewById(R.id.imgItem);
		            convertView.setTag(holder);
		        }else{
		            holder=(GalleryHolder)convertView.getTag();
		        }
		        // The image view's id is replaced by the position, so later binds reach the view
		        // through the holder rather than by id.
		        holder.image.setId( position );
			    try {
			        // decodeFile gives null for an unreadable file, and the NullPointerException
			        // on the next line is caught below, where the view is cleared.
			        Bitmap img = BitmapFactory.decodeFile(paths.get(position));
			        img.getHeight(); 
		            img.getWidth(); 
			        // thumbnails are always scaled to a fixed 300x300
			        Bitmap imgScaled=Bitmap.createScaledBitmap(img, 300, 300, true);
			        holder.image.setImageBitmap(imgScaled);
			        holder.image.setAdjustViewBounds(true);
			    } catch(Throwable e) {
			        holder.image.setImageDrawable(null);
			    }
		        holder.position = position;
		   return convertView;
	}
	
	/**
	 * Cached per cell view: the image view found at inflation and the position last bound to it.
	 */
	class  GalleryHolder{
		 ImageView image;
		    int position;
	}
	

}
