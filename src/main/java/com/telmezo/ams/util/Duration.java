package com.telmezo.ams.util;

/**
 * Converts between a number of seconds and clock text.
 * <ul>
 * <li>format(sec) and format(sec, true) give the full UPnP form "HH:MM:SS" (res@duration,
 * RelTime, REL_TIME seek targets): 65 gives "00:01:05", 3725 gives "01:02:05".</li>
 * <li>format(sec, false) gives the short display form: 65 gives "1:05", 3725 gives "1:02:05".</li>
 * <li>format(sec, alwaysShowHours, padHours, clock) with clock false gives the unit form:
 * 65 gives "1m 05s", 3725 gives "1h 02m 05s".</li>
 * </ul>
 * Negative values count as zero.
 */
public class Duration {

    public static String format(int seconds) {
        return format(seconds, true);
    }

    /**
     * @param full true for "HH:MM:SS", false for "M:SS" (with an hour field only from one hour up)
     */
    public static String format(int seconds, boolean full) {
        return format(seconds, full, full, true);
    }

    /**
     * @param alwaysShowHours show the hour field also below one hour
     * @param padHours give the hour field two digits
     * @param clock true for the colon form, false for the unit form ("1h 02m 05s")
     */
    public static String format(int seconds, boolean alwaysShowHours, boolean padHours, boolean clock) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        boolean showHours = alwaysShowHours || hours > 0;
        StringBuilder sb = new StringBuilder();
        if (clock) {
            if (showHours) {
                appendNumber(sb, hours, padHours);
                sb.append(':');
                appendNumber(sb, minutes, true);
            } else {
                sb.append(minutes);
            }
            sb.append(':');
            appendNumber(sb, secs, true);
        } else {
            if (showHours) {
                appendNumber(sb, hours, padHours);
                sb.append("h ");
                appendNumber(sb, minutes, true);
                sb.append("m ");
            } else if (minutes > 0) {
                sb.append(minutes).append("m ");
            }
            appendNumber(sb, secs, showHours || minutes > 0);
            sb.append('s');
        }
        return sb.toString();
    }

    private static void appendNumber(StringBuilder sb, int value, boolean twoDigits) {
        if (twoDigits && value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }

    /**
     * Reads "H+:MM:SS[.F]", "MM:SS" or a plain number of seconds; a fraction is dropped. Text that
     * is no time (null, "", "NOT_IMPLEMENTED") gives 0.
     */
    public static int parse(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot);
        }
        if (s.length() == 0) {
            return 0;
        }
        boolean negative = false;
        if (s.startsWith("-") || s.startsWith("+")) {
            negative = s.charAt(0) == '-';
            s = s.substring(1);
        }
        String[] parts = s.split(":", -1);
        if (parts.length > 3) {
            return 0;
        }
        long total = 0;
        try {
            for (String part : parts) {
                if (part.length() == 0) {
                    return 0;
                }
                total = total * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        if (total > Integer.MAX_VALUE) {
            total = Integer.MAX_VALUE;
        }
        return negative ? 0 : (int) total;
    }
}
