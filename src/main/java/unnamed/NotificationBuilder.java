package unnamed;

import android.app.Notification;
import android.content.Context;

/**
 * Builds a notification for a channel (API 26+) from public fields: the caller sets the icon and
 * flags on notification and the other parts on the fields, then calls build().
 */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;

    /** The notification being built; its icon, flags and time are kept. */
    public final Notification notification = new Notification();

    public int priority;
    public boolean localOnly;
    public String category;
    public CharSequence contentText;
    public CharSequence contentTitle;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public final Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setPriority(priority)
                .setLocalOnly(localOnly)
                .setCategory(category)
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .build();
        built.flags |= notification.flags;
        return built;
    }
}
