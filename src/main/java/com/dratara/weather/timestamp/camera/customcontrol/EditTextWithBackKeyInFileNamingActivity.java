package com.dratara.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dratara.weather.timestamp.camera.activity.FileNamingActivity;

public class EditTextWithBackKeyInFileNamingActivity extends EditText {
    private FileNamingActivity activity;

    public EditTextWithBackKeyInFileNamingActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainActivity(FileNamingActivity activity) {
        this.activity = activity;
    }

    // Back while the keyboard is open never reaches the activity, so a delayed preview refresh is
    // posted; it copies the typed text into the fields that are saved on pause.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && activity != null && activity.f_handler != null) {
            activity.f_handler.sendEmptyMessageDelayed(512, 100);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
