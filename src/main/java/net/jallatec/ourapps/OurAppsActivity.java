package net.jallatec.ourapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The maker's apps from the update server's our-apps list (the one SelfUpdate reads). Tapping an
 * installed app opens it; any other is installed through InstallActivity or its Play page, the
 * way SelfUpdate.installLatest decides.
 */
public class OurAppsActivity extends Activity {
    static final int OPEN = 0, INSTALL = 1, STORE = 2;

    private LinearLayout list;
    private TextView status;
    /** The loaded list, kept so the rows can be redrawn when the user comes back. */
    private JSONArray apps;

    public static void start(Context c) {
        c.startActivity(new Intent(c, OurAppsActivity.class));
    }

    /**
     * OPEN for an installed app; INSTALL when there is an APK link and this app may install
     * packages itself; STORE (its Play page) otherwise.
     */
    static int choose(boolean installed, String apkUrl, boolean selfInstall) {
        if (installed) return OPEN;
        if (apkUrl != null && selfInstall) return INSTALL;
        return STORE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (18 * d);
        root.setPadding(p, p, p, p);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF14432F, 0xFF0B2A1C, 0xFF061810}));
        UpdateDialog.text(this, root, "📱 আমাদের অ্যাপস", 21, UpdateDialog.GOLD, true).setPadding(0, 0, 0, (int) (12 * d));
        status = UpdateDialog.text(this, root, "লোড হচ্ছে…", 14, UpdateDialog.MUTED, false);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        new Thread(() -> {
            JSONArray loaded;
            try {
                loaded = new JSONObject(SelfUpdate.fetch(SelfUpdate.OUR_APPS_URL))
                    .getJSONArray("data");
            } catch (Exception e) {
                loaded = null;
            }
            final JSONArray result = loaded;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (result == null) {
                    status.setText("অ্যাপের তালিকা আনা যায়নি — ইন্টারনেট দেখুন");
                } else if (result.length() == 0) {
                    status.setText("এখনো কোনো অ্যাপ নেই");
                } else {
                    apps = result;
                    status.setVisibility(View.GONE);
                    showApps();
                }
            });
        }, "ourapps-list").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An app may have been installed meanwhile, so its button changes to open.
        if (apps != null) showApps();
    }

    private void showApps() {
        float d = getResources().getDisplayMetrics().density;
        list.removeAllViews();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject o = apps.optJSONObject(i);
            if (o == null) continue;
            final String pkg = o.optString("package");
            final String name = o.isNull("name") ? pkg : o.optString("name");
            final String version = o.isNull("version") ? null : o.optString("version", null);
            final String apkUrl = o.isNull("apk_url") ? null : o.optString("apk_url", null);
            long size = o.optLong("size_bytes", 0);
            int choice = choose(getPackageManager().getLaunchIntentForPackage(pkg) != null,
                apkUrl, SelfUpdate.selfInstall(this));

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int rp = (int) (14 * d);
            row.setPadding(rp, (int) (12 * d), rp, (int) (12 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(16 * d);
            bg.setColor(0x22FFFFFF);
            row.setBackground(bg);
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            UpdateDialog.text(this, info, name, 16, UpdateDialog.TEXT, true);
            // Same size format as UpdateDialog; a missing version or size is left out.
            String detail = version == null ? "" : "সংস্করণ " + UpdateDialog.bengaliDigits(version);
            if (size > 0) {
                detail += (detail.isEmpty() ? "" : "  •  ")
                    + UpdateDialog.bengaliDigits(String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0)));
            }
            if (!detail.isEmpty()) UpdateDialog.text(this, info, detail, 13, UpdateDialog.MUTED, false);
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView button = new TextView(this);
            button.setText(choice == OPEN ? "খুলুন" : "ইনস্টল করুন");
            button.setTextSize(13.5f);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setTextColor(0xFF0B2A1C);
            GradientDrawable b = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFE08A, 0xFFD4AF37});
            b.setCornerRadius(50 * d);
            button.setBackground(b);
            int bh = (int) (14 * d), bv = (int) (6 * d);
            button.setPadding(bh, bv, bh, bv);
            row.addView(button);

            // The whole row is the target; open decides again, in case the app was installed or
            // removed since the row was drawn.
            row.setOnClickListener(v -> open(pkg, version, apkUrl));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int) (10 * d);
            list.addView(row, lp);
        }
    }

    private void open(String pkg, String version, String apkUrl) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        switch (choose(launch != null, apkUrl, SelfUpdate.selfInstall(this))) {
            case OPEN:
                startActivity(launch);
                break;
            case INSTALL:
                InstallActivity.startSelf(this, apkUrl, version, false, null);
                break;
            default:
                String url = "https://play.google.com/store/apps/details?id=" + pkg;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
