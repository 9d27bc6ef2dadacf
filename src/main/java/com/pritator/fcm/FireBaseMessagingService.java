/*
 * Turns Firebase Cloud Messaging callbacks into stored tokens and on-screen notifications. A
 * refreshed token is saved and marked as not yet updated, then handed to RegisterFcmTokenService.
 * A data message is handled only while the user is logged in. Its type must be one of six accepted
 * push types, and its fields are copied into a PushNotificationModel. A badge-count broadcast is
 * then sent and a notification is posted that opens HomeActivity with that model. The preference
 * field must be set by onMessageReceived before increaseNotificationBadgeCount reads it.
 */
package com.pritator.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pritator.AkaApp;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.model.notifications.PushNotificationModel;
import com.pritator.util.Constants;
import com.pritator.util.Preference;
import com.pritator.util.Util;
import com.pritator.webservice.WSConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FireBaseMessagingService";
    /**
     * Assigned in onMessageReceived and read later by increaseNotificationBadgeCount, so it stays
     * null until the first data message arrives.
     */
    private Preference preference;

    @Override
    public void onNewToken(String newRefreshToken) {
        super.onNewToken(newRefreshToken);
        Log.e(TAG, "Refreshed token: " + newRefreshToken);
        Preference preference = Preference.Companion.getInstance();
        // The flag is cleared before registering, so the new token counts as pending until the
        // registration call marks it otherwise; a null token leaves the previously stored token in
        // place.
        preference.setFcmTokenUpdated(false);
        if (newRefreshToken != null) {
            preference.setFcmToken(newRefreshToken);
        }
        RegisterFcmTokenService registerFcmTokenService = new RegisterFcmTokenService();
        registerFcmTokenService.callUpdateFcmTokenApi(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData() != null) {
            Log.e("messageBody", String.valueOf(remoteMessage.getData()));

            preference = Preference.Companion.getInstance();
            // Messages arriving while logged out are dropped entirely: no badge change and no
            // notification.
            if (preference.isUserLogdIn()) {
                String type = remoteMessage.getData().get(Constants.NOTIFICATION_PARAM_TYPE);
                sendNotification(remoteMessage.getData(), type);
            }
        }
    }

    /**
     * set notification data
     *
     * @param data
     * @param type
     */
    private void sendNotification(Map<String, String> data, String type) {
        if (!isValidPush(type)) {
            return;
        }

        String alert = data.get(Constants.NOTIFICATION_PARAM_MESSAGE);
        String entityId = data.get(Constants.NOTIFICATION_PARAM_ENTITY_ID);
        String id = data.get(Constants.NOTIFICATION_PARAM_NOTIFICATIONID);
        String name = data.get(Constants.NOTIFICATION_PARAM_FULL_NAME);
        String userType = data.get(Constants.NOTIFICATION_PARAM_NOTIFICATION_USERTYPE);

        PushNotificationModel pushNotificationModel = new PushNotificationModel();
        pushNotificationModel.setType(type);
        pushNotificationModel.setAlert(alert);
        pushNotificationModel.setId(id);
        // A missing entity id leaves the model's own default rather than setting null explicitly.
        if (entityId != null) {
            pushNotificationModel.setEntity_id(entityId);
        }
        pushNotificationModel.setName(name);
        pushNotificationModel.setUser_type(userType);

        displayNotificationForUpdates(type, pushNotificationModel, alert);
    }

    /**
     * display notification
     *
     * @param type
     * @param pushNotificationModel
     * @param message
     */
    private void displayNotificationForUpdates(String type, PushNotificationModel pushNotificationModel, String message) {
        // An empty message or type posts nothing and does not touch the badge count.
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(type)) {
            // Increment local notification count before notification is pushed
            increaseNotificationBadgeCount();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The package name serves as the channel id, so every push shares one channel.
            String channelId = AkaApp.Companion.getInstance().getPackageName();
            // Runs before every post; re-creating a channel with an existing id does not change
            // its importance once the user has seen it.
            createNotificationChannel(notificationManager, channelId);
            // The long millisecond clock is truncated to int. Posts made in different milliseconds
            // get different ids, so they do not replace one another.
            int notificationId = (int) System.currentTimeMillis();
            NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(getString(R.string.aka_app))
                    .setContentText(message)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.mipmap.ic_launcher))
                    .setColor(ContextCompat.getColor(this, R.color.colorBlack))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setLights(Color.YELLOW, 500, 1000);

            Intent intent;
            intent = new Intent(getApplicationContext(), HomeActivity.class);
            // If HomeActivity is already on top it is reused and receives this intent through
            // onNewIntent instead of being recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(Constants.BUNDLE_PUSH_MODEL, pushNotificationModel);
            // The notification id doubles as the request code. FLAG_UPDATE_CURRENT then only
            // refreshes a PendingIntent with the same code, so each notification keeps its own
            // model extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    private void increaseNotificationBadgeCount() {
        // Reads the stored count, for example 4, and broadcasts 5. The incremented value is not
        // written back to the preference here.
        int notificationCount = preference.get(Preference.KEY_NOTIFICATION_COUNT, 0);
        notificationCount++;
        Util.broadcastNotificationUpdate(this, notificationCount);
    }

    private void createNotificationChannel(NotificationManager notificationManager, String channelId) {
        // Channels exist only from Android O onward; on older versions the builder's channel id is
        // ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = getString(R.string.aka_app);
            NotificationChannel channel;
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Null or empty types are rejected first, so the equals calls never run on null.
     */
    private boolean isValidPush(String type) {
        return !TextUtils.isEmpty(type) && (type.equals(WSConstants.WS_PARAM_PUSH_TYPE_NEW_POST)
                || type.equals(WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_POST)
                || type.equals(WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_REPLY_POST)
                || type.equals(WSConstants.WS_PARAM_PUSH_TYPE_STARTED_FOLLOWING)
                || type.equals(WSConstants.WS_PARAM_PUSH_TYPE_LIKE_POST)
                || type.equals(WSConstants.WS_PARAM_PUSH_TYPE_COMMENT_ADVERTISE));
    }
}
