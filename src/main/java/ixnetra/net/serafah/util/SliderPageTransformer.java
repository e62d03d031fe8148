package ixnetra.net.serafah.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Fades and shrinks the slide that leaves while the next one comes in. */
public class SliderPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away are hidden.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
            return;
        }
        // Scale stops falling at 0.85 while alpha keeps falling; at offset 0.5, scale is 0.85 and
        // alpha is 0.5.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        page.setAlpha(1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
