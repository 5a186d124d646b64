/*
 * Runs a four-page intro pager whose icon, title and body come from parallel resource arrays
 * indexed by the current page. Forward taps, system back and horizontal flings all route through
 * goTo. goTo animates the content off, calls show to swap texts, dots and button states, then
 * calls slideIn to animate it back. The page index is the only state they share; it is saved with
 * the instance state and restored on recreation without the entry animation. Finishing or skipping
 * writes the flag that isSeen reads, then opens LoginActivity.
 */
package com.jallatec.smartaiedu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * First-run product tour. {@link #isSeen} tells whether it has already been
 * shown; once finished — by finishing the tour or skipping — the user is sent
 * to {@link LoginActivity}.
 *
 * <p>Motion direction follows the swipe: stepping forward slides the pager left
 * and brings the next page in from the right, and going back reverses both the
 * slide and the drawable's spin. The title and description arrive staggered.
 */
public class OnboardingActivity extends AppCompatActivity {

    private static final String PREFS = "app";
    private static final String KEY_SEEN = "onboarding_seen";
    private static final String STATE_PAGE = "page";

    /**
     * ICONS, TITLES and BODIES are parallel: index i of each describes page i, so all three must
     * keep the same length. TITLES.length serves as the page count everywhere else.
     */
    private static final int[] ICONS = {
            R.drawable.ic_school, R.drawable.ic_play,
            R.drawable.ic_exam, R.drawable.ic_chat
    };
    private static final int[] TITLES = {
            R.string.onboarding_title_1, R.string.onboarding_title_2,
            R.string.onboarding_title_3, R.string.onboarding_title_4
    };
    private static final int[] BODIES = {
            R.string.onboarding_body_1, R.string.onboarding_body_2,
            R.string.onboarding_body_3, R.string.onboarding_body_4
    };

    /**
     * Dot sizes in dp, scaled by density: an inactive dot is 8dp wide and the active one stretches
     * to 26dp. At density 2 that is 16px versus 52px.
     */
    private static final int DOT_DP = 8;
    private static final int DOT_ACTIVE_DP = 26;

    private View pageContent;
    private ImageView imageFeature;
    private TextView textTitle;
    private TextView textBody;
    private LinearLayout dots;
    private Button buttonNext;
    private Button buttonSkip;

    private OnBackPressedCallback backCallback;
    private GestureDetector swipeDetector;

    /**
     * Changes only inside show, so goTo still compares its target against the page on screen when
     * it picks the slide direction.
     */
    private int page;
    private float density;

    /** Whether the tour has been finished or skipped on this device. */
    public static boolean isSeen(Context context) {
        // Reads the flag written by finishTour; it defaults to false, so a device that never
        // finished or skipped the tour gets it.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_SEEN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Read before addDots, because every dp constant here, including the dot sizes, is
        // converted with it.
        density = getResources().getDisplayMetrics().density;

        pageContent = findViewById(R.id.pageContent);
        imageFeature = findViewById(R.id.imageFeature);
        textTitle = findViewById(R.id.textTitle);
        textBody = findViewById(R.id.textBody);
        dots = findViewById(R.id.dots);
        buttonNext = findViewById(R.id.buttonNext);
        buttonSkip = findViewById(R.id.buttonSkip);
        // Dots must exist before the first show call, which walks the dots row's children to size
        // and fade them.
        addDots();

        buttonNext.setOnClickListener(v -> {
            // On the last page this button ends the tour instead of paging past the end of the
            // arrays.
            if (page == TITLES.length - 1) {
                finishTour();
            } else {
                goTo(page + 1);
            }
        });
        buttonSkip.setOnClickListener(v -> finishTour());

        // System back pages backwards while there is anywhere to go back to.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                goTo(page - 1);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // A fling counts only if it is mostly horizontal (horizontal speed at least 1.5
                // times vertical) and faster than 600dp/s, which is 1200px/s at density 2.
                // Returning false leaves the gesture unclaimed.
                if (Math.abs(velocityX) < Math.abs(velocityY) * 1.5f
                        || Math.abs(velocityX) < 600f * density) {
                    return false;
                }
                // A leftward fling (negative velocityX) advances and a rightward one goes back.
                // Targets outside 0..3 are ignored, so swiping never finishes the tour.
                int target = page + (velocityX < 0 ? 1 : -1);
                if (target < 0 || target >= TITLES.length) {
                    return false;
                }
                goTo(target);
                return true;
            }
        });

        // A recreated screen jumps straight to the saved page; a fresh start shows page 0 and then
        // animates it in.
        show(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE), false);
        if (savedInstanceState == null) {
            // Let the first frame lay out so the sweep enters from a real edge.
            pageContent.post(() -> slideIn(1));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Observe swipes without taking them away from the buttons underneath.
        swipeDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void addDots() {
        int colour = ContextCompat.getColor(this, R.color.primary);
        for (int i = 0; i < TITLES.length; i++) {
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(colour);
            pill.setCornerRadius(DOT_DP * density);

            View dot = new View(this);
            dot.setBackground(pill);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Math.round(DOT_DP * density), Math.round(DOT_DP * density));
            params.setMarginStart(Math.round(4 * density));
            params.setMarginEnd(Math.round(4 * density));
            dots.addView(dot, params);
        }
    }

    /** Move the pager to {@code target}, sliding in the direction of travel. */
    private void goTo(int target) {
        // +1 means forward and -1 means back. The content leaves toward -direction (to the left
        // when moving forward), and slideIn later brings it in from +direction.
        int direction = target > page ? 1 : -1;
        // Cancelling first makes a quick second tap start from wherever the running animation had
        // reached.
        pageContent.animate().cancel();
        pageContent.animate()
                .translationX(-direction * slideDistance())
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(190)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // show updates page and the views before slideIn runs, so it is the new page
                    // that slides in.
                    show(target, true);
                    slideIn(direction);
                })
                .start();
    }

    private float slideDistance() {
        // 55% of the content width, e.g. 594px on a 1080px-wide view. Before the first layout the
        // width is 0, which is why the first entry in onCreate is posted.
        return pageContent.getWidth() * 0.55f;
    }

    /** Bring the (already updated) page in from the edge it was pushed off. */
    private void slideIn(int direction) {
        // Starts off to the side given by direction: +1 places it to the right and -1 to the left,
        // mirroring goTo's exit.
        pageContent.setTranslationX(direction * slideDistance());
        pageContent.setAlpha(0f);
        pageContent.animate()
                .translationX(0f)
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(320)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .withEndAction(null)
                .start();

        // The drawable enters on its own: backing up swirls it in anti-clockwise.
        imageFeature.animate().cancel();
        imageFeature.setScaleX(0.3f);
        imageFeature.setScaleY(0.3f);
        // Forward (direction 1) starts at -25 degrees and back at +25, so the overshooting spin to
        // 0 reverses with the direction of travel.
        imageFeature.setRotation(direction * -25f);
        imageFeature.animate()
                .scaleX(1f).scaleY(1f).rotation(0f)
                .setStartDelay(60)
                .setDuration(520)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .start();

        // The text lines rise in, staggered behind the drawable.
        rise(textTitle, 170);
        // With the drawable delayed 60ms, the order is drawable, then title at 170ms, then body at
        // 260ms.
        rise(textBody, 260);
    }

    /**
     * Drops the view 28dp and hides it, then lifts and fades it back in after the given delay.
     * Cancelling first stops an unfinished run from fighting the new one.
     */
    private void rise(View view, long delay) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(28 * density);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(420)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }

    private void show(int target, boolean animate) {
        // Must be captured before page is overwritten; comparing it with last limits the
        // Next-button pop to the moment the last-page status flips.
        boolean wasLast = page == TITLES.length - 1;
        page = target;
        boolean last = page == TITLES.length - 1;

        imageFeature.setBackground(Tile.icon(this, ICONS[page], page + 4, 140));
        textTitle.setText(TITLES[page]);
        textBody.setText(BODIES[page]);

        buttonNext.setText(last ? R.string.onboarding_start : R.string.action_next);
        // Back is intercepted only past the first page, matching the lower bound goTo relies on.
        backCallback.setEnabled(page > 0);
        // On the last page Skip is disabled as well as faded to alpha 0, so the invisible button
        // cannot be tapped.
        buttonSkip.setEnabled(!last);
        if (animate) {
            buttonSkip.animate().cancel();
            buttonSkip.animate().alpha(last ? 0f : 1f).setDuration(200).start();
            if (last != wasLast) {
                // Make the change of the main action land with a little pop.
                buttonNext.setScaleX(0.92f);
                buttonNext.setScaleY(0.92f);
                buttonNext.animate().scaleX(1f).scaleY(1f).setDuration(350)
                        .setInterpolator(new OvershootInterpolator(3f)).start();
            }
        } else {
            // Without animation the alpha is set directly, for example when onCreate restores the
            // last page.
            buttonSkip.setAlpha(last ? 0f : 1f);
        }

        // Each dot is restyled on every page change, and only the dot at index page becomes
        // active.
        for (int i = 0; i < dots.getChildCount(); i++) {
            showDot(dots.getChildAt(i), i == page, animate);
        }
    }

    private void showDot(View dot, boolean active, boolean animate) {
        // For example, at density 2 the active dot is 52px wide and the others are 16px.
        int width = Math.round((active ? DOT_ACTIVE_DP : DOT_DP) * density);
        float alpha = active ? 1f : 0.35f;
        ViewGroup.LayoutParams params = dot.getLayoutParams();

        if (!animate) {
            params.width = width;
            dot.setLayoutParams(params);
            dot.setAlpha(alpha);
            return;
        }

        // The active pill stretches from one dot into the other.
        dot.animate().alpha(alpha).setDuration(300).start();
        // Dots that keep their width, such as ones that stay inactive, skip the stretch; only the
        // old and new active dots animate between 8dp and 26dp.
        if (params.width == width) {
            return;
        }
        // The same params object is mutated and reapplied on each frame, so the layout follows the
        // animated width.
        ValueAnimator stretch = ValueAnimator.ofInt(params.width, width);
        stretch.setDuration(300);
        stretch.setInterpolator(new DecelerateInterpolator(1.6f));
        stretch.addUpdateListener(a -> {
            params.width = (int) a.getAnimatedValue();
            dot.setLayoutParams(params);
        });
        stretch.start();
    }

    private void finishTour() {
        // apply writes the flag asynchronously. finish below removes the tour, so back from the
        // login screen does not return here.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the same page.
        outState.putInt(STATE_PAGE, page);
    }
}
