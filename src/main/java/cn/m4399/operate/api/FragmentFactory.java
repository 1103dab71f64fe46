/*
 * Turns a page number into a newly built fragment and attaches the caller's bundle as its
 * arguments, so the page reads its inputs through getArguments(). Numbers 1 to 7 each pick one
 * page; any other number returns null, so callers must check for null.
 */
package cn.m4399.operate.api;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ui.fragment.ActivationFragment;
import cn.m4399.operate.ui.fragment.IDBindFragment;
import cn.m4399.operate.ui.fragment.PerfectInfoFragment;
import cn.m4399.operate.ui.fragment.PhoneBindFragment;
import cn.m4399.operate.ui.fragment.VipFragment;
import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;
import cn.m4399.recharge.ui.fragment.other.CouponSelectFragment;

/**
 * The page CommonActivity shows for its "fragment_type"; the activity's extras become the page's
 * arguments.
 */
public class FragmentFactory {

    /**
     * Each call builds a new instance. For example, create(3, extras) gives a PhoneBindFragment
     * whose getArguments() is extras.
     */
    public static Fragment create(int type, Bundle extras) {
        Fragment fragment;
        switch (type) {
            case 1:
                fragment = new IDBindFragment();
                break;
            case 2:
                fragment = new ActivationFragment();
                break;
            case 3:
                fragment = new PhoneBindFragment();
                break;
            case 4:
                fragment = new PerfectInfoFragment();
                break;
            case 5:
                fragment = new CouponSelectFragment();
                break;
            case 6:
                fragment = new ChannelSelectFragment();
                break;
            case 7:
                fragment = new VipFragment();
                break;
            default:
                // Unknown type: returns before setArguments, so extras are left untouched and the
                // caller has no page to show.
                return null;
        }
        // The fragment is new and not yet attached, so setting its arguments here is allowed.
        fragment.setArguments(extras);
        return fragment;
    }
}
