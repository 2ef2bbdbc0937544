package com.dratara.weather.timestamp.camera.filter;

import android.text.InputFilter;
import android.text.Spanned;

// Drops the characters that file names cannot hold: \ / : * ? " < > |
public class ForbiddenCharFilter implements InputFilter {
    private static final String FORBIDDEN = "\\/:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (FORBIDDEN.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        return kept.length() == end - start ? null : kept;
    }
}
