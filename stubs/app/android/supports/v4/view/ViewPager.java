/*
 * Stand-in for the renamed support library (android.supports.v4): ViewPager shows one page of
 * its adapter across its whole size, keeps the pages within the off-screen limit alive, follows a
 * horizontal swipe to the next or previous page, and reports to its listeners (ViewPager.f).
 */
package android.supports.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    // page change listener
    public interface f {
        // scrolled: the page on the left, the fraction of the next page shown, that in pixels
        void a(int position, float positionOffset, int positionOffsetPixels);

        // selected
        void a(int position);

        // scroll state: 0 idle, 1 dragging
        void b(int state);
    }

    private static class Page {
        int position;
        Object object;
    }

    private final List<f> listeners = new ArrayList<f>();
    private final List<Page> pages = new ArrayList<Page>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int flingDistance;
    private VelocityTracker velocity;
    private m adapter;
    private int current;
    private int limit = 1;
    private float downX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        flingDistance = (int) (25 * context.getResources().getDisplayMetrics().density);
    }

    // adds a page change listener
    public void a(f listener) {
        listeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        this.limit = Math.max(1, limit);
        populate();
    }

    public void setAdapter(m adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        populate();
    }

    public void setCurrentItem(int item) {
        int count = adapter.b();
        if (count <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != current;
        current = item;
        populate();
        scrollTo(current * getWidth(), 0);
        if (changed) {
            for (f listener : listeners) {
                listener.a(item);
            }
        }
    }

    // Pages whose object the adapter no longer places go; the current page stays in range.
    void dataSetChanged() {
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            if (adapter.a(page.object) == -2) {
                it.remove();
                adapter.a(this, page.position, page.object);
            }
        }
        int count = adapter.b();
        if (count > 0 && current >= count) {
            setCurrentItem(count - 1);
        } else {
            populate();
        }
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = Math.max(0, current - limit);
        int last = Math.min(adapter.b() - 1, current + limit);
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            if (page.position < first || page.position > last) {
                it.remove();
                adapter.a(this, page.position, page.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (pageAt(position) == null) {
                Page page = new Page();
                page.position = position;
                page.object = adapter.instantiateItem(this, position);
                pages.add(page);
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    private Page pageAt(int position) {
        for (Page page : pages) {
            if (page.position == position) {
                return page;
            }
        }
        return null;
    }

    private Page pageOf(View child) {
        for (Page page : pages) {
            if (adapter.isViewFromObject(child, page.object)) {
                return page;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    // Page n lies n widths to the right; the pager scrolls to the current one.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page page = pageOf(child);
            if (page == null) {
                child.layout(0, 0, 0, 0);
            } else {
                child.layout(page.position * width, 0, (page.position + 1) * width, b - t);
            }
        }
        if (!dragging) {
            scrollTo(current * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(ev);
                if (dragging) {
                    drag(offset(ev));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(offset(ev));
                }
                break;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocity.clear();
        }
        velocity.addMovement(ev);
    }

    private void startDrag(MotionEvent ev) {
        if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            for (f listener : listeners) {
                listener.b(1);
            }
        }
    }

    // how far the finger moved the pages, at most one page and not past the first or last one
    private float offset(MotionEvent ev) {
        float min = current > 0 ? -getWidth() : 0;
        float max = current < adapter.b() - 1 ? getWidth() : 0;
        return Math.max(min, Math.min(max, downX - ev.getX()));
    }

    private void drag(float offset) {
        int width = getWidth();
        scrollTo((int) (current * width + offset), 0);
        int left = offset < 0 ? current - 1 : current;
        float fraction = (offset < 0 ? width + offset : offset) / width;
        for (f listener : listeners) {
            listener.a(left, fraction, (int) (fraction * width));
        }
    }

    // Past a quarter of the width, or flung past the fling distance, the next (or previous) page
    // is chosen; else the page snaps back.
    private void release(float offset) {
        dragging = false;
        velocity.computeCurrentVelocity(1000);
        float speed = -velocity.getXVelocity();
        velocity.recycle();
        velocity = null;
        boolean flung = Math.abs(offset) > flingDistance && Math.abs(speed) > minFlingVelocity && speed * offset > 0;
        int quarter = getWidth() / 4;
        int target = current;
        if (offset > quarter || (flung && offset > 0)) {
            target = current + 1;
        } else if (offset < -quarter || (flung && offset < 0)) {
            target = current - 1;
        }
        setCurrentItem(target);
        scrollTo(current * getWidth(), 0);
        for (f listener : listeners) {
            listener.b(0);
        }
    }
}
