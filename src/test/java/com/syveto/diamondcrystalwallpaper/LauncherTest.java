/*
 * Runs Launcher with a "steps" system property of semicolon-separated steps. These start
 * AudioCacheService with an action and extras, call bind steps that name a method and its
 * arguments, and read back a file. The test then checks the printed output for the STATUS_CHANGE
 * and SAVED broadcasts, for isCached's false result and for the QUEUED status in the saved JSON.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void runsTheStepsAndPrintsWhatTheyGive() throws Exception {
        String x = "com.syveto.diamondcrystalwallpaper.";
        System.setProperty("steps", "start AudioCacheService " + x + "AudioCache.action.START"
                + "; bind setItemState http://host/a.mp3 QUEUED; bind isCached http://host/a.mp3"
                + "; start AudioCacheService " + x + "AudioCache.action.SAVE_CACHE " + x + "extra.FILENAME=steps.json"
                + "; file steps.json");
        // System.out is swapped for an autoflushing buffer, and the finally block restores it and
        // clears the property, so a failing run leaks neither into later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Launcher().run();
        }
        finally {
            System.setOut(out);
            System.clearProperty("steps");
        }
        String text = printed.toString();
        assertTrue(text, text.contains("broadcast AudioCache.broadcast.STATUS_CHANGE FILE=http://host/a.mp3 STATUS=QUEUED"));
        assertTrue(text, text.contains("returned false"));
        assertTrue(text, text.contains("broadcast AudioCache.broadcast.SAVED FILENAME=steps.json"));
        assertTrue(text, text.contains("\"status\":\"QUEUED\""));
    }
}
