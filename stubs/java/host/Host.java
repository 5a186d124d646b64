/*
 * The host's part of running the app under Robolectric, as a device and its user would: it starts
 * the server replacement (stubs/server) once and points the app's settings at it, does what a
 * device does at install and start and Robolectric doesn't (the Facebook SDK's init provider, the
 * pre-Android-14 Credential Manager path), opens the launcher activity, follows the screens the
 * app starts, waits for replies, and takes pictures and texts of a screen.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** Where the mail stand-in writes the codes it sends, one JSON line each. */
    public static final File OUTBOX = new File("target/outbox.jsonl").getAbsoluteFile();
    /** The update server's settings, read on each request (see stubs/server). */
    public static final File UPDATES = new File("target/updates.json").getAbsoluteFile();

    private Host() {
    }

    /** The server replacement's address; started on first use, once per JVM. */
    public static synchronized String server() {
        String base = System.getProperty("stub.server");
        if (base != null) return base;
        try {
            OUTBOX.delete();
            UPDATES.delete();
            Process process = new ProcessBuilder("python3", "stubs/server/server.py",
                    "--outbox", OUTBOX.getPath(), "--updates", UPDATES.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("READY ")) {
                System.out.println(line);
            }
            if (line == null) throw new IllegalStateException("stubs/server did not start");
            base = line.substring("READY ".length()).trim();
            Thread drain = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) System.out.println("[server] " + l);
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("smartai.api", base + "api/");
        System.setProperty("ourapps.policy", base + "updates/app-policy.php?package=");
        System.setProperty("ourapps.apps", base + "updates/our-apps.php");
        System.setProperty("stub.server", base);
        return base;
    }

    /** Installs and starts the app as a device would, and opens the screen its launcher icon opens. */
    public static Activity launch() {
        server();
        Context context = RuntimeEnvironment.getApplication();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        freshProcess();
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                context.getPackageName() + ".FacebookInitProvider");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launcher);
        // The launcher activity may hand over to another screen at once, as the app's routing does.
        while (screen.isFinishing()) {
            screen = next();
        }
        return screen;
    }

    /**
     * A device starts an installed app in a fresh process; Robolectric keeps static caches between
     * tests while each test's app gets new folders and windows, so FileProvider's cache of folders
     * and AppCompat's list of running screens are dropped.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            java.lang.reflect.Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            screens.setAccessible(true);
            ((java.util.Collection<?>) screens.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity an intent names and brings it to the front. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the app starts one of its screens, and opens it. Screens of the system (such as
     * the permission dialog) are left to the system.
     */
    public static <T extends Activity> T next() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        await(() -> {
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
                app.getNextStartedActivity();
            }
            return app.peekNextStartedActivity() != null;
        });
        return open(app.getNextStartedActivity());
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets replies arrive and frames pass until condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            pass(20);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main thread's clock, e.g. for animations and timers. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Draws the screen at 480×800 into a PNG (a real picture under @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File png) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
