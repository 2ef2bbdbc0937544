package com.dratara.weather.timestamp.camera.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.decoder.UriBitmapDecoder;
import com.dratara.weather.timestamp.camera.activity.PhotoViewerActivity;
import com.dratara.weather.timestamp.camera.util.ViewerUtils;

// One page of the photo viewer: the photo at a file:// path, turned upright, filling the page.
// A tap hides or shows the viewer's bars.
public class PhotoPageFragment extends Fragment {
    public Bitmap bitmap;
    public boolean isReleased;
    private String imagePath;
    private int orientation;
    private ImageView imageView;

    // for the fragment manager when it re-creates the page
    public PhotoPageFragment() {
    }

    // the page needs only its path and orientation, not its place in the pager
    public PhotoPageFragment(int position) {
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    // degrees clockwise
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity activity = (PhotoViewerActivity) getActivity();
                if (activity.barVisible) {
                    activity.hideBars();
                } else {
                    activity.showBars();
                }
            }
        });
        loadImage();
        return imageView;
    }

    // Decodes the photo unless it is held already, and shows it.
    public void loadImage() {
        if (bitmap == null) {
            try {
                Bitmap decoded = new UriBitmapDecoder().decode(getActivity(), Uri.parse(imagePath));
                bitmap = ViewerUtils.rotate(decoded, orientation);
            } catch (Exception e) {
                Log.w("PhotoPageFragment", "cannot decode " + imagePath, e);
                return;
            }
        }
        isReleased = false;
        imageView.setImageBitmap(bitmap);
    }

    public void recycleImage() {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        isReleased = true;
    }
}
