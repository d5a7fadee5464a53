/*
 * Opens the sign-in dialog from the online home's menu and checks that it takes DOWN and LEFT, so
 * the page's focus stays put. It then checks that the right soft key closes the dialog and leaves
 * the welcome page showing.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.cache.PageCache;
import midlet.MkBookApp;
import testkit.Phone;

/** J3: an open dialog takes the keys before the page, and its right soft key closes it. */
public class PopupKeysTest {

    @Test
    public void dialogTakesTheKeysAndRightSoftKeyClosesIt() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(17);
        Phone.waitFor("the sign-in dialog", Phone.popupShows("当前还没登陆喔"));
        // The focus is read while the dialog is up, so a move caused by the arrow presses would
        // show as a different index.
        int focused = PageCache.getInstance().getCurrent().focusIndex;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(focused, PageCache.getInstance().getCurrent().focusIndex);
        assertTrue(MkBookApp.controller.isPopupOpen());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MkBookApp.controller.isPopupOpen());
        assertTrue(Phone.pageText().indexOf("欢迎光临书城") >= 0);
    }
}
