package ixnetra.net.serafah.util;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/** A pager scroller that always takes its time, so slides glide from one to the next. */
public class SlowScroller extends Scroller {

    private static final int DURATION = 1000;

    public SlowScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored, so every startScroll takes 1000 ms.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
