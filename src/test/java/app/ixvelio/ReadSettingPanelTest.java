package app.ixvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.PageCache;
import app.core.AppConfig;
import app.model.Item;
import app.model.TextNode;
import midlet.MkBookApp;
import testkit.Phone;

/** J6: the reading settings panel; each change applies at once and is kept in RMS "LocalSetting". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadSettingPanelTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    /** Opened first after the start, the panel draws the 文字大小 slider below its label. */
    @Test
    public void a0_firstLayoutKeepsTheSliderBelowItsLabel() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        int[][] items = (int[][]) Phone.field(panel, "items");
        String label = Phone.drawnTexts().replaceAll("(?s).*\n\\d+ (\\d+) 文字大小\n.*", "$1");
        assertTrue(label, Integer.parseInt(label) + AppConfig.smallFont.getHeight() <= panel.y + items[0][1] - panel.scrollOffset);
        Phone.press(Phone.LEFT_SOFT); // closes the panel
    }

    @Test
    public void a_settingsApplyAtOnceAndAreKeptAcrossARestart() throws Exception {
        int tipHeight = tipHeight();
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        assertTrue("the settings panel opens", panel.isVisible());

        tapSlider(panel, 0, 0.99); // 文字大小: 大
        assertTrue("the page is laid out again in the large font", AppConfig.currentFont == AppConfig.largeFont
                && tipHeight() > tipHeight);
        tapSlider(panel, 1, 0.5); // 文字行距 6
        tapSlider(panel, 2, 0.75); // 预下载 8
        // The lower rows are below the fold: drag the panel up.
        showToggle(panel);
        tapSlider(panel, 3, 0.99); // 列表项数 30
        tapSlider(panel, 4, 0.05); // 缓存数量 2
        int[][] items = (int[][]) Phone.field(panel, "items");
        Phone.tap(items[5][0] + 5, items[5][1] + 5 - panel.scrollOffset);
        assertEquals("images off", 1, AppConfig.imageMode);
        String now = values();
        assertEquals("font 2, line gap 6, prefetch 8, list 2 (30 a page), cache 0, images 1", now);

        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("settings: " + now + " large font") >= 0);
    }

    /** A line gap whose rows fill the full screen exactly (220 / (14 + 8)) is applied and kept too. */
    @Test
    public void b_aLineGapThatFillsTheScreenExactly() throws Exception {
        Phone.press(Phone.LEFT_SOFT); // closes the panel
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(69); // 全屏
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        tapSlider(panel, 0, 0.5); // 文字大小: 中
        int tipHeight = tipHeight();
        tapSlider(panel, 1, 0.65); // 文字行距 8
        assertEquals(0, AppConfig.viewHeight % (AppConfig.currentFontHeight + AppConfig.lineSpacing));
        assertTrue("the page is laid out again with the wider gap", tipHeight() > tipHeight);

        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("settings: font 1, line gap 8,") >= 0);
    }

    /** The image toggle pressed with a finger that moves a little inside it flips once. */
    @Test
    public void c_imageToggleFlipsOncePerPress() {
        Phone.press(Phone.LEFT_SOFT); // closes the panel
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(6);
        ReadSettingPanel panel = MkBookApp.controller.menuScreen.settingsPanel;
        showToggle(panel);
        int[][] items = (int[][]) Phone.field(panel, "items");
        int x = panel.x + items[5][0] + 5, y = panel.y + items[5][1] + 5 - panel.scrollOffset;
        int images = AppConfig.imageMode;
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerDragged(x + 1, y);
        display.pointerReleased(x + 1, y);
        Phone.settle();
        assertEquals(1 - images, AppConfig.imageMode);
    }

    /** Drags the panel up until its last row, the image toggle, shows. */
    static void showToggle(ReadSettingPanel panel) {
        int[][] items = (int[][]) Phone.field(panel, "items");
        for (int n = 0; n < 5 && items[5][1] + 30 - panel.scrollOffset > panel.getHeight(); n++) {
            Phone.drag(2, panel.getHeight() - 2, 2, 2);
        }
    }

    /** Taps a slider at a fraction of its track. */
    public static void tapSlider(ReadSettingPanel panel, int row, double at) {
        int[][] items = (int[][]) Phone.field(panel, "items");
        int track = ((Integer) Phone.field(panel, "sliderTrackWidth")).intValue();
        Phone.tap(panel.x + items[row][0] + (int) (track * at), panel.y + items[row][1] + 5 - panel.scrollOffset);
    }

    /** The height of the home page's tip text as laid out. */
    private static int tipHeight() {
        for (int i = 0; i < PageCache.getInstance().getCurrent().getTags().size(); i++) {
            Item item = (Item) PageCache.getInstance().getCurrent().getTags().get(i);
            if (item instanceof TextNode && ((TextNode) item).text.indexOf("网上看书") >= 0) {
                return item.height;
            }
        }
        return 0;
    }

    static String values() {
        return "font " + AppConfig.fontSizeIndex + ", line gap " + AppConfig.lineSpacing + ", prefetch " + AppConfig.prefetchCount
                + ", list " + AppConfig.listSizeIndex + " (" + AppConfig.fenlie + " a page), cache " + AppConfig.cacheSizeIndex + ", images " + AppConfig.imageMode;
    }

    /** The second start on the same phone: prints the settings the app came up with. */
    public static final class SecondStart {
        public static void main(String[] args) throws Exception {
            Phone.startKeepingPhone();
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForPage("网上看书");
            System.out.println("settings: " + values() + (AppConfig.currentFont == AppConfig.largeFont ? " large font" : ""));
            System.exit(0);
        }
    }
}
