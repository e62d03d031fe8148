/*
 * Callback receiving a ScrollViewExt's new and previous scroll offsets.
 */
package ixnetra.net.serafah.store;

public interface ScrollListener {
    public void onScroll(ScrollViewExt obs, int x, int y, int oldX, int oldY);
}
