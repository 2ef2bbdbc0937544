/*
 * Stand-in for the DragNDropList library (com.terlici.dragndroplist), which no registry here
 * serves: a ListView whose rows are dragged by their handle view and dropped on another row.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private OnItemDragNDropListener listener;
    private int handler;
    private int startPosition = INVALID_POSITION;
    private View dragView;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        handler = adapter.getDragHandler();
        setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                if (position != INVALID_POSITION && isOnHandle(position, x, y)) {
                    startPosition = position;
                    dragView = getChildAt(position - getFirstVisiblePosition());
                    dragView.setAlpha(0.5f);
                    long id = getItemIdAtPosition(position);
                    if (listener != null) {
                        listener.onItemDrag(this, dragView, position, id);
                    }
                    ((DragNDropAdapter) getAdapter()).onItemDrag(this, dragView, position, id);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPosition != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startPosition != INVALID_POSITION) {
                    int start = startPosition;
                    int end = ev.getAction() == MotionEvent.ACTION_UP ? pointToPosition(x, y) : INVALID_POSITION;
                    startPosition = INVALID_POSITION;
                    dragView.setAlpha(1f);
                    if (end != INVALID_POSITION) {
                        long id = getItemIdAtPosition(start);
                        if (listener != null) {
                            listener.onItemDrop(this, dragView, start, end, id);
                        }
                        ((DragNDropAdapter) getAdapter()).onItemDrop(this, dragView, start, end, id);
                    }
                    dragView = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(handler);
        if (handle == null) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y);
    }
}
