/*
 * Posts and cancels the per-type new-photo notifications. showNotification loads the photo's
 * bitmap and data through DataLoader, crops the bitmap to the system large-icon size, and builds a
 * notification whose tap opens the photo type's activity with the photo attached as JSON. Each
 * photo type maps to a fixed id, used both as the notify id and as the PendingIntent request code,
 * so a newer photo of a type replaces the older notification. The activities cancel with the same
 * ids when opened.
 */
package com.obdalio.natgeo;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.loader.DataLoader;
import com.obdalio.natgeo.loader.LoadedData;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Distinct per type, so one notification per type can be visible at once.
     */
    public static final int NEW_POTD_PHOTO_NOTIFICATION_ID = 0;
    public static final int NEW_YS_PHOTO_NOTIFICATION_ID = 1;
    public static final int NEW_APOD_PHOTO_NOTIFICATION_ID = 2;

    /**
     * Runs on every post on O and later; re-creating an existing channel id does not reset
     * importance the user has changed, so repeat calls are harmless.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(final Context context, final NotificationManager notificationManager) {
        final String channelName = context.getResources().getString(R.string.app_name);
        final NotificationChannel defaultChannel = new NotificationChannel("com.obdalio.natgeo",
                                                                           channelName, NotificationManager.IMPORTANCE_LOW);
        defaultChannel.enableLights(false);

        notificationManager.createNotificationChannel(defaultChannel);
        return defaultChannel;
    }

    /**
     * Posts nothing if data loading fails or the notification service is missing; a photo type
     * with no id mapping throws UnsupportedOperationException.
     */
    public static void showNotification(final Context context, final Photo photo) {
        final LoadedData dataToDisplay = new DataLoader<>(context, context).loadData(photo);
        if (dataToDisplay == null) {
            Log.w(TAG, "Data load failed. Skipping posting notification");
            return;
        }

        Log.d(TAG, String.format("Showing notification. %s.", photo));

        int photoNotificationId = 0;
        int photoTypeStringId = 0;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.w(TAG, "Notification manager is null.");
            return;
        }

        // Before O the builder ignores the channel id, so this default only matters as a
        // placeholder there.
        String notificationChannelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = createChannel(context, notificationManager);
            notificationChannelId = channel.getId();
        }

        final Bitmap originalBmp = dataToDisplay.getBmp();
        final Resources res = context.getResources();
        final int largeWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int largeHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // extractThumbnail scales and center-crops to the exact size: a wide 1920x1080 photo and a
        // square icon size give a photo scaled to the icon height with its sides trimmed.
        final Bitmap notificationIcon = ThumbnailUtils.extractThumbnail(originalBmp, largeWidth, largeHeight);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                                                           .setLargeIcon(notificationIcon)
                                                           .setSmallIcon(R.drawable.icon_square_b_w)
                                                           .setAutoCancel(true);

        //This intent is used to start activity when user touches notification.
        final Intent contentIntent = new Intent(context, photo.getType().getActivityClass());
        // Serialized to a JSON string because the extra is carried as plain text.
        contentIntent.putExtra(NavDrawerActivity.INITIAL_PHOTO, Photo.getJson(photo).toString());
        if (photo.getType().equals(PhotoType.POTD)) {
            photoNotificationId = NEW_POTD_PHOTO_NOTIFICATION_ID;
            photoTypeStringId = R.string.notification_potd;
        } else if (photo.getType().equals(PhotoType.YS)) {
            photoNotificationId = NEW_YS_PHOTO_NOTIFICATION_ID;
            photoTypeStringId = R.string.notification_ys;
        } else if (photo.getType().equals(PhotoType.APOD)) {
            photoNotificationId = NEW_APOD_PHOTO_NOTIFICATION_ID;
            photoTypeStringId = R.string.notification_apod;
        } else
            throw new UnsupportedOperationException("Unknown photo type.");

        //Start the activity in a fresh task, clearing any existing one.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE exists only from API 23, so older versions add no extra flag.
        int pendingIntentMutableFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentMutableFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code equals the notification id, so each type keeps its own PendingIntent
        // and FLAG_UPDATE_CURRENT swaps in the newest photo's extras rather than keeping stale
        // ones.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, photoNotificationId, contentIntent,
                                                                      PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentMutableFlag);
        // The type-specific string is handed to getTitle to build the title; the photographer's
        // name becomes the body text.
        builder.setContentTitle(dataToDisplay.getData().getTitle(context.getResources().getString(photoTypeStringId)))
               .setContentText(dataToDisplay.getData().getPhotographerName());
        builder.setContentIntent(pendingIntent);

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(photoNotificationId, builder.build());
    }


    /**
     * Cancelling an id with no visible notification does nothing, so callers need not check first.
     */
    public static void cancelNotification(final Context context, final int notificationId) {
        Log.d(TAG, String.format("Cancelling notification if visible. Id: %d.", notificationId));

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.w(TAG, "Notification manager is null.");
            return;
        }

        notificationManager.cancel(notificationId);
    }
}
