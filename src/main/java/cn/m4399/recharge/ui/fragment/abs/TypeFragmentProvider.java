package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.ModelErrors;

/**
 * Builds the type page for a payment model. Loading may fail with InvalidModelException.
 */
public interface TypeFragmentProvider {
    TypeFragment createFragment(boolean showUser, boolean canReselect) throws ModelErrors.InvalidModelException;
}
