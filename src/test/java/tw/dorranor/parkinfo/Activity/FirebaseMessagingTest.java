/*
 * Robolectric tests of the FirebaseMessaging service. A new token is saved under DeviceToken and
 * registered, and the reply goes to TempData.onTokenNew. A message with a subject and an alert
 * becomes a notification on the app's channel that opens StartUp. message builds a RemoteMessage
 * from a Bundle of alternating keys and values. The second test checks that a token arriving while
 * MainModule.pid is set gives no registration reply. It also checks that a message without subject
 * or alert posts nothing, and that two messages give two notifications on a high-importance
 * channel.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.FirebaseMessaging;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;
import tw.dorranor.parkinfo.TempData;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before this class's tests.
        StandInServer.start();
    }

    static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys sit at even indexes, each one followed by its value.
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsSavedAndRegisteredAndAMessageNotifiesAndOpensStartUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ApiResponseData> replies = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // Set before the token arrives, so the service's reply reaches these lists.
        TempData.onTokenNew = (code, reply) -> {
            codes.add(code);
            replies.add(reply);
        };
        // With an empty pid the new token is registered; the second test shows that a set pid
        // gives no reply.
        MainModule.pid = "";
        FirebaseMessaging service = Robolectric.setupService(FirebaseMessaging.class);
        service.onNewToken("token-1");
        // Had nothing been saved, getStringZero would return "0".
        assertEquals("token-1", new SharedPreferencesModule<String>(context).getStringZero("DeviceToken"));
        assertTrue(StandInServer.waitFor(() -> !replies.isEmpty()));
        // Request code 6 tags the registration reply.
        assertEquals(6, (int) codes.get(0));
        assertEquals("Success", replies.get(0).Response_Status);
        // The reply's Result array holds a non-empty PId for the device.
        assertTrue(replies.get(0).Response_O.optJSONArray("Result").optJSONObject(0).optString("PId").length() > 0);

        service.onMessageReceived(message("subject", "Parking news", "alert", "Free spaces on Songgao Rd."));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The first notification posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.ChannelId), notification.getChannelId());
        assertEquals("Parking news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free spaces on Songgao Rd.", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped inside the PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(StartUp.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void tokenIsOnlySavedOnceRegisteredAndEachDataMessageAddsANotificationOnTheHighChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ApiResponseData> replies = new ArrayList<>();
        TempData.onTokenNew = (code, reply) -> replies.add(reply);
        FirebaseMessaging service = Robolectric.setupService(FirebaseMessaging.class);
        // Set while token-2 arrives, so the service only saves that token.
        MainModule.pid = "registered";
        service.onNewToken("token-2");
        MainModule.pid = "";
        service.onNewToken("token-3");
        assertEquals("token-3", new SharedPreferencesModule<String>(context).getStringZero("DeviceToken"));
        assertTrue(StandInServer.waitFor(() -> !replies.isEmpty()));
        // Gives any second reply time to arrive, and idle then runs the main-looper callbacks
        // where onPostExecute delivers replies, before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A message with neither subject nor alert posts nothing.
        service.onMessageReceived(message());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        service.onMessageReceived(message("subject", "One", "alert", "First"));
        // Lets the clock move on between the two messages before both are counted.
        SystemClock.sleep(5);
        service.onMessageReceived(message("subject", "Two", "alert", "Second"));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        NotificationChannel channel = manager.getNotificationChannel(context.getString(R.string.ChannelId));
        // The channel named by R.string.ChannelId exists with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(context.getString(R.string.ChannelName), channel.getName().toString());
    }
}
