/*
 * A ScrollView that passes each change of scroll position to one optional ScrollListener.
 */
package ixnetra.net.serafah.store;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {
        /**
         * While this is null, scroll changes are handled by ScrollView alone.
         */
        private ScrollListener scrollListener = null;

        public ScrollViewExt(Context context) {
            super(context);
        }

        public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollViewExt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            // The base handling runs first, and then the listener receives the new x and y offsets
            // and the previous ones.
            super.onScrollChanged(x, y, oldX, oldY);
            if (scrollListener != null)
                scrollListener.onScroll(this, x, y, oldX, oldY);
        }

        /**
         * Replaces any earlier listener; passing null stops the callbacks.
         */
        public void setScrollViewListener(ScrollListener sl) {
            this.scrollListener = sl;
        }
}
