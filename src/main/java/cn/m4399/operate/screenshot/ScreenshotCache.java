package cn.m4399.operate.screenshot;

/**
 * The image to share: the newest screenshot found, or the capture the share button took.
 */
public class ScreenshotCache {
    /**
     * Static and shared by the process: the latest setPath wins, and the value may be null.
     */
    private static String path;

    public static void setPath(String path) {
        ScreenshotCache.path = path;
    }

    public static String getPath() {
        return path;
    }
}
