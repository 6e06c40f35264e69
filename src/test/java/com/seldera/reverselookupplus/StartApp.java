package com.seldera.reverselookupplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import calldb.CallDbServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as the README's start command does: the call database stand-in on
 * 127.0.0.1 with the JVM's HTTP proxy pointed at it, then the manifest's launcher activity under
 * Robolectric. Prints the texts on its screen
 * and in its drawer, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below.
        CallDbServer server = new CallDbServer(new File("stubs/calldb/records.csv"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Null if the manifest declares no launcher activity, which would then fail at
        // getComponent().
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Gives work on other threads a second to finish; idle() then runs what that work posted
        // to the main looper. Results that arrive later are missed.
        Thread.sleep(1000);
        shadowOf(activity.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        // Uses the laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        DrawerLayout drawer = findDrawer(screen);
        if (drawer != null) {
            // false skips the slide animation, so the drawer is fully open once the looper is
            // idled.
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(activity.getMainLooper()).idle();
            System.out.println("Drawer:");
            // Assumes the usual DrawerLayout order: main content first, drawer panel second.
            printTexts(drawer.getChildAt(1));
        }
        // Reached only if no step above throws.
        server.stop();
    }

    /**
     * Searches depth-first in child order and returns the first DrawerLayout, or null. For a view
     * that is not a group, the loop condition is false at once.
     */
    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) return (DrawerLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DrawerLayout drawer = findDrawer(((ViewGroup) view).getChildAt(i));
            if (drawer != null) return drawer;
        }
        return null;
    }

    private static void printTexts(View view) {
        for (String text : TestSupport.texts(view)) {
            if (!text.isEmpty()) System.out.println("  " + text);
        }
    }
}
