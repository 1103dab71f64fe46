package cn.m4399.recharge.utils.common;

import android.text.Html;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        // trim() drops only characters up to U+0020, so text made of other spaces, such as
        // no-break space, is not blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return The number in s, or def when s is null or not an integer.
     */
    public static int toInt(String s, int def) {
        // A null s throws NumberFormatException, so null also gives def.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    public static int parseInt(String s, int def) {
        return toInt(s, def);
    }

    public static int parseIntOrDefault(String s, int def) {
        return toInt(s, def);
    }

    /**
     * @return True if the whole input matches the regex; false for a null input.
     */
    public static boolean matches(String regex, String input) {
        return input != null && Pattern.matches(regex, input);
    }

    public static String removeMatches(String regex, String input) {
        // A null input throws NullPointerException.
        return input.replaceAll(regex, "");
    }

    /**
     * @return The display length of s, where a non-ASCII (e.g. Chinese) character counts 2.
     */
    public static int getLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Counts UTF-16 units, so "a张" gives 3 and a character outside the BMP (two units)
            // counts 4.
            length += s.charAt(i) > 0x7F ? 2 : 1;
        }
        return length;
    }

    public static int getDisplayLength(String s) {
        return getLength(s);
    }

    /**
     * @param spec Allowed amounts, comma-separated single values or "from-to" ranges, e.g.
     *             "10-50,100". An empty spec allows any amount.
     */
    public static boolean isAllowed(String money, String spec) {
        if (isEmpty(spec)) {
            return true;
        }
        // An unparsable amount becomes -1, which no range accepts, because every range needs from
        // >= 0.
        int amount = toInt(money, -1);
        for (String part : spec.split(",")) {
            // "10-50" allows 10 to 50 and "100" allows only 100. A reversed range like "50-10", or
            // an unparsable bound, allows nothing.
            String[] range = part.split("-");
            int from = toInt(range[0], -1);
            int to = range.length > 1 ? toInt(range[1], -1) : from;
            if (from >= 0 && amount >= from && amount <= to) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The text between start and the next end after it (or the end of s), e.g.
     * ("a=1&order=42&b=2", "order=", "&") gives "42"; "" if start is not in s.
     */
    public static String extractValue(String s, String start, String end) {
        int from = s == null ? -1 : s.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        // The search for end starts after start, so an end that comes before start is ignored.
        int to = s.indexOf(end, from);
        return to < 0 ? s.substring(from) : s.substring(from, to);
    }

    /**
     * @return The MD5 of s as 32 lower-case hex digits.
     */
    public static String digest(String s) {
        try {
            // The text is encoded as UTF-8, so non-ASCII text gives the same hash on every
            // platform.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking to 0..255 makes each byte print as exactly two digits.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked. A null s fails here too.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return The text with its HTML markup applied.
     */
    public static CharSequence formatText(String s) {
        // A null input gives empty text.
        return Html.fromHtml(s == null ? "" : s);
    }
}
