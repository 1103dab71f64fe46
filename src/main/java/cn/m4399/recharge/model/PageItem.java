/*
 * Pairs a UI fragment with an int id; the constructor sets both through the setters, and either
 * can be replaced later.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

public final class PageItem {

    private int id;
    private BaseFragment fragment;

    public PageItem(BaseFragment fragment, int id) {
        setId(id);
        setFragment(fragment);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
