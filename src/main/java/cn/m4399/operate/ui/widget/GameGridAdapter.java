/*
 * Binds game entries to grid cells. Each cell shows the item's name and loads its picture from the
 * item's value through the shared image loader. It also wires a download label that reports an
 * event and then starts a download from the item's download URL.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.api.EventReporter;
import cn.m4399.operate.util.DownloadUtil;
import cn.m4399.operate.model.GameItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class GameGridAdapter extends ItemListAdapter {

    public GameGridAdapter(Context context, List<GameItem> itemDatas) {
        super(context, itemDatas);
    }

    @Override
    public View getView(int posiition, View view, ViewGroup group) {
        // Final so the click listener below can read this item's download URL when the label is
        // tapped.
        final GameItem item = getItemAt(posiition);
        View result = inflateLayout("m4399_ope_index_game_gv_item");
        ImageView gameIV = findViewByName(result, "index_game_pic");
        TextView gameTV = findViewByName(result, "index_game_name");
        TextView downTV = findViewByName(result, "index_download");

        gameTV.setText(item.getName());

        // Empty or failed image URIs fall back to the default game picture, and loaded images are
        // cached both in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(
                ResourceUtils.getDrawableId("m4399_ope_img_default")).showImageOnFail(ResourceUtils.getDrawableId("m4399_ope_img_default"))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(item.getValue(), gameIV, options);

        downTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(20);
                DownloadUtil.download(mContext, item.getDownloadUrl());
            }
        });
        return result;
    }
}
