package cn.m4399.recharge.model;

/**
 * A game card choice: its pay id and name.
 */
public class CardItem {
    public int id;
    public String name;

    /**
     * Both fields stay public and can be changed after construction.
     */
    public CardItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
