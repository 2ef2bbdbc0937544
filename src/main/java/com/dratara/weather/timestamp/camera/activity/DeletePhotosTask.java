package com.dratara.weather.timestamp.camera.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Deletes the viewer's selected photos from startIndex on, each file and then its media store
// row, in the background with a progress dialog; then leaves selection mode and reloads.
public class DeletePhotosTask extends AsyncTask<Void, Integer, Void> {
    private PhotoViewerActivity activity;
    private int startIndex;
    // taken on the main thread, so the background never reads the viewer's lists
    private final List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    public void setActivity(PhotoViewerActivity activity) {
        this.activity = activity;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread; setActivity and setStartIndex must be called before execute.
        for (int i = startIndex; i < activity.photoList.size(); i++) {
            // Any flag but "0" counts as selected, a null flag included.
            if (!"0".equals(activity.selectedFlags.get(i))) {
                rows.add(activity.photoList.get(i));
            }
        }
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With no selected rows the bar's maximum is 0 and the task finishes at once.
        activity.progressDialog.setMax(rows.size());
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ContentResolver resolver = activity.getContentResolver();
        for (int i = 0; i < rows.size(); i++) {
            // the row goes only when the file did, as for a single photo
            if (new File(rows.get(i).get("data")).delete()) {
                // The row is matched by _ID alone; a failed file delete leaves it, and progress
                // still advances.
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?",
                        new String[]{rows.get(i).get("id")});
            }
            // Counted from 1 so the bar reaches its maximum after the last row.
            publishProgress(i + 1);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... done) {
        activity.progressDialog.setProgress(done[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.progressDialog.dismiss();
        // Cleared before refreshState so the reload sees the viewer out of selection mode.
        activity.selectionMode = false;
        // the viewer marked itself busy while the task ran
        activity.deleteStarted = false;
        activity.refreshState();
    }
}
