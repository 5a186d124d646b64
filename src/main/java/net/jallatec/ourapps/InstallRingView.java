/*
 * Draws an animated install indicator and redraws itself every animation frame while shown.
 * setProgress, setDone and setLabel only record values and invalidate. onDraw derives everything
 * else from these fields and from the seconds elapsed since construction, easing the drawn
 * progress toward the target and advancing the check animation. A negative target without done
 * selects an indeterminate mode with a spinning arc and a bobbing liquid level. One Path object is
 * reset and reused by the clip, both wave layers and the icons, so each use must begin with reset.
 */
package net.jallatec.ourapps;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * InstallRingView
 * An animated installation indicator.
 *
 *  - a progress ring with a rotating sweep gradient and a blurred bright head
 *  - a pulsing radial glow behind the ring
 *  - two animated sine-wave layers inside the ring whose level follows the progress
 *  - orbiting sparkles around the ring
 *  - a bobbing download arrow with a label, or an animated checkmark when done
 */
public class InstallRingView extends View {

    private final Paint track     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint head      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spark     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pct       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval      = new RectF();
    private final Path  p         = new Path();

    /**
     * Moves toward target by 12% of the remaining gap each frame, so it glides instead of jumping;
     * it stays frozen while the view is indeterminate.
     */
    private float progress = 0f;       // current drawn progress
    private float target   = 0f;       // target progress
    private boolean done   = false;
    /**
     * Grows by 0.035 per frame while done, so the checkmark is complete after 29 frames.
     */
    private float doneAnim = 0f;       // 0..1 check-draw animation

    // orbiting sparkles
    private final float[] seedAngle = new float[18];
    /**
     * These hold each sparkle's orbit radius multiple, its speed in radians per second and its dot
     * size in dp, all filled once from a fixed-seed generator.
     */
    private final float[] seedRadius = new float[18];
    private final float[] seedSpeed = new float[18];
    private final float[] seedSize = new float[18];
    /**
     * Time origin for every animation phase; onDraw measures t in seconds from here.
     */
    private long start = System.currentTimeMillis();

    private String label = "";

    public InstallRingView(Context c) { this(c, null); }

    public InstallRingView(Context c, AttributeSet a) {
        super(c, a);
        // Software layer so the blur mask filters render.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x33FFFFFF);

        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);

        head.setColor(Color.WHITE);

        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        icon.setColor(0xFFFFF1C2);

        pct.setColor(Color.WHITE);
        pct.setTextAlign(Paint.Align.CENTER);
        pct.setFakeBoldText(true);

        // Seed 7 gives every instance the same 18-sparkle pattern.
        Random rnd = new Random(7);
        for (int i = 0; i < seedAngle.length; i++) {
            // A fraction of a full turn, which onDraw multiplies by 2π.
            seedAngle[i] = rnd.nextFloat();
            // Orbit radius as a multiple of the ring radius.
            seedRadius[i] = 0.80f + rnd.nextFloat() * 0.5f;
            // Speeds span 0.20 to 0.80 rad/s, and sizes span 1 to 3.2 dp.
            seedSpeed[i] = 0.20f + rnd.nextFloat() * 0.6f;
            seedSize[i] = 1f + rnd.nextFloat() * 2.2f;
        }
    }

    /** progress in 0..1  — pass a negative value for an indeterminate spin */
    public void setProgress(float p) { target = p; invalidate(); }
    /**
     * A null label becomes empty, so drawText always receives a string.
     */
    public void setLabel(String s) { label = s == null ? "" : s; invalidate(); }
    public void setDone(boolean d) {
        // The check restarts from nothing only on a false-to-true change, so repeated
        // setDone(true) calls let it keep drawing.
        if (d && !done) doneAnim = 0f;
        done = d;
        // Completion forces a full ring; setDone(false) leaves target at 1 until setProgress
        // changes it.
        if (d) target = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // All geometry below scales with r, so a 500×300 px view gets r = 108 px.
        float r = Math.min(w, h) * 0.36f;

        float t = (System.currentTimeMillis() - start) / 1000f;
        float density = getResources().getDisplayMetrics().density;

        // Done overrides a negative target, so a finished view never spins.
        boolean indeterminate = target < 0 && !done;

        // ease the progress toward target
        if (!indeterminate) {
            // With target 1 and progress 0, progress is 0.12 after one frame, 0.2256 after two and
            // about 0.72 after ten.
            progress += (target - progress) * 0.12f;
        }

        if (done) {
            doneAnim = Math.min(1f, doneAnim + 0.035f);
        }

        // Swings between 0 and 1 about 0.35 times per second.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2.2);

        // 1) Pulsing radial glow behind the ring.
        int glowEdge = done ? 0x5531D48A : 0x55D4AF37;
        glow.setShader(new RadialGradient(cx, cy, r * (1.55f + pulse * 0.08f),
                new int[]{glowEdge, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        // The gradient radius breathes between 1.55 r and 1.63 r while the circle is 1.70 r, so
        // the clamped outer band stays transparent.
        canvas.drawCircle(cx, cy, r * 1.70f, glow);

        // 2) Dark inner disc.
        glow.setShader(new RadialGradient(cx, cy - r * 0.30f, r * 1.10f,
                new int[]{0xFF1F5E40, 0xFF0B2A1C}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r * 0.86f, glow);

        // Indeterminate mode swings the liquid between 25% and 45% full.
        float level = indeterminate ? 0.35f + 0.10f * (float) Math.sin(t) : progress;

        canvas.save();
        p.reset();
        p.addCircle(cx, cy, r * 0.86f, Path.Direction.CW);
        // Clipping to the inner disc lets the wave paths overshoot to the left, right and below
        // without showing outside the disc.
        canvas.clipPath(p);

        // Two phase-shifted sine layers form the liquid surface.
        float liquidTop = cy + r * 0.86f - (r * 1.72f * level);
        // liquidTop maps level 0 to the disc bottom (cy + 0.86 r) and level 1 to its top (cy −
        // 0.86 r); a half-full level puts the surface at cy.
        for (int layer = 0; layer < 2; layer++) {
            p.reset();
            float bottom = cy + r;
            p.moveTo(cx - r, bottom);
            float amplitude = r * (layer == 0 ? 0.06f : 0.045f);
            // The layers move in opposite directions with different amplitudes, and the +layer
            // phase offset keeps their crests apart.
            float speed = t * (layer == 0 ? 2.4f : -1.8f);
            // The surface is sampled every r/24 across the ring's width, then the path drops to
            // the bottom and closes into a filled body.
            for (float x = -r; x <= r; x += r / 24f) {
                float y = liquidTop + (float) Math.sin((x / r) * 3.2 + speed + layer) * amplitude;
                p.lineTo(cx + x, y);
            }
            p.lineTo(cx + r, bottom);
            p.close();

            // Once done, both layers turn the same opaque green; before that, the front layer is
            // gold and the back one is translucent green.
            int bodyTop = done ? 0xFF2FD08A : layer == 0 ? 0xCCE9C55A : 0x8831D48A;
            int bodyBottom = done ? 0xFF0F8A55 : 0xCC0F7A4C;
            wave.setShader(new LinearGradient(0, liquidTop, 0, bottom,
                    bodyTop, bodyBottom, Shader.TileMode.CLAMP));
            canvas.drawPath(p, wave);
        }
        // Restoring drops the clip so the ring and sparkles can draw outside the disc.
        canvas.restore();

        float sw = r * 0.11f;
        track.setStrokeWidth(sw);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, track);

        float startDeg, sweep;
        if (indeterminate) {
            // The arc start rotates 240° per second while its length breathes between 40° and
            // 140°.
            startDeg = (t * 240f) % 360f;
            sweep    = 90f + (float) Math.sin(t * 3f) * 50f; // elastic breathe
        } else {
            startDeg = -90f;
            // The 2° minimum keeps a dot visible at zero progress, and −90° puts the start at 12
            // o'clock.
            sweep    = Math.max(2f, 360f * progress);
        }

        // Sweep gradient rotated to start at the arc's start angle.
        SweepGradient sg = new SweepGradient(cx, cy,
                new int[]{0xFFFFF1C2, 0xFFD4AF37, 0xFF31D48A, 0xFFFFF1C2},
                null);
        Matrix mx = new Matrix();
        // Rotating the gradient by startDeg places its first colour at the arc's start rather than
        // at 3 o'clock.
        mx.setRotate(startDeg, cx, cy);
        sg.setLocalMatrix(mx);
        arc.setShader(sg);
        arc.setStrokeWidth(sw);

        // soft bloom pass
        arc.setMaskFilter(new BlurMaskFilter(sw * 0.9f, BlurMaskFilter.Blur.NORMAL));
        // A blurred, faded copy is drawn first; the mask and alpha are then reset so a sharp,
        // full-opacity stroke lies on top.
        arc.setAlpha(140);
        canvas.drawArc(oval, startDeg, sweep, false, arc);
        arc.setMaskFilter(null);
        arc.setAlpha(255);
        canvas.drawArc(oval, startDeg, sweep, false, arc);

        // 3) bright head at the end of the arc
        double endRad = Math.toRadians(startDeg + sweep);
        // Canvas angles run clockwise from 3 o'clock, which matches cos and sin on a y-down axis,
        // so this point is the arc's end on radius r.
        float hx = cx + (float) Math.cos(endRad) * r;
        float hy = cy + (float) Math.sin(endRad) * r;
        // Uses the same two passes as the arc: a blurred warm halo, then the filter and colour are
        // reset for a small sharp white core.
        head.setMaskFilter(new BlurMaskFilter(sw, BlurMaskFilter.Blur.NORMAL));
        head.setColor(0xFFFFF6D8);
        canvas.drawCircle(hx, hy, sw * 0.9f, head);
        head.setMaskFilter(null);
        head.setColor(Color.WHITE);
        canvas.drawCircle(hx, hy, sw * 0.38f, head);

        // 4) twinkling sparkles orbiting the ring
        for (int i = 0; i < seedAngle.length; i++) {
            // Even-indexed sparkles orbit one way and odd-indexed ones the other.
            float ang = (float) (seedAngle[i] * Math.PI * 2 + seedSpeed[i] * t * (i % 2 == 0 ? 1 : -1));
            // The seed multiple (0.80 to 1.30) times a 1.00 to 1.10 breathing factor spreads
            // sparkles from 0.80 r to 1.43 r.
            float rad = r * seedRadius[i] * (1.05f + 0.05f * (float) Math.sin(t * 2f + i));
            // pulseDot runs from 0.4 to 1 and scales both the dot size and its alpha, which spans
            // 80 to 200.
            float pulseDot = 0.4f + 0.6f * (0.5f + 0.5f * (float) Math.sin(t * 3f + i * 1.7));
            spark.setColor(done ? 0xFF9EF0C8 : 0xFFFFE9A8);
            spark.setAlpha((int) (200 * pulseDot));
            canvas.drawCircle(cx + rad * (float) Math.cos(ang),
                    cy + rad * (float) Math.sin(ang),
                    seedSize[i] * density * pulseDot, spark);
        }

        // download arrow & completion checkmark
        icon.setStrokeWidth(r * 0.075f);
        if (done) {
            // draw the check progressively
            p.reset();
            float k = r * 0.32f;
            float[][] pt = {{cx - k, cy + k * 0.02f}, {cx - k * 0.25f, cy + k * 0.72f}, {cx + k, cy - k * 0.6f}};
            float a = doneAnim;
            p.moveTo(pt[0][0], pt[0][1]);
            // The first stroke fills doneAnim 0 to 0.4 and the second fills 0.4 to 1; at 0.7, s1 =
            // 1 and s2 = 0.5, so the long stroke is half drawn.
            float s1 = Math.min(1f, a / 0.4f);
            p.lineTo(pt[0][0] + (pt[1][0] - pt[0][0]) * s1, pt[0][1] + (pt[1][1] - pt[0][1]) * s1);
            if (a > 0.4f) {
                float s2 = (a - 0.4f) / 0.6f;
                p.lineTo(pt[1][0] + (pt[2][0] - pt[1][0]) * s2, pt[1][1] + (pt[2][1] - pt[1][1]) * s2);
            }
            icon.setColor(Color.WHITE);
            // The check uses the ring's stroke width instead of the icon width set above.
            icon.setStrokeWidth(sw);
            canvas.drawPath(p, icon);
        } else {
            // abs(sin) makes the arrow bounce only downward, by up to 0.08 r, about once per
            // second.
            float bob = (float) Math.abs(Math.sin(t * 3.2)) * r * 0.08f;

            float arrowTop = cy - r * 0.42f + bob;
            float arrowHalf = r * 0.13f;

            icon.setColor(0xFFFFF1C2);
            // The shaft and chevron share arrowHalf, so the chevron tip meets the shaft's lower
            // end.
            canvas.drawLine(cx, arrowTop - arrowHalf, cx, arrowTop + arrowHalf, icon);

            p.reset();
            p.moveTo(cx - arrowHalf * 0.75f, arrowTop + arrowHalf * 0.25f);
            p.lineTo(cx, arrowTop + arrowHalf);
            p.lineTo(cx + arrowHalf * 0.75f, arrowTop + arrowHalf * 0.25f);
            canvas.drawPath(p, icon);

            // The label sits below centre, under the arrow, with text sized to the ring.
            pct.setTextSize(r * 0.42f);
            pct.setShadowLayer(r * 0.06f, 0, r * 0.02f, 0x88000000);
            canvas.drawText(label, cx, cy + r * 0.28f, pct);
        }

        // continuously redraw for the animation
        if (isShown()) postInvalidateOnAnimation();
    }
}
