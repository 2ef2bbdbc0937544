package com.dratara.weather.timestamp.camera.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class CoordinateFormatter {
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // Degrees, minutes and seconds such as "-74d4m39.18s". The sign carries the hemisphere, and
    // no character that file names strip is used.
    public static String toDms(double value) {
        // Rounds once to hundredths of an arc second (one degree is 360000), so 59.999s carries
        // into the next minute instead of printing 60.00s.
        long hundredths = Math.round(Math.abs(value) * 360000);
        long degrees = hundredths / 360000;
        long minutes = hundredths % 360000 / 6000;
        double seconds = hundredths % 6000 / 100.0;
        // No sign when the value rounds to zero, so -0.000001 prints 0d0m0.00s.
        return String.format(Locale.US, "%s%dd%dm%.2fs", value < 0 && hundredths > 0 ? "-" : "", degrees, minutes, seconds);
    }
}
