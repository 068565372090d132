/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in shared preferences. Only
 * while MainModule.pid is empty is the token also posted, with the device UUID and type, to an
 * address supplied by the native library; the reply goes to TempData.onTokenNew when that is set.
 * Each incoming message with data becomes a system notification built from its "subject" and
 * "alert" fields, and tapping it opens StartUp.
 */
package tw.dorranor.parkinfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import tw.dorranor.parkinfo.Activity.MainModule;
import tw.dorranor.parkinfo.Activity.StartUp;

public class FirebaseMessaging  extends FirebaseMessagingService {

    NotificationManager notificationManager;
    ApiConnectModule apiConnectModule;

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        // The token is stored under "DeviceToken" before any network call, so it is kept even when
        // no registration is posted.
        apiConnectModule = new ApiConnectModule(FirebaseMessaging.this);
        SharedPreferencesModule<String> sharedPreferencesModule = new SharedPreferencesModule(FirebaseMessaging.this);
        sharedPreferencesModule.putString("DeviceToken", token);

        if (MainModule.pid.equals("")){
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("DeviceId", ApiConnectModule.getDeviceUUID());
            postDataParams.put("DeviceToken", token);
            postDataParams.put("DeviceType", "android");
            postDataParams.put("IsOpen", "1");

            // The address comes from the native SendSettingFromJNI. The device fields are posted
            // as form fields.
            apiConnectModule.ConnectPost(6, SendSettingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, new ApiConnectInterFace() {
                @Override
                public void ApiConnectFinish(int API_Code, ApiResponseData apiResponseData) {
                    // TempData.onTokenNew is optional. When it is set, it gets the same request
                    // code and response; in either case the Status and Result fields of the reply
                    // object are logged.
                    if (TempData.onTokenNew != null) {
                        TempData.onTokenNew.onTokenNew(API_Code, apiResponseData);
                    }
                    Log.e("FCM", "TOKEN_SETTING_RETURN_STATUS:" + apiResponseData.Response_O.optString("Status"));
                    Log.e("FCM", "TOKEN__SETTING_RETURN_DATA:" + apiResponseData.Response_O.optString("Result"));
                }

                @Override
                public void ApiConnectMain(int API_Code, ApiResponseData apiResponseData) {

                }
            }, postDataParams, false);
        }
        Log.e("FCM", "Token:" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8.0 and later the channel must exist before notify, so it is created for
        // every message; creating an existing channel ID again does not add a second channel.
        setChannel();//初始化Channel
        // Only the data map is read. A message with an empty data map shows nothing, and a missing
        // "subject" or "alert" key gives a null title or text.
        if (remoteMessage.getData().size() != 0){
            // Using the current time in milliseconds, cut to an int, as the ID gives each message
            // its own notification instead of replacing the previous one.
            notificationManager.notify((int) System.currentTimeMillis(), getNotification(remoteMessage.getData().get("subject"),remoteMessage.getData().get("alert"), getPendingIntent(StartUp.class)));
        }
    }

    /**取得點擊推播後開啟指定畫面的Pending intent
     * @return Pending intent
     * **/
    private PendingIntent getPendingIntent(Class<?> cls){
        Intent intent = new Intent(this,cls);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     *Push Channel Setting
     * **/
    private void setChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(getResources().getString(R.string.ChannelId), getResources().getString(R.string.ChannelName), NotificationManager.IMPORTANCE_HIGH);
            androidChannel.setDescription(getResources().getString(R.string.ChannelDescription));
            notificationManager.createNotificationChannel(androidChannel);
        }
    }

    /**初始化Notification
     * param 標題
     * param 內容
     * param 點擊推播後執行的PendingIntent
     * **/
    private Notification getNotification(String subject,String alert, PendingIntent pendingIntent) {
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle().setBigContentTitle(subject).bigText(alert);
        // Android 8.0 and later require a channel ID on the builder, matching the one setChannel
        // creates; older versions use the builder without one.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            return new Notification.Builder(FirebaseMessaging.this, getResources().getString(R.string.ChannelId))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(subject)
                    .setContentText(alert)
                    .setOngoing(false)
                    .setStyle(bigStyle)
                    .build();
        }else {
            return new Notification.Builder(FirebaseMessaging.this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(subject)
                    .setContentText(alert)
                    .setOngoing(false)
                    .setStyle(bigStyle)
                    .build();
        }
    }

    // 載入原生函式庫
    static {
        // The library must be loaded before SendSettingFromJNI can be called, so it loads when the
        // class is first initialised.
        System.loadLibrary("native-lib");
    }

    public native String SendSettingFromJNI();
}
