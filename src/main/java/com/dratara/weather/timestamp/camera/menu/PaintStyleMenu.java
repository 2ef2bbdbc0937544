/*
 * Builds the dialog from the current stamp fields of Preferences, and only the OK listener copies
 * the widget states back, field by field, before saving them with saveStampSettings. Cancel leaves
 * Preferences untouched. attachActivity must run before showMenu, which reads activity.prefs and
 * the layout inflater. Spinner positions map straight onto COLORS and onto the stored typeface and
 * alignment codes, so the order of the spinner entries is part of what gets stored.
 */
package com.dratara.weather.timestamp.camera.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.settings.Preferences;

// The stamp paint-style dialog: font size and colour, background colour and opacity, shadow,
// outline, bold, italic, underline, strikethrough, typeface and text alignment. OK saves them
// through Preferences; the next photo's stamp uses them.
public class PaintStyleMenu {
    // the colours of R.array.paint_colors
    static final int[] COLORS = {0xffffffff, 0xff000000, 0xffff0000, 0xffffff00, 0xff00c853, 0xff2962ff, 0xff9e9e9e};
    // outline width (thousandths of the photo's shorter side) when the outline is turned on
    static final int OUTLINE = 4;
    /**
     * Set by attachActivity; showMenu uses it without a check, so it must be set first.
     */
    MainActivity activity;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void showMenu() {
        final Preferences p = activity.prefs;
        final View view = activity.getLayoutInflater().inflate(R.layout.paint_style_dialog, null);
        final SeekBar fontSize = (SeekBar) view.findViewById(R.id.sb_font_size);
        final Spinner fontColor = (Spinner) view.findViewById(R.id.sp_font_color);
        final Spinner bgColor = (Spinner) view.findViewById(R.id.sp_bg_color);
        final SeekBar bgAlpha = (SeekBar) view.findViewById(R.id.sb_bg_alpha);
        final Spinner typeface = (Spinner) view.findViewById(R.id.sp_typeface);
        final Spinner textAlign = (Spinner) view.findViewById(R.id.sp_text_align);
        // The seek bar starts at 0 for font size 10, so a stored size of 40 shows as progress 30;
        // the OK listener adds the 10 back.
        fontSize.setProgress(p.stampFontSize - 10);
        fontColor.setSelection(colorIndex(p.stampFontColor));
        bgColor.setSelection(colorIndex(p.stampBgColor));
        bgAlpha.setProgress(p.stampBgAlpha);
        check(view, R.id.cb_paint_shadow, p.stampShadowEnabled);
        // The outline box stores no width of its own: it shows as checked whenever the stored
        // width is above 0.
        check(view, R.id.cb_paint_outline, p.stampOutlineWidth > 0);
        check(view, R.id.cb_paint_bold, p.stampBold);
        check(view, R.id.cb_paint_italic, p.stampItalic);
        check(view, R.id.cb_paint_underline, p.stampUnderline);
        check(view, R.id.cb_paint_strike, p.stampStrike);
        typeface.setSelection(p.stampTypeface);
        textAlign.setSelection(p.stampTextAlign);
        new AlertDialog.Builder(activity).setTitle(R.string.paint_style_title).setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        p.stampFontSize = fontSize.getProgress() + 10;
                        // The spinner position indexes COLORS directly, so the colour spinners
                        // must list exactly the COLORS entries, in the same order.
                        p.stampFontColor = COLORS[fontColor.getSelectedItemPosition()];
                        p.stampBgColor = COLORS[bgColor.getSelectedItemPosition()];
                        p.stampBgAlpha = bgAlpha.getProgress();
                        p.stampShadowEnabled = checked(view, R.id.cb_paint_shadow);
                        // Unchecked clears the width. Checked keeps a width that is already set,
                        // so 7 stays 7, and only a width of 0 or less becomes OUTLINE.
                        if (!checked(view, R.id.cb_paint_outline)) {
                            p.stampOutlineWidth = 0;
                        } else if (p.stampOutlineWidth <= 0) {
                            p.stampOutlineWidth = OUTLINE;
                        }
                        p.stampBold = checked(view, R.id.cb_paint_bold);
                        p.stampItalic = checked(view, R.id.cb_paint_italic);
                        p.stampUnderline = checked(view, R.id.cb_paint_underline);
                        p.stampStrike = checked(view, R.id.cb_paint_strike);
                        p.stampTypeface = typeface.getSelectedItemPosition();
                        p.stampTextAlign = textAlign.getSelectedItemPosition();
                        // The save runs only after every field is copied, so the stored set always
                        // matches the whole dialog.
                        p.saveStampSettings();
                    }
                }).show();
    }

    // a colour not in the list shows as the first one
    static int colorIndex(int color) {
        // A linear search over COLORS; for example, 0xffff0000 gives 2. An unknown colour shows as
        // entry 0, so pressing OK without touching that spinner saves it as COLORS[0].
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    /**
     * This helper and checked below both expect the id to name a CheckBox inside the inflated
     * dialog view, because of the cast.
     */
    private static void check(View view, int id, boolean on) {
        ((CheckBox) view.findViewById(id)).setChecked(on);
    }

    private static boolean checked(View view, int id) {
        return ((CheckBox) view.findViewById(id)).isChecked();
    }
}
