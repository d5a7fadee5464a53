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

    public interface Condition {
        boolean holds();
    }

    /** Starts the stand-in and the app on a phone with nothing stored. */
    public static void start() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        startKeepingPhone();
    }

    /** Starts the stand-in and the app on the phone as the last run left it. */
    public static void startKeepingPhone() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "midlet.MkBookApp"});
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

    /** Lets the app's threads (ticks, layout, network) take up what the last event started. */
    public static void settle() {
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
