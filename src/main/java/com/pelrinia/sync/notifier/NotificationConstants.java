/*
 * Holds shared notifier constants: a three-state Mode, message tag strings and an intent action
 * string. The private constructor throws, so the class cannot be instantiated.
 */
package com.pelrinia.sync.notifier;

public class NotificationConstants {

    private NotificationConstants() {
        throw new UnsupportedOperationException("This class is non-instantiable, so stop trying!");
    }

    public enum Mode {
        OFF,
        EXCLUDE,
        INCLUDE
    }

    public static String TAG_NOTIFICATION_TEST = "tag_notification_message_test";

    public static String TAG_NOTIFICATION_APPLICATION_CHANGED = "tag_notification_application_changed";

    public static String TAG_NOTIFICATION_SEND = "tag_notification_message_send";

    public static String INTENT_SEND_PACKAGELIST = "cn.ingenic.watch.notfier.SEND_PACKAGELIST";
}
