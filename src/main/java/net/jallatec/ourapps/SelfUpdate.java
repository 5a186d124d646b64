/*
 * Decides at app start whether a remote policy forces an update, and otherwise checks a catalog of
 * apps for a newer build of this package and offers it in a dialog. The policy is cached in
 * private shared preferences, so a forced block still applies without a network connection.
 * Network reads run on background threads and post their results to a main-thread handler, which
 * drops them if the activity is finishing. Builds that declare the install-packages permission
 * download and install through InstallActivity; other builds only open a store or web URL. A
 * "later" choice snoozes the automatic offer for the same version for one day.
 */
package net.jallatec.ourapps;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelfUpdate {

    private SelfUpdate() {}

    private static final String PREFS = "ourapps_selfupdate";
    /**
     * 24 × 3,600,000 = 86,400,000 ms, one day: how long a "later" answer for a given version keeps
     * the automatic offer silent.
     */
    private static final long LATER_MS = 24L * 3600_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Both endpoints can be overridden through system properties; the package name is appended
     * directly to this query string.
     */
    public static final String POLICY_URL = System.getProperty("ourapps.policy",
        "https://updates.example/app-policy.php?package=");
    static final String OUR_APPS_URL = System.getProperty("ourapps.apps",
        "https://updates.example/islamicquiz/api/app/our-apps.php");
    /**
     * Remembers the last forced dialog so blockIfForced does not stack a second one on the same
     * activity.
     */
    private static Dialog forcedDialog;

    /** App start-এ (non-manual) — shared/cached policy ধরে force গার্ড
     *  চালাবে; পরে কনফিগ তুলে আনবে এবং নেটওয়ার্ক না থাকলে cached policy
     *  এখনো force guardকে নিরাপদে কাজ করবে। */
    public static void check(final Activity activity) {
        final SharedPreferences prefs =
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final Context appCtx = activity.getApplicationContext();
        // The cached policy is checked before any fetch, so a forced block takes effect
        // immediately, even offline.
        if (blockIfForced(activity, prefs.getString("policy", null))) return;
        new Thread(() -> {
            String policy = null;
            try {
                policy = fetch(POLICY_URL + appCtx.getPackageName());
                // A body that is not a JSON object throws here and skips the cache write, but
                // fresh still carries it, and blockIfForced then returns false on the same parse
                // failure.
                new JSONObject(policy);
                prefs.edit().putString("policy", policy).apply();
            } catch (Exception ignored) {}
            final String fresh = policy;
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                // If the fresh policy does not block, control falls through to the ordinary
                // automatic update check with manual set to false.
                if (fresh != null && blockIfForced(activity, fresh)) return;
                run(activity, false);
            });
        }, "ourapps-policy").start();
    }

    /**
     * Returns true only when force is true, min_version is non-empty and newer than the installed
     * versionName; any exception, including a bad JSON body, yields false.
     */
    private static boolean blockIfForced(Activity a, String policy) {
        if (policy == null) return false;
        try {
            JSONObject p = new JSONObject(policy);
            if (!p.optBoolean("force")) return false;
            String min = p.optString("min_version", "");
            String current =
                a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            if (min.isEmpty() || !newer(min, current)) return false;
            // An already visible forced dialog on this same activity counts as blocking without
            // creating another.
            if (forcedDialog != null && forcedDialog.isShowing()
                && forcedDialog.getOwnerActivity() == a) return true;
            String msg = p.optString("message", "");
            // Self-installing builds install with commit set and a null fallback, which makes
            // installLatest look up the live apk_url; other builds go to the store page.
            boolean internal = selfInstall(a);
            forcedDialog = UpdateDialog.show(a, current, min, 0L, null, true,
                msg.isEmpty() ? "অ্যাপটি ব্যবহার করতে নতুন সংস্করণে আপডেট করতে হবে।" : msg,
                () -> {
                    if (internal) {
                        installLatest(a, true, null);
                    } else {
                        openUrl(a,
                            "https://play.google.com/store/apps/details?id=" + a.getPackageName());
                    }
                }, null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** ইউজার-ট্রিগার ("আপডেট চেক") — তথ্যাত্মক toast সহ। */
    public static void checkNow(final Activity activity) {
        run(activity, true);
    }

    /** সর্বশেষ APK ইনস্টল: Play লিংক বা নিজে ইনস্টল করা না গেলে fallback খোলে;
     *  .apk লিংক হলে সরাসরি InstallActivity, না হলে লাইভ apk_url খুঁজে নেয়। */
    public static void installLatest(Activity a, boolean commit, String fallback) {
        // Play links always go to the store, even for builds that could install the APK
        // themselves.
        if (fallback != null && fallback.contains("play.google.com")) {
            openUrl(a, fallback); return;
        }
        // With a null fallback, a build that cannot self-install gets nothing, because openUrl
        // returns on null.
        if (!selfInstall(a)) { openUrl(a, fallback); return; }
        if (fallback != null && fallback.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            InstallActivity.startSelf(a, fallback, null, commit, null); return;
        }
        final Context appCtx = a.getApplicationContext();
        new Thread(() -> {
            String live = null, ver = null;
            try {
                JSONArray apps = new JSONObject(
                    fetch(OUR_APPS_URL))
                    .getJSONArray("data");
                // The loop does not break, so when several entries share this package, the last
                // one's values win.
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject o = apps.getJSONObject(i);
                    if (appCtx.getPackageName().equals(o.optString("package"))) {
                        // The isNull checks turn a JSON null into a Java null rather than text.
                        live = o.isNull("apk_url") ? null : o.optString("apk_url", null);
                        ver  = o.isNull("version") ? null : o.optString("version", null);
                    }
                }
            } catch (Exception ignored) {}
            final String dl = live, vv = ver;
            MAIN.post(() -> {
                if (a.isFinishing()) return;
                if (dl != null) {
                    InstallActivity.startSelf(a, dl, vv, commit, null);
                    return;
                }
                // Reached when the fetch failed or no entry had an apk_url.
                openUrl(a, fallback);
            });
        }, "ourapps-installlatest").start();
    }

    /** Play details লিংক হলে market:// দিয়ে খোলে, না পারলে সরাসরি URL;
     *  তাও ব্যর্থ হলে URL toast করে। */
    private static void openUrl(Activity a, String url) {
        if (url == null) return;
        try {
            if (url.contains("play.google.com/store/apps/details")) {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + a.getPackageName())));
                return;
            }
        } catch (Exception ignored) {}
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) { toast(a, url); }
    }

    private static void run(final Activity activity, final boolean manual) {
        // Builds without the install permission never contact the catalog.
        if (!selfInstall(activity)) {
            if (manual) toast(activity, "Google Play-এর অ্যাপ Play থেকেই আপডেট হয়");
            return;
        }
        if (manual) toast(activity, "আপডেট দেখা হচ্ছে…");
        final Context appCtx = activity.getApplicationContext();
        new Thread(() -> {
            try {
                String raw = fetch(OUR_APPS_URL);
                JSONArray apps = new JSONObject(raw).getJSONArray("data");
                String latest = null, apk = null; long size = 0;
                boolean found = false;
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject o = apps.getJSONObject(i);
                    // Unlike installLatest, the first entry matching the package wins because of
                    // the break below.
                    if (!appCtx.getPackageName().equals(o.optString("package"))) continue;
                    latest = o.isNull("version") ? null : o.optString("version", null);
                    apk = o.isNull("apk_url") ? null : o.optString("apk_url", null);
                    size = o.optLong("size_bytes", 0);
                    found = true;
                    break;
                }
                // A package missing from the catalog is reported as up to date.
                if (!found) {
                    if (manual) MAIN.post(() -> toast(activity,
                        "আপনি সর্বশেষ সংস্করণ ব্যবহার করছেন ✓"));
                    return;
                }
                final String fLatest = latest, fApk = apk; final long fSize = size;
                final String installed = appCtx.getPackageManager()
                    .getPackageInfo(appCtx.getPackageName(), 0).versionName;
                // An offer needs both a version and an apk_url, and the version must compare as
                // newer.
                final boolean has = fLatest != null && fApk != null
                    && newer(fLatest, installed);
                MAIN.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (has) {
                        offer(activity, installed, fLatest, fApk, fSize, manual);
                    } else if (manual) {
                        toast(activity, "আপনি সর্বশেষ সংস্করণ ব্যবহার করছেন ✓");
                    }
                });
            } catch (Exception e) {
                if (manual) MAIN.post(() -> toast(activity,
                    "আপডেট দেখা যায়নি — ইন্টারনেট দেখুন"));
            }
        }, "ourapps-selfupdate").start();
    }

    private static void offer(Activity a, String installed, String latest,
                              String apkUrl, long sizeBytes, boolean manual) {
        SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: "later" chosen for 2.1 at time T makes an automatic check at T+10h stay silent
        // for 2.1, while 2.2 or a manual check still shows the dialog.
        if (!manual && latest.equals(p.getString("later_ver", ""))
            && System.currentTimeMillis() - p.getLong("later_at", 0) < LATER_MS) {
            return;
        }
        // The second callback stores the version and time that the snooze check above reads.
        UpdateDialog.show(a, installed, latest, sizeBytes,
            null, false,
            "নতুন সংস্করণে আরও সুবিধা ও উন্নতি আছে।",
            () -> InstallActivity.startSelf(a, apkUrl, latest, false, null),
            () -> p.edit().putString("later_ver", latest)
                .putLong("later_at", System.currentTimeMillis()).apply());
    }

    /**
     * Only checks whether the manifest requests REQUEST_INSTALL_PACKAGES; a failed package lookup
     * counts as false.
     */
    static boolean selfInstall(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(
                c.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String perm : pi.requestedPermissions) {
                    if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(perm)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Example: "v1.10" against "1.9" becomes "1.10" and "1.9", and 10 > 9 gives true. Missing
     * parts count as 0, so "1.2" against "1.2.0" is equal and gives false.
     */
    static boolean newer(String remote, String local) {
        if (remote == null || remote.isEmpty() || local == null) return false;
        String[] r = remote.replaceAll("[^0-9.]", "").split("\\.");
        String[] l = local.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int rn = i < r.length ? toInt(r[i]) : 0;
            int ln = i < l.length ? toInt(l[i]) : 0;
            if (rn != ln) return rn > ln;
        }
        return false;
    }

    /**
     * Empty, non-numeric or overflowing segments all compare as 0.
     */
    private static int toInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    /** ASCII অঙ্ক (0-9) বাংলা অঙ্কে (০-৯) বদলায়। */
    private static String shiftDigits(String s) {
        StringBuilder sb = new StringBuilder();
        // Example: '5' is 53, and 53 + 2486 = 2539, U+09EB, the Bengali five.
        for (char c : s.toCharArray()) sb.append(c >= '0' && c <= '9'
            ? (char)(c + 2486) : c);
        return sb.toString();
    }

    private static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
    }

    /**
     * Blocking call, used here only from background threads. It reads the whole body as UTF-8, and
     * for HTTP statuses of 400 and above getInputStream throws, so callers see an exception.
     */
    static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 20 s between reads keep a stalled server from holding the worker
        // thread indefinitely.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        try (InputStream is = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Disconnects even when reading throws.
            conn.disconnect();
        }
    }
}
