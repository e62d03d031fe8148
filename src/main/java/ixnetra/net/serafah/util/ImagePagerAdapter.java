/*
 * A pager adapter that shows one image per page. It loads server images through ImageLoader from
 * an encrypted displayimage request and falls back to a bundled logo. The page count is the number
 * of image ids, or one when the array is empty.
 */
package ixnetra.net.serafah.util;

import ixnetra.net.serafah.R;

import ixnetra.net.serafah.imageloader.ImageLoader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ImageLoader imageLoader;
    /**
     * Has a single entry, so it is read only at position 0, which getCount ensures when imageIds
     * is empty.
     */
    private int[] placeholderIds = {R.drawable.logo};
    private String[] imageIds;
    private SessionManager session;
    private AesCipher encryptor;

    public ImagePagerAdapter(Context context, String[] imageIds) {
        this.context = context;
        this.imageIds = imageIds;
        imageLoader = new ImageLoader(context);
        session = new SessionManager(context);
        encryptor = new AesCipher();
    }

    @Override
    public int getCount() {
        if (imageIds.length <= 0) {
            return placeholderIds.length;
        }
        return imageIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        // Position 0 shows the logo placeholder whether or not ids exist, so the first id is not
        // requested.
        if (imageIds.length > 0 && position != 0) {

            container.addView(imageView, 0);

            String id = imageIds[position];

            // The fields are joined with &&& and encrypted into the text query parameter of
            // App/action.
            String text = "method=displayimage&&&client_id=" + session.getLogin("client_id") + "&&&id=" + id
                    + "&&&app=android&&&&&&device_number=" + session.getAndroidId()
                    + "&&&version_number=" + AppHelper.getVersionCode(context) + "&&&key=" + AppHelper.apiKey;

            text = encryptor.encrypt(text);
            imageLoader.displayImage(AppHelper.baseUrl + "App/action?text=" + text, imageView);

        } else {
            imageView.setImageResource(placeholderIds[position]);
            container.addView(imageView, 0);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its ImageView, so an identity comparison matches them.
        return view == object;
    }

}
