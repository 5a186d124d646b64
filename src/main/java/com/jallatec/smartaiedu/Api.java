/*
 * Runs every HTTP call of the app on a shared four-thread pool and hands results back on the main
 * thread. get and post both go through request, which adds the session token and sends an optional
 * JSON body. It parses the reply as a JSON envelope and routes it to onSuccess or onError. On a
 * 401, or a 403 that asks for email verification, it also resets session state and restarts the
 * task. download and loadImage reuse the same pool for binary fetches, with loadImage keeping
 * decoded bitmaps in memory and raw files in the cache directory.
 */
package com.jallatec.smartaiedu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiny JSON HTTP client. get()/post() handle the token header, error mapping
 * and threading so callers only describe the request they want.
 */
public final class Api {

    public static final String BASE_URL = System.getProperty("smartai.api", "https://eduapp.example/api/");

    /** Called on the main thread with the full response envelope. */
    public interface Callback {
        /**
         * Receives the whole envelope, not just its data field, and only when the server set
         * success to true.
         */
        void onSuccess(JSONObject json);

        /**
         * Receives either the server's message, or a fixed local text when the server sent none,
         * the connection failed or the reply was not JSON.
         */
        void onError(String message);
    }

    /** The decoded bytes of a loaded image. */
    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }

    /** The saved file, or an error, reported on the main thread. */
    public interface DownloadCallback {
        void onDone(File file);

        void onError(String message);
    }

    /**
     * Shared by request, download and loadImage, so at most four transfers run at once and further
     * ones wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * All callbacks are posted through this handler, so callers may touch views directly inside
     * them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // In-memory cache of decoded images, keyed by URL.
    private static final LruCache<String, Bitmap> IMAGES =
            new LruCache<>(12);

    private Api() {
    }

    public static void get(Context context, String action, Callback callback) {
        request(context, "GET", action, null, callback);
    }

    public static void post(Context context, String action, JSONObject body,
                            Callback callback) {
        request(context, "POST", action, body, callback);
    }

    private static void request(Context context, String method, String action,
                                JSONObject body, Callback callback) {
        // The background lambda keeps only the application context. A finished activity is
        // therefore not held for the length of the request, and the context can still start the
        // login or main screen.
        Context app = context.getApplicationContext();
        // Read once on the calling thread; the same value decides both whether the header is sent
        // and whether a 401 counts as a lost session.
        String token = Session.token(app);

        EXECUTOR.execute(() -> {
            JSONObject result = null;
            String error = null;
            boolean logout = false;
            boolean needsVerification = false;
            try {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(BASE_URL + action).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(130_000);
                connection.setRequestProperty("Accept", "application/json");
                // An empty token means no one is signed in, so the header is left out rather than
                // sent blank.
                if (!token.isEmpty()) {
                    connection.setRequestProperty("X-Auth-Token", token);
                }

                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                int status = connection.getResponseCode();
                // Error statuses are read from the error stream because getInputStream throws for
                // them, which would hide the server's JSON message behind the connection-failure
                // text.
                InputStream stream = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                // readAll gives an empty string when there is no stream, and new JSONObject("")
                // throws, so an empty body lands in the JSONException branch.
                String raw = readAll(stream);
                connection.disconnect();

                JSONObject json = new JSONObject(raw);
                // Only an explicit success of true counts; a missing field, or HTTP 200 with
                // success false, still goes to onError with the server's message.
                if (json.optBoolean("success")) {
                    result = json;
                } else {
                    error = json.optString("message",
                            "\u0995\u09bf\u099b\u09c1 \u098f\u0995\u099f\u09be \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
                    // A 401 is only treated as a lost session when a token was actually sent, so a
                    // 401 from a request made while signed out reaches onError without bouncing to
                    // the login screen.
                    logout = status == 401 && !token.isEmpty();
                    // 403 + email_verification_required means the cached
                    // verified flag is out of date.
                    JSONObject data = json.optJSONObject("data");
                    needsVerification = status == 403 && data != null
                            && data.optBoolean("email_verification_required");
                }
            } catch (IOException e) {
                // Connect and read timeouts also land here, since both are IOExceptions.
                error = "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u09a6\u09c7\u0996\u09c1\u09a8\u0964";
            } catch (JSONException e) {
                error = "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09a5\u09c7\u0995\u09c7 \u09b8\u09a0\u09bf\u0995 \u0989\u09a4\u09cd\u09a4\u09b0 \u0986\u09b8\u09c7\u09a8\u09bf";
            }

            // Copies into effectively final locals, which the main-thread lambda needs in order to
            // capture them.
            JSONObject finalResult = result;
            String finalError = error;
            boolean endSession = logout;
            boolean flipVerified = needsVerification;
            MAIN.post(() -> {
                // Success returns before any session handling, so the logout and verification
                // flags only matter on failure.
                if (finalResult != null) {
                    callback.onSuccess(finalResult);
                    return;
                }
                if (endSession) {
                    // The session is cleared before login starts, and the clear-task flags drop
                    // every screen built on the old session; onError is still called afterwards.
                    Session.clear(app);
                    Intent login = new Intent(app, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(login);
                }
                // Acts only while the cached flag still says verified, so a second 403 arriving
                // after the flag was corrected does not restart MainActivity again.
                if (flipVerified && Session.emailVerified(app)) {
                    // Correct the cached flag and restart from MainActivity.
                    Session.setEmailVerified(app, false);
                    Intent restart = new Intent(app, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(restart);
                }
                // Reached on every failure, even after a jump to login or main, so callers must
                // cope with an error reported to a screen that is going away.
                callback.onError(finalError);
            });
        });
    }

    /** The streaming endpoint for an uploaded file. */
    public static String fileUrl(long id) {
        // The id is appended as a decimal number, so no escaping is needed.
        return BASE_URL + "file.php?id=" + id;
    }

    /** The auth header as a map, for code that fetches media itself. */
    public static Map<String, String> authHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // Puts in whatever Session.token returns, so a signed-out user gets the header with an
        // empty value.
        headers.put("X-Auth-Token", Session.token(context));
        return headers;
    }

    /**
     * Streams a protected file to disk. The token travels in a header.
     */
    public static void download(Context context, long id, File target,
                                DownloadCallback callback) {
        // Unlike request, the header is always sent here, empty or not.
        String token = Session.token(context);
        EXECUTOR.execute(() -> {
            boolean ok = false;
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(fileUrl(id)).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setRequestProperty("X-Auth-Token", token);
                // Any status other than exactly 200, including other 2xx codes, counts as failure
                // and leaves the target unopened.
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    ok = true;
                }
                connection.disconnect();
            } catch (IOException ignored) {
                // Failures carry no detail: every one reports the same fixed text through onError.
                ok = false;
            }
            boolean success = ok;
            MAIN.post(() -> {
                if (success) {
                    callback.onDone(target);
                } else {
                    callback.onError("\u09ab\u09be\u0987\u09b2\u099f\u09bf \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 "
                            + "\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u09a6\u09c7\u0996\u09c1\u09a8\u0964");
                }
            });
        });
    }

    /**
     * Loads a remote image off the main thread. Any failure is silent: the
     * callback is simply not called.
     */
    public static void loadImage(Context context, String url, ImageCallback callback) {
        // The memory cache holds at most 12 bitmaps, because LruCache counts entries when sizeOf
        // is not overridden. A hit is delivered synchronously on the caller's thread before this
        // method returns; a miss is delivered later through MAIN.
        Bitmap cached = IMAGES.get(url);
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }

        // Downloads are cached on disk under a name derived from the URL.
        File target = new File(context.getCacheDir(),
                "img_" + Integer.toHexString(url.hashCode()) + ".jpg");

        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                // An existing file is decoded without any network request, so an image already on
                // disk is not fetched again unless it could not be decoded.
                if (!target.exists()) {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    // Write to <name>.<thread>.part and rename on success: the cache
                    // must never hold a half-downloaded file, and two loads of one URL (such as
                    // two avatars bound at once) must not share a partial file.
                    File partial = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    connection.disconnect();
                    // renameTo reports failure by returning false, so it is turned into an
                    // exception to share the silent-failure path.
                    if (!partial.renameTo(target)) {
                        throw new IOException("could not save image");
                    }
                }
                // decodeFile returns null instead of throwing for data it cannot decode, and the
                // null check below turns that into a silent skip. Such a file is deleted so the
                // next load fetches the image again.
                bitmap = BitmapFactory.decodeFile(target.getPath());
                if (bitmap == null) target.delete();
            } catch (IOException ignored) {
                // Failures leave the bitmap null and the callback uncalled.
            }
            if (bitmap != null) {
                Bitmap loaded = bitmap;
                MAIN.post(() -> {
                    // The memory cache is filled on the main thread, just before the callback sees
                    // the bitmap.
                    IMAGES.put(url, loaded);
                    callback.onLoaded(loaded);
                });
            }
        });
    }

    private static String readAll(InputStream stream) throws IOException {
        // A null stream happens when getErrorStream has nothing to give; returning an empty string
        // lets the caller's JSON parse report it.
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
            // across two 8192-byte chunks is not broken.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
