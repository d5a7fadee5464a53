package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import midlet.MkBookApp;
import testkit.Phone;

/**
 * J9: recommend the app to a friend by SMS (menu code 18, InputForm mode 4, SmsSender). The
 * host's SMS connection opens as null, so every send ends in SmsSender's failure path, which hands
 * the screen back to the page.
 */
public class SmsSenderTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void recommendWithAnEmptyNumberThenWithANumber() throws Exception {
        String page = Phone.pageText();
        TextField number = openForm();
        assertEquals("请输入你想要推荐的好友的手机号: ", number.getLabel());
        assertEquals("a phone number field", TextField.PHONENUMBER, number.getConstraints());
        Phone.enterText(""); // 确认 with no number
        assertBackOnThePage(page);

        // The sender thread is woken again for the next message.
        Thread sender = sender();
        openForm();
        Phone.enterText("13800000000");
        assertBackOnThePage(page);
        assertTrue("one sender thread, reused", sender == sender());
    }

    /**
     * 确认 tapped over an online page: the form acts on the press, and the page shown in its place
     * gets the release, which is no long press on it (the page keeps its bars).
     */
    @Test
    public void aReleaseAfterTheFormsButtonIsNoLongPress() throws Exception {
        Phone.focusEntry("网上看书");
        Phone.openOnlineHome();
        String page = Phone.pageText();
        openForm();
        Thread.sleep(2100); // the number typed
        Phone.enterText("13800000000");
        assertBackOnThePage(page);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(
                app.util.ScreenSwitcher.screenWidth / 2, app.util.ScreenSwitcher.screenHeight / 2);
        Phone.settle();
        assertEquals("not full screen", 0, AppConfig.fullScreenMode);
    }

    private static TextField openForm() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(18);
        Displayable shown = Display.getDisplay(MkBookApp.instance).getCurrent();
        assertEquals("推荐好友", shown.getTitle());
        return (TextField) ((Form) shown).get(0);
    }

    /** The send has failed and its thread waits for the next one; the page shows, with no dialog. */
    private static void assertBackOnThePage(String page) throws Exception {
        Phone.waitFor("the sender to finish", new Phone.Condition() {
            public boolean holds() {
                Thread sender = sender();
                return sender != null && sender.getState() == Thread.State.WAITING;
            }
        });
        assertTrue(Display.getDisplay(MkBookApp.instance).getCurrent() == MkBookApp.controller);
        assertEquals(page, Phone.pageText());
        assertEquals("", Phone.popupText());
    }

    private static Thread sender() {
        try {
            java.lang.reflect.Field f = SmsSender.class.getDeclaredField("instance");
            f.setAccessible(true);
            return (Thread) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
