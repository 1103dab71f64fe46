/*
 * Holds an installed app's display name and package name as a fixed pair, set once by the
 * constructor and read back through two getters.
 */
package cn.m4399.operate.model;

/**
 * An installed application in the device report.
 */
public class AppEntry {
    private final String name;
    private final String packageName;

    public AppEntry(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
