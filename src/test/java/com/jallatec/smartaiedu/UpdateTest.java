/*
 * Writes an update policy, signs in a new verified user, launches the main screen and checks what
 * follows: a forced update that cannot be dismissed and survives an emptied policy, an offer that
 * waits a day after its later button, and no dialog when nothing is newer. It also checks the
 * notification channel and the single permission request. The policy is emptied after every test.
 */
package com.jallatec.smartaiedu;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24 and 26: the app update on the main screen's start, and notifications. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void noUpdates() throws Exception {
        // Keeps one test's policy from showing dialogs in the next.
        Server.updates("{}");
    }

    private MainActivity start(String updates) throws Exception {
        Server.updates(updates);
        Server.signIn(Server.verified("Updater"));
        return (MainActivity) Host.launch();
    }

    private static Dialog updateDialog() {
        // Returns the latest dialog once one shows; it does not check that the dialog is new.
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aForcedPolicyBlocksTheAppUntilItUpdates() throws Exception {
        MainActivity main = start("{\"force_min\": \"2.0\", \"latest\": \"2.0\"}");
        Dialog dialog = updateDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(Ui.find(root, "⚠️ আপডেট আবশ্যক"));
        // Back must not dismiss a forced update.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        Ui.find(root, "⬆  এখনই আপডেট করুন").performClick();
        Intent install = Host.next().getIntent();
        // Starting the installer must leave the dialog up, so the app stays blocked.
        assertTrue(dialog.isShowing());
        assertEquals("net.jallatec.ourapps.InstallActivity", install.getComponent().getClassName());
        Ui.find(root, "অ্যাপ বন্ধ করুন").performClick();
        assertTrue(main.isFinishing());

        Host.launch();
        Host.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(again.getWindow().getDecorView(), "⚠️ আপডেট আবশ্যক"));

        // With the policy emptied, the next launch must show a dialog at once, checked without
        // waiting, while main stays open, so the earlier forced policy outlives the server's empty
        // answer.
        Server.updates("{}");
        MainActivity cached = (MainActivity) Host.launch();
        assertTrue(ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(cached.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedLaterWaitsADayAndUpdateDownloadsAndInstalls() throws Exception {
        // latest 1.1 brings an offer while 1.0 brings none, so the installed version is at least
        // 1.0 and below 1.1.
        start("{\"latest\": \"1.1\"}");
        Dialog dialog = updateDialog();
        Ui.find(dialog.getWindow().getDecorView(), "পরে করব").performClick();
        assertFalse(dialog.isShowing());
        Host.launch();
        // After the later button, 1000 ms on a new launch must bring no new dialog.
        Host.pass(1000);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // Moves the stored later time back 25 hours (90,000,000 ms), past one day, so the next
        // launch offers again.
        context.getSharedPreferences("ourapps_selfupdate", Context.MODE_PRIVATE).edit()
                .putLong("later_at", System.currentTimeMillis() - 25 * 3600_000L).apply();
        Host.launch();
        Dialog offer = updateDialog();
        assertTrue(offer != dialog);
        Ui.find(offer.getWindow().getDecorView(), "⬆  এখনই আপডেট করুন").performClick();
        android.app.Activity installer = Host.next();
        // The installer screen waits for the download before starting the APK install intent,
        // whose file must not be empty.
        Host.await(() -> shadowOf(installer).peekNextStartedActivity() != null);
        Intent install = shadowOf(installer).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new java.io.File(context.getCacheDir(), "ourapps/download.apk").length() > 0);
    }

    @Test
    public void noNewerVersionNoDialog() throws Exception {
        start("{\"latest\": \"1.0\"}");
        Host.pass(2000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainScreenMakesTheNotificationChannelAndAsksOnce() throws Exception {
        MainActivity main = start("{}");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Exactly one channel must exist after main's first start.
        assertEquals(1, notifications.getNotificationChannels().size());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A second launch must request no permission, so the question is asked only once.
        MainActivity again = (MainActivity) Host.launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
