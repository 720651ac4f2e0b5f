package info.selvitia.android.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of the friends list that keeps the page the list is on; nothing loads pages.
 */
public class ScrollPager extends RecyclerView.OnScrollListener {
    private int currentPage;

    public void setCurrentPage(int page) {
        currentPage = page;
    }
}
