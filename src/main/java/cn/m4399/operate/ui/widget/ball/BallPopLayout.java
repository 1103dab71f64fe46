/*
 * Tracks the floating ball's anchor point and the screen edge it docks to, and works out where its
 * popup window goes next to it. The constructor reads the screen size and pixel sizes. It then
 * restores the anchor from the "setting" preferences when the saved orientation matches the
 * configured one; otherwise it centres the ball on the configured edge. pickPosition chooses the
 * edge from a point. resolvePopBackground sets popX/popY and picks a matching background, and
 * adjustPopForAssist later shifts them by the ball's state. saveState writes the anchor, edge and
 * orientation back. The class also builds the popup's sub-panel window params and a bottom-centred
 * close rectangle.
 */
package cn.m4399.operate.ui.widget.ball;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.ui.widget.ball.state.ActiveState;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockedState;
import cn.m4399.operate.ui.widget.ball.state.LongPressState;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class BallPopLayout {
    /**
     * Screen size in pixels, taken once from the session's device info; these are final and are
     * not re-read later.
     */
    private final int screenWidth, screenHeight;
    private final int baseOffset = 0;
    /**
     * The edge the ball docks to: it comes from the global config first, then may be replaced by
     * saved state or by pickPosition.
     */
    private PopWinPosition popPosition;
    /**
     * Ball anchor in pixels; saveState stores these as floats, and loadState truncates them back
     * to int.
     */
    private int posX, posY;
    private SharedPreferences prefs;

    private int closeAreaWidth, closeAreaHeight, closeAreaMargin;
    private int popWidth, popHeight;
    private int assistSize;
    /**
     * popX and popY are outputs that only resolvePopBackground and adjustPopForAssist write;
     * popOffset is the sideways inset used for top and bottom placement.
     */
    private int popX, popY, popOffset;

    public BallPopLayout(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        // 默认按全局配置初始坐标与方位
        popPosition = OperateCenter.getInstance().getConfig().getPopWinPosition();

        screenWidth = SdkSession.getInstance().getDeviceInfo().getWidth();
        screenHeight = SdkSession.getInstance().getDeviceInfo().getHeight();

        // ResourceUtils.dp converts dp to pixels. The close area size sets the bottom-centred drop
        // area from createCloseAreaRect, which is why closeAreaRect must be built after these are
        // assigned.
        closeAreaWidth = ResourceUtils.dp(300);
        closeAreaHeight = ResourceUtils.dp(50);
        closeAreaMargin = ResourceUtils.dp(8);

        popWidth = ResourceUtils.dp(200);
        popHeight = ResourceUtils.dp(50);
        popOffset = ResourceUtils.dp(5);

        closeAreaRect = createCloseAreaRect();

        // 记录的方向优先生效，且屏幕转向后，方位也要及时更新
        if (prefs.contains("x_position")
                && prefs.contains("y_position") && prefs.contains("direction")
                && prefs.contains("screen_orentation")
                && prefs.getInt("screen_orentation", -1) == OperateCenter.getInstance().getConfig().getOrientation()) {
            // Saved state is used only when all four keys exist and the orientation stored with
            // them equals the current configured one, so coordinates measured in the other
            // orientation are not reused.
            loadState();
        } else {
            initDefaultPosition();
        }
    }

    private void loadState() {
        // The -1 defaults are not reached here because the constructor checked contains() for
        // these keys first.
        posX = (int) prefs.getFloat("x_position", -1);
        posY = (int) prefs.getFloat("y_position", -1);
        // direction holds the enum name() that saveState wrote.
        popPosition = PopWinPosition.valueOf(prefs.getString("direction", ""));
    }

    public int getPopWidth() {
        return popWidth;
    }

    public int getPopHeight() {
        return popHeight;
    }

    /**
     * 调整 pop 显示区域
     *
     * @return 弹窗背景资源 id
     */
    public int resolvePopBackground(AssistView assistView) {
        // assistSize is cached here and reused by adjustPopForAssist, so this method must run
        // before that one.
        assistSize = assistView.getSize();
        int midScreenWidth = screenWidth >> 1;

        if (popPosition == PopWinPosition.POS_LEFT) {
            popX = baseOffset + assistSize;
            // Near the top (posY below popHeight), the popup's top lines up with the ball and a
            // top-corner background is used. Otherwise it is raised so its bottom sits 30 px below
            // posY, e.g. posY 500 and popHeight 150 give popY 380.
            if (posY < popHeight) {
                popY = posY;
                return ResourceUtils.getDrawableId("m4399_ope_ball_pop_lt_bg");
            }
            popY = posY - popHeight + 30;
            return ResourceUtils.getDrawableId("m4399_ope_ball_pop_lc_bg");
        } else if (popPosition == PopWinPosition.POS_RIGHT) {
            // The popup's right side stops assistSize + 20 px from the screen's right edge, e.g.
            // width 1080, assistSize 120 and popWidth 600 give popX 340.
            popX = screenWidth - baseOffset - assistSize - popWidth - 20;
            if (posY < popHeight) {
                popY = posY;
                return ResourceUtils.getDrawableId("m4399_ope_ball_pop_rt_bg");
            }
            popY = posY - popHeight + 30;
            return ResourceUtils.getDrawableId("m4399_ope_ball_pop_rc_bg");
        } else if (popPosition == PopWinPosition.POS_TOP) {
            popY = baseOffset + assistSize;
            // A ball on or left of the centre line gets a popup starting popOffset to its right.
            // Otherwise the popup's right side ends popOffset inside the ball's right side (posX +
            // assistSize).
            if (posX <= midScreenWidth) {
                popX = posX + popOffset;
                return ResourceUtils.getDrawableId("m4399_ope_ball_pop_top_lt_bg");
            }

            popX = posX + assistSize - popWidth - popOffset;
            return ResourceUtils.getDrawableId("m4399_ope_ball_pop_top_rt_bg");
        } else {
            // The popup sits above posY by its own height, half the ball and 20 px, e.g. posY
            // 1920, popHeight 150 and assistSize 120 give popY 1690.
            popY = posY - baseOffset - popHeight - (assistSize >> 1) - 20;
            if (posX <= midScreenWidth) {
                popX = posX + popOffset;
                return ResourceUtils.getDrawableId("m4399_ope_ball_pop_bottom_lb_bg");
            }

            popX = posX + assistSize - popWidth - popOffset;
            return ResourceUtils.getDrawableId("m4399_ope_ball_pop_bottom_rb_bg");
        }
    }

    /**
     * 调整 pop 与 assist 的距离
     */
    public void adjustPopForAssist(AssistState state) {
        // For HideState and LockedState, the popup moves half a ball closer to its docking edge.
        // Each branch shifts toward that edge: left lowers popX, right raises it, top lowers popY
        // and bottom raises it.
        int halfAssistSize = assistSize >> 1;
        if (state instanceof ActiveState
                || state instanceof LongPressState) {

            // This restores the same offsets resolvePopBackground used, on the axis away from the
            // edge only; the other axis keeps its earlier value. States that match neither branch
            // leave popX and popY untouched.
            switch (popPosition) {
                case POS_LEFT:
                    popX = baseOffset + assistSize;
                    break;
                case POS_RIGHT:
                    popX = screenWidth - baseOffset - assistSize - popWidth - 20;
                    break;
                case POS_TOP:
                    popY = baseOffset + assistSize;
                    break;
                case POS_BOTTOM:
                    popY = posY - baseOffset - popHeight - (assistSize >> 1) - 20;
                    break;
            }
        } else if (state instanceof HideState
                || state instanceof LockedState) {

            switch (popPosition) {
                case POS_LEFT:
                    popX = baseOffset + assistSize - halfAssistSize;
                    break;
                case POS_RIGHT:
                    popX = screenWidth - baseOffset - assistSize - popWidth - 20 + halfAssistSize;
                    break;
                case POS_TOP:
                    popY = baseOffset + assistSize - halfAssistSize;
                    break;
                case POS_BOTTOM:
                    popY = posY - baseOffset - popHeight - (assistSize >> 1) - 20 + halfAssistSize;
                    break;
            }
        }
    }

    /**
     * 根据位置选取方位
     */
    public PopWinPosition pickPosition(int x, int y) {
        int midScreenWidth = screenWidth >> 1;
        // The height is split into sixths. At or above the first sixth the edge is TOP, and from
        // five sixths down it is BOTTOM. Between them, the half of the screen decides. E.g. height
        // 1920 gives margin 320, so y 300 is TOP and y 1700 is BOTTOM.
        int margin = screenHeight / 6;
        if (y <= margin) {
            popPosition = PopWinPosition.POS_TOP;
        } else if (y >= margin * 5) {
            popPosition = PopWinPosition.POS_BOTTOM;
        } else if (new Rect(0, margin, midScreenWidth, screenHeight - margin).contains(x, y)) {
            popPosition = PopWinPosition.POS_LEFT;
        } else if (new Rect(midScreenWidth, margin, screenWidth << 1, screenHeight - margin)
                .contains(x, y)) {
            popPosition = PopWinPosition.POS_RIGHT;
        }

        return popPosition;
    }

    private void initDefaultPosition() {
        // 初始坐标位于所在边的中间
        switch (popPosition) {
            case POS_LEFT:
                posX = 0;
                posY = screenHeight >> 1;
                break;

            case POS_RIGHT:
                posX = screenWidth;
                posY = screenHeight >> 1;
                break;

            case POS_TOP:
                posX = screenWidth >> 1;
                posY = 0;
                break;

            case POS_BOTTOM:
                posX = screenWidth >> 1;
                posY = screenHeight;
                break;
        }
    }

    public void saveState() {
        // Coordinates are written as floats so that loadState's getFloat reads them back. apply()
        // writes asynchronously, and the orientation is stored for the constructor's match check.
        prefs.edit().putFloat("x_position", posX)
                .putFloat("y_position", posY)
                .putString("direction", popPosition.name())
                .putInt("screen_orentation", OperateCenter.getInstance().getConfig().getOrientation())
                .apply();
    }

    public PopWinPosition getPopPosition() {
        return popPosition;
    }

    public int getX() {
        return posX;
    }

    public void setX(int posX) {
        this.posX = posX;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getY() {
        return posY;
    }

    public void setY(int posY) {
        this.posY = posY;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getCloseAreaWidth() {
        return closeAreaWidth;
    }

    public int getCloseAreaHeight() {
        return closeAreaHeight;
    }

    public int getCloseAreaMargin() {
        return closeAreaMargin;
    }

    private Rect closeAreaRect;

    public Rect getCloseAreaRect() {
        return closeAreaRect;
    }

    public int getPopX() {
        return popX;
    }

    public int getPopY() {
        return popY;
    }


    protected WindowManager.LayoutParams createLayoutParams(IBinder token) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        // The listed flags are cleared and then only FLAG_NOT_FOCUSABLE is set, so the window
        // takes touches but not key focus.
        params.flags = applyWindowFlags(params.flags);
        // A sub-panel window is attached to the window that token identifies, so the token has to
        // come from a window that is currently shown.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.token = token;
        params.windowAnimations = -1;
        // The hash code makes the title unique per instance.
        params.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));
        return params;
    }

    protected int applyWindowFlags(int flags) {
        flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return flags;
    }

    /**
     * 屏幕底部居中的区域
     */
    protected Rect createCloseAreaRect() {
        // This is centred horizontally above the bottom margin, e.g. width 1080, height 1920,
        // closeAreaWidth 900, closeAreaHeight 150 and margin 24 give left 90, top 1746 and right
        // 990. The bottom is twice the screen height, so the area reaches past the bottom edge.
        int left = (screenWidth >> 1) - (closeAreaWidth >> 1);
        int top = screenHeight - closeAreaHeight - closeAreaMargin;
        int right = (screenWidth >> 1) + (closeAreaWidth >> 1);
        int bottom = screenHeight << 1;
        return new Rect(left, top, right, bottom);
    }
}
