/*
 * Application subclass that applies the saved light, dark or system theme at process start and
 * installs one lifecycle listener that gives every screen the same back-button rule. The theme
 * lives as an int in the private app preferences: getTheme reads it, setTheme writes it and
 * applies it at once, and apply maps it onto AppCompatDelegate's default night mode.
 */
package com.jallatec.smartaiedu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Holds the app-wide theme setting. It is kept in shared preferences and
 * applied before any activity starts, so every screen (and a fresh launch
 * after killing the app) opens with the right look.
 */
public class App extends Application {

    /**
     * Stored as-is in preferences, so renumbering these would change the meaning of themes users
     * already saved.
     */
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_SYSTEM = 2;

    private static final String PREFS = "app";
    private static final String KEY_THEME = "theme";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so the first screen already draws in the saved
        // mode.
        apply(getTheme(this));
        // One place for the back-navigation rule (see BackToHome).
        registerActivityLifecycleCallbacks(new BackToHome());
    }

    public static int getTheme(Context context) {
        // A fresh install has no stored key and gets THEME_DARK.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(KEY_THEME, THEME_DARK);
    }

    public static void setTheme(Context context, int theme) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putInt(KEY_THEME, theme).apply();
        // The preference is written asynchronously by apply(), but the mode changes at once, so
        // the UI does not wait for the disk.
        apply(theme);
    }

    private static void apply(int theme) {
        int mode;
        if (theme == THEME_LIGHT) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (theme == THEME_SYSTEM) {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else {
            // Any value other than light or system, including unknown ones, ends up dark.
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Makes every screen follow the same back-navigation rule:
     *
     *  - A screen opened on top of another one returns to it normally.
     *  - A screen at the root of its task goes Home instead of closing the app.
     *  - Before sign-in, there is no Home behind us: back asks whether to exit.
     */
    private static final class BackToHome implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Home itself is the finish line, and plain Activities are not
            // ours to manage.
            if (!(activity instanceof ComponentActivity) || activity instanceof MainActivity) {
                return;
            }
            // Any of these screens at the root of its task means no one is signed in yet, so back
            // asks to exit instead of opening Home.
            boolean beforeLogin = activity instanceof LoginActivity
                    || activity instanceof OnboardingActivity
                    || activity instanceof RegisterActivity
                    || activity instanceof SocialProfileActivity
                    || activity instanceof EmailActivity
                    || activity instanceof OtpActivity;
            ComponentActivity screen = (ComponentActivity) activity;
            // Registered with the activity as lifecycle owner, so the dispatcher drops this
            // callback when that screen is destroyed.
            screen.getOnBackPressedDispatcher().addCallback(screen, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!screen.isTaskRoot()) {
                        // default handling
                        setEnabled(false);
                        screen.getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    } else if (beforeLogin) {
                        ExitDialog.show(screen);
                    } else {
                        // A signed-in screen at the root of its task is replaced by MainActivity,
                        // so back never leaves the app from there.
                        screen.startActivity(new Intent(screen, MainActivity.class));
                        screen.finish();
                    }
                }
            });
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
