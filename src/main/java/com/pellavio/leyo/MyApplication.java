/*
 * Application that starts QdSdk and VK login, then tracks whether the app is in the foreground by
 * counting started activities. When the last started activity stops, it sets a background flag and
 * reports true to the one static listener. The next activity resume after that clears the flag and
 * reports false. Registering a listener replaces any earlier one.
 */
package com.pellavio.leyo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginApplication;
import com.vellalia.sdk.QdSdk;

public class MyApplication extends Application {
    private static final String TAG = "system.out";//打印日志的标签

    /**
     * 判断App是否处于后台
     */
    private boolean isAppBackground = false;
    /**
     * 记录处于前台的Activity个数，用于生命周期的判断
     */
    private int mActivityCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();

        QdSdk.getInstance().init(this);
        WarriorVKLoginApplication.init(this);
        //register the life cycle callback
        registerActivityLifecycleCallbacks(mActivityLifeCycleCallbacks);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    //创建一个IRegisterBackgroundListener
    private static IRegisterBackgroundListener lifeCycleStateListener;

    /**
     * 注册生命周期的监听
     */
    public static void registerLifeCycleCallback(IRegisterBackgroundListener stateListener) {
        Log.d(TAG, "registerLifeCycleCallback enter");
        // Overwrites the previous listener; passing null stops notifications because both senders
        // check for null.
        lifeCycleStateListener = stateListener;
    }

    /**
     * 注册activity生命周期回调
     */
    Application.ActivityLifecycleCallbacks mActivityLifeCycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Counting starts rather than resumes keeps the count above zero while moving between
            // this app's activities, since the next one starts before the previous one stops.
            mActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Fires only after a background event, so the first launch, with the flag false,
            // reports nothing.
            if (isAppBackground) {
                Log.d(TAG, "App从后台进入前台");
                isAppBackground = false;
                if (null != lifeCycleStateListener) {
                    lifeCycleStateListener.onState(isAppBackground);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivityCount--;
            // Example: two started activities give a count of 2; the first stop leaves 1 with no
            // event, and the second stop reaches 0 and reports background.
            if (mActivityCount == 0) {
                Log.d(TAG, "App从前台进入后台");
                isAppBackground = true;
                if (null != lifeCycleStateListener) {
                    lifeCycleStateListener.onState(isAppBackground);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };


}
