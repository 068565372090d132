/*
 * Holds state shared across the whole process: an ApiConnectModule and a callback interface, both
 * set once through getInstance, plus a started-activity count kept by the lifecycle callbacks. The
 * endpoint address for the exit report comes from a native method in native-lib, which the static
 * initializer loads when the class is first used.
 */
package tw.dorranor.parkinfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Counts started activities. When the count returns to 0, it posts an exit event, unless the
 * stopped activity is only being recreated for a configuration change such as a rotation.
 */
public class MyApplication extends Application {
    private static MyApplication mApplicationInstance;
    private static ApiConnectModule apiConnectModule;
    private static ApiConnectInterFace sApiConnectInterFace;
    /**
     * Static and touched only from lifecycle callbacks, which Android delivers on the main thread.
     */
    private static int startedActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationInstance = new MyApplication();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksImpl());
    }

    /**
     * Each static is set only while it is still null, so later calls with a different interface
     * are ignored. onActivityStopped uses apiConnectModule, so this must run before the started
     * count first falls back to zero.
     */
    public static void getInstance(Context context, ApiConnectInterFace InterFace) {
        if(mApplicationInstance == null) {
            mApplicationInstance = new MyApplication();
        }
        if(apiConnectModule == null) {
            apiConnectModule = new ApiConnectModule(context);
        }
        if(sApiConnectInterFace == null) {
            sApiConnectInterFace = InterFace;
        }
    }

    public native String SendUseRateFromJNI();

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
        // and the application cannot start.
        System.loadLibrary("native-lib");
    }


    private class ActivityLifecycleCallbacksImpl implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // When one activity opens another, the new one starts before the old one stops, so the
            // count goes 1 → 2 → 1 and reaches 0 only when no activity is visible.
            startedActivityCount += 1;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount -= 1;
            // During a rotation the activity stops and a new one starts, so checking
            // isChangingConfigurations keeps that brief drop to 0 from being reported as an exit.
            if(startedActivityCount == 0 && !activity.isChangingConfigurations()) {
                HashMap<String, String> postDataParams = new HashMap<>();
                // The request is sent to the address returned by SendUseRateFromJNI, with request
                // code 0.
                postDataParams.put("DeviceId", ApiConnectModule.getDeviceUUID());
                postDataParams.put("Item", "N_/ExitApp");
                apiConnectModule.ConnectPost(0, SendUseRateFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, sApiConnectInterFace, postDataParams, false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
