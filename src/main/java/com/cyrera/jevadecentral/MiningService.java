/*
 * Keeps an auto-claim loop alive as a foreground service. Each start command sets or restores the
 * notification text and posts the ongoing notification; while mining is on it takes a partial
 * wake lock and runs ClaimPoster.tick on a single background thread every 15 seconds, plus once
 * right away. Each tick re-arms one alarm just past the next 10-minute boundary, and that alarm
 * restarts this service with ACTION_TICK, so the normal start path forces a fresh tick. Static
 * fields let other code observe ticks and stops, and the Stop action disarms ClaimPoster and ends
 * the service.
 */
package com.cyrera.jevadecentral;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Jeva Mining foreground service — runs the auto-claim loop through ClaimPoster on a
 *  background executor, holds a partial wake lock and re-arms an alarm at each
 *  10-minute boundary. */
public class MiningService extends Service {

    /**
     * onStartCommand has no branch for ACTION_TICK or ACTION_START, so both take the normal start
     * path, whose immediate execute call produces the tick.
     */
    public static final String ACTION_TICK = "com.cyrera.jevadecentral.MINING_TICK";
    public static final String ACTION_START = "com.cyrera.jevadecentral.MINING_START";
    public static final String ACTION_STOP = "com.cyrera.jevadecentral.MINING_STOP";

    private static final String CHANNEL = "jeva_mining";
    /**
     * Separate ids keep the refill alert from replacing the ongoing foreground notification.
     */
    private static final int NOTIF_ID = 4712;
    private static final int REFILL_NOTIF_ID = 4713;
    /**
     * Used with scheduleWithFixedDelay, so the 15 seconds count from the end of one tick, and a
     * slow tick pushes the next one back.
     */
    private static final long TICK_MS = 15000L;
    private static final long PERIOD_MS = 10 * 60 * 1000L;

    /** Posted to the main thread after every tick. */
    public static volatile Runnable tickCallback = null;
    /** Runs when the service is stopped via the notification Stop action. */
    public static volatile Runnable stopCallback = null;
    /**
     * Set true only after startForeground, and false on Stop and in onDestroy; volatile so other
     * threads see changes without locking.
     */
    public static volatile boolean running = false;

    /**
     * Main-looper handler so tickCallback runs on the UI thread even though nativeTick runs on the
     * executor thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService exec = null;
    private ClaimPoster poster = null;
    private PowerManager.WakeLock wakeLock = null;
    private String title = "JEVA";
    private String body = "";
    private String stopLabel = "Stop";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop control tapped on the native mining notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The alarm is cancelled as well, so the boundary alarm cannot start the service again
            // after Stop.
            ClaimPoster.disarm(this);
            Runnable cb = stopCallback;
            if (cb != null) { try { cb.run(); } catch (Throwable ignored) {} }
            running = false;
            cancelAlarm();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // System restart without intent: only continue if mining is still switched on.
        if (intent == null && !ClaimPoster.miningOn(this)) { stopSelf(); return START_NOT_STICKY; }

        SharedPreferences sp = ClaimPoster.prefs(this);
        // Title and stop label change only when non-empty, but body accepts an empty string; an
        // intent with title "" keeps the previous title. The values are persisted so that a
        // null-intent restart can restore the same text.
        if (intent != null) {
            String t = intent.getStringExtra("title");
            String b = intent.getStringExtra("body");
            String s = intent.getStringExtra("stop");
            if (t != null && t.length() > 0) title = t;
            if (b != null) body = b;
            if (s != null && s.length() > 0) stopLabel = s;
            sp.edit().putString("notif_title", title).putString("notif_body", body)
                    .putString("notif_stop", stopLabel).apply();
        } else {
            title = sp.getString("notif_title", title);
            body = sp.getString("notif_body", body);
            stopLabel = sp.getString("notif_stop", stopLabel);
        }

        ensureChannel();
        Notification n = buildNotification(title, body, true);
        // From API 34 the three-argument startForeground form with a type value is used.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // A boundary alarm that fires after Stop finds mining off: startForeground has answered the
        // foreground start, so end here without a wake lock or a new alarm.
        if (!ClaimPoster.miningOn(this)) { stopForeground(true); stopSelf(); return START_NOT_STICKY; }
        running = true;

        // Timestamp the latest foreground start.
        ClaimPoster.prefs(this).edit().putLong("service_at", System.currentTimeMillis()).apply();
        // Tags the log with "restart" for a null intent, otherwise the action, e.g. the
        // ACTION_TICK string when woken by the alarm.
        ClaimPoster.diag(this, "service-start:" + (intent == null ? "restart" : intent.getAction()));

        acquireWakeLock();
        // One ClaimPoster per service instance, kept across all later start commands.
        if (poster == null) poster = new ClaimPoster(this);

        // Created only when absent or shut down, so repeated start commands from alarm wakes don't
        // stack extra schedules; onDestroy nulls it.
        if (exec == null || exec.isShutdown()) {
            exec = Executors.newSingleThreadScheduledExecutor();
            exec.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() { nativeTick(); }
            }, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
        scheduleBoundaryAlarm();
        // Extra immediate tick on every start command, so an alarm wake ticks at once instead of
        // waiting up to 15 seconds; on the single thread it queues behind any running tick.
        if (exec != null && !exec.isShutdown()) {
            try { exec.execute(new Runnable() { @Override public void run() { nativeTick(); } }); } catch (Throwable ignored) {}
        }
        return START_STICKY;
    }

    private void nativeTick() {
        try {
            // Skipped ticks leave the schedule running, so mining resumes on the next tick once
            // switched back on.
            if (!ClaimPoster.miningOn(this)) return;
            String[] due = poster.tick();
            // due[0] is the alert title and due[1] its body, and an alert is posted only when the
            // body is non-empty.
            if (due != null && due[1] != null && due[1].length() > 0) {
                notifyRefill(due[0], due[1]);
            }
            scheduleBoundaryAlarm();
            Runnable cb = tickCallback;
            if (cb != null) { handler.post(new Runnable() { @Override public void run() { try { cb.run(); } catch (Throwable ignored) {} } }); }
        } catch (Throwable t) {
            ClaimPoster.diag(this, "tick-error:" + t);
        }
    }

    /** Arms a tick alarm 3 seconds after the next 10-minute boundary. */
    private void scheduleBoundaryAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am == null) return;
            // Integer division floors to the current period. With now = 1,000,000,000 ms,
            // 1,000,000,000 / 600,000 = 1666, then (1666 + 1) * 600,000 + 3,000 gives
            // 1,000,203,000. Exactly on a boundary it still moves to the next one.
            long at = (System.currentTimeMillis() / PERIOD_MS + 1L) * PERIOD_MS + 3000L;
            Intent tick = new Intent(this, MiningService.class);
            tick.setAction(ACTION_TICK);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Same class, action, request code 3 and FLAG_UPDATE_CURRENT each call, so the new
            // alarm replaces the previous one instead of adding another; cancelAlarm builds an
            // identical PendingIntent to match it.
            PendingIntent pi = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(this, 3, tick, piFlags)
                    : PendingIntent.getService(this, 3, tick, piFlags);
            // Without exact-alarm permission on API 31+, an inexact while-idle alarm is used, so
            // the wake may land later than the boundary.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable ignored) {}
    }

    private void cancelAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am == null) return;
            Intent tick = new Intent(this, MiningService.class);
            tick.setAction(ACTION_TICK);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            am.cancel(Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(this, 3, tick, piFlags)
                    : PendingIntent.getService(this, 3, tick, piFlags));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        running = false;
        // shutdownNow interrupts a running tick and drops queued ones.
        if (exec != null) { exec.shutdownNow(); exec = null; }
        releaseWakeLock();
        super.onDestroy();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created only on first use; later calls find the existing low-importance channel and
            // do nothing.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel c = new NotificationChannel(CHANNEL, "Jeva", NotificationManager.IMPORTANCE_LOW);
                c.setShowBadge(false);
                nm.createNotificationChannel(c);
            }
        }
    }

    /**
     * ongoing true builds the foreground notification with a Stop action and no auto-cancel; false
     * builds a dismissible alert. Request codes 1 and 2 keep the tap and Stop PendingIntents
     * distinct, and stopLabel is read at build time.
     */
    private Notification buildNotification(String ttl, String bod, boolean ongoing) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        int imm = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, 1, open, imm);
        b.setContentTitle(ttl).setContentText(bod)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(tap)
                .setOngoing(ongoing).setOnlyAlertOnce(true).setAutoCancel(!ongoing);
        if (ongoing) {
            Intent stop = new Intent(this, MiningService.class);
            stop.setAction(ACTION_STOP);
            // Delivered to the ACTION_STOP branch of onStartCommand.
            PendingIntent sp = PendingIntent.getService(this, 2, stop, imm);
            b.addAction(0, stopLabel, sp);
        }
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private void notifyRefill(String ttl, String bod) {
        try {
            ensureChannel();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // A fixed id means each new refill alert replaces the last one.
            nm.notify(REFILL_NOTIF_ID, buildNotification(ttl, bod, false));
        } catch (Throwable ignored) {}
    }

    /** Keep the device CPU awake so the cycle runs while the screen is off. */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jevadecentral:mining");
                    // Not reference-counted, and the isHeld check stops repeated acquires; the
                    // lock has no timeout and is held until releaseWakeLock in onDestroy.
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } catch (Throwable ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {}
    }
}
