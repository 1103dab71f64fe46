package cn.m4399.operate.api;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;

/**
 * The page CommonActivity shows for its "fragment_type": 6 the channel chooser of the pay page.
 * (5, the coupon chooser, joins once CouponSelectFragment's base compiles.)
 */
public class FragmentFactory {

    public static Fragment create(int type, Bundle extras) {
        Fragment fragment;
        switch (type) {
            case 6:
                fragment = new ChannelSelectFragment();
                break;
            default:
                return null;
        }
        fragment.setArguments(extras);
        return fragment;
    }
}
