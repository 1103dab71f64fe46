/*
 * Inflates the navigation bar layout into this LinearLayout and keeps references to its title, its
 * left and right groups, the logo, the back icon and the back-to-game button. Of these, only the
 * title is changed here, through setTitle(); the rest are only looked up.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class NavigationBarView extends LinearLayout {

    LinearLayout rightViewGroup = null;
    TextView titleView = null;
    Button backToGameButton = null;

    private ImageView logoView;
    private ImageView backView;
    private LinearLayout leftViewGroup;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the layout to the bar, so inflate returns the bar
        // itself and the lookups below search all of it.
        View view = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_view_navigation_bar"), this);
        rightViewGroup = (LinearLayout) view
                .findViewById(ResourceUtils.getId("navigation_right_view_group"));

        titleView = (TextView) view
                .findViewById(ResourceUtils.getId("navigation_title"));

        backToGameButton = (Button) view.findViewById(ResourceUtils.getId("back_to_game"));

        logoView = view.findViewById(ResourceUtils.getId("navigation_logo"));
        backView = view.findViewById(ResourceUtils.getId("navigation_back"));
        leftViewGroup = view.findViewById(ResourceUtils.getId("navigation_left"));
    }

    public void setTitle(String title) {
        // titleView stays null if the layout has no navigation_title id, and then the title is
        // ignored.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
