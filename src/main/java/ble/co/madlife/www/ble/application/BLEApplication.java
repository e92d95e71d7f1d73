package ble.co.madlife.www.ble.application;

import android.content.Context;

import com.orm.SugarApp;

import iknow.android.utils.BaseUtils;

/**
 * Only the instance that Android creates runs onCreate, which makes it the one that getInstance
 * returns. Before that, getInstance builds a separate object through the private constructor.
 */
public class BLEApplication extends SugarApp{

    private static Context mContext;
    private static BLEApplication mAppSingletonInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppSingletonInstance = this;
        BaseUtils.init(BLEApplication.this);
    }


    private BLEApplication(Context context) {
        mContext = context;
    }

    public BLEApplication(){}

    /**
     * 单例模式获取全局Application实例
     *
     * @param context 当前应用context
     */
    public static synchronized BLEApplication getInstance(Context context) {
        // Only the first caller's context is stored. Later calls return the same object and ignore
        // their argument; once onCreate has run, that object is the running application.
        if (mAppSingletonInstance == null) {
            mAppSingletonInstance = new BLEApplication(context);
        }
        return mAppSingletonInstance;
    }
}
