/*
 * Stand-in for the DragNDropList library (com.terlici.dragndroplist), which no registry here
 * serves: an adapter that DragNDropListView can reorder, and the id of its rows' drag handle.
 */
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    int getDragHandler();
}
