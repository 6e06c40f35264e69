/*
 * Drives the phone-state receiver, the notification listener and the caller-ID service under
 * Robolectric. It checks what each writes to rl_calls, which notifications, services and actions
 * they start, and how the calls list screen shows and clears rows. The caller-ID helpers find the
 * overlay through the shadowed window manager, keep it in the static card field and wait until its
 * text leaves "Searching..". Card tests therefore call callerIdCard before reading cardText.
 */
package com.seldera.reverselookupplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three ways the app learns of calls, and the calls list they fill. */
@RunWith(RobolectricTestRunner.class)
public class CallCaptureTest extends TestSupport {

    @Before
    public void reset() {
        // lastCallState is static. Without clearing it, a state left over from an earlier test
        // would change how the first broadcast here is read.
        CustomBroadcastReceiver.lastCallState = "";
    }

    static String[] callLines() {
        // An empty or missing file still gives one element, the empty string, because splitting ""
        // returns [""].
        return app().readFile("rl_calls").split("\n");
    }

    @Test
    public void ringThenIdleLogsMissedCallAndItsNotificationOpensTheLookup() {
        // The +1 prefix is stripped before logging, so the line holds the ten digits 5551234567
        // with type missed and count 1.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+15551234567");

        assertEquals(1, callLines().length);
        // The date part must follow the yyyy-MM-dd HH:mm:ss pattern that updateCallList writes.
        assertTrue(callLines()[0].matches("5551234567,missed,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,1"));
        List<Notification> notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The title is built from the type "incoming", even though the logged type is missed. The
        // text shows the number dashed as 555-123-4567.
        assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("555-123-4567"));
        // The content intent must open callData with the logged ten digits as phoneNum.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(callData.class.getName(), opened.getComponent().getClassName());
        assertEquals("5551234567", opened.getStringExtra("phoneNum"));
    }

    @Test
    public void receiverTellsIncomingFromOutgoingAndDrivesTheCallerIdService() {
        // The callerID preference turns the card on. A ring then starts CallerIDService with the
        // number and no mode extra.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("callerID", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "3125550147");
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CallerIDService.class.getName(), started.getComponent().getClassName());
        assertEquals("3125550147", started.getStringExtra("phoneNum"));
        assertNull(started.getStringExtra("mode"));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "3125550147");
        // Going off-hook stops the card with mode "stop". This ring-then-off-hook call is logged
        // as incoming.
        assertEquals("stop", shadowOf(app()).getNextStartedService().getStringExtra("mode"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "3125550147");
        // An off-hook with no ring before it is logged as outgoing.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "4155550123");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "4155550123");
        // Only 7, 10 or 11 digits are logged.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "12345678");

        // The eight-digit call adds no line, so only two lines remain.
        String[] lines = callLines();
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("3125550147,incoming,"));
        assertTrue(lines[1].startsWith("4155550123,outgoing,"));

        // Each ended call lets the next ring start the card again, for its own number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2125550100");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2125550100");
        // Started services are cleared so the next assertion sees only the service started by the
        // new ring.
        shadowOf(app()).clearStartedServices();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        assertEquals("5551234567", shadowOf(app()).getNextStartedService().getStringExtra("phoneNum"));
    }

    /**
     * Builds a StatusBarNotification as if the given package had posted it, with the given title,
     * text and actions, id 1 and the current user. The builder's channel constructor needs API 26
     * or later.
     */
    static StatusBarNotification dialerNotification(String dialer, String title, String text, Notification.Action... actions) {
        Notification notification = new Notification.Builder(app(), "calls")
                .setContentTitle(title).setContentText(text).setActions(actions).build();
        return new StatusBarNotification(dialer, dialer, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    @Test
    public void dialerNotificationLogsTheCallAndNotifies() {
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // A title holding a formatted number, with "Missed call" as text, is logged as missed. A
        // "Dialing" title with the number in the text is logged as outgoing.
        listener.onNotificationPosted(dialerNotification("com.android.dialer", "(312) 555-0147", "Missed call"));
        listener.onNotificationPosted(dialerNotification("com.android.dialer", "Dialing", "415-555-0123"));
        // A message from a number is no call.
        StatusBarNotification message = dialerNotification("com.android.messaging", "(212) 555-0100", "See you at six");
        // The message category is what marks this notification as not a call, even though its
        // title is a number.
        message.getNotification().category = Notification.CATEGORY_MESSAGE;
        listener.onNotificationPosted(message);

        String[] lines = callLines();
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("3125550147,missed,"));
        assertTrue(lines[1].startsWith("4155550123,outgoing,"));
        List<Notification> notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the missed call posts the app's own notification, and its title is built from the
        // type missed.
        assertEquals(1, notifications.size());
        assertEquals("Missed call", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void blockedCallerIsHungUpThroughTheDeclineAction() {
        // FLAG_IMMUTABLE lets the listener send the action but not alter its intent. The action
        // string identifies the intent when Robolectric records the start.
        PendingIntent decline = PendingIntent.getActivity(app(), 0, new Intent("decline.call"), PendingIntent.FLAG_IMMUTABLE);
        Notification.Action declineAction = new Notification.Action.Builder(null, "Decline", decline).build();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);

        listener.onNotificationPosted(dialerNotification("com.google.android.dialer", "Jane", "Incoming call", declineAction));
        // A caller with an ordinary name fires no action.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A title that starts with zzBLOCKED_, the prefix given to blocked contacts, gets its
        // Decline action sent.
        listener.onNotificationPosted(dialerNotification("com.google.android.dialer", "zzBLOCKED_Spam_5551234567", "Incoming call", declineAction));
        assertEquals("decline.call", shadowOf(app()).getNextStartedActivity().getAction());
    }

    static ServiceController<CallerIDService> callerIdCard(String number) throws Exception {
        ServiceController<CallerIDService> controller = Robolectric.buildService(CallerIDService.class,
                new Intent(app(), CallerIDService.class).putExtra("phoneNum", number)).create().startCommand(0, 1);
        List<View> views = windows().getViews();
        // The card is the newest view added to the window manager.
        card = (ViewGroup) views.get(views.size() - 1);
        // Waits until the service has stopped itself, as it does for an unknown number, or the
        // lookup has replaced the "Searching.." text.
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf() || !cardText().getText().toString().equals("Searching.."));
        return controller;
    }

    /**
     * Shared by the helpers. It is set by callerIdCard, or by a test after the card is replaced,
     * and cardText reads from it.
     */
    static ViewGroup card;

    static ShadowWindowManagerImpl windows() {
        // Robolectric's shadow of the window manager lists the views added to it.
        return Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
    }

    /** The card's message: the second view of its info row. */
    static TextView cardText() {
        // Walks from the card to its first child, then to that child's first child as the info
        // row, then to the row's second view.
        return (TextView) ((ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void callerIdCardShowsTheStoredCallerWithTheStateFromTheAreaCodeWhenMissing() throws Exception {
        ServiceController<CallerIDService> controller = callerIdCard("2125550100");
        // The card text is the stored name, then the region name and abbreviation found from area
        // code 212.
        assertEquals("Joe's Pizza\nNew York NY", cardText().getText().toString());
        // A second call while the card is up replaces it with the new caller's.
        controller.withIntent(new Intent(app(), CallerIDService.class).putExtra("phoneNum", "4155550123")).startCommand(0, 2);
        // A new start while a card is up replaces the card. Exactly one window view remains, and
        // the card field must be fetched again.
        assertEquals(1, windows().getViews().size());
        card = (ViewGroup) windows().getViews().get(0);
        waitUntil(() -> !cardText().getText().toString().equals("Searching.."));
        assertEquals("Bay Plumbing\nSan Francisco CA", cardText().getText().toString());
    }

    @Test
    public void callerIdCardIsRemovedWhenTheNumberIsUnknown() throws Exception {
        ServiceController<CallerIDService> controller = Robolectric.buildService(CallerIDService.class,
                new Intent(app(), CallerIDService.class).putExtra("phoneNum", "9175550199")).create().startCommand(0, 1);
        // An unknown number makes the service stop itself and remove its window.
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(windows().getViews().isEmpty());
    }

    static void drag(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Each event goes straight to the view's
        // dispatchTouchEvent without passing through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void draggingTheCardStoresItsHeightAndFarRightClosesIt() throws Exception {
        ServiceController<CallerIDService> controller = callerIdCard("2125550100");
        View row = (View) cardText().getParent();
        // An 80-pixel drag downward stores the card's new position under cIDy, expected to be 180,
        // and leaves the service running.
        drag(row, MotionEvent.ACTION_DOWN, 100, 300);
        drag(row, MotionEvent.ACTION_MOVE, 100, 380);
        drag(row, MotionEvent.ACTION_UP, 100, 380);
        assertEquals(180, PreferenceManager.getDefaultSharedPreferences(app()).getInt("cIDy", 0));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A 300-pixel drag to the right shows "Drag To Close" while moving and ends the service
        // when the finger lifts.
        drag(row, MotionEvent.ACTION_DOWN, 100, 300);
        drag(row, MotionEvent.ACTION_MOVE, 400, 300);
        assertEquals("Drag To Close", cardText().getText().toString());
        drag(row, MotionEvent.ACTION_UP, 400, 300);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void tapOnACallsListRowStartsItsLookup() {
        listenerOn();
        app().updateCallList("3125550147", "incoming", 1, "add");
        CallsList screen = Robolectric.buildActivity(CallsList.class).setup().get();

        // With one logged call, the row is found by id 1110, and tapping it opens callData for
        // that number.
        tap(((LinearLayout) screen.findViewById(R.id.incomingText)).findViewById(1110));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(callData.class.getName(), started.getComponent().getClassName());
        assertEquals("3125550147", started.getStringExtra("phoneNum"));
    }

    @Test
    public void callsListRowMenuReachesRowsPastIndex110() {
        listenerOn();
        // Writes 112 calls, from 2125550300 to 2125550411, so the rows run past index 110.
        for (int i = 0; i < 112; i++) app().updateCallList(String.valueOf(2125550300L + i), "incoming", 1, "add");
        CallsList screen = Robolectric.buildActivity(CallsList.class).setup().get();
        // The row at index 111 has the id 111111.
        screen.contextViewId = 111111;
        // Clearing through id 111111 must remove 2125550411, the 112th number written, and leave
        // its neighbour 2125550410.
        screen.onContextItemSelected(menuItem(screen.getString(R.string.clearNumberContextStr)));
        assertFalse(app().readFile("rl_calls").contains("2125550411"));
        assertTrue(app().readFile("rl_calls").contains("2125550410"));
    }

    @Test
    public void callsListRowMenuClearsANumberAndClearAllAsksThenLeavesTheEmptyCard() {
        listenerOn();
        app().updateCallList("3125550147", "incoming", 1, "add");
        app().updateCallList("2125550100", "missed", 1, "add");
        CallsList screen = Robolectric.buildActivity(CallsList.class).setup().get();
        // dsvdv stays hidden while the list has rows.
        assertEquals(View.GONE, screen.findViewById(R.id.dsvdv).getVisibility());

        // Id 1110 here clears 3125550147, the first number written, while 2125550100 stays.
        screen.contextViewId = 1110;
        screen.onContextItemSelected(menuItem(screen.getString(R.string.clearNumberContextStr)));
        assertFalse(app().readFile("rl_calls").contains("3125550147"));
        assertTrue(app().readFile("rl_calls").contains("2125550100"));

        // Clear all first asks through a dialog. Only the dialog's OK button empties the file and
        // shows the dsvdv card.
        screen.onOptionsItemSelected(menuItem(screen.getString(R.string.deleteAllMenuText)));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Clear Calls List?", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.dialogOKButton).performClick();
        assertEquals("", app().readFile("rl_calls"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dsvdv).getVisibility());

        // The button on the empty card opens webViewActivity with a page name in its fileName
        // extra.
        screen.findViewById(R.id.incomingTextDialogButton).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(webViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("march19update.html", page.getStringExtra("fileName"));
    }
}
