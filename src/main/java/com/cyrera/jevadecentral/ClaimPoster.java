/*
 * Stores a set of pre-built claim records and posts at most one of them per ten-minute period to a
 * database endpoint. arm() writes the records file and account settings, and tick() is called
 * repeatedly on an instance. Each tick finds the record whose period "p" equals the current
 * period, signs in anonymously through the Google token services, and POSTs that record's body.
 * After an HTTP 200 the period is marked posted and the record is pruned. Shared state lives in
 * one SharedPreferences file plus the records file in the app's files directory, and every outcome
 * is written through diag().
 */
package com.cyrera.jevadecentral;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimPoster {
    /**
     * PREFS is shared by the static helpers and the instance; FILE is the armed-records JSON kept
     * in getFilesDir().
     */
    static final String PREFS = "jevadec_native";
    static final String FILE = "native_claims.json";

    private final Context ctx;
    /**
     * The ID token is cached only in memory, so each new instance signs in again; the refresh
     * token is persisted under "fb_ref".
     */
    private String idToken = null;
    private long idTokenExpMs = 0;

    /**
     * Keeps the application context so a long-lived poster does not hold a short-lived component's
     * context.
     */
    public ClaimPoster(Context c){ ctx = c.getApplicationContext(); }

    // ---------- shared state ----------
    static SharedPreferences prefs(Context c){
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records the last observed tick outcome.
     *  Wrapped: diagnostics must NEVER throw. */
    public static void diag(Context c, String s){
        try { prefs(c).edit().putLong("diag_at", System.currentTimeMillis()).putString("diag_result", s).apply(); }
        catch (Throwable ignore) {}
    }
    /**
     * Snapshot for display; armedUntil -1 means nothing has been armed, and any failure yields
     * "{}".
     */
    public static String diagJson(Context c){
        try {
            SharedPreferences p = prefs(c);
            JSONObject o = new JSONObject();
            o.put("at", p.getLong("diag_at", 0));
            o.put("result", p.getString("diag_result", ""));
            o.put("armedUntil", p.getLong("armed_until", -1));
            o.put("armedCount", p.getInt("armed_count", 0));
            o.put("posted", postedPeriod(c));
            o.put("serviceAt", p.getLong("service_at", 0));
            return o.toString();
        } catch (Throwable e) { return "{}"; }
    }

    /** Store the armed claim records. Enables mining. */
    public static boolean arm(Context c, String json){
        try {
            // Malformed JSON throws here and is caught below, returning false with nothing
            // written.
            JSONObject payload = new JSONObject(json);
            // Merge with the records already on disk, one record per period.
            try {
                File existing = new File(c.getFilesDir(), FILE);
                if (existing.exists()) {
                    FileInputStream fis = new FileInputStream(existing);
                    BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                    StringBuilder s = new StringBuilder(); String line;
                    while ((line = r.readLine()) != null) s.append(line); r.close();
                    JSONObject old = new JSONObject(s.toString());
                    JSONArray merged = new JSONArray();
                    // De-dup by period: new records win over stored ones for the same period.
                    HashSet<Long> seenP = new HashSet<Long>();
                    JSONArray na = payload.optJSONArray("records");
                    if (na != null) for (int i=0;i<na.length();i++) { JSONObject rc = na.optJSONObject(i); if (rc != null && seenP.add(rc.optLong("p", -1L))) merged.put(rc); }
                    JSONArray oa = old.optJSONArray("records");
                    // Period index is wall-clock ms divided by 600,000; e.g. 1,800,000 ms gives
                    // period 3.
                    long nowPer = System.currentTimeMillis() / PERIOD_MS;
                    // Keep stored records only for the current or later periods, so past
                    // records are dropped instead of being carried over forever.
                    if (oa != null) for (int i=0;i<oa.length();i++) { JSONObject rc = oa.optJSONObject(i); if (rc != null && rc.optLong("p", -1L) >= nowPer && seenP.add(rc.optLong("p", -1L))) merged.put(rc); }
                    payload.put("records", merged);
                }
            } catch (Throwable ignore) {}
            File f = new File(c.getFilesDir(), FILE);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(payload.toString().getBytes("UTF-8"));
            fos.close();
            // Record how many records are armed and the last armed period.
            JSONArray reco = payload.optJSONArray("records");
            int n = 0; long maxP = -1;
            // n counts every array entry, while maxP is the highest "p" among object entries; with
            // no records it stays -1.
            if (reco != null) { n = reco.length(); for (int i=0;i<reco.length();i++){ JSONObject rc = reco.optJSONObject(i); if (rc != null) { if (rc.optLong("p",-1) > maxP) maxP = rc.optLong("p",-1); } } }
            prefs(c).edit().putLong("armed_until", maxP).putInt("armed_count", n).apply();
            diag(c, "armed:" + n + ":until:" + maxP);
            // Persist the account credentials too, so the service can post on its own.
            prefs(c).edit()
                .putString("mining_on", "on")
                .putString("address", payload.optString("address", ""))
                .putString("fb_key", payload.optString("fbKey", ""))
                .putString("db", payload.optString("db", ""))
                .putString("refill_title", payload.optString("refillTitle", "JEVA"))
                .putString("refill_body", payload.optString("refillBody", ""))
                .apply();
            return true;
        } catch (Throwable e) { return false; }
    }

    public static void disarm(Context c){
        // With mining_on "off", tick() returns at its first check.
        try { new File(c.getFilesDir(), FILE).delete(); } catch (Throwable ignore) {}
        prefs(c).edit().putString("mining_on", "off").apply();
    }

    /** Drop ONLY the armed records file, keep mining_on/address/fb_key/db. */
    public static void disarmKeepState(Context c){
        // Mining stays on, so the next tick finds no file and returns a refill notification.
        try { new File(c.getFilesDir(), FILE).delete(); } catch (Throwable ignore) {}
    }

    public static boolean miningOn(Context c){
        // Only the exact string "on" counts; a missing value reads as "".
        return "on".equals(prefs(c).getString("mining_on", ""));
    }

    public static long postedPeriod(Context c){ return prefs(c).getLong("posted_period", -1); }
    public static void markPosted(Context c, long p){
        // posted_period only moves forward, so an older period never overwrites a newer one.
        if (p > postedPeriod(c)) prefs(c).edit().putLong("posted_period", p).apply();
    }

    // ---------- claim loop ----------
    private JSONObject loadArmed(){
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists()) return null;
            FileInputStream fis = new FileInputStream(f);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            StringBuilder s = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) s.append(line);
            r.close();
            return new JSONObject(s.toString());
        } catch (Throwable e) { return null; }
    }

    private static final long PERIOD_MS = 10*60*1000L;
    /**
     * Per instance, so a fresh ClaimPoster may notify again in the same period.
     */
    private long lastRefillNotifyPeriod = -1;

    /** Posts this period's pre-armed claim if due.
     *  Returns {title, body} for a user refill notification iff mining is on but the
     *  armed window is missing, empty or expired — else null. */
    public String[] tick(){
        try {
        if (!miningOn(ctx)) { diag(ctx, "off"); return null; }
        long now = System.currentTimeMillis();
        long curPeriod = now / PERIOD_MS;
        // posted_period is checked first, so once period 3 is marked, every later tick in period 3
        // stops here.
        if (postedPeriod(ctx) >= curPeriod) { diag(ctx, "already:" + curPeriod); return null; } // already claimed this period

        JSONObject armed = loadArmed();
        if (armed == null) { diag(ctx, "no-armed-records:" + curPeriod); return refill(curPeriod); }
        JSONArray records = armed.optJSONArray("records");
        if (records == null || records.length() == 0) { diag(ctx, "armed-empty:" + curPeriod); return refill(curPeriod); }

        // Find the armed record for the CURRENT period. If every armed period is already
        // past, the window has expired and a refill notification is returned instead.
        JSONObject rec = null;
        long maxArmedPeriod = -1;
        // Records without "p" read as -1; if two records share the current period, the later one
        // is used.
        for (int i = 0; i < records.length(); i++) {
            JSONObject c = records.optJSONObject(i); if (c == null) continue;
            long p = c.optLong("p", -1);
            if (p > maxArmedPeriod) maxArmedPeriod = p;
            if (p == curPeriod) rec = c;
        }
        if (rec == null) {
            // E.g. records for periods 4 and 5 at period 7 give a refill; records for periods 6
            // and 9 at period 7 just wait, without notifying.
            if (maxArmedPeriod < curPeriod) { diag(ctx, "armed-expired:" + maxArmedPeriod + "<" + curPeriod); return refill(curPeriod); } // expired → refill notif
            diag(ctx, "period-not-armed:" + curPeriod); return null; // current period not (yet) armed
        }
        // Double-post guard: yield the first 45s of the period when this arm was made in the
        // current period and jsFirst is set (default true); a later tick claims natively.
        long until45 = curPeriod*PERIOD_MS + 45_000L;
        // Returns without diag, so the stored diagnostic still shows the previous tick's result.
        if (now < until45 && armed.optBoolean("jsFirst", true) && curPeriod == armed.optLong("armedAtPeriod", -1)) { return null; }

        JSONObject body = rec.optJSONObject("body");
        if (body == null) { diag(ctx, "bad-record:" + curPeriod); return null; }

        // Auth + post. Remove the record only after a confirmed HTTP 200; any failure leaves
        // it armed so a later tick during the 10-min window can still settle the period.
        if (!auth()) { diag(ctx, "auth-failed:" + curPeriod); return null; } // retry next tick

        // The database base URL comes from the armed file, not from the "db" preference.
        int code = post(armed.optString("db", ""), body);
        // markPosted runs before prune, so even if rewriting the file fails, the posted_period
        // check prevents a second post.
        if (code == 200) { markPosted(ctx, curPeriod); prune(armed, curPeriod); diag(ctx, "posted:" + curPeriod); }
        else { diag(ctx, "post-status-" + code + ":" + curPeriod); if (code == 401){ idToken = null; idTokenExpMs = 0; } }
        return null;
        } catch (Throwable e) { // never let one bad tick kill the loop
            // Any exception is recorded as a diagnostic instead of propagating to the caller's
            // loop.
            diag(ctx, "tick-error:" + e); return null;
        }
    }

    /** One notification per period (no spam) while the window needs a refill. */
    private String[] refill(long curPeriod){
        if (lastRefillNotifyPeriod == curPeriod) return null;
        lastRefillNotifyPeriod = curPeriod;
        SharedPreferences p = prefs(ctx);
        // Title and body were saved by arm(), with "JEVA" and "" as defaults.
        return new String[]{ p.getString("refill_title", "JEVA"), p.getString("refill_body", "") };
    }

    /** Drop records for periods already posted, so the file shrinks. */
    private void prune(JSONObject armed, long postedP){
        try {
            JSONArray records = armed.optJSONArray("records");
            JSONArray kept = new JSONArray();
            // Keeps only periods strictly after the posted one; records lacking "p" (read as -1)
            // are dropped.
            for (int i=0;i<records.length();i++){ JSONObject rc = records.optJSONObject(i); if (rc!=null && rc.optLong("p",-1) > postedP) kept.put(rc); }
            armed.put("records", kept);
            // Write errors are ignored; a leftover record for the posted period is still blocked
            // by posted_period.
            FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), FILE));
            fos.write(armed.toString().getBytes("UTF-8")); fos.close();
        } catch (Throwable ignore) {}
    }

    // ---------- firebase auth (anonymous) ----------
    private boolean auth(){
        long now = System.currentTimeMillis();
        // A cached token is reused until its adjusted expiry.
        if (idToken != null && now < idTokenExpMs) return true;
        String key = prefs(ctx).getString("fb_key", "");
        // When set, the jevadec.auth system property replaces both sign-in hosts' base URL.
        String host = System.getProperty("jevadec.auth");
        // Without an API key, no request is made and tick records auth-failed.
        if (key.length() == 0) return false;
        try {
            String ref = prefs(ctx).getString("fb_ref", "");
            if (ref.length() > 0) {
                JSONObject b = new JSONObject(); b.put("grant_type", "refresh_token"); b.put("refresh_token", ref);
                // Exchanges the stored refresh token for a new ID token.
                JSONObject r = httpJson((host != null ? host : "https://securetoken.googleapis.com") + "/v1/token?key=" + key, b);
                if (r != null && r.has("id_token")) {
                    // The token is treated as expiring 300 s early; the default expires_in of 3600
                    // caches it for 3,300,000 ms.
                    idToken = r.getString("id_token"); idTokenExpMs = now + (r.optLong("expires_in",3600)-300)*1000;
                    // Stores the returned refresh token in place of the old one.
                    if (r.has("refresh_token")) prefs(ctx).edit().putString("fb_ref", r.getString("refresh_token")).apply();
                    return true;
                }
                // Only a rejected refresh token falls back to a fresh sign-up.
                if (r == null || !r.has("error")) return false;
                prefs(ctx).edit().remove("fb_ref").apply();
            }
            JSONObject b = new JSONObject(); b.put("returnSecureToken", true);
            // Creates a fresh anonymous account when no usable refresh token exists.
            JSONObject r = httpJson((host != null ? host : "https://identitytoolkit.googleapis.com") + "/v1/accounts:signUp?key=" + key, b);
            if (r != null && r.has("idToken")) {
                idToken = r.getString("idToken"); idTokenExpMs = now + (r.optLong("expiresIn",3600)-300)*1000;
                if (r.has("refreshToken")) prefs(ctx).edit().putString("fb_ref", r.getString("refreshToken")).apply();
                return true;
            }
            return false;
        } catch (Throwable e) { return false; }
    }

    private int post(String db, JSONObject body){
        HttpURLConnection c = null;
        try {
            // idToken is non-null here because tick() only calls post() after auth() succeeded; it
            // is URL-encoded for the query string.
            String urlStr = db + "/jevadec/records.json?auth=" + URLEncoder.encode(idToken,"UTF-8");
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8")); os.close();
            int code = c.getResponseCode();
            // Reads the body out before disconnecting; the response content itself is not used.
            drain(c, code);
            // Returns the HTTP status, or 0 if anything threw.
            return code;
        } catch (Throwable e) { return 0; }
        // Releases the connection on every path, a timeout or failed write included.
        finally { if (c != null) c.disconnect(); }
    }

    private JSONObject httpJson(String urlStr, JSONObject body){
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8")); os.close();
            int code = c.getResponseCode();
            // Error statuses are read from the error stream, so a JSON error body still parses;
            // auth() relies on its "error" key.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) return null;
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder s = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) s.append(line);
            r.close();
            // A non-JSON body throws and the method returns null.
            return new JSONObject(s.toString());
        } catch (Throwable e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** Read and discard the response body. */
    private void drain(HttpURLConnection c, int code){
        try { InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
              // Reads in 4096-byte chunks until read() returns 0 or -1.
              if (is != null) { byte[] b = new byte[4096]; while (is.read(b) > 0) {} is.close(); } } catch (Throwable ignore) {}
    }
}
