package com.seldera.reverselookupplus;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;

/**
 * The application: the chosen theme, the app's private call and history files, the call
 * notification and the small helpers that the screens, the receiver and the services share.
 */
public class myApp extends Application {

    static final String CHANNEL_ID = "rl_chan_id";
    /** Styles of the theme ids that Preferences offers: 1-15 dark, then 51-65 light. */
    static final int[] THEME_STYLES = {R.style.MyTheme, R.style.MyTheme2, R.style.MyTheme3,
            R.style.MyTheme4, R.style.MyTheme5, R.style.MyTheme6, R.style.MyTheme7, R.style.MyTheme8,
            R.style.MyTheme9, R.style.MyTheme10, R.style.MyTheme11, R.style.MyTheme12,
            R.style.MyTheme13, R.style.MyTheme14, R.style.MyTheme15,
            R.style.MyTheme51, R.style.MyTheme52, R.style.MyTheme53, R.style.MyTheme54,
            R.style.MyTheme55, R.style.MyTheme56, R.style.MyTheme57, R.style.MyTheme58,
            R.style.MyTheme59, R.style.MyTheme60, R.style.MyTheme61, R.style.MyTheme62,
            R.style.MyTheme63, R.style.MyTheme64, R.style.MyTheme65};

    private final int sessionId = new Random().nextInt(1000000);

    /** The theme id stored by Preferences; above 50 means a light theme. Unset means 1. */
    public int getThemeMode() {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "1"));
        } catch (Exception e) {
            return 1;
        }
    }

    /** The style resource of the stored theme id. */
    public int getThemeStyle() {
        int id = getThemeMode();
        if (id >= 1 && id <= 15) return THEME_STYLES[id - 1];
        if (id >= 51 && id <= 65) return THEME_STYLES[id - 36];
        return R.style.MyTheme;
    }

    /** The text of the app's private file, empty when there is none. */
    public String readFile(String name) {
        try (InputStream in = openFileInput(name); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** "add" appends number,type,yyyy-MM-dd HH:mm:ss,count to rl_calls; "delete" drops the number's lines. */
    public void updateCallList(String number, String type, int count, String mode) {
        updateNumberFile("rl_calls", number, mode, number + "," + type + "," + now() + "," + count);
    }

    /** "add" appends number,yyyy-MM-dd HH:mm:ss to rl_history; "delete" drops the number's lines. */
    public void updateHistory(String number, String mode) {
        updateNumberFile("rl_history", number, mode, number + "," + now());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void updateNumberFile(String file, String number, String mode, String line) {
        String text;
        int fileMode;
        if ("add".equals(mode)) {
            text = line + "\n";
            fileMode = MODE_APPEND;
        } else if ("delete".equals(mode)) {
            StringBuilder kept = new StringBuilder();
            for (String old : readFile(file).split("\n")) {
                if (!old.isEmpty() && !old.startsWith(number + ",")) kept.append(old).append("\n");
            }
            text = kept.toString();
            fileMode = MODE_PRIVATE;
        } else {
            return;
        }
        try (FileOutputStream out = openFileOutput(file, fileMode)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A short readable date and time for a row. */
    public String formatDate(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * The state or province of a 10-digit number's area code, or of an 11-digit one's after its
     * leading 1: mode 1 gives the name, mode 2 the two-letter abbreviation, empty when unknown.
     */
    public String getRegionForNumber(String number, int mode) {
        String areaCode;
        if (number != null && number.matches("\\d{10}")) areaCode = number.substring(0, 3);
        else if (number != null && number.matches("1\\d{10}")) areaCode = number.substring(1, 4);
        else return "";
        try (InputStream in = getResources().openRawResource(R.raw.areacodes); Scanner scanner = new Scanner(in, "UTF-8")) {
            while (scanner.hasNextLine()) {
                // ST,Name,code code code ...
                String[] region = scanner.nextLine().split(",");
                if ((" " + region[2] + " ").contains(" " + areaCode + " ")) return mode == 2 ? region[0] : region[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** A notification of the call that opens its lookup when tapped. */
    public void showCallNotification(String number, String type) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String shown = number.matches("1\\d{10}") ? number.substring(1) : number;
        if (shown.matches("\\d{10}")) {
            shown = shown.substring(0, 3) + "-" + shown.substring(3, 6) + "-" + shown.substring(6);
        }
        Intent lookup = new Intent(this, callData.class).putExtra("phoneNum", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(this, number.hashCode(), lookup, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = type.isEmpty() ? "Call" : Character.toUpperCase(type.charAt(0)) + type.substring(1) + " call";
        manager.notify(number.hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.faq)
                .setContentTitle(title)
                .setContentText(shown + " - tap to look up")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /** Whether the system's enabled notification listeners include this app's NotificationListener. */
    public boolean hasNotificationAccess() {
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(new ComponentName(this, NotificationListener.class).flattenToString());
    }

    public void vibrate(long millis) {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(millis);
    }

    /** One number for this run of the app. */
    public int getSessionId() {
        return sessionId;
    }

    public int dpToPixels(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** "w" gives the screen's width in pixels, anything else its height. */
    public int getScreenSize(String axis) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return "w".equals(axis) ? metrics.widthPixels : metrics.heightPixels;
    }

    /** The call database's answer for the number, for the results screen and the caller-ID card. */
    public String lookupCaller(String number) {
        return callData.downloadPage("http://lookupsrv.example/projects/calldb/search.asp?p=" + number);
    }
}
