package com.jallatec.smartaiedu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.TextViewCompat;

/**
 * Builds the 3D "jelly" tiles used throughout the app: an opaque darker
 * base underneath (the 3D body) plus a glossy gradient face on top,
 * lifted above the base by a small gap.
 *
 * Implemented as a single LayerDrawable so it works both as a view
 * background and as a compound drawable of a TextView.
 */
public final class Tile {

    // Each entry: {top-left color, bottom-right color}. The body color used
    // for the 3D "thickness" is derived from the second one.
    private static final int[][] COLORS = {
            {0xFF5B9BFF, 0xFF5B5BF0},
            {0xFFFF7A9A, 0xFFEC4899},
            {0xFF34E0C8, 0xFF06B6D4},
            {0xFFFFC53D, 0xFFF97316},
            {0xFFB79CFF, 0xFF8B3DF0},
            {0xFF5DE08C, 0xFF10B981},
    };

    /**
     * Edge height as a fraction of tile size. Example: 48dp at density 2 is 96px, so depth is
     * round(6.72) = 7px.
     */
    private static final float DEPTH = 0.07f;

    private Tile() {
    }

    public static LayerDrawable background(Context context, int index, int sizeDp) {
        return build(context, index, sizeDp, null);
    }

    public static LayerDrawable icon(Context context, int iconRes, int index, int sizeDp) {
        return build(context, index, sizeDp,
                AppCompatResources.getDrawable(context, iconRes));
    }

    /**
     * Layer indices are 0 body, 1 face, 2 gloss, 3 icon (optional). The insets below use these
     * indices, so the order must stay.
     */
    private static LayerDrawable build(Context context, int index, int sizeDp, Drawable source) {
        // The icon is recolored to white on a copy, so the shared drawable
        // keeps its own tint elsewhere.
        Drawable iconWhite = source == null
                ? null
                : whiteCopy(context, source, Math.round(
                sizeDp * 0.52f * context.getResources().getDisplayMetrics().density));

        float density = context.getResources().getDisplayMetrics().density;
        int sizePx = Math.round(sizeDp * density);
        int depthPx = Math.round(sizePx * DEPTH);
        float radius = sizePx * 0.30f;

        // floorMod keeps negative indexes in range: -1 picks entry 5 and 7 picks entry 1.
        int[] pair = COLORS[Math.floorMod(index, COLORS.length)];

        // The darker body, showing below the face as the tile's 3D edge.
        GradientDrawable body = new GradientDrawable();
        body.setColor(darken(pair[1]));
        body.setCornerRadius(radius);

        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, pair);
        face.setCornerRadius(radius);

        // A soft white highlight over the top half, like light catching the
        // rounded top of the tile. The bottom corners get a wider radius.
        GradientDrawable gloss = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66FFFFFF, 0x00FFFFFF});
        // Radii are x/y pairs per corner, clockwise from top-left.
        gloss.setCornerRadii(new float[]{radius, radius, radius, radius,
                radius * 2, radius * 2, radius * 2, radius * 2});

        Drawable[] layers = iconWhite == null
                ? new Drawable[]{body, face, gloss}
                : new Drawable[]{body, face, gloss, iconWhite};

        LayerDrawable tile = new LayerDrawable(layers);
        // The face stops depthPx above the bottom, which leaves the darker body showing as the
        // edge.
        tile.setLayerInset(1, 0, 0, 0, depthPx);
        // Keep the gloss inset on the upper half of the face.
        tile.setLayerInset(2, depthPx / 2, depthPx / 2, depthPx / 2, sizePx / 2);
        if (iconWhite != null) {
            // The icon is shifted up by half the depth to sit centred on the shorter face. At 96px
            // with depth 7, the insets are 23, 20, 23, 26, leaving 50px: the bitmap size of
            // round(48 * 0.52 * 2).
            int pad = Math.round(sizePx * 0.24f);
            tile.setLayerInset(3, pad, pad - depthPx / 2, pad, pad + depthPx / 2);
        }
        // setCompoundDrawablesRelative uses the drawable's existing bounds, so the bounds are set
        // here.
        tile.setBounds(0, 0, sizePx, sizePx);
        return tile;
    }

    private static Drawable whiteCopy(Context context, Drawable source, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Mutating a copy keeps the colour filter off other drawables that share this constant
        // state. Without a constant state, the source itself is changed.
        Drawable copy = source.getConstantState() != null
                ? source.getConstantState().newDrawable(context.getResources()).mutate()
                : source;
        // The tint is cleared so only the SRC_IN filter applies: every drawn pixel turns white and
        // keeps its alpha.
        copy.setTintList(null);
        copy.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        copy.setBounds(0, 0, sizePx, sizePx);
        copy.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Re-styles the TextViews of a menu that have a start drawable, replacing
     * that drawable with a colored tile around a white copy of the icon.
     */
    public static void decorateMenu(ViewGroup menu, int sizeDp) {
        // Counts only decorated items, so the colours cycle without gaps for skipped children.
        int index = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (!(menu.getChildAt(i) instanceof TextView)) continue;
            TextView item = (TextView) menu.getChildAt(i);
            Drawable[] compound = TextViewCompat.getCompoundDrawablesRelative(item);
            // In the relative array, index 0 is the start drawable.
            Drawable drawable = compound[0];
            // Items without a start icon are left as they are.
            if (drawable == null) continue;
            // Clear the compound tint so it doesn't recolor the tile.
            TextViewCompat.setCompoundDrawableTintList(item, null);
            item.setCompoundDrawablesRelative(
                    build(item.getContext(), index, sizeDp, drawable), null, null, null);
            index++;
        }
    }

    private static int darken(int color) {
        // Scales each channel to 62% and makes the result opaque. Example: 0xF0 (240) becomes 148.
        float factor = 0.62f;
        return Color.rgb(
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }
}
