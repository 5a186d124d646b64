package com.jallatec.smartaiedu;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * A drawable that materialises with a playful "pop" (spin + scale with a
 * slight elastic overshoot) when its {@link #setProgress(float) progress}
 * changes, and is shown fully once the transition completes.
 */
final class PopDrawable extends DrawableWrapper {

    private static final Interpolator BOUNCE = new OvershootInterpolator(2.5f);

    /**
     * Defaults to 1, so a new drawable draws plainly until setProgress is called.
     */
    private float progress = 1f; // 0 = start of the pop, 1 = drawn normally

    PopDrawable(Drawable wrapped, Rect bounds) {
        super(wrapped);
        setBounds(bounds);
    }

    void setProgress(float progress) {
        // Skips redraws when the value has not changed.
        if (this.progress == progress) return;
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Any progress of 1 or more is drawn with no transform.
        if (progress >= 1f) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        float eased = BOUNCE.getInterpolation(progress);
        // Scale runs from 0.2 at progress 0 to 1 at progress 1. The overshoot pushes eased above 1
        // partway through, so the drawable briefly grows past full size.
        float scale = 0.2f + 0.8f * eased;
        // Rotation uses the raw progress, so it turns linearly from -90 to 0 degrees without
        // bouncing.
        float rotation = -90f * (1f - progress);
        // Save and restore keep the rotation and scale from affecting later drawing on the same
        // canvas.
        int saved = canvas.save();
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
