/*
 * Robolectric tests for the signed-in learning flow: the drawer and back handling, theme choice,
 * the home screen and image loading, browsing from a subject to a chapter's contents, the lesson,
 * PDF and video screens, and practice with review, AI explanation and bookmarks. Most tests sign a
 * verified user in through the test Server and launch the main screen. They then walk through
 * screens by clicking rows, and Host.next picks up each activity that is started. Expected values,
 * such as correct answer letters, come from Server.call, and asynchronous results are awaited with
 * Host.await before being asserted. Hidden state that the UI cannot reach, such as a refresh
 * listener or a VideoView's uri and headers, is read through Robolectric's ReflectionHelpers.
 */
package com.jallatec.smartaiedu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.jallatec.smartaiedu.Ui.click;
import static com.jallatec.smartaiedu.Ui.row;
import static com.jallatec.smartaiedu.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8–15: main screen, theme, home, browsing, lesson, PDF note, video and practice. */
@RunWith(RobolectricTestRunner.class)
public class LearningTest {

    /** A 1×1 JPEG, base64. */
    private static final String JPEG = "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////"
            + "////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=";

    /**
     * The application context serves Session and App lookups and every Intent these tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Signs in a newly created verified user and launches the app's first activity, which the
     * callers treat as the main screen.
     */
    private MainActivity signedIn(String name) throws Exception {
        Server.signIn(Server.verified(name));
        return (MainActivity) Host.launch();
    }

    /** Home → first subject → chapter at position → its contents screen. */
    private ContentsActivity contentsOf(MainActivity main, int chapter) {
        // Each call goes through the first subject on the home list, so chapter positions refer to
        // that subject's chapters.
        row(main.findViewById(R.id.container), R.id.recycler, 0).performClick();
        ChaptersActivity chapters = Host.next();
        row(chapters.getWindow().getDecorView(), R.id.recycler, chapter).performClick();
        return Host.next();
    }

    @Test
    public void drawerShowsTheUserAndItsRowsActAndBackStepsOut() throws Exception {
        MainActivity main = signedIn("Drawer User");
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        BottomNavigationView tabs = main.findViewById(R.id.bottomNav);
        // The header shows the name and level from the session, with the first letter of the name
        // as the avatar initial.
        assertEquals("Drawer User", text(main, R.id.headerName));
        assertEquals(Session.levelName(context), text(main, R.id.headerLevel));
        assertEquals("D", text(main.findViewById(R.id.headerAvatar), R.id.avatarInitial));

        drawer.openDrawer(Gravity.START);
        // The 500 ms pass gives the drawer's open animation time to settle before rows are
        // clicked.
        Host.pass(500);
        click(main, R.id.menuExams);
        assertEquals(R.id.nav_exams, tabs.getSelectedItemId());
        Fragment exams = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_exams));
        click(main, R.id.menuAi);
        click(main, R.id.menuExams);
        // Leaving the exams tab and coming back must reuse the same fragment instance and show it
        // again, not build a new one.
        assertTrue(exams == main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_exams)));
        assertFalse(exams.isHidden());

        int[][] rows = {{R.id.menuSubscription}, {R.id.menuResults}, {R.id.menuLeaderboard}, {R.id.menuBookmarks}};
        // Results and leaderboard both open the scores screen; the bookmarks row opens practice.
        Class<?>[] opens = {SubscriptionActivity.class, ScoresActivity.class, ScoresActivity.class, PracticeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i][0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
        }

        drawer.openDrawer(Gravity.START);
        Host.pass(500);
        // Back first closes the open drawer.
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.pass(500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // With the drawer shut, back returns from the exams tab to the home tab.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(R.id.nav_home, tabs.getSelectedItemId());
        // On the home tab, back asks before leaving, through a dialog that has a leave button.
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(exit.findViewById(R.id.buttonLeave));
    }

    @Test
    public void themeChoiceIsSavedAndAppliedAndUnknownValuesMeanDark() throws Exception {
        MainActivity main = signedIn("Theme User");
        // Dark mode is the default before any choice is made.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        click(main, R.id.menuTheme);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list position passed is App.THEME_LIGHT itself, so the dialog's items are assumed to
        // follow the constants' order.
        dialog.getListView().performItemClick(null, App.THEME_LIGHT, App.THEME_LIGHT);
        Host.idle();
        assertEquals(App.THEME_LIGHT, App.getTheme(context));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        App.setTheme(context, App.THEME_SYSTEM);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // 7 matches none of the theme constants, and it falls back to dark mode.
        App.setTheme(context, 7);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void homeShowsTheUserAccessNoticesSubjectsAndStats() throws Exception {
        JSONObject user = Server.verified("Home User");
        // An uploaded photo, then signing in with the fetched profile plus the token, puts a photo
        // url into the session so the home avatar can load it.
        Server.call("POST", "profile_photo.php", user.getString("token"), new JSONObject().put("image", JPEG));
        Server.signIn(Server.call("GET", "profile.php", user.getString("token"), null).getJSONObject("data")
                .put("token", user.getString("token")));
        MainActivity main = (MainActivity) Host.launch();
        View home = main.findViewById(R.id.container);
        // The test server has two subjects; their list is what the test waits for.
        Host.await(() -> Ui.rows(home, R.id.recycler) == 2);
        assertEquals("Home User", text(home, R.id.textGreeting));
        assertEquals("ফ্রি", text(home, R.id.textBadge));
        assertEquals("প্রিমিয়াম নিন • সব অধ্যায় খুলে যাবে", text(home, R.id.textAccess));
        assertTrue(((ViewGroup) home.findViewById(R.id.noticeContainer)).getChildCount() > 0);
        // The stats show 2 subjects and 4 chapters, and the first subject has 2 of those chapters.
        assertEquals("2", text(home, R.id.statSubjects));
        assertEquals("4", text(home, R.id.statChapters));
        assertTrue(text(row(home, R.id.recycler, 0), R.id.textSubtitle).contains("2 টি অধ্যায়"));
        View photo = home.findViewById(R.id.avatar).findViewById(R.id.avatarImage);
        // The photo view is shown only once the image has loaded.
        Host.await(() -> photo.getVisibility() == View.VISIBLE);

        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = home.findViewById(R.id.swipeRefresh);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(pull.isRefreshing());
        Host.await(() -> !pull.isRefreshing());

        // Tapping the user card opens the plans screen.
        home.findViewById(R.id.cardUser).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoLoadsOfOneImageAtOnceBothArrive() throws Exception {
        JSONObject user = Server.verified("Twice Loaded");
        // The upload response returns the photo url the server serves the image from.
        String url = Server.call("POST", "profile_photo.php", user.getString("token"), new JSONObject()
                .put("image", JPEG)).getJSONObject("data").getJSONObject("user").getString("photo_url");
        int[] arrived = new int[1];
        for (int i = 0; i < 5; i++) {
            // Each of five distinct urls is requested twice in a row, so two loads of one image
            // are in flight together; both callbacks must fire, 5 × 2 = 10.
            Api.loadImage(context, url + "&n=" + i, bitmap -> arrived[0]++);
            Api.loadImage(context, url + "&n=" + i, bitmap -> arrived[0]++);
        }
        Host.await(() -> arrived[0] == 10);
    }

    @Test
    public void subjectOpensNumberedChaptersAndAChapterItsTypedContentsAndPractice() throws Exception {
        MainActivity main = signedIn("Browse User");
        row(main.findViewById(R.id.container), R.id.recycler, 0).performClick();
        ChaptersActivity chapters = Host.next();
        View first = row(chapters.getWindow().getDecorView(), R.id.recycler, 0);
        // Chapter titles are numbered from 1, and the subtitle ends with the question count, here
        // 4.
        assertTrue(text(first, R.id.textTitle).startsWith("অধ্যায় 1: "));
        assertTrue(text(first, R.id.textSubtitle).endsWith("4 টি প্রশ্ন"));
        first.performClick();
        ContentsActivity contents = Host.next();
        View root = contents.getWindow().getDecorView();
        // The first chapter's contents are a lesson, a PDF note and a video, followed by a
        // practice row.
        Host.await(() -> Ui.rows(root, R.id.recycler) == 4);
        assertEquals("লেসন", text(row(root, R.id.recycler, 0), R.id.textSubtitle));
        assertEquals("PDF নোট", text(row(root, R.id.recycler, 1), R.id.textSubtitle));
        assertEquals("▶ ভিডিও ক্লাস", text(row(root, R.id.recycler, 2), R.id.textSubtitle));
        assertEquals(contents.getString(R.string.title_practice), text(row(root, R.id.recycler, 3), R.id.textTitle));
        Class<?>[] opens = {LessonActivity.class, PdfActivity.class, VideoActivity.class, PracticeActivity.class};
        for (int i = 0; i < opens.length; i++) {
            row(root, R.id.recycler, i).performClick();
            Intent started = shadowOf(contents).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void lockedContentOpensPlansWithTheLockedMessage() throws Exception {
        // The second chapter of the first subject has its video at row 2 shown as locked for this
        // free user.
        ContentsActivity contents = contentsOf(signedIn("Locked User"), 1);
        View root = contents.getWindow().getDecorView();
        Host.await(() -> Ui.rows(root, R.id.recycler) == 4);
        View locked = row(root, R.id.recycler, 2);
        assertEquals("🔒", text(locked, R.id.textBadge));
        locked.performClick();
        assertEquals(contents.getString(R.string.locked_message), ShadowToast.getTextOfLatestToast());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowTheirOwnOrTheDefaultIconAndHideAnEmptyBadge() {
        // Built with null as its first argument, the adapter binds rows that are not clickable, as
        // the last check shows.
        RowAdapter adapter = new RowAdapter(null, 0);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        list.setAdapter(adapter);
        java.util.List<RowAdapter.Row> rows = new java.util.ArrayList<>();
        // Row 1 has no subtitle, no badge and no icon, so all three views are hidden.
        rows.add(new RowAdapter.Row(1, "a", null, null));
        rows.add(new RowAdapter.Row(2, "b", "s", "›").withIcon(R.drawable.ic_pdf));
        adapter.setRows(rows);
        RowAdapter.Holder plain = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(plain, 0);
        assertEquals(View.GONE, plain.icon.getVisibility());
        assertEquals(View.GONE, plain.badge.getVisibility());
        assertEquals(View.GONE, plain.subtitle.getVisibility());
        // Rebinding the same holder to the row with an icon and badge must show them again, so
        // binding has to reset visibility both ways.
        adapter.onBindViewHolder(plain, 1);
        assertEquals(View.VISIBLE, plain.icon.getVisibility());
        assertEquals(View.VISIBLE, plain.badge.getVisibility());
        assertFalse(plain.itemView.isClickable());
    }

    @Test
    public void lessonHtmlLoadsWithTheAppsColours() throws Exception {
        ContentsActivity contents = contentsOf(signedIn("Lesson User"), 0);
        row(contents.getWindow().getDecorView(), R.id.recycler, 0).performClick();
        LessonActivity lesson = Host.next();
        WebView page = (WebView) ((ViewGroup) lesson.findViewById(android.R.id.content)).getChildAt(0);
        Host.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h"));
        // The mask drops the alpha byte of the colour, so for example 0xFF112233 is formatted as
        // #112233, the form the lesson HTML embeds.
        assertTrue(html.contains(String.format("#%06X", 0xFFFFFF & context.getColor(R.color.text))));
    }

    @Test
    public void pdfNoteDownloadsWithTheTokenShowsItsPagesAndAFailedDownloadSaysSo() throws Exception {
        ContentsActivity contents = contentsOf(signedIn("Pdf User"), 0);
        row(contents.getWindow().getDecorView(), R.id.recycler, 1).performClick();
        // The cache file the download is expected to be saved to.
        java.io.File file = new java.io.File(context.getCacheDir(), "note_2.pdf");
        RecyclerView pages = ((PdfActivity) Host.next()).findViewById(R.id.recycler);
        // Pages are rendered in the background, so the test waits for the adapter and a first
        // child view.
        Host.await(() -> pages.getAdapter() != null && pages.getChildCount() > 0);
        assertEquals(3, pages.getAdapter().getItemCount());
        android.graphics.Bitmap page = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        // The top-left pixel is white page background, and at least one other pixel shows drawn
        // content.
        assertEquals(android.graphics.Color.WHITE, pixels[0]);
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel != android.graphics.Color.WHITE));
        // ISO-8859-1 maps each byte to one character, so the file's first bytes can be compared
        // with the PDF header.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Content 8 cannot be downloaded for this user, so the screen reports a failure and stops
        // its refresh spinner.
        PdfActivity locked = Host.open(new Intent(context, PdfActivity.class).putExtra("content_id", 8L));
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ফাইলটি ডাউনলোড করা যায়নি"));
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) locked.findViewById(R.id.swipeRefresh))
                .isRefreshing());
    }

    @Test
    public void videosPlayAsYoutubeEmbedOrStreamFromFilePhp() throws Exception {
        MainActivity main = signedIn("Video User");
        ContentsActivity first = contentsOf(main, 0);
        row(first.getWindow().getDecorView(), R.id.recycler, 2).performClick();
        VideoActivity youtube = Host.next();
        WebView web = youtube.findViewById(R.id.webView);
        // The first chapter's video is a YouTube id, played by loading embed HTML into a WebView.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("youtube.com/embed/M7lc1UVf-VE"));

        ContentsActivity second = contentsOf(main, 1);
        // The second chapter's video sits at row 1 because its contents list differs from the
        // first.
        row(second.getWindow().getDecorView(), R.id.recycler, 1).performClick();
        VideoActivity upload = Host.next();
        VideoView video = upload.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // An uploaded video streams in a VideoView from Api.fileUrl, here for file 5. Its private
        // uri and header fields are read by reflection.
        assertEquals(Api.fileUrl(5), String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(video, "mUri")));
        java.util.Map<String, String> headers = org.robolectric.util.ReflectionHelpers.getField(video, "mHeaders");
        // Streaming sends the session token in the X-Auth-Token header.
        assertEquals(Session.token(context), headers.get("X-Auth-Token"));
    }

    @Test
    public void practiceAnswersSubmitsScoresAndReviewsWithAiAndBookmarks() throws Exception {
        ContentsActivity contents = contentsOf(signedIn("Practice User"), 0);
        row(contents.getWindow().getDecorView(), R.id.recycler, 3).performClick();
        PracticeActivity practice = Host.next();
        View root = practice.getWindow().getDecorView();
        // Five rows are the four questions of chapter 1 plus the submit row at index 4.
        Host.await(() -> Ui.rows(root, R.id.listQuestions) == 5);
        JSONArray questions = Server.call("GET", "practice.php?chapter_id=1",
                Session.token(context), null).getJSONArray("data");
        String correct = questions.getJSONObject(0).getString("correct");
        int right = "abcd".indexOf(correct);
        int wrong = (right + 1) % 4;
        int[] options = {R.id.optionA, R.id.optionB, R.id.optionC, R.id.optionD};
        row(root, R.id.listQuestions, 0).findViewById(options[right]).performClick();
        Host.idle();
        assertTrue(row(root, R.id.listQuestions, 0).findViewById(options[right]).isSelected());
        // Question 1 gets the option after its correct one, (correct + 1) % 4, so it is answered
        // wrong.
        int secondWrong = ("abcd".indexOf(questions.getJSONObject(1).getString("correct")) + 1) % 4;
        row(root, R.id.listQuestions, 1).findViewById(options[secondWrong]).performClick();
        Host.idle();
        assertEquals("উত্তর দেওয়া: 2 / 4", text(practice, R.id.textCounter));

        row(root, R.id.listQuestions, 4).findViewById(R.id.buttonSubmit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Ui.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // After submitting, the counter switches to a summary: 1 correct, 1 wrong and 2
        // unanswered, out of 4.
        assertEquals("সঠিক 1 · ভুল 1 · উত্তর দেননি 2  (মোট 4)", text(practice, R.id.textCounter));
        // Submitting opens a new dialog after the confirmation.
        assertTrue(ShadowDialog.getLatestDialog() != confirm);

        View first = row(root, R.id.listQuestions, 0);
        // The review marks the chosen right option with the correct background and the wrong
        // choice with the wrong background.
        assertTrue(Ui.shows(first.findViewById(options[right]), R.drawable.bg_option_correct));
        View second = row(root, R.id.listQuestions, 1);
        assertTrue(Ui.shows(second.findViewById(options[secondWrong]), R.drawable.bg_option_wrong));
        assertTrue(text(second, R.id.textExplanation).startsWith("✗"));
        // Unanswered questions get a dash in front of their explanation.
        assertTrue(text(row(root, R.id.listQuestions, 2), R.id.textExplanation).startsWith("—"));
        // Options are disabled once the set is submitted.
        assertFalse(row(root, R.id.listQuestions, 0).findViewById(options[right]).isEnabled());

        row(root, R.id.listQuestions, 1).findViewById(R.id.buttonAiExplain).performClick();
        // The AI explanation arrives asynchronously into a view that stays hidden until filled.
        Host.await(() -> row(root, R.id.listQuestions, 1).findViewById(R.id.textAiExplanation).getVisibility() == View.VISIBLE);
        assertFalse(text(row(root, R.id.listQuestions, 1), R.id.textAiExplanation).isEmpty());

        row(root, R.id.listQuestions, 0).findViewById(R.id.buttonBookmark).performClick();
        // A filled star on the button marks the question as bookmarked.
        Host.await(() -> text(row(root, R.id.listQuestions, 0), R.id.buttonBookmark).startsWith("★"));
        PracticeActivity bookmarks = Host.open(new Intent(context, PracticeActivity.class)
                .putExtra("query", "bookmarks=1").putExtra("title", "b"));
        // Two rows are the single bookmarked question plus the submit row. The question text ends
        // with the original question, so it may carry a prefix.
        Host.await(() -> Ui.rows(bookmarks.getWindow().getDecorView(), R.id.listQuestions) == 2);
        assertTrue(text(row(bookmarks.getWindow().getDecorView(), R.id.listQuestions, 0), R.id.textQuestion)
                .endsWith(questions.getJSONObject(0).getString("question")));
    }

    @Test
    public void pastPaperOpensAsPracticeAndAnEmptyListClosesWithAMessage() throws Exception {
        Server.signIn(Server.verified("Paper User"));
        PracticeActivity empty = Host.open(new Intent(context, PracticeActivity.class)
                .putExtra("query", "bookmarks=1").putExtra("title", "b"));
        // With no bookmarks yet, the practice screen closes itself after showing the no-questions
        // toast.
        Host.await(empty::isFinishing);
        assertEquals("এখানে এখনো কোনো প্রশ্ন নেই", ShadowToast.getTextOfLatestToast());
        PracticeActivity paper = Host.open(new Intent(context, PracticeActivity.class)
                .putExtra("query", "source_id=1").putExtra("title", "p"));
        // Past paper 1 gives four rows, its three questions and the submit row, matching the
        // three-question count shown in the exams list.
        Host.await(() -> Ui.rows(paper.getWindow().getDecorView(), R.id.listQuestions) == 4);
    }
}
