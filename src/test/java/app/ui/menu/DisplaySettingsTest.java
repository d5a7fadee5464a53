/*
 * Uses the function menu to turn on full screen and pick the next skin, then uses the 0 key to
 * turn the screen, and checks that each change takes effect at once. It then starts the app again
 * in a new JVM on the same phone and searches that start's output. The first run and the second
 * start both build their text with values(), so the second start must print the first run's
 * settings string exactly.
 */
package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.AppConfig;
import app.skin.SkinCache;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import testkit.Phone;

/**
 * J6: full screen (menu code 69), skin (1118) and orientation (hot key 0, code 15) apply at once
 * and are kept in RMS "LocalSetting".
 */
public class DisplaySettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void fullScreenSkinAndRotationAreKeptAcrossARestart() throws Exception {
        // The size is read before the turn so it can be checked as swapped after it: for example,
        // a 176 by 208 screen must then report a width of 208.
        int width = ScreenSwitcher.screenWidth, height = ScreenSwitcher.screenHeight;
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(69);
        assertEquals("full screen", 1, AppConfig.fullScreenMode);
        assertTrue("no title bar", !MkBookApp.controller.statusBar.isVisible());
        // The background colour under the first skin; the skin change only has to make it differ.
        int textColour = AppConfig.backgroundColor;
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(1118);
        assertEquals("the next skin", 1, AppConfig.skinIndex);
        assertTrue("with its colours", AppConfig.backgroundColor != textColour);
        Phone.press('0');
        assertEquals("turned a quarter", 1, AppConfig.rotation);
        assertEquals("drawn through the turned buffer", 5, SkinCache.bufferMode);
        assertEquals(height, ScreenSwitcher.screenWidth);
        String now = values();

        // The second start's printed output is searched, and it is also the failure message.
        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("display: " + now) >= 0);
        // The second start must come up already turned (height by width) and without the title
        // bar.
        assertTrue(second, second.indexOf(" screen " + height + "x" + width + ", title bar false") >= 0);
    }

    static String values() {
        return "full screen " + AppConfig.fullScreenMode + ", skin " + AppConfig.skinIndex + ", turned "
                + AppConfig.rotation + ", buffer " + SkinCache.bufferMode;
    }

    /** The second start on the same phone: prints the display settings the app came up with. */
    public static final class SecondStart {
        public static void main(String[] args) throws Exception {
            // Starts on the phone data the first run left, where the settings were stored.
            Phone.startKeepingPhone();
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForPage("网上看书");
            System.out.println("display: " + values() + ", screen " + ScreenSwitcher.screenWidth + "x"
                    + ScreenSwitcher.screenHeight + ", title bar " + MkBookApp.controller.statusBar.isVisible());
            // Ends the JVM once the line is printed.
            System.exit(0);
        }
    }
}
