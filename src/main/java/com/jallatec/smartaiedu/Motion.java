/*
 * Static helpers that run short view animations: a layout animation for RecyclerView items,
 * staggered entrances for a container's children, and a one-shot scale pop. Each method cancels
 * any running animation and resets the starting pose first, so calling it again restarts the
 * effect instead of stacking it. popMenu also wraps each row's start drawable in PopDrawable and
 * drives its progress with a ValueAnimator kept in the row's tag.
 */
package com.jallatec.smartaiedu;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/** Small entrance/attention animations. */
final class Motion {

    private Motion() {
    }

    /** Every newly laid-out item pops in as the list settles. */
    static void popItems(RecyclerView recyclerView) {
        // 0.12f is the delay between successive items, as a fraction of the loaded animation's
        // duration.
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(recyclerView.getContext(), R.anim.item_pop), 0.12f);
        recyclerView.setLayoutAnimation(controller);
    }

    /** Children rise and fade in top to bottom, staggered. */
    static void rise(ViewGroup container) {
        // 40 dp in pixels, e.g. 120 px at density 3. Child i starts i × 90 ms late, so with 5
        // children the last starts at 360 ms and ends at 780 ms.
        float distance = 40f * container.getResources().getDisplayMetrics().density;
        long stagger = 90;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.animate().cancel();
            child.setAlpha(0f);
            child.setTranslationY(distance);
            child.animate().alpha(1f).translationY(0f)
                    .setStartDelay(i * stagger)
                    .setDuration(420)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .start();
        }
    }

    /** Menu children slide in from the left one after another; their icons pop in. */
    static void popMenu(ViewGroup container, long baseDelay) {
        float distance = 48f * container.getResources().getDisplayMetrics().density;
        long stagger = 70;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Skipped children still advance i, so a non-text child leaves a gap in the stagger.
            if (!(container.getChildAt(i) instanceof TextView)) continue;
            TextView child = (TextView) container.getChildAt(i);
            long delay = baseDelay + i * stagger;
            child.animate().cancel();
            child.setAlpha(0f);
            child.setTranslationX(-distance);
            child.animate().alpha(1f).translationX(0f)
                    .setStartDelay(delay)
                    .setDuration(420)
                    .setInterpolator(new OvershootInterpolator(1.8f))
                    .start();

            PopDrawable icon = popIcon(child);
            if (icon != null) {
                // The animator from an earlier call is cancelled before progress resets to 0;
                // otherwise two animators would keep setting the same icon.
                Object running = child.getTag(R.id.tag_icon_animator);
                if (running instanceof ValueAnimator) ((ValueAnimator) running).cancel();
                icon.setProgress(0f);
                ValueAnimator icons = ValueAnimator.ofFloat(0f, 1f);
                // The icon pops 60 ms after its row starts sliding.
                icons.setStartDelay(delay + 60);
                icons.setDuration(480);
                icons.addUpdateListener(a -> icon.setProgress((Float) a.getAnimatedValue()));
                icons.start();
                child.setTag(R.id.tag_icon_animator, icons);
            }
        }
    }

    /** Wraps the view's start compound drawable so it can be popped in place. */
    @Nullable
    private static PopDrawable popIcon(TextView row) {
        // Index 0 of the relative compound drawables is the start side.
        Drawable icon = TextViewCompat.getCompoundDrawablesRelative(row)[0];
        if (icon == null) return null;
        // An already wrapped icon is reused, so repeated calls never nest wrappers.
        if (icon instanceof PopDrawable) return (PopDrawable) icon;
        // The copied bounds are kept because setCompoundDrawablesRelative uses the drawable's
        // existing bounds rather than measuring it again.
        PopDrawable wrapped = new PopDrawable(icon, icon.copyBounds());
        row.setCompoundDrawablesRelative(wrapped, null, null, null);
        return wrapped;
    }

    /** Single overshoot scale-pop. */
    static void bounce(View view) {
        // The start delay is reset to 0 below because the view's animator keeps a delay set by an
        // earlier animation, such as one from rise.
        view.animate().cancel();
        view.setScaleX(0.55f);
        view.setScaleY(0.55f);
        view.animate().scaleX(1f).scaleY(1f)
                .setStartDelay(0)
                .setDuration(420)
                .setInterpolator(new OvershootInterpolator(4f))
                .start();
    }
}
