/*
 * The start command (see README): opens the app from its launcher icon under Robolectric, against
 * the server replacement, writes a picture of the screen to target/screen.png and prints the
 * screen's visible texts.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() {
        Activity screen = Host.launch();
        Host.pass(1500);
        File png = new File("target/screen.png").getAbsoluteFile();
        Host.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getName() + "  (picture: " + png + ")");
        for (String text : Host.texts(screen)) System.out.println("  " + text);
    }
}
