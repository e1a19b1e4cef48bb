/*
 * Empty marker; its qualified name is the meta-data key XNotificationScheduler reads.
 */
package bd.org.qm.xnotification;

public class NotificationReceiver {

}
