package com.jallatec.smartaiedu;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Neumorphic background: a rounded face inset from the bounds. A raised face gets a dark shadow
 * below-right and a light shadow above-left; an inset or sunk (pressed/checked) face gets inner
 * shadows instead. On hardware canvases before API 28 the drawable is painted through a cached
 * bitmap.
 */
public class NeuDrawable extends Drawable {

    public static final int RAISED = 0;
    public static final int INSET = 1;
    public static final int FLAT = 2;

    private int shape = RAISED;
    private float radius;
    private float depth;
    /** -1 means "auto" (1.8×depth). */
    private float margin = -1f;
    private int fill;
    private int stroke;
    private float strokeWidth;
    private boolean gradient;
    private int fillEnd;
    private boolean pressable;
    private int activeStroke;

    private int light;
    private int dark;

    private boolean sunk;
    private boolean pressed;
    private int alpha = 255;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF face = new RectF();
    private final Path facePath = new Path();
    private final Path ring = new Path();

    private Bitmap cache;
    private boolean cacheSunk;
    private boolean cachePressed;

    @Override
    public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) {
        float d = res.getDisplayMetrics().density;
        TypedArray a = (theme != null)
                ? theme.obtainStyledAttributes(attrs, R.styleable.NeuDrawable, 0, 0)
                : res.obtainAttributes(attrs, R.styleable.NeuDrawable);

        shape = a.getInt(R.styleable.NeuDrawable_neuShape, RAISED);
        radius = a.getDimension(R.styleable.NeuDrawable_neuRadius, 20 * d);
        depth = a.getDimension(R.styleable.NeuDrawable_neuDepth, 5 * d);
        // Keeping -1 as the default leaves the margin on auto when the attribute is absent.
        margin = a.getDimension(R.styleable.NeuDrawable_neuMargin, -1f);
        fill = a.getColor(R.styleable.NeuDrawable_neuFill, res.getColor(R.color.background, theme));
        // The gradient is on only when an end colour is given. Otherwise fillEnd just mirrors
        // fill.
        gradient = a.hasValue(R.styleable.NeuDrawable_neuFillEnd);
        fillEnd = a.getColor(R.styleable.NeuDrawable_neuFillEnd, fill);
        stroke = a.getColor(R.styleable.NeuDrawable_neuStroke, 0);
        strokeWidth = a.getDimension(R.styleable.NeuDrawable_neuStrokeWidth, 1.5f * d);
        pressable = a.getBoolean(R.styleable.NeuDrawable_neuPressable, false);
        activeStroke = a.getColor(R.styleable.NeuDrawable_neuActiveStroke, 0);
        a.recycle();

        light = res.getColor(R.color.neu_light, theme);
        dark = res.getColor(R.color.neu_dark, theme);
    }

    /** Inset of the face from the bounds. */
    private float margin() {
        return margin >= 0f ? margin : depth * 1.8f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float m = margin();
        face.set(bounds.left + m, bounds.top + m, bounds.right - m, bounds.bottom - m);

        // The radius is clamped to [0, half the shorter side], so a short face becomes a pill. For
        // example, a 100×30 face with radius 20 draws with radius 15.
        float r = Math.max(0f, Math.min(radius, Math.min(face.width(), face.height()) / 2f));
        facePath.rewind();
        facePath.addRoundRect(face, r, r, Path.Direction.CW);

        // Inset shadow ring: the complement of the face, whose shadows fall onto the face's inner edge.
        ring.rewind();
        // EVEN_ODD turns the inner round rect into a hole, leaving only the band around the face.
        ring.setFillType(Path.FillType.EVEN_ODD);
        // The outer edge extends 4×depth beyond the face, so its own edges and their shadows stay
        // away from the clipped face.
        ring.addRect(face.left - depth * 4f, face.top - depth * 4f,
                face.right + depth * 4f, face.bottom + depth * 4f, Path.Direction.CW);
        ring.addRoundRect(face, r, r, Path.Direction.CW);

        // The cached bitmap depends on bounds and must be rebuilt.
        dropCache();
    }

    @Override
    public boolean isStateful() {
        // Only pressable drawables receive state changes. Others ignore pressed, checked, selected
        // and activated.
        return pressable;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        if (!pressable) return false;
        boolean nowPressed = false;
        boolean nowChecked = false;
        for (int s : states) {
            if (s == android.R.attr.state_pressed) nowPressed = true;
            else if (s == android.R.attr.state_checked
                    || s == android.R.attr.state_selected
                    || s == android.R.attr.state_activated) nowChecked = true;
        }
        boolean nowSunk = nowPressed || nowChecked;
        // Pressed is tracked separately from sunk because the stroke colour differs between
        // pressed and checked.
        if (nowSunk != sunk || nowPressed != pressed) {
            sunk = nowSunk;
            pressed = nowPressed;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // A face with no area, when the bounds are smaller than twice the margin, draws nothing.
        if (face.width() <= 0 || face.height() <= 0) return;

        // Before API 28 hardware canvases don't draw shadow layers on paths: paint into a bitmap
        // with a software canvas and draw it with the drawable's alpha.
        if (Build.VERSION.SDK_INT < 28 && canvas.isHardwareAccelerated()) {
            Rect b = getBounds();
            // The cache is keyed on sunk and pressed state, which pick the stroke, and bounds size.
            if (cache == null || cacheSunk != sunk || cachePressed != pressed
                    || cache.getWidth() != b.width() || cache.getHeight() != b.height()) {
                dropCache();
                cache = Bitmap.createBitmap(b.width(), b.height(), Bitmap.Config.ARGB_8888);
                cacheSunk = sunk;
                cachePressed = pressed;
                Canvas softwareCanvas = new Canvas(cache);
                // Shifts the bounds origin to the bitmap's (0,0).
                softwareCanvas.translate(-b.left, -b.top);
                paint(softwareCanvas, b.left, b.top);
            }
            paint.reset();
            // On this path the drawable's alpha is applied when drawing the bitmap.
            paint.setAlpha(alpha);
            canvas.drawBitmap(cache, b.left, b.top, paint);
        } else {
            // Here the drawable's alpha is applied through a layer when it is below 255.
            int save = alpha < 255 ? canvas.saveLayerAlpha(null, alpha) : canvas.save();
            paint(canvas, getBounds().left, getBounds().top);
            canvas.restoreToCount(save);
        }
    }

    private void paint(Canvas c, int ox, int oy) {
        // INSET is always drawn sunk. FLAT and RAISED sink only when pressable and in a pressed or
        // checked state.
        boolean sank = (shape == INSET) || (pressable && sunk);

        // Shadow blur radius.
        float spread = depth * 1.5f;

        // Only a raised, unsunk face gets outer shadows. FLAT never does.
        if (!sank && shape == RAISED) {
            // Dark shadow: below-right.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(fill);
            paint.setShadowLayer(spread, depth, depth, dark);
            c.drawPath(facePath, paint);
            // Light shadow: above-left.
            paint.setShadowLayer(spread, -depth, -depth, light);
            c.drawPath(facePath, paint);
        }

        // The face; a fully transparent solid fill is skipped.
        paint.reset();
        paint.setAntiAlias(true);
        if (gradient) {
            paint.setShader(new LinearGradient(face.left, face.top, face.right, face.bottom,
                    fill, fillEnd, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(fill);
        }
        // fill >>> 24 is the alpha byte. An unsigned shift keeps it in the range 0–255.
        if (gradient || (fill >>> 24) != 0) {
            c.drawPath(facePath, paint);
        }

        if (sank) {
            int save = c.save();
            // Inner shadows: the ring around the face, clipped to the face, casts a dark shadow
            // onto the top-left inner edge and a light one onto the bottom-right.
            c.clipPath(facePath);
            paint.reset();
            paint.setAntiAlias(true);
            // Forced opaque so a translucent fill does not weaken the shadow layers. The ring
            // itself lies outside the clip, so only its shadows show.
            paint.setColor(fill | 0xFF000000);
            float offset = depth * 0.8f;
            paint.setShadowLayer(spread, offset, offset, dark);
            c.drawPath(ring, paint);
            paint.setShadowLayer(spread, -offset, -offset, light);
            c.drawPath(ring, paint);
            c.restoreToCount(save);
        }

        // Stroke (a checked button shows its active colour).
        int strokeColor = stroke;
        // The active stroke marks a checked state only, not a press in progress. An activeStroke
        // of 0 means none.
        if (pressable && sunk && !pressed && activeStroke != 0) {
            strokeColor = activeStroke;
        }
        if (strokeColor != 0) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            c.drawPath(facePath, paint);
        }
    }

    private void dropCache() {
        if (cache != null) {
            // Frees the bitmap's pixel memory at once instead of waiting for garbage collection.
            cache.recycle();
            cache = null;
        }
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // Rounded outline of the face. Alpha 0: the drawable paints its own shadows.
        float r = Math.max(0f, Math.min(radius, Math.min(face.width(), face.height()) / 2f));
        outline.setRoundRect(Math.round(face.left), Math.round(face.top),
                Math.round(face.right), Math.round(face.bottom), r);
        outline.setAlpha(0f);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) { }
}
