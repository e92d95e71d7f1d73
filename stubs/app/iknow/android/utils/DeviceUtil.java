// Stand-in for the iknow.android.utils library, which no registry serves: the display's size in
// pixels, read from the context that BaseUtils.init was given.
package iknow.android.utils;

public class DeviceUtil {

    public static int getDeviceWidth() {
        return BaseUtils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return BaseUtils.getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
