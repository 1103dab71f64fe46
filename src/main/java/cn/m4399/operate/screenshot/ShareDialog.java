/*
 * Shows the image from ScreenshotCache in a dialog. The user can send it through the system share
 * chooser, cancel, or, when pickable, choose another picture from the gallery. The host activity
 * receives that choice as request 8888 and passes it to current.onImageSelected. show sets the
 * static sSharing and current, and dismiss clears them. A file URI is turned into a media-store
 * URI just before sending so that other apps can read it.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 截图分享：显示要分享的图片，交给系统的分享面板
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    /** True while a share dialog is up; the screenshot banner stays away meanwhile. */
    public static boolean sSharing = false;
    /** The dialog on show, which a picked picture (request 8888) goes to. */
    public static ShareDialog current;

    private Activity activity;
    private ImageView imageView;
    /**
     * Stays null when the cache held no path and nothing was picked. Sending then only shows a
     * toast.
     */
    private Uri imageUri;

    private ShareDialog(Activity activity, boolean pickable) {
        super(activity, ResourceUtils.getStyleId("m4399ActivityTheme"));
        this.activity = activity;
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_share"));
        imageView = (ImageView) findViewById(ResourceUtils.getId("share_image"));
        View pickView = findViewById(ResourceUtils.getId("share_pick"));
        pickView.setVisibility(pickable ? View.VISIBLE : View.GONE);
        pickView.setOnClickListener(this);
        findViewById(ResourceUtils.getId("share_send")).setOnClickListener(this);
        findViewById(ResourceUtils.getId("share_cancel")).setOnClickListener(this);
        // The cache is read once here, so changing it later does not change an open dialog.
        String path = ScreenshotCache.getPath();
        if (path != null) {
            imageUri = Uri.fromFile(new File(path));
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }

    /**
     * Shows the cached screenshot.
     *
     * @param pickable whether another picture may be chosen; the activity gets the choice back as
     *                 request 8888 and hands it to {@link #current}
     */
    public static ShareDialog show(Activity activity, boolean pickable) {
        ShareDialog dialog = new ShareDialog(activity, pickable);
        // Both statics are set before the dialog shows, so the activity can route result 8888 to
        // it as soon as it is visible.
        sSharing = true;
        current = dialog;
        dialog.show();
        return dialog;
    }

    public void onImageSelected(Uri uri) {
        imageUri = uri;
        // A picked picture usually comes as a content URI, which toContentUri passes through as it
        // is.
        imageView.setImageURI(uri);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId("share_send")) {
            share();
        } else if (v.getId() == ResourceUtils.getId("share_pick")) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The activity must answer this same request code for the choice to reach current.
            activity.startActivityForResult(intent, 8888);
        } else {
            dismiss();
        }
    }

    private void share() {
        if (imageUri == null) {
            ToastUtil.showToast(activity, ResourceUtils.getString("m4399_ope_share_no_image"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, toContentUri(imageUri));
        activity.startActivity(Intent.createChooser(intent, ResourceUtils.getString("m4399_ope_share_title")));
        // Closing right after the chooser starts also clears sSharing and current.
        dismiss();
    }

    /**
     * Other apps read the picture through the media store: a file already there by its entry,
     * a capture of our own by adding it.
     */
    private Uri toContentUri(Uri uri) {
        // Only file URIs need converting. Content URIs from the picker already work for other
        // apps.
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        ContentResolver resolver = activity.getContentResolver();
        // Looks the file up by its path in the DATA column. A match gives a content URI built from
        // that row's id, and no new copy is made.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{uri.getPath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // A file that is not yet in the store, such as our own capture, is added to it. If the
            // insert gives null or the file is gone, the file URI is sent as it is.
            String inserted = MediaStore.Images.Media.insertImage(resolver, uri.getPath(), uri.getLastPathSegment(), null);
            return inserted == null ? uri : Uri.parse(inserted);
        } catch (FileNotFoundException e) {
            return uri;
        }
    }

    @Override
    public void dismiss() {
        // Every close, by any button or by code, ends the sharing state and releases the static
        // reference.
        super.dismiss();
        sSharing = false;
        current = null;
    }
}
