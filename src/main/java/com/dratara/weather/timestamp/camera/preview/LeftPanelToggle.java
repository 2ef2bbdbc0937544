package com.dratara.weather.timestamp.camera.preview;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.util.ButtonUtils;

// The camera settings panel (left): one row per category of cameraController.optionItems, in its
// colour, with the value in use; a row opens the values panel (RightPanelToggle).
public class LeftPanelToggle {
    MainActivity activity;
    // non-null while the panel is open
    public View panelView;
    // the settings button's background before the panel opened
    Drawable buttonBackground;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    // Opens the panel, or rebuilds it when it is open.
    public void openPanel() {
        // The background is saved only on the first open. A rebuild therefore keeps the one from
        // before the panel opened, which closePanel restores.
        if (panelView == null) {
            buttonBackground = activity.cameraSettingsLayout.getBackground();
        } else {
            activity.layoutMain.removeView(panelView);
        }
        String[] names = activity.getResources().getStringArray(R.array.settings_categories);
        RightPanelToggle values = activity.rightPanelToggle;
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (final OptionItem item : activity.cameraController.optionItems) {
            // names is indexed by the option type code, so settings_categories needs an entry for
            // every type in optionItems.
            TextView row = RightPanelToggle.row(activity, names[item.type] + ": " + values.currentLabel(item.type),
                    item.color);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.rightPanelToggle.showValues(item);
                }
            });
            rows.addView(row);
        }
        // panel() adds the new view to layoutMain itself.
        panelView = RightPanelToggle.panel(activity, rows, Gravity.LEFT);
    }

    public void closePanel() {
        if (panelView != null) {
            activity.layoutMain.removeView(panelView);
            ButtonUtils.setBackground(activity.cameraSettingsLayout, buttonBackground);
        }
        // Closing an already closed panel does nothing but clear the reference.
        panelView = null;
    }
}
