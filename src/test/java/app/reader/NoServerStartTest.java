package app.reader;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import midlet.MkBookApp;
import testkit.Phone;

/**
 * J2: a start that restores an online page the server does not answer tells so over the splash,
 * and its 返回 leaves the user on the offline home page.
 */
public class NoServerStartTest {

    @Test
    public void unansweredRestoreEndsOnTheOfflineHome() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(11);
        String second = Phone.runInNewJvm(StartWithoutServer.class.getName());
        assertTrue(second, second.indexOf("over the splash: 网络信号弱，无法连接服务器") >= 0);
        assertTrue(second, second.indexOf("then the offline home") >= 0);
    }

    /** The app's proxy here takes each connection and closes it: no answer ever comes. */
    public static class StartWithoutServer {
        public static void main(String[] args) {
            try {
                final ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Thread closer = new Thread() {
                    public void run() {
                        try {
                            while (true) {
                                dead.accept().close();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                closer.setDaemon(true);
                closer.start();
                Phone.startKeepingPhone();
                System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("a dialog", Phone.popupShows("服务器"));
                System.out.println("over the splash: " + (MkBookApp.controller.isWaitViewOpen() ? Phone.popupText() : ""));
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForPage("本地看书");
                System.out.println("then the offline home");
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
