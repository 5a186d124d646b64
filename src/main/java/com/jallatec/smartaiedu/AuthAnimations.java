/*
 * Static helpers that give the sign-in screens their moving background and entrance effects. start
 * is the only entry point. It hides the action bar, sets an animated gradient on the content frame
 * and adds three drifting blobs behind the content. It then staggers the form children in, hooks
 * focus and edit reactions onto every EditText and pulses the logo. The endless animators are
 * collected in one list and cancelled, with the gradient, when the activity reaches onDestroy.
 */
package com.jallatec.smartaiedu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The animated look shared by the auth screens:
 *
 *  - a living background (an animated gradient, with soft glowing blobs
 *    drifting behind the content),
 *  - the children of the form fading/rising in one after another,
 *  - a gentle "breathing" pulse on the logo, and
 *  - a springy pop on each field as it gains focus or is edited.
 */
final class AuthAnimations {

    /** How much a focused field grows. */
    private static final float FOCUSED_SCALE = 1.03f;

    private AuthAnimations() {
    }

    /**
     * Brings an auth screen to life.
     *
     * @param root  the tree being animated; its direct children fade in in turn
     * @param logo  the logo to pulse
     */
    static void start(AppCompatActivity activity, ViewGroup root, View logo) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }

        // Pixels per dp; every dp value below is multiplied by it, so for example the 56dp
        // entrance offset is 112px at density 2.
        float density = activity.getResources().getDisplayMetrics().density;

        // The animators and the drawable's timer run until they are stopped;
        // keep them all in one list so leaving the screen silences them.
        final List<Animator> running = new ArrayList<>();

        FrameLayout frame = activity.findViewById(android.R.id.content);
        // The cast requires the resource to be an animation-list, and the drawable only cycles its
        // frames once start() is called.
        AnimationDrawable background = (AnimationDrawable)
                AppCompatResources.getDrawable(activity, R.drawable.bg_auth_animated);
        frame.setBackground(background);
        background.start();

        // Three glowing blobs drift behind the content, each from its own corner.
        running.add(addBlob(frame, R.drawable.blob_pink, 280, Gravity.TOP | Gravity.END,
                -70, 90, 7000, density));
        running.add(addBlob(frame, R.drawable.blob_violet, 340, Gravity.BOTTOM | Gravity.START,
                80, -110, 9000, density));
        running.add(addBlob(frame, R.drawable.blob_cyan, 220, Gravity.CENTER_VERTICAL | Gravity.START,
                120, 70, 8000, density));

        // The children fade in one after another.
        for (int i = 0; i < root.getChildCount(); i++) {
            // Each child starts transparent and 56dp low with a delay of 150 + i*90 ms, so the
            // fourth child (i = 3) begins at 420 ms; the overshoot carries it slightly past its
            // place before it settles.
            View child = root.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(56f * density);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(150 + i * 90L)
                    .setDuration(550)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }

        // Walks the whole tree, not just the direct children that fade in, so nested fields are
        // covered too.
        watchFields(root);
        running.add(breathe(logo));

        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                // The entrance and field effects use view.animate() and are not in this list; only
                // the endless animators are cancelled here.
                for (Animator animator : running) {
                    animator.cancel();
                }
                background.stop();
            }
        });
    }

    /** Starts one blob drifting and pulsing; the caller cancels it. */
    private static Animator addBlob(
            FrameLayout frame,
            int drawableRes,
            int sizeDp,
            int gravity,
            int driftXdp,
            int driftYdp,
            long durationMs,
            float density
    ) {
        View blob = new View(frame.getContext());
        blob.setBackgroundResource(drawableRes);

        // For example a 280dp blob at density 2.5 becomes a 700px square.
        int sizePx = Math.round(sizeDp * density);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(sizePx, sizePx, gravity);
        // Behind everything on the screen.
        frame.addView(blob, 0, params);

        // Each blob also gets bigger and smaller on its own beat.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(blob,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, driftXdp * density),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, driftYdp * density),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.35f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.35f));
        // With REVERSE, one duration is half a cycle: the 7000 ms blob drifts out for 7 s and back
        // for 7 s, and the three different durations keep the blobs out of step.
        animator.setDuration(durationMs);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        return animator;
    }

    /** Walks the tree and gives every input a focus reaction. */
    private static void watchFields(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // An EditText is handled and not descended into; any other ViewGroup is searched
            // recursively, so fields nested in layouts are found.
            if (child instanceof EditText) {
                animateField((EditText) child);
            } else if (child instanceof ViewGroup) {
                watchFields((ViewGroup) child);
            }
        }
    }

    /**
     * Pops the field's wrapping TextInputLayout (or the field itself) when the
     * field gains focus or its text changes.
     */
    private static void animateField(EditText field) {
        // The TextInputLayout wrapper, if present, is what should grow.
        View target = field;
        ViewParent parent = field.getParent();
        // Climbs all ancestors, not just the direct parent. The loop stops at the first parent
        // that is not a View and then leaves the field itself as the target.
        while (parent instanceof View) {
            if (parent instanceof TextInputLayout) {
                target = (View) parent;
                break;
            }
            parent = parent.getParent();
        }
        final View view = target;

        // Setting this replaces any focus listener already on the field.
        field.setOnFocusChangeListener((v, hasFocus) ->
                view.animate()
                        .scaleX(hasFocus ? FOCUSED_SCALE : 1f)
                        .scaleY(hasFocus ? FOCUSED_SCALE : 1f)
                        .setDuration(220)
                        .start()
        );

        // Each edit gives the field a brief pop past its resting size.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The running animation is cancelled first so the jump to about 1.065 starts from
                // a known scale instead of mid-animation.
                view.animate().cancel();
                view.setScaleX(FOCUSED_SCALE + 0.035f);
                view.setScaleY(FOCUSED_SCALE + 0.035f);
                // Settles back to the focused size if the field still has focus, otherwise to
                // normal, so an edit never leaves the field stuck at the peak.
                float target = field.hasFocus() ? FOCUSED_SCALE : 1f;
                view.animate()
                        .scaleX(target)
                        .scaleY(target)
                        .setDuration(180)
                        .start();
            }
        });
    }

    /** A calm infinite pulse on the logo, so it looks alive even when idle. */
    private static Animator breathe(View logo) {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.04f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.04f));
        // With REVERSE, growing and shrinking each take 1100 ms, so one full pulse lasts 2.2 s.
        pulse.setDuration(1100);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.start();
        return pulse;
    }
}
