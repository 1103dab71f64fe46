/*
 * Holds a currency name and an int rate, both fixed at construction; toString prints them.
 */
package cn.m4399.recharge.model;

public class PayCurrency {
    private String name;
    private int rate;

    public PayCurrency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "PayCurrency: [" + name + ", " + rate + "]";
    }
}
