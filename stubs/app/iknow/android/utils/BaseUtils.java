// Stand-in for the iknow.android.utils library, which no registry serves: keeps the
// application context that DeviceUtil reads the display from.
package iknow.android.utils;

import android.content.Context;

public class BaseUtils {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
