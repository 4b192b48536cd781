package com.cyrera.jevadecentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirebaseStub;

@RunWith(RobolectricTestRunner.class)
public class ClaimPosterTest {
    private Application app;
    private FirebaseStub stub;
    private long cur;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port, and url() reads the chosen port back.
        stub = new FirebaseStub(0);
        System.setProperty("jevadec.auth", url());
        // The period is the number of 10-minute periods since the epoch. currentPeriod may first
        // sleep out the last 20 s of a period, so cur stays valid for the whole test.
        cur = TestSupport.currentPeriod();
    }

    @After public void tearDown() {
        stub.stop();
        System.clearProperty("jevadec.auth");
    }

    private String url() { return "http://127.0.0.1:" + stub.port(); }

    /**
     * db and fbKey are pasted into the JSON unescaped, so callers pass plain values; records is
     * inserted as a raw JSON array.
     */
    private String armed(String db, String fbKey, String records) {
        return "{\"db\":\"" + db + "\",\"fbKey\":\"" + fbKey + "\",\"refillTitle\":\"Refill\","
                + "\"refillBody\":\"Arm more\",\"records\":" + records + "}";
    }

    /**
     * "result" is the last outcome text, such as "posted:<p>" or "off".
     */
    private String diag() throws Exception { return new JSONObject(ClaimPoster.diagJson(app)).getString("result"); }

    private JSONArray storedRecords() throws Exception {
        File f = new File(app.getFilesDir(), ClaimPoster.FILE);
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getJSONArray("records");
    }

    @Test public void postsTheCurrentRecordOnceThenPrunesIt() throws Exception {
        // Only the record for cur is due now; the cur + 1 record must survive the prune.
        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + cur + ",\"body\":{\"claim\":\"c1\"}},{\"p\":" + (cur + 1) + ",\"body\":{}}]"));
        ClaimPoster poster = new ClaimPoster(app);
        // tick returns null when it has no refill alert to show.
        assertNull(poster.tick());
        assertEquals("posted:" + cur, diag());
        assertEquals(cur, ClaimPoster.postedPeriod(app));
        assertEquals(1, storedRecords().length());
        assertEquals(cur + 1, storedRecords().getJSONObject(0).getLong("p"));
        // Reads the stub's database directly to confirm that the posted body arrived under a
        // generated key.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/jevadec/records.json").openConnection();
        JSONObject db = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals("c1", db.getJSONObject(db.keys().next()).getString("claim"));

        poster.tick();
        // A second tick in the same period does not post again and reports "already".
        assertEquals("already:" + cur, diag());
        assertEquals(1, db.length());
    }

    @Test public void aNewPosterSignsInWithTheStoredRefreshToken() throws Exception {
        String record = "[{\"p\":" + cur + ",\"body\":{\"claim\":\"c1\"}}]";
        // Sign-in succeeds against the stub, but posting to port 1 cannot connect, which shows up
        // as status 0. The refresh token is still saved under fb_ref.
        ClaimPoster.arm(app, armed("http://127.0.0.1:1", "k", record));
        new ClaimPoster(app).tick();
        assertEquals("post-status-0:" + cur, diag());
        String refresh = ClaimPoster.prefs(app).getString("fb_ref", "");

        // A fresh poster has no cached id token, so it must sign in again; an unchanged fb_ref
        // shows it used the stored refresh token rather than a new sign-up.
        ClaimPoster.arm(app, armed(url(), "k", record));
        new ClaimPoster(app).tick();
        assertEquals("posted:" + cur, diag());
        assertEquals(refresh, ClaimPoster.prefs(app).getString("fb_ref", ""));
    }

    @Test public void rejectedTokensDropTheCacheAndFallBackToSignUp() throws Exception {
        String record = "[{\"p\":" + cur + ",\"body\":{\"claim\":\"c1\"}}]";
        ClaimPoster.arm(app, armed("http://127.0.0.1:1", "k", record));
        ClaimPoster poster = new ClaimPoster(app);
        poster.tick();
        String refresh = ClaimPoster.prefs(app).getString("fb_ref", "");

        // A restarted stub knows neither the cached id token nor the stored refresh token.
        int port = stub.port();
        stub.stop();
        stub = new FirebaseStub(port);
        ClaimPoster.arm(app, armed(url(), "k", record));
        // First tick: the cached id token is refused with 401. Second tick: the refresh token is
        // refused too, so the poster signs up anew, posts, and stores a different fb_ref.
        poster.tick();
        assertEquals("post-status-401:" + cur, diag());
        poster.tick();
        assertEquals("posted:" + cur, diag());
        assertNotEquals(refresh, ClaimPoster.prefs(app).getString("fb_ref", ""));
    }

    /**
     * Steps through the outcomes in order. Nothing armed gives "off". An empty list returns the
     * refill pair once per period. Only a past record gives "armed-expired". Only a future record
     * gives "period-not-armed" with no alert. A record without a body gives "bad-record". An empty
     * key makes sign-up fail.
     */
    @Test public void eachOutcomeWithoutAPostIsADiagnostic() throws Exception {
        ClaimPoster poster = new ClaimPoster(app);
        poster.tick();
        assertEquals("off", diag());

        ClaimPoster.arm(app, armed(url(), "k", "[]"));
        assertArrayEquals(new String[]{"Refill", "Arm more"}, poster.tick());
        assertEquals("armed-empty:" + cur, diag());
        assertNull("one refill alert per period", poster.tick());

        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + (cur - 2) + ",\"body\":{}}]"));
        // A fresh poster is used here, and it returns the refill pair again within the same
        // period.
        assertArrayEquals(new String[]{"Refill", "Arm more"}, new ClaimPoster(app).tick());
        assertEquals("armed-expired:" + (cur - 2) + "<" + cur, diag());

        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + (cur + 1) + ",\"body\":{}}]"));
        assertNull(new ClaimPoster(app).tick());
        assertEquals("period-not-armed:" + cur, diag());

        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + cur + "}]"));
        poster.tick();
        assertEquals("bad-record:" + cur, diag());

        ClaimPoster.arm(app, armed(url(), "", "[{\"p\":" + cur + ",\"body\":{}}]"));
        poster.tick();
        assertEquals("auth-failed:" + cur, diag());
    }

    /**
     * The first arm holds cur - 1, cur "old" and cur + 1 "kept"; the second holds cur "new". The
     * result keeps 2 records, cur "new" then cur + 1 "kept", and drops cur - 1 as past. That gives
     * armedCount 2 and armedUntil cur + 1.
     */
    @Test public void armMergesByPeriodNewRecordsWinAndPastOnesGo() throws Exception {
        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + (cur - 1) + ",\"body\":{}},{\"p\":" + cur
                + ",\"body\":{\"v\":\"old\"}},{\"p\":" + (cur + 1) + ",\"body\":{\"v\":\"kept\"}}]"));
        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + cur + ",\"body\":{\"v\":\"new\"}}]"));
        JSONArray records = storedRecords();
        assertEquals(2, records.length());
        assertEquals("new", records.getJSONObject(0).getJSONObject("body").getString("v"));
        assertEquals("kept", records.getJSONObject(1).getJSONObject("body").getString("v"));
        JSONObject shown = new JSONObject(ClaimPoster.diagJson(app));
        assertEquals(2, shown.getInt("armedCount"));
        assertEquals(cur + 1, shown.getLong("armedUntil"));
    }

    /**
     * The records go but the mining flag stays on, so the next tick finds nothing, reports
     * "no-armed-records" and asks for a refill.
     */
    @Test public void disarmKeepStateKeepsMiningOnSoTheNextTickAsksForARefill() throws Exception {
        ClaimPoster.arm(app, armed(url(), "k", "[{\"p\":" + (cur + 1) + ",\"body\":{}}]"));
        ClaimPoster.disarmKeepState(app);
        assertTrue(ClaimPoster.miningOn(app));
        assertArrayEquals(new String[]{"Refill", "Arm more"}, new ClaimPoster(app).tick());
        assertEquals("no-armed-records:" + cur, diag());
    }
}
