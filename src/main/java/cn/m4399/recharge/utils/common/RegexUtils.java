package cn.m4399.recharge.utils.common;

public class RegexUtils {

    /**
     * @return True if the whole input matches the regex.
     */
    public static boolean matches(String regex, String input) {
        // A null input gives false rather than throwing.
        return StringUtils.matches(regex, input);
    }
}
