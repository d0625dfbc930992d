package com.daldato.library.dxbase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DXBTimeUtils {

    /**
     * Formats a date as an HTTP date, such as "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static String formatDateToGMT(Date date) {
        // Locale.US keeps day and month names in English whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // A new format on each call, because SimpleDateFormat is not thread-safe.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
