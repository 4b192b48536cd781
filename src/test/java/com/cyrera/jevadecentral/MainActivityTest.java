/*
 * Drives MainActivity under Robolectric. It reaches the layout's children by index: 0 is the JSON
 * field, 1 is the Start button, 2 is the status line. press types JSON and clicks Start. The tests
 * then check ClaimPoster's armed state, the records file, and the service start the shadow
 * application recorded. The last test runs the recorded start on a real MiningService and waits
 * for its background tick to reach the status text.
 */
package com.cyrera.jevadecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> activity;
    private LinearLayout root;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The first child of android.R.id.content is the view passed to setContentView.
        root = (LinearLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @After public void tearDown() {
        // Destroying the activity clears MiningService's static callbacks before the next test.
        activity.destroy();
    }

    private String status() { return ((TextView) root.getChildAt(2)).getText().toString(); }

    private void press(String json) {
        ((EditText) root.getChildAt(0)).setText(json);
        root.getChildAt(1).performClick();
    }

    @Test public void startArmsAndStartsTheServiceWithTheAppsName() {
        // onCreate already refreshed the status, so it matches diagJson before anything is
        // pressed.
        assertEquals(ClaimPoster.diagJson(app), status());
        // JSON holding only a records list is enough to arm and write the file.
        press("{\"records\":[{\"p\":1,\"body\":{}}]}");
        assertTrue(ClaimPoster.miningOn(app));
        assertTrue(new File(app.getFilesDir(), ClaimPoster.FILE).exists());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(MiningService.ACTION_START, svc.getAction());
        // The title extra comes from the app_name string, which this test expects to be "JEVA".
        assertEquals("JEVA", svc.getStringExtra("title"));
        assertEquals(ClaimPoster.diagJson(app), status());
    }

    @Test public void malformedJsonArmsAndStartsNothing() {
        // The JSON is cut off, so ClaimPoster.arm refuses it.
        press("{\"records\":[");
        assertEquals(app.getString(R.string.not_armed), status());
        assertFalse(ClaimPoster.miningOn(app));
        assertFalse(new File(app.getFilesDir(), ClaimPoster.FILE).exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void aServiceTickRefreshesTheStatus() throws Exception {
        long cur = TestSupport.currentPeriod();
        press("{\"records\":[]}");
        // Runs the very intent the activity asked to start, as create followed by one start
        // command.
        ServiceController<MiningService> service = Robolectric.buildService(MiningService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            // Waits for the service's tick to record this period's outcome. The sleep and the
            // looper idle then let the tick callback and any queued main-thread work finish before
            // the status is read.
            TestSupport.await(() -> ClaimPoster.diagJson(app).contains("armed-empty:" + cur));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(status(), status().contains("armed-empty:" + cur));
        } finally {
            // Destroyed in finally, so the service's work ends even when the assertion fails.
            service.destroy();
        }
    }
}
