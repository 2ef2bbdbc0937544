/*
 * Stand-in for the DragNDropList library (com.terlici.dragndroplist), which no registry here
 * serves: a SimpleAdapter that shows its rows in the dragged order and leaves the data list as
 * it is.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter implements DragNDropAdapter {
    private final int handler;
    // order[shown position] = position in the data list
    private final int[] order;

    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                  String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.handler = handler;
        order = new int[data.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(order[position], convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(order[position]);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(order[position]);
    }

    @Override
    public int getDragHandler() {
        return handler;
    }

    @Override
    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
    }

    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        int moved = order[startPosition];
        if (startPosition < endPosition) {
            System.arraycopy(order, startPosition + 1, order, startPosition, endPosition - startPosition);
        } else {
            System.arraycopy(order, endPosition, order, endPosition + 1, startPosition - endPosition);
        }
        order[endPosition] = moved;
        notifyDataSetChanged();
    }
}
