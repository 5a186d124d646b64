package com.jallatec.smartaiedu;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Where the login state and the user's identity live across launches.
 *
 * <p>The whole session is one API token, stored in app-private preferences,
 * alongside a cached copy of the user's profile fields.
 */
public final class Session {

    private Session() {
    }

    private static SharedPreferences prefs(Context context) {
        // Application context: the Session outlives any single activity.
        return context.getApplicationContext()
                .getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** True once a successful login stored a token. */
    public static boolean isLoggedIn(Context context) {
        // The token is the whole login state: "" means logged out.
        return !token(context).isEmpty();
    }

    /** The bearer token, or "" when logged out. */
    public static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    /** Stores the token from a login response and caches its "user" object. */
    public static void login(Context context, JSONObject data) {
        // A login response without a token stores "", leaving the user logged out. apply() writes
        // in the background, but later reads see the value at once.
        prefs(context).edit()
                .putString("token", data.optString("token"))
                .apply();

        // Saved in a separate edit; a response without "user" keeps the previously cached profile.
        saveUser(context, data.optJSONObject("user"));
    }

    /** Caches the user's profile fields; does nothing when user is null. */
    public static void saveUser(Context context, JSONObject user) {
        if (user == null) {
            return;
        }
        // Fields missing from the object overwrite the cache with "", 0 or false.
        prefs(context).edit()
                .putString("name", user.optString("name"))
                .putString("phone", user.optString("phone"))
                .putString("email", user.optString("email"))
                .putBoolean("email_verified", user.optBoolean("email_verified"))
                .putInt("level_id", user.optInt("level_id"))
                .putString("level_name", user.optString("level_name"))
                .putInt("points", user.optInt("points"))
                .putString("photo_url", user.optString("photo_url"))
                .apply();
    }

    public static String name(Context context) {
        return prefs(context).getString("name", "");
    }

    public static String phone(Context context) {
        return prefs(context).getString("phone", "");
    }

    public static String email(Context context) {
        return prefs(context).getString("email", "");
    }

    public static boolean emailVerified(Context context) {
        return prefs(context).getBoolean("email_verified", false);
    }

    /** Updates the cached verified flag. */
    public static void setEmailVerified(Context context, boolean verified) {
        // Changes only this flag; the other cached fields stay as they are.
        prefs(context).edit().putBoolean("email_verified", verified).apply();
    }

    public static int levelId(Context context) {
        return prefs(context).getInt("level_id", 0);
    }

    public static String levelName(Context context) {
        return prefs(context).getString("level_name", "");
    }

    public static String photoUrl(Context context) {
        return prefs(context).getString("photo_url", "");
    }

    public static int points(Context context) {
        return prefs(context).getInt("points", 0);
    }

    public static void clear(Context context) {
        // Removes the token and the cached profile together, so isLoggedIn turns false.
        prefs(context).edit().clear().apply();
    }
}
