package io.crossroad.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.crossroad.app.R;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.model.Comment;
import io.crossroad.app.model.Event;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.User;
import io.crossroad.app.utils.Logger;
import io.crossroad.app.utils.helpers.DBHelper;

/**
 * Raises the Android notifications for what the sync brought: new pictures in an event, likes and
 * comments (SyncHeper calls these only while its NOTIFY_* flags are on). Tapping one opens the event,
 * on the picture (and its comments) concerned when there is one.
 */
public class Notifier {

    private static final String CHANNEL_ID = "crossroad_activity";
    private static final String ACTION_MEDIA = "io.crossroad.app.NOTIF_MEDIA";
    private static final String ACTION_LIKE = "io.crossroad.app.NOTIF_LIKE";
    private static final String ACTION_COMMENT = "io.crossroad.app.NOTIF_COMMENT";

    /**
     * One notification per event, replaced by the next one for the same event.
     */
    public void notifMedia(Context context, int count, Event event) {
        Intent intent = getEventIntent(context, event, ACTION_MEDIA);
        String text = count == 1 ? "1 new picture" : count + " new pictures";
        notify(context, ACTION_MEDIA, (int) event.getId(), event.getTitle(), text, intent);
    }

    /**
     * ownerUuid is the user who liked the media.
     */
    public void notifLike(Context context, String ownerUuid, Event event, Media media) {
        Intent intent = getEventIntent(context, event, ACTION_LIKE);
        intent.putExtra("EXTRA_MEDIA", media.getId());
        String text = getUserName(context, ownerUuid, null) + " likes your picture";
        notify(context, ACTION_LIKE, (int) media.getId(), event.getTitle(), text, intent);
    }

    /**
     * userId is the author of the comment, which must be stored already (it needs its local id).
     */
    public void notifComment(Context context, String userId, Event event, Comment comment) {
        Intent intent = getEventIntent(context, event, ACTION_COMMENT);
        intent.putExtra("EXTRA_MEDIA", comment.getMedia_id());
        intent.putExtra("EXTRA_COMMENT", comment.getId());
        String text = getUserName(context, userId, comment.getUsername()) + ": " + comment.getText();
        notify(context, ACTION_COMMENT, (int) comment.getId(), event.getTitle(), text, intent);
    }

    /**
     * The action keeps the pending intents of the three kinds apart.
     */
    private Intent getEventIntent(Context context, Event event, String action) {
        Intent intent = new Intent(context, EventActivity.class);
        intent.setAction(action);
        intent.putExtra("EXTRA_EVENT_KEY", event.getId());
        return intent;
    }

    private String getUserName(Context context, String userUuid, String defaultName) {
        User user = DBHelper.getInstance(context).getUser(userUuid);
        if (user != null && user.getFacebook_name() != null) {
            return user.getFacebook_name();
        }
        return defaultName != null ? defaultName : "";
    }

    private void notify(Context context, String tag, int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Logger.l("Notification " + tag + " " + id + ": " + text);
        manager.notify(tag, id, builder.build());
    }
}
