/*
 * Robolectric tests that drive the exam list, an exam sitting, results and leaderboard, the AI
 * tutor tab and the subscription flow, clicking real views against the test Server. Rows and texts
 * are read through the Ui helpers, and Host.await polls until background loads have landed before
 * anything is asserted. Server.call runs beside the UI, both to read expected data, such as the
 * correct letters of chapter 1's practice questions, and to create state directly, such as a
 * finished sitting through sit. Activities the screens start are caught through Robolectric
 * shadows, then either checked by class or opened with Host.
 */
package com.jallatec.smartaiedu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.material.button.MaterialButtonToggleGroup;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import static com.jallatec.smartaiedu.Ui.click;
import static com.jallatec.smartaiedu.Ui.row;
import static com.jallatec.smartaiedu.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16–19 and 22: exams tab, sitting an exam, results and leaderboard, AI tutor, subscription. */
@RunWith(RobolectricTestRunner.class)
public class ExamsTest {

    /**
     * The application context serves every Session lookup and every Intent these tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Submits a sitting straight to exam_submit.php, with answers mapping a question id to its
     * chosen letter, and returns the response's data object. An empty answers object leaves every
     * question unanswered.
     */
    private static JSONObject sit(String token, long exam, JSONObject answers) throws Exception {
        return Server.call("POST", "exam_submit.php", token,
                new JSONObject().put("exam_id", exam).put("answers", answers)).getJSONObject("data");
    }

    @Test
    public void examsTabListsModelTestsAndPastPapersAndLockedOnesOpenPlans() throws Exception {
        // Fragments are tagged with the string form of their bottom-navigation id, so the tab's
        // view can be looked up the same way.
        MainActivity main = Ui.signedInOnTab("Exams User", R.id.nav_exams);
        View tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_exams)).getView();
        // The model-test list holds two exams: a free one at position 0 and a locked one at
        // position 1.
        Host.await(() -> Ui.rows(tab, R.id.recycler) == 2);
        View free = row(tab, R.id.recycler, 0);
        assertEquals("8 টি প্রশ্ন • 10 মিনিট • ভুল উত্তরে -0.25", text(free, R.id.textSubtitle));
        assertEquals("শুরু করুন", text(free, R.id.textBadge));
        View locked = row(tab, R.id.recycler, 1);
        assertEquals("🔒", text(locked, R.id.textBadge));
        // A locked row shows the locked message and also starts the plans screen; both are
        // checked.
        locked.performClick();
        assertEquals(context.getString(R.string.locked_message), ShadowToast.getTextOfLatestToast());
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        free.performClick();
        Intent exam = shadowOf(main).getNextStartedActivity();
        // The free row starts an exam carrying its id as a long extra, here 1.
        assertEquals(1, exam.getLongExtra("exam_id", 0));

        ((MaterialButtonToggleGroup) tab.findViewById(R.id.toggleGroup)).check(R.id.buttonPastPapers);
        // Switching the toggle to past papers reloads the list, which then holds three papers.
        Host.await(() -> Ui.rows(tab, R.id.recycler) == 3);
        assertEquals("2023 • 3 টি প্রশ্ন", text(row(tab, R.id.recycler, 0), R.id.textSubtitle));
        // The third paper's subtitle has no year in front of its question count, unlike the first.
        assertEquals("3 টি প্রশ্ন", text(row(tab, R.id.recycler, 2), R.id.textSubtitle));
        row(tab, R.id.recycler, 0).performClick();
        Intent paper = shadowOf(main).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), paper.getComponent().getClassName());
        // A past paper opens as practice, filtered by the query source_id=1, not as a timed exam.
        assertEquals("source_id=1", paper.getStringExtra("query"));

        // An empty sitting scores 0, so after the toggle swaps back the free exam's badge turns
        // into a best score of 0.
        sit(Session.token(context), 1, new JSONObject());
        ((MaterialButtonToggleGroup) tab.findViewById(R.id.toggleGroup)).check(R.id.buttonModelTests);
        // The reload is asynchronous, so the wait also requires the badge to carry the best-score
        // prefix before its exact text is compared.
        Host.await(() -> Ui.rows(tab, R.id.recycler) == 2
                && text(row(tab, R.id.recycler, 0), R.id.textBadge).startsWith("সেরা: "));
        assertEquals("সেরা: 0", text(row(tab, R.id.recycler, 0), R.id.textBadge));
    }

    @Test
    public void anExamCountsDownConfirmsAndShowsTheGradedResult() throws Exception {
        Server.signIn(Server.verified("Sitter"));
        ExamActivity exam = Host.open(new Intent(context, ExamActivity.class).putExtra("exam_id", 1L));
        View root = exam.getWindow().getDecorView();
        // Nine rows means the eight questions of exam 1 plus a final row holding the submit
        // button, at index 8.
        Host.await(() -> Ui.rows(root, R.id.listQuestions) == 9);
        assertTrue(text(exam, R.id.textTimer).startsWith("0"));
        // The loop below relies on exam 1 showing chapter 1's practice questions in this same
        // order.
        JSONArray questions = Server.call("GET", "practice.php?chapter_id=1", Session.token(context), null)
                .getJSONArray("data");
        int[] options = {R.id.optionA, R.id.optionB, R.id.optionC, R.id.optionD};
        for (int i = 0; i < 3; i++) {
            // indexOf turns the correct letter into an option index, for example "c" becomes 2.
            int right = "abcd".indexOf(questions.getJSONObject(i).getString("correct"));
            // Questions 0 and 1 get the correct option; question 2 gets the next one round, (right
            // + 1) % 4, which is always wrong.
            row(root, R.id.listQuestions, i).findViewById(options[i < 2 ? right : (right + 1) % 4]).performClick();
            Host.idle();
        }
        // Three of eight questions now count as answered.
        assertEquals("উত্তর দেওয়া: 3 / 8", text(exam, R.id.textCounter));

        exam.getOnBackPressedDispatcher().onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        // Choosing the negative button of the leave dialog must keep the exam open.
        Ui.press(leave, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exam.isFinishing());

        row(root, R.id.listQuestions, 8).findViewById(R.id.buttonSubmit).performClick();
        Dialog confirm = Ui.dialogAfter(leave);
        Ui.press(confirm, AlertDialog.BUTTON_POSITIVE);
        ResultActivity result = Host.next();
        // Two correct and one wrong under the -0.25 penalty from the list subtitle give 2 − 0.25 =
        // 1.75 out of 8.
        assertEquals("1.75 / 8", text(result, R.id.textScore));
        assertEquals("পাস হয়নি, আবার চেষ্টা করুন", text(result, R.id.textVerdict));
        // The summary counts 2 correct, 1 wrong and 5 unanswered, from 8 − 3 answered.
        assertEquals("সঠিক 2 • ভুল 1 • উত্তর দেননি 5\n+20 পয়েন্ট অর্জন করেছেন", text(result, R.id.textSummary));
        // Row 2 of the review is the question answered wrong, so its given answer ends in a cross.
        View wrong = row(result.getWindow().getDecorView(), R.id.recycler, 2);
        assertTrue(text(wrong, R.id.textGiven).endsWith("✗"));
        // Row 3 was never answered and says so instead of naming a letter.
        assertEquals("আপনার উত্তর: দেননি", text(row(result.getWindow().getDecorView(), R.id.recycler, 3), R.id.textGiven));
    }

    @Test
    public void runningOutOfTimeSubmitsByItselfButNotAfterLeavingWhileItLoads() throws Exception {
        Server.signIn(Server.verified("Slow Sitter"));
        // Api's four workers wait on a socket that never answers, so the exam loads only after
        // the user has left its screen.
        try (ServerSocket silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 4; i++) {
                Api.loadImage(context, "http://localhost:" + silent.getLocalPort() + "/" + i, image -> { });
            }
            ActivityController<ExamActivity> left = Robolectric.buildActivity(ExamActivity.class,
                    new Intent(context, ExamActivity.class).putExtra("exam_id", 1L)).setup();
            // Back, then the positive button of the leave dialog, finishes the exam before its
            // questions have arrived.
            left.get().getOnBackPressedDispatcher().onBackPressed();
            Ui.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
            left.pause().stop().destroy();
        }
        // One second of wall-clock time is given for the freed workers to finish the late load.
        long loaded = System.currentTimeMillis() + 1000;
        Host.await(() -> System.currentTimeMillis() > loaded);
        // 602000 ms is ten minutes plus two seconds, past the 10-minute limit shown in the exam
        // list.
        Host.pass(10 * 60_000 + 2000);
        // A destroyed exam must neither auto-submit (no toast) nor open a result screen once its
        // time runs out.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ExamActivity exam = Host.open(new Intent(context, ExamActivity.class).putExtra("exam_id", 1L));
        Host.await(() -> Ui.rows(exam.getWindow().getDecorView(), R.id.listQuestions) == 9);
        // The same span on a live exam ends the countdown and submits by itself.
        Host.pass(10 * 60_000 + 2000);
        assertEquals("সময় শেষ", text(exam, R.id.textTimer));
        ResultActivity result = Host.next();
        // Nothing was answered, so the penalty never applies and the score is 0 out of 8.
        assertEquals("0 / 8", text(result, R.id.textScore));
    }

    @Test
    public void resultsAreEachUsersOwnAndTheLeaderboardRanksBoth() throws Exception {
        JSONObject other = Server.verified("Other Sitter");
        JSONArray questions = Server.call("GET", "practice.php?chapter_id=1", other.getString("token"), null)
                .getJSONArray("data");
        // Builds an answer map in which every question gets its correct letter, so the other
        // user's sitting is a full score.
        JSONObject all = new JSONObject();
        for (int i = 0; i < questions.length(); i++) {
            all.put(questions.getJSONObject(i).getString("id"), questions.getJSONObject(i).getString("correct"));
        }
        // The other user sits by token alone and is never signed in on the device.
        sit(other.getString("token"), 1, all);
        JSONObject me = Server.signIn(Server.verified("Me Sitter"));
        sit(me.getString("token"), 1, new JSONObject().put(questions.getJSONObject(0).getString("id"),
                questions.getJSONObject(0).getString("correct")));

        // Without extras the scores screen lists only the signed-in user's own sitting: one row
        // with the single correct answer, 1 / 8.
        ScoresActivity results = Host.open(new Intent(context, ScoresActivity.class));
        View list = results.getWindow().getDecorView();
        Host.await(() -> Ui.rows(list, R.id.recycler) == 1);
        assertEquals("1 / 8", text(row(list, R.id.recycler, 0), R.id.textBadge));

        // The leaderboard extra switches the same activity to a ranking that includes both users.
        ScoresActivity board = Host.open(new Intent(context, ScoresActivity.class).putExtra("leaderboard", true));
        View rows = board.getWindow().getDecorView();
        Host.await(() -> Ui.rows(rows, R.id.recycler) >= 2);
        int mine = -1, theirs = -1;
        // Rows are found by name rather than by fixed position, since other users may also appear
        // on the board.
        for (int i = 0; i < Ui.rows(rows, R.id.recycler); i++) {
            String title = text(row(rows, R.id.recycler, i), R.id.textTitle);
            if (title.contains("Me Sitter")) mine = i;
            if (title.contains("Other Sitter")) theirs = i;
        }
        // Only the signed-in user's row carries the self marker suffix.
        assertTrue(text(row(rows, R.id.recycler, mine), R.id.textTitle).endsWith("(আপনি)"));
        assertFalse(text(row(rows, R.id.recycler, theirs), R.id.textTitle).endsWith("(আপনি)"));
        // The full-score user must be ranked above the user who scored 1.
        assertTrue(theirs < mine);
    }

    private static Uri jpeg(File file) throws Exception {
        // A solid 1600×900 opaque bitmap saved as JPEG at quality 90 gives the picker and camera a
        // real image file to decode.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1600, 900, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aiTutorAnswersWithHistoryTakesPhotosAndGivesBackAFailedQuestion() throws Exception {
        MainActivity main = Ui.signedInOnTab("Ai User", R.id.nav_ai);
        View tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_ai)).getView();
        EditText input = tab.findViewById(R.id.inputQuestion);
        input.setText("বলের SI একক কোনটি?");
        tab.findViewById(R.id.buttonSend).performClick();
        // The thinking indicator shows as soon as the question is sent, before any reply.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.textThinking).getVisibility());
        // Waiting also for the send button to be enabled again ensures the reply has fully
        // arrived, not just been added.
        Host.await(() -> Ui.rows(tab, R.id.recycler) == 3 && tab.findViewById(R.id.buttonSend).isEnabled());
        assertTrue(text(row(tab, R.id.recycler, 2), R.id.textMessage).contains("নিউটন"));

        tab.findViewById(R.id.buttonAttach).performClick();
        Ui.dialogAfter(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picked file's Uri goes back as the result data; once it is decoded the image panel
        // appears.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(jpeg(new File(context.getCacheDir(), "picked.jpg"))));
        Host.await(() -> tab.findViewById(R.id.imagePanel).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.buttonRemoveImage).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.imagePanel).getVisibility());

        tab.findViewById(R.id.buttonAttach).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The camera result below carries no data, so the photo is written beforehand to the cache
        // file ai_photo.jpg.
        jpeg(new File(context.getCacheDir(), "ai_photo.jpg"));
        // A rotation while the camera is open makes a new screen, which still takes the photo.
        main.recreate();
        Host.idle();
        MainActivity turned = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        View turnedTab = turned.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_ai)).getView();
        EditText turnedInput = turnedTab.findViewById(R.id.inputQuestion);
        shadowOf(turned).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Host.await(() -> turnedTab.findViewById(R.id.imagePanel).getVisibility() == View.VISIBLE);
        turnedTab.findViewById(R.id.buttonSend).performClick();
        // The photo question adds two rows to the three already there: the photo marker at index 3
        // and the reply at index 4.
        Host.await(() -> Ui.rows(turnedTab, R.id.recycler) == 5 && turnedTab.findViewById(R.id.buttonSend).isEnabled());
        assertEquals(context.getString(R.string.ai_photo_marker), text(row(turnedTab, R.id.recycler, 3), R.id.textMessage));
        assertTrue(text(row(turnedTab, R.id.recycler, 4), R.id.textMessage).contains("2"));

        // Replacing the email and clearing the local verified flag put the account into an
        // unverified state.
        Server.call("POST", "email_set.php", Session.token(context),
                new JSONObject().put("email", Server.email("unverified")));
        Session.setEmailVerified(context, false);
        turnedInput.setText("আবার জিজ্ঞেস");
        turnedTab.findViewById(R.id.buttonSend).performClick();
        // The send is refused: the typed question is given back in the input, and no new row is
        // added.
        Host.await(() -> turnedInput.getText().length() > 0);
        assertEquals("আবার জিজ্ঞেস", turnedInput.getText().toString());
        assertEquals(5, Ui.rows(turnedTab, R.id.recycler));
    }

    @Test
    public void subscriptionShowsPlansPaysOnThePageAndReloadsTheStatus() throws Exception {
        Server.signIn(Server.verified("Payer"));
        SubscriptionActivity plans = Host.open(new Intent(context, SubscriptionActivity.class));
        // The status text fills in only after an asynchronous load, so the test waits for it to be
        // non-empty.
        Host.await(() -> Ui.text(plans, R.id.textStatus).length() > 0);
        assertEquals("ফ্রি অ্যাকাউন্ট • প্রিমিয়াম চালু নেই", text(plans, R.id.textStatus));
        assertEquals("মাসিক — ৳199", text(plans, R.id.buttonMonthly));
        assertEquals("বার্ষিক — ৳1499", text(plans, R.id.buttonYearly));
        click(plans, R.id.buttonMonthly);
        // The payment page is started for a result, and it can start after a delay, so the test
        // polls for it.
        Host.await(() -> shadowOf(plans).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(plans).getNextStartedActivityForResult();
        PaymentActivity payment = Host.open(started.intent);
        WebView page = (WebView) ((android.view.ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        // The payment screen's only content child is a WebView, which loads the url extra.
        assertEquals(started.intent.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());

        payment.getOnBackPressedDispatcher().onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Declining the leave question keeps the payment page open.
        Ui.press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(payment.isFinishing());

        // Starting to load the done_url, with a query appended, finishes the page with RESULT_OK.
        shadowOf(page).getWebViewClient().onPageStarted(page, started.intent.getStringExtra("done_url") + "?payment=1", null);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        shadowOf(plans).receiveResult(started.intent, Activity.RESULT_OK, null);
        // No payment was actually made on the server, so even after RESULT_OK the plans screen
        // shows the not-completed toast.
        Host.await(() -> "পেমেন্ট সম্পন্ন হয়নি".equals(ShadowToast.getTextOfLatestToast()));
    }
}
