/*
 * Runs the update rules as plain static calls, with no screen or network: SelfUpdate.newer decides
 * version order and OurAppsActivity.choose picks what the our-apps list does with an entry.
 */
package net.jallatec.ourapps;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the update jobs rest on: version order and the our-apps choice. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateRulesTest {

    @Before
    public void pointTheSettingsAtTheServer() {
        // SelfUpdate reads its URLs once, when this run first loads it.
        Host.server();
    }

    @Test
    public void newerComparesVersionsNumberByNumber() {
        // Parts compare as numbers rather than text, so 10 beats 9 even though "1.10" sorts before
        // "1.9" as a string, and a leading v does not stop the comparison.
        assertTrue(SelfUpdate.newer("1.10", "1.9"));
        assertTrue(SelfUpdate.newer("v2.0", "1.9.9"));
        assertTrue(SelfUpdate.newer("1.0.1", "1.0"));
        // A trailing zero part adds nothing, so 1.0 and 1.0.0 count as equal and neither is newer;
        // an empty candidate and a null current version both give false.
        assertFalse(SelfUpdate.newer("1.0", "1.0.0"));
        assertFalse(SelfUpdate.newer("1.2", "1.10"));
        assertFalse(SelfUpdate.newer("", "1.0"));
        assertFalse(SelfUpdate.newer("2.0", null));
    }

    @Test
    public void ourAppsOpensInstalledAppsAndInstallsOthersOnlyWhenItMay() {
        // An installed app opens; an app that is not installed is installed only when there is
        // both a download URL and a true third flag, and it goes to the store when either is
        // missing.
        assertEquals(OurAppsActivity.OPEN, OurAppsActivity.choose(true, "http://x/a.apk", true));
        assertEquals(OurAppsActivity.INSTALL, OurAppsActivity.choose(false, "http://x/a.apk", true));
        assertEquals(OurAppsActivity.STORE, OurAppsActivity.choose(false, "http://x/a.apk", false));
        assertEquals(OurAppsActivity.STORE, OurAppsActivity.choose(false, null, true));
    }
}
