/*
 * Test helpers that drive the app under Robolectric the way a user and the device would. launch
 * builds the launcher's Pools activity. openPool adds a pool, cycles Pools through stop and
 * restart so that it can show the new pool, taps the first row and follows the activity that tap
 * started. The app fetches over real sockets on background threads. For that reason, idleUntil
 * alternates idling the main looper with short sleeps, so that results posted back to the main
 * thread get delivered.
 */
package com.calnerio.coinpoolmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The device's part under Robolectric: it launches the app, idles its looper, taps and picks menu items. */
class Device {

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    static ActivityController<Pools> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity is not Pools, instead of testing the
        // wrong screen.
        assertEquals(Pools.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Pools.class, intent).setup();
    }

    /** Idles the main looper while the app's background work goes on, until done or ten seconds have passed. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. Idling before each sleep runs whatever the
        // background work has posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so one met during the last round still counts.
        return done.getAsBoolean();
    }

    static void waitForText(TextView view, String part) throws InterruptedException {
        assertTrue("never showed " + part + ": " + view.getText(), idleUntil(() -> text(view).contains(part)));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Builds the options menu as the window does and picks the item. */
    static void pickMenuItem(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Filling the menu through onCreatePanelMenu runs the activity's own menu inflation, so
        // findItem finds the real item ids.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    static void tapRow(ListView list, int position) {
        // Idling first lets the list lay out its rows; before that, getChildAt could return null.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The activity that the given one started last, checked to be of the given class, brought up. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Launches the app with one pool saved, taps it and brings up the screen it opens. */
    static <T extends Activity> T openPool(String name, String url, Class<T> type) {
        ActivityController<Pools> pools = launch();
        PoolManager.AddPool(name, url);
        // The stop and restart cycle makes Pools run its start-up again, so it can show the pool
        // added after launch.
        pools.pause().stop().restart().start().resume();
        tapRow(pools.get().getListView(), 0);
        return follow(pools.get(), type).get();
    }
}
