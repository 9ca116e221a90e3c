/*
 * Turns incoming cloud messages into one combined status notification, and resets its counts when
 * the user dismisses that notification. Each message updates or adds an entry in the application's
 * shared watcher list, keyed by the stream id. The whole list is then read back to build the
 * notification's rows, title and totals. Dismissing the notification fires a broadcast back to
 * this receiver, which empties the list. Devices in baby mode acknowledge messages and show
 * nothing.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.util.NotificationDetail;
import tr.com.obbetec.invidyobabycam.views.RoundedImageView;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    Context lastContext;
    private NotificationManager notificationManager;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The "NOTIFICATION_DELETED" action is the delete intent that showNotification attaches.
        // Clearing the list makes the next message start from a count of one.
        if (intent.getAction().equals("NOTIFICATION_DELETED")) {
            InvidyoStreamingServerApplication.getWatchers().clear();
            setResultCode(Activity.RESULT_OK);
        } else {

            // The early return skips the cloud-messaging lookup entirely, so baby devices never
            // build or post a notification.
            if (InvidyoStreamingServerApplication.DeviceMode.BABY.equals(InvidyoStreamingServerApplication.getDeviceMode())) {
                Logger.logInfo("Obbetec", "Baby device ignores notifications");
                setResultCode(Activity.RESULT_OK);
                return;
            }


            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            if (gcm == null) {
                setResultCode(Activity.RESULT_OK);
            } else {
                // The context is stored before showNotification runs, because the builder, the
                // content PendingIntent and the NotificationManager lookup there all use
                // lastContext.
                lastContext = context;
                String messageType = gcm.getMessageType(intent);

                // Whatever the message type, the notification is rebuilt from the current list.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    showNotification(context, intent);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    showNotification(context, intent);
                } else {
                    showNotification(context, intent);
                }
                setResultCode(Activity.RESULT_OK);
            }
        }
    }


    private void showNotification(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String id = intent.getStringExtra("id");
        String time = intent.getStringExtra("time");
        String personName = intent.getStringExtra("eventDetails");

        // A message without a title changes neither the list nor the notification.
        if (title != null) {

            String imageTxt = intent.getStringExtra("image");

            Bitmap largeIcon = null;

            // The image extra is Base64 text. It is decoded to a bitmap, then rounded at the pixel
            // size of the notification_icon_size dimension.
            if (imageTxt != null && !imageTxt.isEmpty()) {

                byte[] imageBytes = Base64.decode(imageTxt, Base64.DEFAULT);

                largeIcon = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                int size = InvidyoStreamingServerApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.notification_icon_size);

                largeIcon = RoundedImageView.getRoundedBitmap(largeIcon, size);

            } else
                Logger.logInfo("Obbetec", "Large icon is null");

            int totalMotionCount = 0;
            // Create a pending intent that will just broadcast to us so we can also handle notification disappearing
            Intent deleteIntent = new Intent("NOTIFICATION_DELETED");
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

            Notification.Builder builder =
                    new Notification.Builder(lastContext);
            // Formats times as hours:minutes day/month/year. The "time" extra is read as
            // milliseconds since the epoch, and the current time is used when it is absent.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");

            NotificationDetail watcher = null;

            Long streamId = null;

            // With no id, streamId stays null and no existing entry can match, so a new entry is
            // appended each time. A non-numeric id throws NumberFormatException.
            if (id != null)
                streamId = Long.parseLong(id);

            // If a matching entry exists, its camera name and time are refreshed in place, so each
            // stream keeps a single entry across messages.
            for (NotificationDetail item : InvidyoStreamingServerApplication.getWatchers()) {
                if (streamId != null && streamId.equals(item.getId())) {
                    watcher = item;

                    watcher.setCameraName(text);
                    watcher.setId(streamId);
                    watcher.setTime(time == null ? sdf.format(new Date()) : sdf.format(new Date(Long.parseLong(time))));
                }
            }

            if (watcher == null) {
                watcher = new NotificationDetail();
                watcher.setCameraName(text);
                watcher.setTime(time == null ? sdf.format(new Date()) : sdf.format(new Date(Long.parseLong(time))));
                watcher.setId(streamId);
                InvidyoStreamingServerApplication.getWatchers().add(watcher);
            }

            // Event titles become a localized label plus " - " and the camera text. A FACE event
            // uses the person's name instead of the label when one is given. Each event adds one
            // to the entry's count.
            if ("MOTION".equals(title) || "AUDIO_PEAK".equals(title) || "FACE".equals(title)) {

                if ("MOTION".equals(title))
                    title = context.getString(R.string.gcm_motion) + " - " + text;
                else if ("AUDIO_PEAK".equals(title))
                    title = context.getString(R.string.gcm_audio) + " - " + text;
                else if ("FACE".equals(title))
                    if (personName != null && !personName.isEmpty())
                        title = personName + " - " + text;
                    else
                        title = context.getString(R.string.gcm_face) + " - " + text;

                watcher.setMotionCount(watcher.getMotionCount() + 1);

                Intent notIntent =
                        new Intent(context, InvidyoStreamingServerApplication.defaultActivity);
                // The extra holds the raw id string. FLAG_CANCEL_CURRENT below replaces any
                // earlier pending intent, so a tap always carries the latest stream id.
                notIntent.putExtra("notificationStreamId", id);

                notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent contentIntent =
                        PendingIntent.getActivity(lastContext, 0, notIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentIntent);
            } else if ("SERVER_MSJ".equals(title)) {
                watcher.setDetail(null);
                watcher.setMotionCount(0);
            } else if ("CAMERA_CONNECTED".equals(title)) {
                Logger.logInfo("Obbetec", "Camera connected notifcation");
            } else if ("CAMERA_DISCONNECTED".equals(title)) {
                // The detail line is stamped with the current time, not the message's time.
                title = context.getString(R.string.gcm_cam_disconnected);
                watcher.setDetail(
                        context.getString(R.string.gcm_detailed_disconnected, sdf.format(new Date())));
            }


            builder.setDeleteIntent(pendingDeleteIntent);

            Notification.InboxStyle inboxStyle =
                    new Notification.InboxStyle();
            List<String> items = new ArrayList<String>(1);

            // Only entries with a nonzero count raise rowcount. Detail rows are collected but not
            // counted. Example: entry A has count 2, and entry B has count 0 plus a detail. This
            // gives two rows but a rowcount of 1, so only A's row appears as the content text.
            int rowcount = 0;
            for (NotificationDetail item : InvidyoStreamingServerApplication.getWatchers()) {
                if (item.getMotionCount() != 0) {
                    items.add(item.getCameraName() + ": " + context.getString(R.string.gcm_new_motion, item.getMotionCount()) + "   " + item.getTime());
                    rowcount++;
                }
                if (item.getDetail() != null)
                    items.add(item.getCameraName() + ": " + item.getDetail());

                totalMotionCount += item.getMotionCount();
            }

            if (rowcount > 1) {
                for (String item : items) {
                    inboxStyle.addLine(item);
                }
                inboxStyle.setSummaryText("");
                inboxStyle.setBigContentTitle(title);
            } else if (!items.isEmpty()) {
                inboxStyle.setSummaryText(items.get(0));
            }

            builder.setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setAutoCancel(true);

            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);
            builder.setPriority(Notification.PRIORITY_MAX);

            // The inbox layout is used only when more than one entry has a count. Otherwise the
            // first collected row, if any, alone is shown.
            if (totalMotionCount > 0 && rowcount > 1) {
                builder.setSubText(context.getString(R.string.gcm_total_new_motion, totalMotionCount));
                builder.setStyle(inboxStyle);
            } else if (!items.isEmpty()) {
                builder.setContentText(items.get(0));
            }


            Notification notification = builder.build();
            // Sound is added to the defaults, so every update plays the default sound.
            notification.defaults |= Notification.DEFAULT_SOUND;
            notificationManager = (NotificationManager)

                    lastContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each message replace the previous notification instead of
            // adding another.
            notificationManager.notify(1, notification);
        }
    }
}
