/*
 * Calls onLoadMore when the last item on screen comes within VISIBLE_THRESHOLD rows of the list's
 * end. It then stays quiet until the item count grows past the count it saw when it asked.
 */
package ixnetra.net.serafah.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end, once per page that arrives.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private int previousTotal = 0;
    private boolean loading = true;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A smaller count means the list was refilled, so that count becomes the new baseline. An
        // emptied list must get items before it can ask again.
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            // The page number is the total divided by the items on screen, plus one: 20 items with
            // 8 visible gives 20/8+1 = 3.
            onLoadMore(totalItemCount / Math.max(visibleItemCount, 1) + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
