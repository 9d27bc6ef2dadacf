/*
 * Converts a date string from one SimpleDateFormat pattern to another and returns an empty string
 * when parsing fails. Input in TIME_FORMAT_SERVER is read as UTC, while all other input is read
 * and all output written in the device's default time zone and locale.
 */
package com.pritator.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Util used for parsing and converting the date values.
 */

public class DateUtils {

    public static final String TIME_FORMAT_OTP_EXPIRE_TIME = "mm:ss";
    /**
     * The trailing Z is quoted, so it is matched as a literal letter rather than a zone, which is
     * why convertDate sets UTC for this pattern.
     */
    public static final String TIME_FORMAT_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String TIME_ZONE_UTC = "UTC";
    public static final String DATE_FORMAT_HH_MM_A = "h:mm a";
    public static final String DATE_FORMAT_DD_MM_YYYY = "MMM d, yyyy";
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DD_MM_YYYY_H_MM_A = "dd MMM, yyyy h:mm a";
    public static final String DATE_FORMAT_TEMP_DD_MM_YYYY = "dd/MM/yyyy";

    /**
     * Convert time to UI display formatted strings.
     */
    public static String convertDate(String pattern, String modifiedPattern, String givenDate) {
        String modifiedDate = "";
        SimpleDateFormat formatFrom = new SimpleDateFormat(pattern, Locale.getDefault());
        SimpleDateFormat formatTo = new SimpleDateFormat(modifiedPattern, Locale.getDefault());
        // The server's times are UTC; they are shown in the device's zone.
        if (TIME_FORMAT_SERVER.equals(pattern)) formatFrom.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
        try {
            // A null or non-matching givenDate throws inside the try, so the method returns an
            // empty string instead of failing.
            long milliSeconds = formatFrom.parse(givenDate).getTime();
            modifiedDate = formatTo.format(milliSeconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return modifiedDate;
    }
}
