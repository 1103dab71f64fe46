/*
 * Holds process-wide Android state for the recharge code: the application context, the phone
 * number, the image-loading setup and a device-info JSON string. Every field is static, so the
 * object from getInstance only gives access to the instance methods that write them. init must run
 * first. It stores the context, initialises ResourceUtils and HistoryStore, then builds the
 * display options and the ImageLoader that PayConfigManager later uses to preload channel icons.
 */
package cn.m4399.recharge.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    private static AppEnvironment instance;
    private static Context mAppContext;// 上下文
    private static String packageName;
    private static String phone;
    // 默认设置
    private static DisplayImageOptions displayOptions;
    private static ImageLoader imageLoader;
    private static DisplayMetrics displayMetrics;
    /**
     * Device-info JSON supplied by setDeviceInfo. getDeviceInfo and setPhone rewrite it with the
     * NETWORK_TYPE and PHONE keys, and PayConfigManager sends it as the "device" request
     * parameter.
     */
    private static String deviceInfoJson;

    private AppEnvironment() {
    }

    /**
     * Synchronized so that concurrent first calls create a single object; the object carries no
     * state of its own.
     */
    public static synchronized AppEnvironment getInstance() {
        if (instance == null) {
            instance = new AppEnvironment();
        }

        return instance;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static String getPhone() {
        return phone;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return displayOptions;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * 获取屏幕密度
     *
     */
    private static void initDisplayMetrics() {
        displayMetrics = DeviceUtils.getDisplayMetrics(mAppContext);
    }

    public void init(Context context) {
        // The application context is kept rather than the passed one, so a passed-in activity is
        // not held by these static fields.
        mAppContext = context.getApplicationContext();
        packageName = mAppContext.getPackageName();
        // ResourceUtils must be initialised before initDisplayOptions, because that method looks
        // up drawable ids through it.
        ResourceUtils.init(mAppContext);
        HistoryStore.init(mAppContext);

        // 手机号
        phone = DeviceUtils.getPhoneNumber(mAppContext);

        // Both are read later by PayConfigManager.preloadImages, so this init must finish before
        // any pay config is applied.
        initDisplayOptions();
        initImageLoader();

        // 屏幕密度
        initDisplayMetrics();
    }

    // 设置手机号
    public void setPhone(String phone) {
        // Writes the static field that getPhone returns. The stored JSON is changed only if device
        // info was already set.
        this.phone = phone;
        // Going through getDeviceInfo also refreshes NETWORK_TYPE before PHONE is written, and the
        // rewritten JSON is stored back.
        String jsonString = getDeviceInfo();
        if (jsonString == null) {
            return;
        }
        // On a JSONException the previous device-info string stays as it was.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject.put("PHONE", phone);
            this.deviceInfoJson = jsonObject.toString();
        } catch (JSONException jse) {
        }
    }

    private void initDisplayOptions() {
        // Images fade in over 300 ms, and the same drawable covers both an empty URI and a failed
        // load.
        FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(300);
        // RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory but drops
        // alpha. Images are cached both in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ResourceUtils.getDrawableId("m4399_rec_ftnnyb"))
                .showImageOnFail(ResourceUtils.getDrawableId("m4399_rec_ftnnyb"))
                .cacheInMemory(true).cacheOnDisk(true).displayer(displayer)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();

        // Thread priority 3 is below normal. LIFO serves the newest request first, and the disk
        // cache is capped at 16 files named by the MD5 of the URI.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                mAppContext).threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(16).writeDebugLogs().build();

        imageLoader.init(configuration);
    }

    /**
     * 更新设备信息中的NETWORK_TYPE并返回设备信息
     *
     */
    public String getDeviceInfo() {
        // Refreshes NETWORK_TYPE on every call and stores it back. If setDeviceInfo was never
        // called, null is returned.
        if (deviceInfoJson == null) {
            return null;
        }
        try {
            // Parses the stored string on every call. If it is not valid JSON, the exception is
            // swallowed and the unchanged string is returned.
            JSONObject jsonObject = new JSONObject(
                    deviceInfoJson);
            jsonObject.put("NETWORK_TYPE",
                    DeviceUtils.getNetworkType(mAppContext));
            this.deviceInfoJson = jsonObject.toString();
        } catch (JSONException jse) {
        }

        return deviceInfoJson;
    }

    // 设置设备信息
    public void setDeviceInfo(String json) {
        // Stored as given, without validation; a later parse failure in getDeviceInfo just returns
        // it unmodified.
        this.deviceInfoJson = json;
    }

}
