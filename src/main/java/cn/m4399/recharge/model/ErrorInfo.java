/*
 * Holds an error code and its message in public, mutable fields.
 */
package cn.m4399.recharge.model;

public final class ErrorInfo {
    public int code;
    public String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
