package cn.m4399.operate.model;

/**
 * The current network in the device report; the name is kept as a JSON literal (quoted).
 */
public class NetInfo {
    private final String type;
    private final String name;

    /**
     * The name is stored as passed, so any quotes stay part of the value.
     */
    public NetInfo(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
