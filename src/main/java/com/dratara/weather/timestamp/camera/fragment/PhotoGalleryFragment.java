package com.dratara.weather.timestamp.camera.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.dratara.weather.timestamp.camera.activity.PhotoViewerActivity;
import com.dratara.weather.timestamp.camera.util.DensityUtils;
import com.dratara.weather.timestamp.camera.util.ViewerUtils;

import java.util.HashMap;
import java.util.List;

// The viewer's strip of thumbnails: the photos of photoList in numberRow rows, the current one
// framed. A tap shows that photo; a long press starts selection mode, where taps select photos.
public class PhotoGalleryFragment extends Fragment {
    private static final int HIGHLIGHT = Color.YELLOW;
    private static final int SELECTED = 0xFF00C853;
    private static final int NOT_SELECTED = 0x80FFFFFF;

    public RecyclerView recyclerView;
    public final GalleryAdapter adapter = new GalleryAdapter();
    public final PhotoStore photoStore = new PhotoStore();

    private PhotoViewerActivity viewer() {
        return (PhotoViewerActivity) getActivity();
    }

    private int cellSize() {
        return DensityUtils.dpToPx(getActivity(), 64);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setColumnWidth(cellSize());
        recyclerView.setNumColumns(GridView.AUTO_FIT);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewer().numberRow * cellSize()));
        return recyclerView;
    }

    // Shows the given number of rows of thumbnails (the span count of the strip).
    public void setRows(int rows) {
        getView().getLayoutParams().height = rows * cellSize();
        getView().requestLayout();
    }

    void tap(int position) {
        if (viewer().selectionMode) {
            toggle(position);
        } else {
            viewer().viewPager.setCurrentItem(position);
        }
    }

    // Starts selection mode with only this photo selected; in selection mode it is a tap.
    void longPress(int position) {
        PhotoViewerActivity viewer = viewer();
        if (!viewer.selectionMode) {
            viewer.selectionMode = true;
            for (int i = 0; i < viewer.selectedFlags.size(); i++) {
                viewer.selectedFlags.set(i, "0");
            }
        }
        toggle(position);
    }

    // Flags are the literals "0", "1" and "-2" (selected, not a .jpg): the viewer compares them by
    // reference.
    private void toggle(int position) {
        PhotoViewerActivity viewer = viewer();
        String name = viewer.photoList.get(position).get("display_name");
        boolean isNotJpeg = !name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase("jpg");
        if (!"0".equals(viewer.selectedFlags.get(position))) {
            viewer.selectedFlags.set(position, "0");
        } else if (isNotJpeg) {
            viewer.selectedFlags.set(position, "-2");
        } else {
            viewer.selectedFlags.set(position, "1");
        }
        viewer.updateTopBar();
        adapter.notifyDataSetChanged();
    }

    public class GalleryAdapter extends RecyclerView.Adapter {
        @Override
        public int getCount() {
            return viewer() == null ? 0 : viewer().photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return viewer().photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            int size = cellSize();
            if (cell == null) {
                cell = new FrameLayout(parent.getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ImageView image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(size / 16, size / 16, size / 16, size / 16);
                cell.addView(image);
                cell.addView(new View(parent.getContext()),
                        new FrameLayout.LayoutParams(size / 4, size / 4, Gravity.TOP | Gravity.RIGHT));
            }
            PhotoViewerActivity viewer = viewer();
            HashMap<String, String> row = viewer.photoList.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            image.setImageBitmap(ViewerUtils.getThumbnail(row.get("data"), Integer.parseInt(row.get("orientation")), size));
            image.setBackgroundColor(position == viewer.currentIndex ? HIGHLIGHT : Color.TRANSPARENT);
            View mark = cell.getChildAt(1);
            mark.setVisibility(viewer.selectionMode ? View.VISIBLE : View.GONE);
            mark.setBackgroundColor("0".equals(viewer.selectedFlags.get(position)) ? NOT_SELECTED : SELECTED);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(position);
                }
            });
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPress(position);
                    return true;
                }
            });
            return cell;
        }
    }

    // The gallery's rows: the viewer's photoList with its selectedFlags.
    public class PhotoStore {
        // Removes the photo with this media store id, keeping the flags in line.
        public void removeById(String id) {
            List<HashMap<String, String>> photoList = viewer().photoList;
            for (int i = 0; i < photoList.size(); i++) {
                if (id.equals(photoList.get(i).get("id"))) {
                    photoList.remove(i);
                    viewer().selectedFlags.remove(i);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
