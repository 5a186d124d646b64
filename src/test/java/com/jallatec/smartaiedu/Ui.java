/*
 * Wraps Robolectric actions as user steps: signing in onto a tab, typing, clicking, reading text,
 * finding views by shown text, and waiting for list rows and dialogs. Waits go through Host.await,
 * Host.pass and Host.idle, so callers see work a screen posts later.
 */
package com.jallatec.smartaiedu;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import host.Host;

import org.robolectric.shadows.ShadowDialog;

/** Test support: what a user's finger does on a screen. */
final class Ui {

    private Ui() {
    }

    /** A new verified user signed in, on the main screen's tab navId. */
    static MainActivity signedInOnTab(String name, int navId) throws Exception {
        // The user is signed in before launch, so MainActivity starts logged in.
        Server.signIn(Server.verified(name));
        MainActivity main = (MainActivity) Host.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottomNav))
                .setSelectedItemId(navId);
        // Lets 500 ms pass so the chosen tab's fragment exists when callers look it up.
        Host.pass(500);
        return main;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idles so work the click posted has run before the caller asserts.
        Host.idle();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws if id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at position of a list, once the list shows it. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // Waits for more than position items, scrolls so the row is bound, then waits for its
        // holder; position counts from 0.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether view's background is the drawable resource res. */
    static boolean shows(View view, int res) {
        // Drawables loaded from one resource share a constant state, so identity here tells the
        // resource without comparing pixels.
        return view.getBackground().getConstantState() == view.getContext().getDrawable(res).getConstantState();
    }

    static int rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        // Counts at once without waiting; no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The first view under root that shows text. */
    static View find(View root, String text) {
        // Depth-first, root before children, matching the whole text exactly; null when nothing
        // matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a new dialog after before, and returns it. */
    static Dialog dialogAfter(Dialog before) {
        // The new dialog must differ from before and be showing; before may be null.
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Host.idle();
    }
}
