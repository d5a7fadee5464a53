package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import midlet.MkBookApp;
import testkit.Phone;

/** J1, J2: the start-up notice, the splash and the offline home page. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void noticeThenHomePage() throws Exception {
        assertTrue("the notice waits for a key", MkBookApp.controller.isWaitViewOpen());
        Thread.sleep(1000);
        assertTrue(MkBookApp.controller.isWaitViewOpen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("网上看书");
        assertTrue(Phone.pageText().indexOf("本地看书") >= 0);
        assertFalse(MkBookApp.controller.isWaitViewOpen());
        // The status bar's background is as wide as the layout's bars from the first start on.
        assertEquals(app.core.AppConfig.viewWidth + 16, app.skin.SkinCache.topBarImage.getWidth());
    }
}
