/*
 * Runs the app's push handling end to end under Robolectric. The first test feeds RemoteMessage
 * payloads built by push directly into the messaging service, then checks three things: the
 * NotificationManager shadow's list, the stored badge count, and which fragment HomeActivity opens
 * from each notification's content intent, with isRead asking the server whether the tap marked
 * the notification read. The second test wraps the WSUtils client in a dynamic proxy that records
 * registerDevice requests, so token registrations can be counted. It puts the real client back in
 * a finally block, because WSUtils holds the client as shared state that would otherwise keep the
 * proxy.
 */
package com.pritator.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import com.pritator.AppTest;
import com.pritator.activity.HomeActivity;
import com.pritator.fcm.FireBaseMessagingService;
import com.pritator.fcm.RegisterFcmTokenService;
import com.pritator.model.notifications.Notification;
import com.pritator.model.registerDevice.RegisterDeviceReqModel;
import com.pritator.util.Preference;
import com.pritator.webservice.WSCallback;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {

    @Test
    public void aPushShowsANotificationBumpsTheBadgeAndItsTapOpensThePostOrProfile() {
        // The read check in isRead sends this account's headers, so the push must be handled for
        // the same signed-in user whose notifications are queried.
        signIn("ava@example.com", "member123");
        // create() runs the service's onCreate; the test then calls its callbacks itself instead
        // of going through the messaging library.
        FireBaseMessagingService fcm = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A push of type "Birthday" leaves the manager empty, so this type produces no
        // notification.
        fcm.onMessageReceived(push("Birthday", "402", "101", "Follower"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // A "Like Post" push is shown, and the badge preference read back from its default of 0 is
        // now 1.
        fcm.onMessageReceived(push("Like Post", "402", "101", "Follower"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(1, (int) Preference.Companion.getInstance().get("KEY_NOTIFICATION_COUNT", 0));

        // contentIntent is a PendingIntent; its shadow returns the Intent it wraps, which is then
        // used to launch HomeActivity as a tap would.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, tap).setup();
        HomeActivity home = controller.get();
        // The wait covers both the comments screen appearing and the server reporting notification
        // "402" as read, so opening from the tap must also mark it read.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CommentsFragment") != null && isRead("402"));
        // The push's entity_id "101" reaches the comments screen as the int argument "id".
        assertEquals(101, home.getSupportFragmentManager().findFragmentByTag("CommentsFragment").requireArguments().getInt("id"));

        fcm.onMessageReceived(push("Started Following", "0", "2", "Member"));
        List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        // Two notifications are now shown and the list order is not relied on: the one with the
        // larger when is taken as the newer follow push, and a tie picks the first.
        android.app.Notification follow = shown.get(0).when >= shown.get(1).when ? shown.get(0) : shown.get(1);
        // newIntent hands the saved intent to the already running activity, as tapping a
        // notification while home is open would.
        controller.newIntent(shadowOf(follow.contentIntent).getSavedIntent());
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CelebsProfileFragment") != null);
        // The follow push's entity_id "2" arrives as the string argument POST_USER_ID.
        assertEquals("2", home.getSupportFragmentManager().findFragmentByTag("CelebsProfileFragment")
                .requireArguments().getString("POST_USER_ID"));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServerOnce() {
        signIn("sam@example.com", "follower123");
        // The real client is kept both as the proxy's call target and for the restore in finally.
        WSCallback real = WSUtils.INSTANCE.getClient();
        List<Object> sent = new ArrayList<>();
        WSUtils.INSTANCE.setRetrofitCallback((WSCallback) Proxy.newProxyInstance(WSCallback.class.getClassLoader(),
                new Class<?>[] {WSCallback.class}, (proxy, method, args) -> {
                    // Only registerDevice is recorded, and only its second argument, which the
                    // cast at the assertion treats as the request model; every call still goes on
                    // to the real client.
                    if (method.getName().equals("registerDevice")) sent.add(args[1]);
                    return method.invoke(real, args);
                }));
        try {
            FireBaseMessagingService fcm = Robolectric.buildService(FireBaseMessagingService.class).create().get();
            fcm.onNewToken("token-1");
            // Waiting on the preference flag means the registration started by onNewToken has
            // finished before the second attempt below.
            waitFor(() -> Preference.Companion.getInstance().isFcmTokenUpdated());
            // A second, direct registration attempt with the same token; the assertion that
            // follows expects only one request in total, so this one must not reach the server.
            new RegisterFcmTokenService().callUpdateFcmTokenApi(RuntimeEnvironment.getApplication());
            waitFor(() -> true);
            assertEquals(1, sent.size());
            assertEquals("token-1", ((RegisterDeviceReqModel) sent.get(0)).getDevice_token());
        } finally {
            WSUtils.INSTANCE.setRetrofitCallback(real);
        }
    }

    private static RemoteMessage push(String type, String id, String entityId, String userType) {
        // Only type, id, entity_id and user_type vary between pushes; the alert, badge and name
        // data stay the same.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("alert", "Max Hill liked your post.").addData("badge", "1")
                .addData("id", id).addData("entity_id", entityId).addData("name", "Max Hill")
                .addData("user_type", userType).build();
    }

    /** Whether the server holds the signed-in user's notification as read. */
    private static boolean isRead(String id) {
        try {
            // Only page 1 of the notifications is fetched, so an id not found there counts as
            // unread and returns false.
            for (Notification n : WSUtils.INSTANCE.getNotificationClient().getNotification(WSUtils.INSTANCE.getHeaders(), 1)
                    .execute().body().getData().getNotifications()) {
                if (n.getId().equals(id)) return n.is_read() == 1;
            }
            return false;
        } catch (IOException e) {
            // A network failure is rethrown as an AssertionError, so the helper needs no throws
            // clause and the test fails instead of the error being swallowed.
            throw new AssertionError(e);
        }
    }
}
