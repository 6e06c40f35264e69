/*
 * Watches posted notifications for phone-call alerts. It takes a number from the title or, failing
 * that, from the text, and passes it with a call type to the application object's call list and
 * call notification. For incoming-call notifications from the Google or Samsung dialer it also
 * captures the Hang up/Decline and Answer actions. It fires the hang-up action when the title or
 * text carries the zzBLOCKED marker. Removal events are only logged, and on API 24 and later a
 * lost connection asks the system to rebind.
 */
package com.seldera.reverselookupplus;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(value = Build.VERSION_CODES.KITKAT)
public class NotificationListener extends NotificationListenerService {

    String lastSeenText = "";
    private PendingIntent answerIntent;
    /**
     * Static, so the last captured decline action outlives this service instance; each matching
     * incoming-call notification overwrites it.
     */
    private static PendingIntent hangUpIntent;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Cast to myApp; both the call list and the app's own call notification are reached
        // through this object.
        myApp shared = (myApp) this.getApplication();
        Log.d("NotificationListener", "====================================== Notification received: " + sbn.getPackageName());

        Notification notification = sbn.getNotification();
        Bundle extras = null;

        // Gain access to extras only if SDK >= 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
        }

        if (extras != null) {
            // These start empty so the checks below still work when an extra is absent; phoneType
            // stays incoming when no keyword matches.
            String title = "";
            String text = "";
            String phoneType = "incoming";

            Log.v("NotificationListener", "Current date:" + Long.valueOf(System.currentTimeMillis() / 1000L).toString());

            try {
                // Title is read before text, so if the text extra is missing the title is still
                // set. A missing title makes the jump to the empty catch and leaves both as "".
                title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                Log.v("Missed Calls", "t: " + text + " | s:" + title);
            } catch (Exception e) {
            }

            // A messaging app's notification is no call, even when its title is a number.
            if (title != "" && !Notification.CATEGORY_MESSAGE.equals(notification.category)) {
                // Strips the country prefix and punctuation: "+1 (555) 123-4567" becomes
                // "5551234567", which matches the ten-digit case; seven and eleven digits are
                // accepted too.
                String incomingNumberMatch = title.replace("+1", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                if (incomingNumberMatch.matches("\\d{10}|\\d{11}|\\d{7}")) {
                    // The keyword checks run in order and each later match overrides an earlier
                    // one, so a text holding both "incoming" and "missed" ends as missed.
                    if (text.toLowerCase().contains("incoming")) {
                        phoneType = "incoming";
                    }
                    if (text.toLowerCase().contains("dialing")) {
                        phoneType = "outgoing";
                    }
                    if (text.toLowerCase().contains("ongoing")) {
                        phoneType = "ongoing";
                    }
                    if (text.toLowerCase().contains("missed")) {
                        phoneType = "missed";
                    }

                    shared.updateCallList(incomingNumberMatch, phoneType, 2, "add");

                    // Outgoing and ongoing calls are recorded but get no notification of their
                    // own.
                    if (phoneType != "outgoing" && phoneType != "ongoing") {
                        shared.showCallNotification(incomingNumberMatch, phoneType);
                        Log.v("Missed Calls", "Showing Notification (s)");
                    }
                } else {
                    // Handles layouts that put the number in the text and the call state in the
                    // title; the roles of the two strings are swapped.
                    if (text != "") {
                        incomingNumberMatch = text.replace("+1", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                        if (incomingNumberMatch.matches("\\d{10}|\\d{11}|\\d{7}")) {
                            if (title.toLowerCase().contains("incoming")) {
                                phoneType = "incoming";
                            }
                            if (title.toLowerCase().contains("dialing")) {
                                phoneType = "outgoing";
                            }
                            if (title.toLowerCase().contains("ongoing")) {
                                phoneType = "ongoing";
                            }
                            if (title.toLowerCase().contains("missed")) {
                                phoneType = "missed";
                            }

                            shared.updateCallList(incomingNumberMatch, phoneType, 2, "add");

                            if (phoneType != "outgoing" && phoneType != "ongoing") {

                                shared.showCallNotification(incomingNumberMatch, phoneType);
                                Log.v("Missed Calls", "Showing Notification (t)");
                            }
                        }
                    }
                }
            }


            String defaultDialer = "";
            try {
                defaultDialer = sbn.getPackageName();

                // Only these two dialer packages are searched for call actions; other apps still
                // pass through the number matching above.
                if ("com.google.android.dialer".equals(defaultDialer) ||
                        "com.samsung.android.incallui".equals(defaultDialer)) {
                    if (title.toLowerCase().contains("incoming") || text.toLowerCase().contains("incoming")) {
                        // A notification with no actions makes this loop throw, and the outer
                        // catch prints the stack trace and moves on to the log line.
                        for (Notification.Action action : notification.actions) {
                            String actionTitle = String.valueOf(action.title);
                            if ("hang up".equalsIgnoreCase(actionTitle) || "decline".equalsIgnoreCase(actionTitle)) {
                                hangUpIntent = action.actionIntent;
                                Log.v("NotificationListener", "got hangup intent");
                                try {
                                    // The marker is matched case-sensitively, unlike the action
                                    // titles; sending the decline intent acts as if the button
                                    // were tapped.
                                    if (title.contains("zzBLOCKED") || text.contains("zzBLOCKED")) {
                                        hangUpIntent.send();
                                        Log.v("Missed Calls", "Hung up on call from " + title);
                                    }
                                } catch (Exception e) {
                                }

                            } else if ("answer".equalsIgnoreCase(actionTitle)) {
                                answerIntent = action.actionIntent;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v("NotificationListener", "Notification text(received): " + defaultDialer + " -- " + text + " -- " + title + " -- ");
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn.getPackageName() != null) {
            Log.d("NotificationListener", "============================= Notification removed:" + sbn.getPackageName() + ":" + sbn.getId());
            Notification notification = sbn.getNotification();
            Bundle extras = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                extras = notification.extras;
            }
            if (extras != null) {

                try {
                    extras.get("android.title");
                    // Only logs; a missing text or title extra throws inside toString, and the
                    // empty catch then skips the log line.
                    Log.v("NotificationListener", "Notification text(removed):" + sbn.getNotification().extras.getCharSequence("android.text").toString() +
                            " -- " + sbn.getNotification().extras.getCharSequence("android.title").toString() + " -- ");

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onListenerConnected() {
        this.getActiveNotifications();
        Log.d("NotificationListener", "Listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        // Notification listener disconnected - attempt to reconnect on API >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists only from API 24, hence the guard.
            requestRebind(new ComponentName(this, NotificationListener.class));
        }
    }
}
