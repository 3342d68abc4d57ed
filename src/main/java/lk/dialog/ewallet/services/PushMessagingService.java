/*
 * Turns Firebase data pushes into tappable reminder notifications. onMessageReceived parses the
 * "message" data field as JSON and passes it to showReminderNotification. That method acts only
 * when a non-empty auth token is stored and the type is "reminder". It copies the reminder JSON
 * into a Reminder, wraps it in an intent for SplashActivity, and posts a notification on the
 * "reminders" channel. The notification id doubles as the pending intent's request code.
 */
package lk.dialog.ewallet.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.SplashActivity;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.util.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Pushes without a data map are ignored.
        if (remoteMessage.getData().size() > 0) {
            try {
                // Malformed JSON is dropped without any log by the empty catch below.
                JSONObject data = new JSONObject(remoteMessage.getData().get("message").toString());
                showReminderNotification(data);
            } catch (JSONException e) {
            }
        }

    }

    private void showReminderNotification(JSONObject reminderData){

        try {

            AppPreferences appPreferences = new AppPreferences(this);
            // An empty stored auth token means no notification is shown.
            if(appPreferences.getAuthToken().length() == 0){
                return;
            }

            String type = reminderData.getString("type");
            if (type.equalsIgnoreCase("reminder")){

                // Every key read below is required: a missing one throws JSONException, which the
                // outer catch handles, so no notification appears. The keys land on Reminder
                // fields with different names, such as title becoming the reference that is shown
                // as the text.
                JSONObject jsonObject = reminderData.getJSONObject("reminder");
                Reminder reminder = new Reminder();
                reminder.setReference(jsonObject.getString("title"));
                reminder.setAmount(jsonObject.getDouble("amount"));
                reminder.setStatus(jsonObject.getInt("payment"));
                reminder.setChannel(jsonObject.getString("account"));
                reminder.setCustomerId(jsonObject.getString("account_number"));
                reminder.setRemarks(jsonObject.getString("notes"));
                reminder.setMerchantId(jsonObject.getString("tx_type_code"));
                reminder.setBankCode(jsonObject.getString("provider_name"));

                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("reminder", reminder);
                // Used with NEW_TASK, CLEAR_TASK starts SplashActivity in a fresh task and drops
                // any activities that were open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Seconds since epoch keep notification ids distinct
                int id = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
                // The id as request code gives each notification its own reminder; a push in the
                // same second replaces the notification, and its extras replace the old ones too
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,  PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // The builder's sound only applies before Android 8; from then on the channel
                // decides the sound.
                Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                // From Android 8 a notification shows only in a channel
                notificationBuilder.setChannelId("reminders");
                notificationBuilder.setContentTitle(getString(R.string.ezcash_reminder));
                notificationBuilder.setContentText(reminder.getReference());
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSound(ringUri);
                notificationBuilder.setContentIntent(pendingIntent);
                // The accent colour is set only on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                }
                notificationBuilder.setSmallIcon(R.drawable.ezcash_logo);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel must exist before notify on Android 8 and later, and its id must
                    // match the one set on the builder. Creating an existing channel again only
                    // refreshes its name.
                    notificationManager.createNotificationChannel(new NotificationChannel("reminders", getString(R.string.ezcash_reminder), NotificationManager.IMPORTANCE_DEFAULT));
                }
                // A later push with the same id replaces this notification.
                notificationManager.notify(id, notificationBuilder.build());

            }

        } catch (Exception e){
            // Any failure, such as a missing JSON key, is printed and that push's notification is
            // lost.
            e.printStackTrace();
        }

    }
}
