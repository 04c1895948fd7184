/*
 * Handles push messages from Google Cloud Messaging on the service's worker thread, one intent at
 * a time, sorting each by its GCM message type. Send-error and deleted-message types post a
 * notification whose text is the whole Bundle printed as a string. Normal messages can post a
 * notification built from their "title" and "message". When "type" is "incBalls", they also add
 * "balls" to the stored balls count and send a GCM_RECEIVER_ID broadcast. Every intent then
 * releases the wake lock that GcmBroadcastReceiver took.
 */
package com.renlano.words.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renlano.words.R;
import com.renlano.words.activities.GeneralActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this single ID, so a new one replaces whatever
     * notification from this service is still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    PendingIntent sentPI;
    PendingIntent deliveredPI;
    public static final String TAG = "DEBUG_GCM";

    /**
     * Looked up again on each sendNotification call.
     */
    private NotificationManager mNotificationManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
        Log.i(TAG, "GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "GcmIntentService.onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // An empty Bundle skips all handling but still falls through to the wake-lock release.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Post notification of received message.
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // "type" and "message" are handled independently, so one message can both post a
                // notification and add balls.
                String type = extras.getString("type");

                String title = extras.getString("title");
                String message = extras.getString("message");

                // A message without "message" shows nothing; a missing "title" still posts, with a
                // null title.
                if (message != null) {
                    sendNotification(title, message);
                }

                // A null "type" is checked first, so messages without it skip the balls update.
                if (type!=null && type.equals("incBalls")) {
                    String inc_balls = extras.getString("balls");
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int balls = pref.getInt("balls", 0);
                    Log.d(TAG, "BALLS: " + balls + "; INC: " + inc_balls);
                    SharedPreferences.Editor editor = pref.edit();
                    // The reply's "balls" must be a decimal integer string for parseInt. For
                    // example, a stored 30 with balls "15" stores 45.
                    editor.putInt("balls", Integer.parseInt(inc_balls) + balls);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a receiver that reads "balls" after the broadcast already sees the new sum.
                    editor.apply();

                    // The broadcast carries no extras; any receiver that reacts to it has to read
                    // the new value from the default preferences.
                    Intent receiverIntent = new Intent("GCM_RECEIVER_ID");
                    getApplicationContext().sendBroadcast(receiverIntent);
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a notification that shows one line when collapsed and the full msg when expanded,
     * plays the default notification sound, vibrates, and cancels itself when tapped.
     */
    private void sendNotification(String title, String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0 make repeated calls return the same PendingIntent, which
        // opens GeneralActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, GeneralActivity.class), 0);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate pattern {200, 500} waits 200 ms, then vibrates for 500 ms.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(notification)
                        .setVibrate(new long[]{200, 500});

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
