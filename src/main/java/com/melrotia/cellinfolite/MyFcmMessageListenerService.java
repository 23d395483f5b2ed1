package com.melrotia.cellinfolite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.location.model.SignalMonitor;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.utility.NotificationHelper;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import com.melrotia.cellinfolite.worker.MyFirebaseWorker;

import java.util.Map;

/**
 * Receives FCM pushes. CleverTap data payloads are rendered by the CleverTap SDK, other data
 * payloads hand off to a WorkManager job, and notification payloads are shown by this class.
 */
public class MyFcmMessageListenerService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";
	private static final int NOTIFICATION_ID = 123456789;

	@Override
	public void onNewToken(String s) {
		// The token itself is not logged, as it grants push access to this device.
		Log.v(TAG, "Refreshed token");
		sendRegistrationToServer(s);
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.v(TAG, "From: " + remoteMessage.getFrom());

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The push setting defaults to true, so pushes are handled until the user turns it off;
		// when it is off, the whole message is dropped.
		if (preferences.getBoolean(getString(R.string.notification_push_key), true)) {
			try {
				if (remoteMessage.getData().size() > 0) {
					final Bundle pushBundle = new Bundle();
					// CleverTap inspects a Bundle, so the data map is copied into one first.
					for (final Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
						pushBundle.putString(entry.getKey(), entry.getValue());
					}
					if (CleverTapAPI.getNotificationInfo(pushBundle).fromCleverTap) {
						//It's CleverTap! Pass this pushPayload to CleverTap SDK
						PermissionChecker.getInstance().resetNotificationPermission();
						if (Build.VERSION.SDK_INT >= 33) {
							if (!PermissionChecker.getInstance().getNotificationPermission(getApplicationContext())) {
								// This leaves the whole method, so a CleverTap message that also
								// carries a notification payload never reaches sendNotification.
								return;
							}
						}
						CleverTapAPI.createNotification(getApplicationContext(), pushBundle);
					} else {
						scheduleJob();
						Log.v(TAG, "message");
					}
				}
				// This runs after the data branch, so a non-CleverTap message with both parts
				// schedules work and also shows a notification.
				if (remoteMessage.getNotification() != null) {
					Log.v(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
					sendNotification(remoteMessage.getNotification().getBody());
				}
			} catch (Throwable t) {
				Log.v(TAG, "Error parsing FCM message", t);
			}
		}
	}

	/**
	 * Enqueue a one-time work request handled by MyFirebaseWorker.
	 */
	private void scheduleJob() {
		// The request is not unique, so each push enqueues another independent run of the worker.
		OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyFirebaseWorker.class).build();
		WorkManager.getInstance(this).beginWith(work).enqueue();
	}

	private void handleNow() {
		Log.d(TAG, "Short lived task is done.");
	}

	private void sendRegistrationToServer(String token) {
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String messageBody) {
		PermissionChecker.getInstance().resetNotificationPermission();
		if (Build.VERSION.SDK_INT >= 33) {
			if (!PermissionChecker.getInstance().getNotificationPermission(getApplicationContext())) {
				return;
			}
		}
		Intent intent = new Intent(this, Arxikh.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with the same intent always yields one shared PendingIntent.
		// FLAG_ONE_SHOT lets it fire once, and API 31 and up requires a mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, SignalMonitor.getInstance().firebaseChannelId)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.firebase_notification_default_title, getString(R.string.app_name)))
						.setContentText(messageBody)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel has to exist before notify on API 26 and up, or the notification is not
		// shown; NotificationHelper creates it under the same id.
		new NotificationHelper().createChannel(getBaseContext(), notificationManager);
		Log.v(TAG, "sending notif");
		// The fixed ID makes each new message replace the previous one instead of stacking.
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}
}
