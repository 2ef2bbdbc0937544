/*
 * Stand-in for the Android Support Library's RecyclerView (android.support.v7.widget), which no
 * registry here serves: a grid of items on android.widget.GridView that scrolls to a position and
 * tells its scroll state; its adapter is a BaseAdapter.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class RecyclerView extends GridView {
    public static final int SCROLL_STATE_IDLE = OnScrollListener.SCROLL_STATE_IDLE;

    private int scrollState;
    private int scrollTo = -1;

    public RecyclerView(Context context) {
        super(context);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    // 0 idle, 1 dragged by the finger, 2 settling
    public int getScrollState() {
        return scrollState;
    }

    // scrolls the item at position into view at the next layout, after the data change that a
    // layout takes first and that would keep the first row in view
    public void scrollToPosition(int position) {
        scrollTo = position;
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (scrollTo >= 0) {
            setSelection(scrollTo);
            scrollTo = -1;
            super.layoutChildren();
        }
    }

    public abstract static class Adapter extends BaseAdapter {
    }
}
