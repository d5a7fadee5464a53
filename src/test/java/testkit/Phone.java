package testkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import midlet.MkBookApp;
import stub.ContentServer;

/**
 * Runs the MIDlet in MicroEmulator inside the test's JVM, with the content-server stand-in as the
 * HTTP proxy and a phone of its own under ${user.home}/.microemulator.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static ContentServer server;

    /** The URLs the app handed to the phone (MIDlet.platformRequest), in order. */
    public static final java.util.List platformRequests = java.util.Collections.synchronizedList(new java.util.ArrayList());

    static {
        // The headless emulator reports each platform request as an info message.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    platformRequests.add(text.substring(prefix.length()));
                }
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    /** Starts the stand-in, knowing no account yet, and the app on a phone with nothing stored. */
    public static void start() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        accounts().delete();
        startKeepingPhone();
    }

    /** Where the stand-in keeps the accounts it registers, so a start in another JVM knows them. */
    static File accounts() {
        return new File(System.getProperty("user.home"), "stand-in-accounts.txt");
    }

    /** Starts as start() does, answers the notice with 确定 and waits for the offline home page. */
    public static void startAtHome() throws Exception {
        start();
        press(LEFT_SOFT);
        waitForPage("网上看书");
    }

    /** Starts the stand-in and the app on the phone as the last run left it. */
    public static void startKeepingPhone() throws Exception {
        server = ContentServer.start(0, accounts());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // JSR-75's folder properties, which a phone sets and the emulator does not: the phone
        // memory is the root c/, the memory card the root e/.
        System.setProperty("fileconn.dir.photos", "file:///c/");
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "stub.SpecFileSystem", "midlet.MkBookApp"});
        waitFor("the controller", new Condition() {
            public boolean holds() {
                return MkBookApp.controller != null;
            }
        });
    }

    /** The texts of the current page's items, one per line. */
    public static String pageText() {
        StringBuffer sb = new StringBuffer();
        app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
        if (page == null || page.getTags() == null) {
            return "";
        }
        for (int i = 0; i < page.getTags().size(); i++) {
            Object item = page.getTags().get(i);
            if (item instanceof app.model.TextNode && ((app.model.TextNode) item).text != null) {
                sb.append(((app.model.TextNode) item).text).append('\n');
            } else if (item instanceof app.model.MenuItem) {
                sb.append(((app.model.MenuItem) item).titleText).append('\n');
            }
        }
        return sb.toString();
    }

    /** Presses DOWN until the page's focused entry shows text (then FIRE follows it). */
    public static void focusEntry(String text) {
        for (int i = 0; i < 60; i++) {
            app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
            if (page != null && page.getTags() != null && page.focusIndex >= 0 && page.focusIndex < page.getTags().size()) {
                Object item = page.getTags().get(page.focusIndex);
                String shown = item instanceof app.model.MenuItem ? ((app.model.MenuItem) item).titleText
                        : item instanceof app.model.TextNode ? ((app.model.TextNode) item).text : null;
                if (shown != null && shown.indexOf(text) >= 0) {
                    return;
                }
            }
            press(DOWN);
        }
        throw new AssertionError("no entry showing " + text + " on the page:\n" + pageText() + "popup:\n" + popupText()
                + "focus: " + app.cache.PageCache.getInstance().getCurrent().focusIndex + ", function menu open: "
                + MkBookApp.controller.menuScreen.isContentOpen() + ", local reader: " + MkBookApp.controller.isReaderActive());
    }

    /** The texts of the open popup (a dialog or an option list), one per line; "" when none is open. */
    public static String popupText() {
        StringBuffer sb = new StringBuffer();
        if (MkBookApp.controller.isPopupOpen()) {
            app.core.ItemList items = MkBookApp.controller.popup.items;
            for (int i = 0; items != null && i < items.size(); i++) {
                if (items.get(i) instanceof app.model.TextNode) {
                    sb.append(((app.model.TextNode) items.get(i)).text).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * The rows of text the screen shows of the page's text buffer in view (the page's row names
     * it, as in the local reader), one per line.
     */
    public static String shownRows() {
        StringBuffer sb = new StringBuffer();
        app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
        if (page == null || page.getTags() == null || page.topIndex < 0 || page.topIndex >= page.getTags().size()
                || !(page.getTags().get(page.topIndex) instanceof app.model.TextBuffer)) {
            return "";
        }
        app.model.TextBuffer buffer = (app.model.TextBuffer) page.getTags().get(page.topIndex);
        for (int i = buffer.head; buffer.rows != null && buffer.tail >= 0; i = (i + 1) % buffer.rows.length) {
            if (buffer.rows[i] != null) {
                sb.append(new String(buffer.rows[i]).trim()).append('\n');
            }
            if (i == buffer.tail) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The texts the screen shows, one "x y text" a line in the order drawn: the app's canvas
     * painted on the emulator's event thread into a picture whose drawString calls are noted (x
     * and y from the screen's top left, before any clip; a turned screen as drawn before it is
     * turned).
     */
    public static String drawnTexts() throws Exception {
        final StringBuffer sb = new StringBuffer();
        int w = app.util.ScreenSwitcher.screenWidth, h = app.util.ScreenSwitcher.screenHeight;
        java.awt.Graphics2D picture = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
        picture.setClip(0, 0, w, h);
        final javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(picture, null) {
            public void drawString(String s, int x, int y, int anchor) {
                sb.append(x + getTranslateX()).append(' ').append(y + getTranslateY()).append(' ').append(s).append('\n');
            }
        };
        final java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
        final Throwable[] failed = new Throwable[1];
        javax.microedition.lcdui.Display.getDisplay(MkBookApp.instance).callSerially(new Runnable() {
            public void run() {
                javax.microedition.lcdui.Graphics turned = app.skin.SkinCache.canvasGraphics;
                try {
                    if (turned != null) {
                        app.skin.SkinCache.canvasGraphics = g;
                    }
                    java.lang.reflect.Method paint = app.ui.ViewCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
                    paint.setAccessible(true);
                    paint.invoke(MkBookApp.controller, new Object[] {g});
                } catch (java.lang.reflect.InvocationTargetException e) {
                    failed[0] = e.getCause();
                } catch (Exception e) {
                    failed[0] = e;
                } finally {
                    app.skin.SkinCache.canvasGraphics = turned;
                    painted.countDown();
                }
            }
        });
        painted.await(20, java.util.concurrent.TimeUnit.SECONDS);
        if (failed[0] != null) {
            throw new RuntimeException(failed[0]);
        }
        return sb.toString();
    }

    /** The texts drawnTexts gives that lie wholly above y bottom (a bar's top), one a line. */
    public static String drawnAbove(int bottom) throws Exception {
        StringBuffer sb = new StringBuffer();
        String[] lines = drawnTexts().split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] text = lines[i].split(" ", 3);
            if (text.length == 3 && Integer.parseInt(text[1]) + app.core.AppConfig.currentFontHeight <= bottom) {
                sb.append(text[2].trim()).append('\n');
            }
        }
        return sb.toString();
    }

    /** How many requests the stand-in server has had whose URL holds part. */
    public static int requests(String part) {
        int n = 0;
        for (int i = 0; i < server.requests.size(); i++) {
            if (((String) server.requests.get(i)).indexOf(part) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Taps the middle of the current page's entry that shows text. */
    public static void tapEntry(String text) {
        app.reader.page.BookPageView view = MkBookApp.controller.bookView.page;
        app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
        for (int i = 0; i < page.getTags().size(); i++) {
            app.model.Item item = (app.model.Item) page.getTags().get(i);
            if (item instanceof app.model.MenuItem && ((app.model.MenuItem) item).titleText.indexOf(text) >= 0
                    || item instanceof app.model.TextNode && String.valueOf(((app.model.TextNode) item).text).indexOf(text) >= 0) {
                tap(8 + item.x + item.width / 2, MkBookApp.controller.bookView.y + view.y + item.y - page.scrollTop + item.height / 2);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " on the page:\n" + pageText());
    }

    /** Taps the middle of the open popup's button (确定, 返回, ...) with this label. */
    public static void tapPopupButton(String label) {
        app.command.PopupMenuForm popup = MkBookApp.controller.popup;
        for (int i = 0; i < popup.items.size(); i++) {
            app.model.Item item = (app.model.Item) popup.items.get(i);
            if (item instanceof app.model.OptionList && label.equals(((app.model.OptionList) item).text)) {
                tap(popup.x + item.x + item.width / 2, popup.y + item.y + item.height / 2);
                return;
            }
        }
        throw new AssertionError("no button " + label + " in the popup:\n" + popupText());
    }

    /** Moves the open popup's focus down to the entry showing text and follows it (FIRE). */
    public static void choose(String text) {
        for (int i = 0; i < 30; i++) {
            app.command.PopupMenuForm popup = MkBookApp.controller.popup;
            if (popup.selectedIndex >= 0 && popup.items.get(popup.selectedIndex) instanceof app.model.TextNode
                    && text.equals(((app.model.TextNode) popup.items.get(popup.selectedIndex)).text)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no entry " + text + " in the popup:\n" + popupText());
    }

    public static Condition popupShows(final String text) {
        return new Condition() {
            public boolean holds() {
                return popupText().indexOf(text) >= 0;
            }
        };
    }

    public static Condition pageShows(final String text) {
        return new Condition() {
            public boolean holds() {
                return pageText().indexOf(text) >= 0;
            }
        };
    }

    public static File phoneRoot(String root) {
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + root);
        f.mkdirs();
        return f;
    }

    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    public static void tap(int x, int y) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        settle();
    }

    /** Presses at (x, y), holds the press two seconds and lifts it. */
    public static void longPress(int x, int y) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        sleep(2100);
        display.pointerReleased(x, y);
        settle();
    }

    /** Presses at (x1, y1), moves to (x2, y2) in a few steps and lifts there. */
    public static void drag(int x1, int y1, int x2, int y2) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x1, y1);
        for (int i = 1; i <= 4; i++) {
            display.pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        display.pointerReleased(x2, y2);
        settle();
    }

    /**
     * Presses DOWN, then UP, until the page's focused entry is the input field of the given name.
     */
    public static void focusField(String name) {
        for (int i = 0; i < 60; i++) {
            app.cache.MenuNode page = app.cache.PageCache.getInstance().getCurrent();
            if (page != null && page.getTags() != null && page.focusIndex >= 0 && page.focusIndex < page.getTags().size()
                    && page.getTags().get(page.focusIndex) instanceof app.model.LinkItem
                    && name.equals(((app.model.LinkItem) page.getTags().get(page.focusIndex)).text)) {
                return;
            }
            press(i < 30 ? DOWN : UP);
        }
        throw new AssertionError("no input field " + name + " on the page:\n" + pageText());
    }

    /**
     * Types text into the open input screen (a Form with a TextField, as app.skin.InputForm is)
     * and presses its OK command.
     */
    public static void enterText(String text) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("an input screen", new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof javax.microedition.lcdui.Form;
            }
        });
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(text);
            }
        }
        java.util.Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
            if (c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                display.commandAction(c, form);
                settle();
                return;
            }
        }
        throw new AssertionError("the input screen has no OK command");
    }

    /** Taps the icon of the open function menu (the FunctionMenu grid) that sends the given code. */
    public static void tapMenuIcon(int code) {
        app.ixvelio.FunctionMenu grid = MkBookApp.controller.menuScreen.functionMenu;
        int[] codes = (int[]) field(grid, "commandCodes");
        int[] menu = (int[]) field(grid, "activeMenu");
        int[][] positions = (int[][]) field(grid, "positions");
        int w = ((Integer) field(grid, "itemWidth")).intValue();
        int h = ((Integer) field(grid, "itemHeight")).intValue();
        for (int i = 0; i < menu.length; i++) {
            if (codes[menu[i]] == code) {
                // An icon below the grid's visible part: drag the grid up first, as a user does.
                for (int n = 0; n < 5 && positions[i][1] - grid.scrollY + h > grid.getHeight(); n++) {
                    drag(grid.x + grid.getWidth() / 2, grid.y + grid.getHeight() - 5, grid.x + grid.getWidth() / 2, grid.y + 5);
                }
                tap(grid.x + positions[i][0] + w / 2, grid.y + positions[i][1] - grid.scrollY + h / 2);
                return;
            }
        }
        throw new AssertionError("the function menu has no icon for code " + code);
    }

    /** The function menu's 网上看书 icon (526). */
    public static void tapOnlineIcon() {
        press(LEFT_SOFT);
        tapMenuIcon(526);
    }

    /** Taps the button of the toolbar at the bottom (a PageMenu) that sends the given code. */
    public static void tapToolbarButton(int code) {
        app.ixvelio.PageMenu bar = (app.ixvelio.PageMenu) field(MkBookApp.controller.menuScreen, "toolbar");
        app.core.ItemList items = (app.core.ItemList) field(bar, "items");
        for (int i = 0; i < items.size(); i++) {
            app.ui.menu.MenuItem item = (app.ui.menu.MenuItem) items.get(i);
            if (item.getIndex() == code) {
                tap(bar.x + item.getPosX() + item.getWidth() / 2, bar.y + item.getPosY() + item.getHeight() / 2);
                return;
            }
        }
        throw new AssertionError("the toolbar has no button for code " + code);
    }

    /**
     * From the offline home (网上看书 focused): opens the online home and closes, with back, the
     * registration form a first start online shows over it.
     */
    public static void openOnlineHome() {
        press(FIRE);
        waitForAfterRegistration("欢迎光临书城");
    }

    /**
     * Waits for a page showing text that the app went online for, closing with back the
     * registration form that a start online without an account shows over it.
     */
    public static void waitForAfterRegistration(final String text) {
        waitFor("a page showing " + text + ", or the registration", new Condition() {
            public boolean holds() {
                return pageText().indexOf(text) >= 0 || pageText().indexOf("注册成功") >= 0;
            }
        });
        closeRegistration();
        waitForPage(text);
    }

    /** Waits a little for the registration form of a first visit online, and closes it with back. */
    private static void closeRegistration() {
        for (int i = 0; i < 10 && pageText().indexOf("注册成功") < 0; i++) {
            settle();
        }
        if (pageText().indexOf("注册成功") >= 0) {
            press(RIGHT_SOFT);
        }
    }

    /**
     * Runs the command with this label on the screen shown (a Form's soft button), the way the
     * emulator does when its soft button is pressed.
     */
    public static void command(String label) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        javax.microedition.lcdui.Displayable shown = display.getCurrent();
        try {
            java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            java.util.Vector commands = (java.util.Vector) m.invoke(shown);
            for (int i = 0; i < commands.size(); i++) {
                javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) commands.elementAt(i);
                if (label.equals(c.getLabel())) {
                    display.commandAction(c, shown);
                    settle();
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** The value of a field, private ones too (to find where a widget draws its parts). */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field, private ones too (to hand a reader the stream a test made). */
    public static void setField(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the emulator's event thread has taken up the events sent so far (it queues
     * them), then lets the app's threads (ticks, layout, network) take up what they started.
     */
    public static void settle() {
        final boolean[] done = new boolean[1];
        if (app.util.ScreenSwitcher.display != null) {
            app.util.ScreenSwitcher.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 10000;
            synchronized (done) {
                while (!done[0] && System.currentTimeMillis() < end) {
                    try {
                        done.wait(50);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        sleep(300);
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
        settle();
    }

    public static void waitForPage(String text) {
        waitFor("a page showing " + text, pageShows(text));
    }

    /** Runs the given main class in a new JVM on this phone, and returns what it printed. */
    public static String runInNewJvm(String mainClass) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), mainClass);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer out = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null;) {
            out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        f.delete();
    }
}
