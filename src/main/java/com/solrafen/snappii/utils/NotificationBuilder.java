/*
 * Builds a system notification from the given title, ticker, message, sound, timestamp and
 * auto-cancel flag. The one icon resource serves as the small icon and, loaded as a bitmap, as the
 * large icon.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public final class NotificationBuilder {
    private static final String TAG = NotificationBuilder.class.getSimpleName();

    /**
     * Not instantiable; only the static build method is meant to be called.
     */
    private NotificationBuilder() {
    }

    public static Notification build(Context context, int imageResId, String title, String ticker, String message, Uri sound, long when, PendingIntent pendingIntent, boolean isAutoCancel) {
        int largeIconSize = Utils.getPixelsFromDp(context, 24);
        // loadImageSync decodes the icon at 24dp square on the calling thread, blocking it until
        // the bitmap is ready.
        Bitmap largeIcon = ImageLoader.getInstance().loadImageSync(Utils.resIdToUri(imageResId).toString(), new ImageSize(largeIconSize, largeIconSize));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(imageResId)
                .setLargeIcon(largeIcon)
                .setSound(sound)
                .setWhen(when)
                .setAutoCancel(isAutoCancel);
        // A content intent is attached only when one is supplied; otherwise the builder keeps its
        // default of no tap action.
        if (pendingIntent!=null){
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

}
