package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * @return The time given in milliseconds, written with a SimpleDateFormat pattern.
     */
    public static String format(long millis, String pattern) {
        // A new formatter is made for each call, because SimpleDateFormat must not be shared
        // across threads. It uses the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
