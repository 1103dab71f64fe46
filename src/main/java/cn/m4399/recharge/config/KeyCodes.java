package cn.m4399.recharge.config;

import java.util.HashSet;

/**
 * 按键码集合
 */
public final class KeyCodes {

    /**
     * Keys treated as cancel; a lookup with contains is constant time, so membership checks stay
     * cheap per key event.
     */
    public static HashSet<Integer> cancelKeys = new HashSet<Integer>();
    public static int[] menuKeys = new int[]{73, 74, 75};
    public static HashSet<Integer> confirmKeys = new HashSet<Integer>();
    public static int defaultCode = -1;
    public static HashSet<Integer> ignoredKeys = new HashSet<Integer>();

    static {
        cancelKeys.add(79);
        cancelKeys.add(86);
        cancelKeys.add(80);
        cancelKeys.add(116);
        cancelKeys.add(118);
        cancelKeys.add(117);

        // The three menu keys also count as confirm and as ignored, so a key can be in more than
        // one set.
        confirmKeys.add(73);
        confirmKeys.add(74);
        confirmKeys.add(75);

        ignoredKeys.add(73);
        ignoredKeys.add(74);
        ignoredKeys.add(75);
        ignoredKeys.add(72);
        ignoredKeys.add(222);
    }
}
