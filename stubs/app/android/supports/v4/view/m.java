/*
 * Stand-in for the renamed support library (android.supports.v4): m is the pager adapter that
 * ViewPager asks for its pages.
 */
package android.supports.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class m {
    ViewPager pager;

    // the number of pages
    public abstract int b();

    // the new position of a page's object after a data change; -1 unchanged, -2 none (page goes)
    public int a(Object object) {
        return -1;
    }

    // data changed
    public void c() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    public abstract Object instantiateItem(ViewGroup container, int position);

    // removes the page at position
    public abstract void a(ViewGroup container, int position, Object object);

    public void finishUpdate(ViewGroup container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);
}
