package bd.org.qm.xnotification.events;

import bd.org.qm.xnotification.NotificationTime;

/**
 * Posted on EventBus after the picker has stored a new time.
 */
public class EventNewNotificationTimeAdded {
    public final NotificationTime notificationTime;

    public EventNewNotificationTimeAdded(NotificationTime notificationTime) {
        this.notificationTime = notificationTime;
    }
}
