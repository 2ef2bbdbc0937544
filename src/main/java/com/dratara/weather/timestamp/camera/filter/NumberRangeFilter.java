package com.dratara.weather.timestamp.camera.filter;

import android.text.InputFilter;
import android.text.Spanned;

// Accepts an edit only when the resulting text is empty or a whole number from min to max.
public class NumberRangeFilter implements InputFilter {
    private final long min;
    private final long max;

    public NumberRangeFilter(String min, String max) {
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        if (result.length() <= 18 && result.matches("[0-9]+")) {
            long value = Long.parseLong(result);
            if (value >= min && value <= max) {
                return null;
            }
        }
        // Rejected: the replaced part of dest stays as it was.
        return dest.subSequence(dstart, dend);
    }
}
