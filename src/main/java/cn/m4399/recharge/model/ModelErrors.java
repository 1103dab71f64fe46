/*
 * Groups InvalidModelException, a checked exception carrying no message or fields.
 */
package cn.m4399.recharge.model;

public class ModelErrors {

    public static class InvalidModelException extends Exception {
    }
}
