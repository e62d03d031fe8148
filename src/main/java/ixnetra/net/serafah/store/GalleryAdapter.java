/*
 * Shows a list of local image file paths as thumbnails, one image view per entry. getView reuses a
 * cached holder for recycled views and decodes the file on every call, scaling it to a fixed
 * square before setting it on the view.
 */
package ixnetra.net.serafah.store;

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

public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String > paths;

    public GalleryAdapter(Context context,  ArrayList<String > paths) {
        this.context = context;
        this.paths = paths;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every item reports the same id, 0.
        return 0;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.img_item_gallery,
                    null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.imgItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image view's id is set to the row position, so views in different rows get different
        // ids.
        holder.imageView.setId(position);


        try {

            // decodeFile reads the whole file at full size; if anything in decoding or scaling
            // throws, the catch below skips setting a bitmap for this row.
            Bitmap myBitmap = BitmapFactory.decodeFile(paths.get(position));
            int nh = (int)(myBitmap.getHeight() * (512.0 / myBitmap.getWidth()));

            // The result is always 300 by 300 whatever the source shape, so a 1200 by 800 photo is
            // squeezed into a square.
            Bitmap scaled = Bitmap.createScaledBitmap(myBitmap, 300, 300, true);
            holder.imageView.setImageBitmap(scaled);
            holder.imageView.setAdjustViewBounds(true);
        } catch (Throwable e) {
        }



        holder.position = position;

        return convertView;
    }


    /**
     * Caches the image view of a row and the position it was last bound to.
     */
    private class ViewHolder {
        ImageView imageView;
        int position;
    }
}
