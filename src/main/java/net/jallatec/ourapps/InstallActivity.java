package net.jallatec.ourapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an APK into the folder that @xml/ourapps_paths shares (cache/ourapps), shows the
 * download on an InstallRingView and hands the file to the system's package installer through
 * OurAppsFileProvider.
 *
 * commit true is the forced update: the user has no way back into the outdated app. Back does
 * nothing, the only way out is closing the app, and after the hand-off the screen stays with an
 * install button in case the installer is dismissed. commit false is the optional update: back
 * or cancel leaves at any time, and the screen closes once the installer is opened.
 */
public class InstallActivity extends Activity {
    private static final String EXTRA_URL = "apk_url", EXTRA_VERSION = "version",
        EXTRA_COMMIT = "commit";

    private InstallRingView ring;
    private TextView status, action;
    private boolean commit;
    /** Set once the screen is left; the download thread stops and its results are dropped. */
    private volatile boolean stopped;
    /** The downloaded APK, null until a download has finished. */
    private File apk;

    /**
     * version may be null and is then left off the screen. The last argument is null at every
     * call and is not read.
     */
    public static void startSelf(Activity a, String apkUrl, String version, boolean commit,
                                 String unused) {
        a.startActivity(new Intent(a, InstallActivity.class)
            .putExtra(EXTRA_URL, apkUrl)
            .putExtra(EXTRA_VERSION, version)
            .putExtra(EXTRA_COMMIT, commit));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commit = getIntent().getBooleanExtra(EXTRA_COMMIT, false);
        String version = getIntent().getStringExtra(EXTRA_VERSION);
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int p = (int) (28 * d);
        root.setPadding(p, p, p, p);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF14432F, 0xFF0B2A1C, 0xFF061810}));

        text(root, "⬇ ডাউনলোড ও ইনস্টল", 21, UpdateDialog.GOLD, true);
        if (version != null) text(root, "সংস্করণ " + UpdateDialog.bengaliDigits(version), 15, UpdateDialog.TEXT, true);
        ring = new InstallRingView(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams((int) (180 * d), (int) (180 * d));
        rp.topMargin = (int) (12 * d);
        root.addView(ring, rp);
        status = text(root, "", 14, UpdateDialog.TEXT, false);
        status.setPadding(0, (int) (8 * d), 0, 0);

        action = new TextView(this);
        action.setGravity(Gravity.CENTER);
        action.setTextSize(16.5f);
        action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setTextColor(0xFF0B2A1C);
        GradientDrawable ab = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFFFFE08A, 0xFFD4AF37, 0xFFB8892B});
        ab.setCornerRadius(28 * d);
        action.setBackground(ab);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * d));
        ap.topMargin = (int) (18 * d);
        root.addView(action, ap);
        // Retries whichever step failed: the download, or opening the installer.
        action.setOnClickListener(v -> { if (apk != null) install(); else download(); });

        TextView close = text(root, commit ? "অ্যাপ বন্ধ করুন" : "বাতিল", 14, UpdateDialog.MUTED, false);
        close.setPadding(0, (int) (14 * d), 0, (int) (4 * d));
        close.setOnClickListener(v -> leave());

        setContentView(root);
        download();
    }

    @Override
    public void onBackPressed() {
        // On the forced path back must not lead into the outdated app.
        if (!commit) leave();
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** The forced path closes every activity of the app, like UpdateDialog's forced close. */
    private void leave() {
        stopped = true;
        if (commit) finishAffinity(); else finish();
    }

    private void download() {
        final String url = getIntent().getStringExtra(EXTRA_URL);
        final File dir = new File(getCacheDir(), "ourapps");
        action.setVisibility(View.GONE);
        ring.setDone(false);
        ring.setProgress(-1f);
        ring.setLabel("");
        status.setText("ডাউনলোড হচ্ছে…");
        new Thread(() -> {
            File out = new File(dir, "download.apk");
            try {
                dir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                try (InputStream in = conn.getInputStream();
                     OutputStream os = new FileOutputStream(out)) {
                    // -1 when the server sends no length; the ring then keeps spinning.
                    long total = conn.getContentLengthLong(), got = 0;
                    int last = -1;
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (stopped) return;
                        os.write(buf, 0, n);
                        got += n;
                        // Posts only when the whole percent changes, at most 101 times.
                        int pct = total > 0 ? (int) (got * 100 / total) : -1;
                        if (pct != last) {
                            last = pct;
                            runOnUiThread(() -> progress(pct));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                runOnUiThread(() -> { if (!stopped) { apk = out; ring.setDone(true); install(); } });
            } catch (Exception e) {
                out.delete();
                runOnUiThread(() -> failed("ডাউনলোড করা যায়নি — ইন্টারনেট দেখে আবার চেষ্টা করুন"));
            }
        }, "ourapps-install").start();
    }

    private void progress(int pct) {
        if (stopped || pct < 0) return;
        ring.setProgress(pct / 100f);
        ring.setLabel(UpdateDialog.bengaliDigits(pct + "%"));
    }

    private void install() {
        try {
            Uri uri = OurAppsFileProvider.getUriForFile(this, getPackageName() + ".ourapps", apk);
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            failed("ইনস্টলার খোলা যায়নি — আবার চেষ্টা করুন");
            return;
        }
        if (!commit) { finish(); return; }
        // The forced path stays here, so a dismissed installer can be opened again.
        status.setText("ডাউনলোড শেষ — ইনস্টল সম্পন্ন করুন");
        action.setText("ইনস্টল করুন");
        action.setVisibility(View.VISIBLE);
    }

    private void failed(String message) {
        if (stopped) return;
        // A failed download empties the ring; a failed hand-off keeps the finished one.
        if (apk == null) {
            ring.setProgress(0f);
            ring.setLabel("");
        }
        status.setText(message);
        action.setText("আবার চেষ্টা করুন");
        action.setVisibility(View.VISIBLE);
    }

    private TextView text(LinearLayout parent, String value, float sp, int color, boolean bold) {
        TextView t = UpdateDialog.text(this, parent, value, sp, color, bold);
        t.setGravity(Gravity.CENTER);
        return t;
    }
}
