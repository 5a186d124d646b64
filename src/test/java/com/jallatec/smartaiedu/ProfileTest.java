/*
 * Drives a signed-in user's profile tab through Robolectric, checking its text, two photo changes,
 * a level change and the screen each button opens, then tests the crop screen alone and the apps
 * list. Photos are real JPEG files in the cache, fed back as picker and crop results. Each test
 * signs in a new verified user, so points start at zero and no test sees another's photo or level.
 */
package com.jallatec.smartaiedu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import net.jallatec.ourapps.OurAppsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.jallatec.smartaiedu.Ui.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 25: the profile tab with its photo crop, and the maker's other apps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a 1200 by 800 single-colour JPEG at quality 90 and returns its file Uri; being wider
     * than tall, it leaves the crop square room to move.
     */
    private static Uri photo(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC6633);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the photo source at index, answers it, crops the square and returns to main. */
    private void changePhoto(MainActivity main, View tab, int source) throws Exception {
        tab.findViewById(R.id.buttonChangePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        // The picker intent is kept so its result can be delivered against that same intent.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent data = new Intent();
        // For index 0 the image goes to profile_photo.jpg and the result carries no Uri, so this
        // path relies on the app reading that file; any other index passes the gallery file's Uri.
        if (source == 0) photo(new File(context.getCacheDir(), "profile_photo.jpg"));
        else data.setData(photo(new File(context.getCacheDir(), "gallery.jpg")));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, data);
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        PhotoCropActivity cropper = Host.open(crop.intent);
        View done = Ui.find(cropper.getWindow().getDecorView(), "ঠিক আছে");
        File cropped = new File(context.getCacheDir(), "profile_crop.jpg");
        // Deleting any earlier crop lets the exists check below prove that this crop wrote the
        // file.
        cropped.delete();
        // The click repeats inside the wait until the cropper is finishing, so a click made before
        // the screen is ready does not fail the test.
        Host.await(() -> {
            done.performClick();
            return cropper.isFinishing();
        });
        assertTrue(cropped.exists());
        // Gives main the cropper's own result code and intent as the crop result.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void profileShowsTheUserChangesPhotoAndLevelAndLinksOut() throws Exception {
        MainActivity main = Ui.signedInOnTab("Profile User", R.id.nav_profile);
        View tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_profile)).getView();
        assertEquals("Profile User", text(tab, R.id.textName));
        assertTrue(text(tab, R.id.textPhone).endsWith(" • 01700000000"));
        assertEquals("মোট পয়েন্ট: 0", text(tab, R.id.textPoints));

        // Gallery first, then camera; the later wait passes only once the stored photo URL differs
        // from the first, so each change must store a new URL.
        changePhoto(main, tab, 1);
        Host.await(() -> !Session.photoUrl(context).isEmpty());
        String first = Session.photoUrl(context);
        View image = tab.findViewById(R.id.avatar).findViewById(R.id.avatarImage);
        Host.await(() -> image.getVisibility() == View.VISIBLE);
        View header = main.findViewById(R.id.headerAvatar).findViewById(R.id.avatarImage);
        Host.await(() -> header.getVisibility() == View.VISIBLE);
        changePhoto(main, tab, 0);
        Host.await(() -> !first.equals(Session.photoUrl(context)));

        tab.findViewById(R.id.buttonChangeLevel).performClick();
        // Waits for a dialog other than the photo source dialog still held as latest, so the click
        // below hits the level list, where index 1 must give level id 2.
        Ui.dialogAfter(ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.await(() -> Session.levelId(context) == 2);
        assertEquals("লেভেল: " + Session.levelName(context), text(tab, R.id.textLevel));

        // links and opens are parallel arrays; each getNextStartedActivity consumes one start, so
        // each pass checks only its own click.
        int[] links = {R.id.buttonSubscription, R.id.buttonResults, R.id.buttonLeaderboard, R.id.buttonBookmarks,
                R.id.buttonOurApps, R.id.buttonDeleteAccount};
        Class<?>[] opens = {SubscriptionActivity.class, ScoresActivity.class, ScoresActivity.class,
                PracticeActivity.class, OurAppsActivity.class, OtpActivity.class};
        for (int i = 0; i < links.length; i++) {
            tab.findViewById(links[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cropSquareMovesAndResizesInsideTheImage() {
        // The square is {x, y, size} in a 1000 by 500 image with 100 as the smallest size; moving
        // {600,100,300} by 500 each way clamps to x 700 and y 200, flush with the right and bottom
        // edges.
        assertArrayEquals(new float[]{200, 100, 300}, PhotoCropActivity.drag(new float[]{100, 100, 300}, 100, 0, false, 100, 1000, 500), 0f);
        assertArrayEquals(new float[]{700, 200, 300}, PhotoCropActivity.drag(new float[]{600, 100, 300}, 500, 500, false, 100, 1000, 500), 0f);
        // Resizing from 300 by 900 stops at 500, the image height, and shrinking by 900 stops at
        // 100.
        assertArrayEquals(new float[]{0, 0, 500}, PhotoCropActivity.drag(new float[]{0, 0, 300}, 900, 10, true, 100, 1000, 500), 0f);
        assertArrayEquals(new float[]{0, 0, 100}, PhotoCropActivity.drag(new float[]{0, 0, 300}, -900, 10, true, 100, 1000, 500), 0f);
    }

    @Test
    public void cancellingTheCropReturnsNothing() throws Exception {
        PhotoCropActivity.Contract contract = new PhotoCropActivity.Contract();
        Intent intent = contract.createIntent(context, photo(new File(context.getCacheDir(), "c.jpg")));
        PhotoCropActivity cropper = Host.open(intent);
        Ui.find(cropper.getWindow().getDecorView(), "বাতিল").performClick();
        assertTrue(cropper.isFinishing());
        // A cancelled crop must parse to null, giving callers no Uri.
        assertNull(contract.parseResult(shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent()));
    }

    @Test
    public void ourAppsListsTheMakersAppsOpensInstalledOnesAndInstallsOthers() throws Exception {
        MainActivity main = Ui.signedInOnTab("Apps User", R.id.nav_profile);
        main.findViewById(R.id.buttonOurApps).performClick();
        OurAppsActivity apps = Host.next();
        View root = apps.getWindow().getDecorView();
        // Rows may appear only after the screen opens, so the test waits for a known title first.
        Host.await(() -> Ui.find(root, "গণিত অনুশীলন") != null);
        // The row with this label is this app itself, installed, so clicking it must start
        // MainActivity.
        View own = Ui.find(root, "খুলুন");
        assertNotNull(own);
        ((View) own.getParent()).performClick();
        Intent opened = shadowOf(apps).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        ((View) Ui.find(root, "গণিত অনুশীলন").getParent().getParent()).performClick();
        Intent install = shadowOf(apps).getNextStartedActivity();
        assertEquals("net.jallatec.ourapps.InstallActivity", install.getComponent().getClassName());
    }
}
