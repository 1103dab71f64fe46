/*
 * Makes a ListView measure all of its rows when it sits inside a ScrollView. It replaces the
 * incoming height spec with AT_MOST and a very large size, so the list reports its full content
 * height and the outer container does the scrolling.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.m4399.recharge.utils.common.Logger;

public class ListView4ScrollView extends ListView {
    public ListView4ScrollView(Context context) {
        super(context);
    }

    public ListView4ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView4ScrollView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 重写该方法，达到使ListView适应ScrollView的效果
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.v("old HSPEC：" + heightMeasureSpec);
        // Integer.MAX_VALUE >> 2 is the largest size that fits in the 30 size bits of a
        // MeasureSpec, whose top two bits hold the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        Logger.v("new HSPEC：" + expandSpec);
        Logger.v("mode:" + MeasureSpec.getMode(expandSpec));
        Logger.v("size:" + MeasureSpec.getSize(expandSpec));
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
