package com.dratara.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dratara.weather.timestamp.camera.activity.EditPoiActivity;

public class EditTextWithBackKey extends EditText {
    private EditPoiActivity activity;

    public EditTextWithBackKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without this, Back only closes the keyboard and the activity is never told.
     */
    public void setMainActivity(EditPoiActivity activity) {
        this.activity = activity;
    }

    // Back while the keyboard is open never reaches the activity, so message 512 asks it to apply
    // the edits; the keyboard still closes as usual.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up counts, so one press sends one message; a null activity or a null
        // handler sends nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && activity != null && activity.handler != null) {
            activity.handler.sendEmptyMessage(512);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
