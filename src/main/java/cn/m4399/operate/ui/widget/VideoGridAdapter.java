/*
 * Binds linked video entries to grid cells, showing each entry's name and loading its thumbnail
 * from the entry's value through the shared image loader; the cells carry no click handling of
 * their own.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.LinkItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class VideoGridAdapter extends ItemListAdapter {

    public VideoGridAdapter(Context context, List<LinkItem> itemDatas) {
        super(context, itemDatas);
    }

    @Override
    public View getView(int posiition, View view, ViewGroup group) {
        LinkItem item = getItemAt(posiition);
        // Each call inflates a new cell from this layout name.
        View result = inflateLayout("m4399_ope_index_video_gv_item");

        ImageView videoIV = findViewByName(result, "index_video_pic");
        TextView videoTV = findViewByName(result, "index_video_name");

        videoTV.setText(item.getName());

        // Empty or failed thumbnail URIs fall back to the default video picture, and loaded images
        // are cached both in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(
                ResourceUtils.getDrawableId("m4399_ope_default_img_video")).showImageOnFail(ResourceUtils.getDrawableId("m4399_ope_default_img_video"))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(item.getValue(), videoIV, options);
        return result;
    }

}
