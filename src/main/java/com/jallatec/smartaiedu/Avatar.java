/*
 * Binds a shared avatar layout from Session. It always shows the initial of the name, then, when a
 * photo URL is stored, loads it through Api.loadImage and shows it. The image view's tag remembers
 * the URL last asked for, so a late result from an earlier binding is ignored.
 */
package com.jallatec.smartaiedu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills an avatar view from the signed-in user's profile: the photo when one
 * was set, otherwise the initial of their name.
 * <p>
 * The view holds an {@code @id/avatarInitial} TextView and an
 * {@code @id/avatarImage} ImageView.
 */
public final class Avatar {

    private Avatar() {
    }

    /** Binds the avatar from the cached session. */
    public static void bind(View avatar) {
        Context context = avatar.getContext();
        TextView initial = avatar.findViewById(R.id.avatarInitial);
        ImageView image = avatar.findViewById(R.id.avatarImage);

        // The initial doubles as a placeholder while a remote photo loads.
        String name = Session.name(context).trim();
        // offsetByCodePoints keeps a first character made of a surrogate pair whole, and a blank
        // name shows "?".
        String letter = name.isEmpty()
                ? "?"
                : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
        // The text size is set in a posted task because the height is still zero before layout; a
        // 100px circle gets a 42px glyph.
        initial.setText(letter);
        // Keep the glyph a fixed ratio of the circle; posted so the height
        // has been measured.
        avatar.post(() -> initial.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                avatar.getHeight() * 0.42f));

        String photo = Session.photoUrl(context);
        // The request may come back after the view has been rebound; tag the
        // image with the url that was asked for and ignore stale results.
        image.setTag(photo);
        // The tag is already set to the empty URL here, so any earlier load still in flight fails
        // the check below and cannot show an old photo.
        if (photo.isEmpty()) {
            image.setVisibility(View.GONE);
            return;
        }

        Api.loadImage(context, photo, bitmap -> {
            // A memory-cache hit calls back synchronously, and the tag check works the same
            // whether the result arrives now or later.
            if (photo.equals(image.getTag())) {
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
            }
        });
    }
}
