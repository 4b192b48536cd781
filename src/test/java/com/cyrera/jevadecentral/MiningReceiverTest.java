/*
 * Sends BOOT_COMPLETED twice. With nothing armed, no service start is recorded; after arming, the
 * receiver asks to start MiningService with ACTION_TICK. Idling the main looper delivers each
 * broadcast before the recorded starts are read.
 */
package com.cyrera.jevadecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiningReceiverTest {
    @Test public void bootStartsATickOnlyWhileMiningIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Even an empty records list turns mining on.
        ClaimPoster.arm(app, "{\"records\":[]}");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MiningService.ACTION_TICK, shadowOf(app).getNextStartedService().getAction());
    }
}
