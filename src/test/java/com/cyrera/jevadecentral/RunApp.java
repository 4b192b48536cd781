/*
 * Reads the armed JSON from the file named by the "armed" system property, or types nothing when
 * the property is unset. It then walks the five steps in order, printing the state after each. All
 * service starts go to one ServiceController, as Android keeps one instance per service, and
 * startId counts up across them. The controller is dropped once the service stops itself, so a
 * later start builds a new instance. Sleeps give the service's background tick time to finish
 * before each print.
 */
package com.cyrera.jevadecentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The README's start command, not a test (its name keeps it out of the normal run). It does the
 * host's part that a phone would do: opens MainActivity, delivers the service starts the app asks
 * for, the boot broadcast, the boundary alarm and the notification's Stop action, and after each
 * step prints what a user would see. Every value printed comes from the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private Application app;
    private LinearLayout root;
    private ServiceController<MiningService> service;
    private int startId;

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        root = (LinearLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        String file = System.getProperty("armed");
        String json = file == null ? "" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        ((EditText) root.getChildAt(0)).setText(json);
        root.getChildAt(1).performClick();
        show("1. Opened MainActivity, typed " + (file == null ? "nothing" : file) + ", pressed Start");

        startAskedServices();
        // Gives the first tick time to finish before the status is printed.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        show("2. Started the services the app asked for, waited 3 s");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        startAskedServices();
        show("3. Sent BOOT_COMPLETED");

        // The alarm is null if the service never set one; sending it only records a service start,
        // which the following startAskedServices delivers.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        if (alarm != null) alarm.operation.send();
        startAskedServices();
        show("4. Fired the boundary alarm" + (alarm == null ? ": none was set" : ""));

        // The service is null here when it already stopped itself, so there is no notification to
        // press.
        Notification ongoing = service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
        // Only the first action is pressed; the Stop action is the first one.
        if (ongoing != null && ongoing.actions != null) ongoing.actions[0].actionIntent.send();
        startAskedServices();
        show("5. Pressed the notification's Stop action" + (ongoing == null ? ": no notification" : ""));

        if (service != null) service.destroy();
        activity.destroy();
    }

    /** Starts each service start the app asked for on one MiningService, as Android would. */
    private void startAskedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first start creates the service; later starts reuse that instance with the new
            // intent.
            if (service == null) service = Robolectric.buildService(MiningService.class, intent).create();
            else service.withIntent(intent);
            service.startCommand(0, ++startId);
            // After stopSelf the instance is destroyed and forgotten, so the next start gets a new
            // one.
            if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        }
        // Lets the background work triggered by these starts run and delivers main-looper
        // callbacks before anything is printed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Prints the status line, then each notification as title, text and bracketed action labels,
     * then the running flag and the next alarm time as an instant.
     */
    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("   status: " + ((TextView) root.getChildAt(2)).getText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append(']');
            System.out.println("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        System.out.println("   MiningService.running: " + MiningService.running);
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        System.out.println("   next alarm: " + (next == null ? "none" : Instant.ofEpochMilli(next.getTriggerAtMs())));
    }
}
