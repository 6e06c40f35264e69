/*
 * Tracks phone-state broadcasts to drive a caller ID service and to record calls. On RINGING it
 * records the state in the static lastCallState and registers a CallStateListener. If enabled, it
 * starts the caller ID service with the number and the theme's primary colour, normalises the
 * number and asks the application object to show an incoming-call notification. On any other state
 * it resets the stored service stamp and sorts the call: IDLE after RINGING is missed, OFFHOOK
 * with no recorded state is outgoing, and OFFHOOK after RINGING is incoming. Each of these is
 * added through updateCallList.
 */
package com.seldera.reverselookupplus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CustomBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so every instance of this receiver shares it and a later broadcast can see the state
     * an earlier one recorded. It is RINGING while a call rings and "" once a call has been
     * sorted.
     */
    static String lastCallState = "";
    /**
     * Passed to the diagnostic report below and emptied once that report has been sent.
     */
    static String pendingNumber = "";
    /**
     * Per instance, and filled from the first broadcast the instance handles. It is then
     * normalised in place by the steps below.
     */
    String phoneNumber = "";
    public String channelId = "rl_chan_id";
    /**
     * Set once the pending diagnostic report has been sent, so this instance sends it only once.
     */
    boolean callLogged = false;
    boolean handled = false;

    /**
     * Returns the display name of the first contact whose number matches, looked up through the
     * PhoneLookup filter URI. Returns null when READ_CONTACTS is not granted, when the query
     * returns no cursor, or when no row matches.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        int hasReadContactPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        Uri uri = null;
        String contactName = null;
        if (hasReadContactPermission == PackageManager.PERMISSION_GRANTED) {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }
        return contactName;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        // The cast requires the application class to be myApp; the call list and notifications go
        // through this object.
        myApp app = ((myApp) context.getApplicationContext());
        Calendar now = new GregorianCalendar();
        Date today = new Date();
        now.setTime(today);
        // One intent serves both to start and to stop the caller ID service. Putting "mode" =
        // "stop" on it turns a start call into a stop request.
        Intent pop = new Intent(context, CallerIDService.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean callNotification = sp.getBoolean("callNotification", true);
        boolean callerID = sp.getBoolean("callerID", false);
        // Holds the stamp of the last caller ID start. Its default of 0 lets the first RINGING
        // after a reset pass the comparison below.
        int serviceStarted = sp.getInt("serviceStarted", 0);
        final int sdk = Build.VERSION.SDK_INT;
        // Below Eclair the receiver unregisters itself on each broadcast. The listener and caller
        // ID steps that follow are also skipped on those versions.
        if (sdk < Build.VERSION_CODES.ECLAIR) {
            context.unregisterReceiver(this);
        }

        //IDLE = No call
        //RINGING - Phone is currently ringing
        //OFFHOOK - Call in session
        Bundle extras = i.getExtras();

        if (phoneNumber == "") {
            try {
                // If the intent carries no extras this throws. The number then stays empty and any
                // running caller ID service is stopped.
                phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            } catch (Exception e) {
                phoneNumber = "";
                context.stopService(pop);
            }
        }

        String stateStr = extras.getString(TelephonyManager.EXTRA_STATE);
        if (stateStr != null) {
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                lastCallState = stateStr;
                if (sdk >= Build.VERSION_CODES.ECLAIR) {
                    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // A new listener is registered on each RINGING broadcast this receiver
                    // handles.
                    telephony.listen(new CallStateListener(context), PhoneStateListener.LISTEN_CALL_STATE);
                    if (callerID) {
                        try {
                            TypedValue typedValue = new TypedValue();
                            // The current theme's primary colour is passed to the service as "cp".
                            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                            int colorPrimary = typedValue.data;
                            if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                pop.putExtra("mode", "stop");
                            }
                            // Only numbers of seven or more characters are sent to the caller ID
                            // service.
                            if (phoneNumber != null && phoneNumber.length() >= 7) {
                                pop.putExtra("cp", colorPrimary);
                                pop.putExtra("phoneNum", phoneNumber);
                                if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                    // Day-of-year, hour, minute and second are concatenated,
                                    // zero-padded so that a later time gives a larger number. For
                                    // example, day 45 at 9:05:07 gives "045090507". The largest
                                    // value, "365235959", still fits in an int.
                                    // Requiring more than 10 over the stored stamp keeps repeated
                                    // RINGING broadcasts from restarting the service.
                                    String currentTime = String.format("%03d%02d%02d%02d", now.get(Calendar.DAY_OF_YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                                    // The gap is measured on the concatenated digits, not in
                                    // seconds. For example, 045090555 (9:05:55) to 045090600
                                    // (9:06:00) is 5 seconds but 45 apart, so it passes the test.
                                    if (Integer.parseInt(currentTime) > serviceStarted + 10) {
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putInt("serviceStarted", Integer.parseInt(currentTime));
                                        editor.commit();
                                        // From Oreo on, a service started from the background must
                                        // be started with startForegroundService.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            pop.putExtra("phoneNum", phoneNumber);
                                            context.startForegroundService(pop);
                                        } else {
                                            pop.putExtra("phoneNum", phoneNumber);
                                            context.startService(pop);
                                        }

                                    }
                                } else {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putInt("serviceStarted", 0);
                                    editor.commit();
                                    pop.putExtra("mode", "stop");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(pop);
                                    } else {
                                        context.startService(pop);
                                    }
                                }


                            }
                        } catch (Exception e) {
                            Log.v("Missed Calls", "Error running CallerID Service - " + e);
                        }
                    }

                    // Numbers over ten characters lose their first character, then a leading 1,
                    // then their separators. For example, "+15551234567" becomes "15551234567",
                    // then "5551234567".
                    if (phoneNumber != null && phoneNumber.length() > 10) {
                        phoneNumber = phoneNumber.substring(1);
                        if (phoneNumber.startsWith("1")) {
                            phoneNumber = phoneNumber.substring(1);
                        }
                        phoneNumber = phoneNumber.replace("+", "");
                        phoneNumber = phoneNumber.replace("@", "");
                        phoneNumber = phoneNumber.replace("(", "");
                        phoneNumber = phoneNumber.replace(")", "");
                        phoneNumber = phoneNumber.replace("-", "");
                        phoneNumber = phoneNumber.replace(" ", "");
                    }

                    if (callNotification == true) {
                        try {
                            // The number is normalised a second time before the notification. For
                            // example, "(555) 123-4567" loses its first character at the step
                            // above, because it is 14 characters long, and ends here as
                            // "5551234567".
                            phoneNumber = phoneNumber.replace("+1", "");
                            phoneNumber = phoneNumber.replace("-", "");
                            phoneNumber = phoneNumber.replace("(", "");
                            phoneNumber = phoneNumber.replace(")", "");
                            phoneNumber = phoneNumber.replace(" ", "");
                            if (phoneNumber.length() > 10) {
                                phoneNumber = phoneNumber.substring(1);
                                if (phoneNumber.startsWith("1")) {
                                    phoneNumber = phoneNumber.substring(1);
                                }
                            }

                            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                app.showCallNotification(phoneNumber, "incoming");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
                // When missedcalls.reportPending is set, pendingNumber is sent with
                // callData.sendDiagnosticReport and then emptied.
                if (callLogged == false) {
                    if (missedcalls.reportPending == true) {
                        callData.sendDiagnosticReport(pendingNumber, 1);
                        callLogged = true;
                        pendingNumber = "";

                    }
                }
            } else {
                // The call has ended, so the next RINGING may start the caller ID service again.
                sp.edit().putInt("serviceStarted", 0).commit();
                // Local to this broadcast. It stops an OFFHOOK that was just logged as outgoing
                // from also being logged as incoming.
                boolean callHandled = false;

                //Phone Number
                if (phoneNumber != null) {
                    // Strips "+1" and separators so the number can be matched on digits alone. For
                    // example, "+1 (555) 123-4567" becomes "5551234567".
                    phoneNumber = phoneNumber.replace("+1", "");
                    phoneNumber = phoneNumber.replace("-", "");
                    phoneNumber = phoneNumber.replace("(", "");
                    phoneNumber = phoneNumber.replace(")", "");
                    phoneNumber = phoneNumber.replace(" ", "");

                    if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // A RINGING followed by IDLE without an OFFHOOK means the call was never
                        // answered.
                        if (lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            //Ring but no pickup - a missed call
                            if (phoneNumber.matches("\\d{10}|\\d{11}|\\d{7}")) {
                                app.updateCallList(phoneNumber, "missed", 1, "add");
                                handled = true;
                                callHandled = true;
                            }
                            if (callerID == true) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    pop.putExtra("mode", "stop");
                                    context.startForegroundService(pop);
                                } else {

                                    pop.putExtra("mode", "stop");
                                    context.startService(pop);
                                }
                            }
                        }
                        // Cleared on every IDLE, so the next OFFHOOK with no RINGING before it
                        // counts as an outgoing call.
                        lastCallState = "";
                    }

                    // Any OFFHOOK takes down the caller ID service, whether the call was answered
                    // or dialled.
                    if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if (callerID == true) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                pop.putExtra("mode", "stop");
                                context.startForegroundService(pop);
                            } else {

                                pop.putExtra("mode", "stop");
                                context.startService(pop);
                            }
                        }
                        // OFFHOOK with no recorded RINGING is an outgoing call. lastCallState
                        // stays "", so the RINGING check below cannot fire for the same broadcast.
                        if (lastCallState.equals("")) {
                            if (callerID == true) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    pop.putExtra("mode", "stop");
                                    context.startForegroundService(pop);
                                } else {

                                    pop.putExtra("mode", "stop");
                                    context.startService(pop);
                                }
                            }
                            if (phoneNumber.matches("\\d{10}|\\d{11}|\\d{7}")) {
                                app.updateCallList(phoneNumber, "outgoing", 1, "add");
                                handled = true;
                                callHandled = true;
                            }
                            lastCallState = "";
                        }

                        // An answered call: RINGING was recorded, then OFFHOOK arrived.
                        // callHandled guards against logging the same broadcast twice.
                        if (lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            lastCallState = "";
                            if (phoneNumber.matches("\\d{10}|\\d{11}|\\d{7}") && callHandled == false) {
                                app.updateCallList(phoneNumber, "incoming", 1, "add");
                                handled = true;
                            }
                        }
                    }
                }
            }
        }
        // Set at the end of every broadcast, whichever branch ran.
        handled = true;

    }
}
