package app.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import midlet.MkBookApp;
import testkit.Phone;

/**
 * J3, J10: the function menu, the hot keys and the help and about pages, from the offline home;
 * the last test goes on to the library and online.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FunctionMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    /** A tap on the last word of the 本地看书 entry, where the screen draws it, opens the library. */
    @Test
    public void localReadingEntryTappedOnItsLastWord() throws Exception {
        String[] drawn = Phone.drawnTexts().split("\n");
        for (int i = 0; i < drawn.length; i++) {
            String[] at = drawn[i].split(" ", 3);
            if (at.length == 3 && at[2].trim().equals("本地看书")) {
                int width = app.core.AppConfig.currentFont.stringWidth(at[2]);
                Phone.tap(Integer.parseInt(at[0]) + width - 4, Integer.parseInt(at[1]) + app.core.AppConfig.currentFontHeight / 2);
            }
        }
        Phone.waitFor("the library", testkit.SampleBooks.onShelf());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
    }

    @Test
    public void softKeysAndToolbarOpenAndCloseTheMenu() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.tapToolbarButton(202);
        assertTrue(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.tapToolbarButton(202);
        Phone.tapToolbarButton(204);
        assertFalse(MkBookApp.controller.menuScreen.isContentOpen());
        assertTrue(Phone.pageText().indexOf("本地看书") >= 0);
    }

    /**
     * Turned a half turn on (mode 2), a tap on the toolbar's last pixels below its equal strips
     * leaves the keys working: the 0 key turns the screen back.
     */
    @Test
    public void turnedToolbarTappedBelowItsStrips() {
        Phone.press('0');
        Phone.press('0');
        assertEquals(2, app.core.AppConfig.rotation);
        int h = app.util.ScreenSwitcher.screenHeight;
        assertTrue("pixels left below the strips", h % 5 != 0);
        // The canvas turns a touch (x, y) into (width - 1 - y, x): the toolbar's right edge, at its foot.
        Phone.tap(h - 1, 2);
        Phone.press('0');
        assertEquals(0, app.core.AppConfig.rotation);
    }

    /**
     * A press on the help icon lifted outside the menu, then a tap on the menu's empty foot: no
     * icon was tapped, so the menu stays open on the home page.
     */
    @Test
    public void iconPressLiftedOutsideThenEmptyTapFiresNothing() {
        Phone.press(Phone.LEFT_SOFT);
        app.ixvelio.FunctionMenu grid = MkBookApp.controller.menuScreen.functionMenu;
        int[] codes = (int[]) Phone.field(grid, "commandCodes");
        int[] menu = (int[]) Phone.field(grid, "activeMenu");
        int[][] positions = (int[][]) Phone.field(grid, "positions");
        int help = 0;
        while (codes[menu[help]] != 19) {
            help++;
        }
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(grid.x + positions[help][0] + 5, grid.y + positions[help][1] + 5);
        display.pointerReleased(grid.x + 5, grid.y + grid.getHeight() + 10);
        Phone.tap(grid.x + 8, grid.y + grid.getHeight() - 4);
        assertTrue(MkBookApp.controller.menuScreen.isContentOpen());
        assertTrue(Phone.pageText().indexOf("本地看书") >= 0);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** On the home page all the menu's icons fit: a drag up in the menu leaves them where they stand. */
    @Test
    public void dragInAMenuThatFitsScrollsNothing() {
        Phone.press(Phone.LEFT_SOFT);
        app.ixvelio.FunctionMenu grid = MkBookApp.controller.menuScreen.functionMenu;
        Phone.drag(grid.x + 8, grid.y + grid.getHeight() - 5, grid.x + 8, grid.y + 5);
        assertEquals(0, grid.scrollY);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void helpIconShowsHelpAndTheToolbarsBackReturnsHome() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(19);
        Phone.waitForPage("【产品简介】");
        assertFalse(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.tapToolbarButton(204);
        Phone.waitForPage("本地看书");
    }

    @Test
    public void aboutShowsVersionAndBackReturnsHome() {
        MenuCommandHandler.getInstance().executeMenuAction(20);
        Phone.waitForPage("版本：5.1");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
    }

    @Test
    public void hotKeyOneShowsRecentReadingAndThreeGoesBack() {
        Phone.press('1');
        Phone.waitForPage("最近阅读列表为空");
        Phone.press('3');
        Phone.waitForPage("本地看书");
    }

    /** The left soft key closes the settings panel (设置), and the keys reach the page again. */
    @Test
    public void leftSoftKeyClosesTheSettingsPanel() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        assertTrue(MkBookApp.controller.menuScreen.settingsPanel.isVisible());
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(MkBookApp.controller.menuScreen.isContentOpen());
        Phone.press('1');
        Phone.waitForPage("最近阅读列表为空");
        Phone.press('3');
        Phone.waitForPage("本地看书");
    }

    /** With no download list opened yet, the 本地看书 icon opens the library; back from it leaves the local reader. */
    @Test
    public void z_localReadingIconThenBackHomeAndOnline() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(70);
        Phone.waitFor("the library", testkit.SampleBooks.onShelf());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        assertTrue("the library's pager bar is gone", Phone.drawnTexts().indexOf("跳页") == -1);
        Phone.tapEntry("网上看书");
        Phone.waitForAfterRegistration("欢迎光临书城");
    }

    /**
     * From the online home z_localReadingIcon... leaves, back to the offline home; the 网上看书 icon
     * leaves the library, and back on the offline home its entries' words stand where they did,
     * right of their icons.
     */
    @Test
    public void z_onlineIconFromTheLibraryThenBackHomeKeepsTheEntryIcons() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.focusEntry("本地看书");
        String drawn = Phone.drawnTexts().replaceAll("(?s).*\n(\\d+ \\d+ +本地看书)\n.*", "$1");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the library", testkit.SampleBooks.onShelf());
        Phone.tapOnlineIcon();
        Phone.waitForAfterRegistration("欢迎光临书城");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage("本地看书");
        Phone.focusEntry("本地看书");
        assertTrue(drawn + " drawn as:\n" + Phone.drawnTexts(), Phone.drawnTexts().indexOf("\n" + drawn + "\n") >= 0);
    }
}
