/*
 * Builds and shows an exit confirmation dialog with a sized, transparent window. Stay just
 * dismisses it, while Leave shrinks and fades the card and then dismisses it and finishes the
 * activity's task affinity. playEntrance runs before show() so the icon and the text steps start
 * hidden and animate in.
 */
package com.jallatec.smartaiedu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/** Exit confirmation dialog with an animated entrance. */
final class ExitDialog {

    /**
     * Only the static show() is used, so no instances are made.
     */
    private ExitDialog() {
    }

    static void show(Activity host) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit);

        Window window = dialog.getWindow();
        // getWindow() may return null, in which case sizing and animations are skipped.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogPop);
            window.setDimAmount(0.6f);
            // 88% of the screen width, capped at 400dp; e.g. 1080px wide at density 2.75 gives
            // min(950, 1100) = 950px.
            int width = (int) (host.getResources().getDisplayMetrics().widthPixels * 0.88f);
            int maxWidth = (int) (400 * host.getResources().getDisplayMetrics().density);
            window.setLayout(Math.min(width, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View card = dialog.findViewById(R.id.dialogCard);
        View icon = dialog.findViewById(R.id.imageIcon);
        icon.setBackground(Tile.icon(
                host, R.drawable.ic_logout, 1, 84));
        dialog.findViewById(R.id.buttonStay).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.buttonLeave).setOnClickListener(view -> {
            // Disabling the button stops a second tap from restarting the exit animation and
            // calling finishAffinity twice.
            view.setEnabled(false);
            card.animate().scaleX(0.6f).scaleY(0.6f).alpha(0f)
                    .setDuration(220)
                    .withEndAction(() -> {
                        // The dialog is dismissed before the host finishes so it is not left
                        // attached to a finishing activity.
                        dialog.dismiss();
                        host.finishAffinity();
                    })
                    .start();
        });

        playEntrance(host, icon, new View[]{
                dialog.findViewById(R.id.textTitle),
                dialog.findViewById(R.id.textMessage),
                dialog.findViewById(R.id.buttons)
        });
        dialog.show();
    }

    // The icon spins in with an overshoot and a settling wobble; the text and
    // buttons slide in one after another.
    private static void playEntrance(Activity host, View icon, View[] steps) {
        float density = host.getResources().getDisplayMetrics().density;

        // The icon starts invisible through zero scale and turned back 120 degrees.
        icon.setScaleX(0f);
        icon.setScaleY(0f);
        icon.setRotation(-120f);
        // It waits 120ms, then grows and rotates to rest over 520ms, overshooting with tension
        // 2.2.
        icon.animate().scaleX(1f).scaleY(1f).rotation(0f)
                .setStartDelay(120)
                .setDuration(520)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .withEndAction(() -> {
                    // Keyframes swing either way by shrinking amounts and end at 0 over 700ms.
                    ObjectAnimator settle = ObjectAnimator.ofFloat(icon, View.ROTATION,
                            0f, -12f, 10f, -8f, 6f, 0f);
                    settle.setDuration(700);
                    settle.start();
                })
                .start();

        // Each step fades and rises 24dp, converted to pixels, with a 90ms stagger: title at
        // 220ms, message at 310ms, buttons at 400ms.
        for (int i = 0; i < steps.length; i++) {
            View step = steps[i];
            step.setAlpha(0f);
            step.setTranslationY(24f * density);
            step.animate().alpha(1f).translationY(0f)
                    .setStartDelay(220 + i * 90L)
                    .setDuration(380)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .start();
        }
    }
}
