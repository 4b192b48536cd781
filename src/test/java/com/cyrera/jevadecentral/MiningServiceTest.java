/*
 * Exercises MiningService through Robolectric's ServiceController. start() runs onCreate and one
 * start command and keeps the controller so tearDown can destroy it. The service and the tests
 * share state through ClaimPoster's files and prefs, which the service's background tick updates
 * and the tests poll with await. MiningService.running and stopCallback are static, so tearDown
 * clears the callback to keep it from reaching the next test.
 */
package com.cyrera.jevadecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MiningServiceTest {
    private Application app;
    private ServiceController<MiningService> controller;
    private long cur;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cur = TestSupport.currentPeriod();
    }

    @After public void tearDown() {
        if (controller != null) controller.destroy();
        MiningService.stopCallback = null;
    }

    private MiningService start(Intent intent) {
        // Uses start id 1; later calls to startCommand(0, 2) deliver a second start to the same
        // instance.
        controller = Robolectric.buildService(MiningService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * The title, body and stop extras become the notification's title, its text and its first
     * action's label.
     */
    private Intent startIntent() {
        return new Intent(app, MiningService.class).setAction(MiningService.ACTION_START)
                .putExtra("title", "Mining").putExtra("body", "Claims go out").putExtra("stop", "Halt");
    }

    /**
     * Arms with records only, with no db or fbKey.
     */
    private void arm(String records) {
        ClaimPoster.arm(app, "{\"records\":" + records + "}");
    }

    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    private NotificationManager notifications() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    @Test public void startRunsInTheForegroundTicksAndSetsTheBoundaryAlarm() throws Exception {
        // Only a future record is armed, so the tick ends with "period-not-armed".
        arm("[{\"p\":" + (cur + 1) + ",\"body\":{}}]");
        MiningService service = start(startIntent());
        assertTrue(MiningService.running);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Mining", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Claims go out", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Halt", n.actions[0].title.toString());
        assertEquals(MiningService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        TestSupport.await(() -> ClaimPoster.diagJson(app).contains("period-not-armed:" + cur));
        // The alarm is set 3 s after the next period starts. For example, with cur = 100 it is 101
        // × 600,000 + 3,000 = 60,603,000 ms.
        assertEquals((cur + 1) * TestSupport.PERIOD_MS + 3000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void theBoundaryAlarmStartsATickAtOnce() throws Exception {
        arm("[]");
        start(startIntent());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Sending the alarm's pending intent only records a service start; the test delivers it
        // itself as start id 2.
        alarm.operation.send();
        Intent tick = shadowOf(app).getNextStartedService();
        assertEquals(MiningService.ACTION_TICK, tick.getAction());
        // Overwrites the outcome with a marker, so the await below can pass only after the tick
        // that the alarm caused.
        ClaimPoster.diag(app, "before-alarm");
        controller.withIntent(tick).startCommand(0, 2);
        TestSupport.await(() -> ClaimPoster.diagJson(app).contains("armed-empty:" + cur));
    }

    @Test public void theStopActionDisarmsAndEndsTheService() throws Exception {
        arm("[{\"p\":" + (cur + 1) + ",\"body\":{}}]");
        AtomicBoolean stopped = new AtomicBoolean();
        MiningService.stopCallback = () -> stopped.set(true);
        MiningService service = start(startIntent());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Delivers the intent saved in the notification's Stop action.
        controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Stop deletes the records file, turns mining off, runs stopCallback, clears running,
        // cancels the alarm, leaves the foreground and stops the service.
        assertFalse(new File(app.getFilesDir(), ClaimPoster.FILE).exists());
        assertFalse(ClaimPoster.miningOn(app));
        assertTrue(stopped.get());
        assertFalse(MiningService.running);
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void aBoundaryAlarmAfterStopEndsTheServiceWithoutANewAlarm() {
        arm("[]");
        ClaimPoster.disarm(app);
        // A tick arriving after disarm ends the service at once, without setting a new alarm.
        MiningService service = start(new Intent(app, MiningService.class).setAction(MiningService.ACTION_TICK));
        assertFalse(MiningService.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void theRefillAlertShowsOncePerPeriod() throws Exception {
        // Only this test sets a refill body, so a tick left running by another test posts no alert.
        ClaimPoster.arm(app, "{\"refillTitle\":\"Refill\",\"refillBody\":\"Arm more\",\"records\":[]}");
        start(startIntent());
        // The refill alert is posted under notification id 4713. The tick runs in the background,
        // so the test waits for it.
        TestSupport.await(() -> shadowOf(notifications()).getNotification(4713) != null);
        Notification alert = shadowOf(notifications()).getNotification(4713);
        assertEquals("Refill", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arm more", alert.extras.getString(Notification.EXTRA_TEXT));
        // The alert is not ongoing, so the user can dismiss it.
        assertEquals(0, alert.flags & Notification.FLAG_ONGOING_EVENT);

        // diag_at is saved and the test sleeps 5 ms, so the second tick's timestamp is later. The
        // await then proves the second tick ran within the same period.
        long at = ClaimPoster.prefs(app).getLong("diag_at", 0);
        Thread.sleep(5);
        controller.startCommand(0, 2);
        TestSupport.await(() -> ClaimPoster.prefs(app).getLong("diag_at", 0) > at
                && ClaimPoster.diagJson(app).contains("armed-empty"));
        Thread.sleep(200);
        // The very same Notification object is still stored, so the second tick posted no new
        // alert.
        assertSame(alert, shadowOf(notifications()).getNotification(4713));
    }

    @Test public void aRestartWithoutIntentGoesOnOnlyWhileMiningIsOn() {
        // A null intent is what the system delivers when it restarts a sticky service. With mining
        // off, the service returns START_NOT_STICKY and stops itself.
        controller = Robolectric.buildService(MiningService.class).create();
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        arm("[]");
        // onDestroy is called directly while mining stays on. The new instance, started with a
        // null intent, goes on sticky and shows the title and stop label from the earlier start
        // intent.
        start(startIntent()).onDestroy();
        controller = Robolectric.buildService(MiningService.class).create();
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Mining", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Halt", n.actions[0].title.toString());
    }
}
