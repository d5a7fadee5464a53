package app.ui.menu;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;

/**
 * J8: the first visit online registers by itself (the server's configuration gives the
 * registration address) and shows the new account; the login dialog (function menu code 17) signs
 * in with it, and the next start signs in by itself with the account it kept.
 */
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void registerSignInAndSignInAgainAtTheNextStart() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the registration", Phone.popupShows("注册成功"));
        String text = Phone.popupText();
        int at = text.indexOf("GG号：") + 4;
        String account = text.substring(at, text.indexOf('\u00a7', at));
        Phone.press(Phone.RIGHT_SOFT);

        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(17);
        Phone.waitFor("the login dialog", Phone.popupShows("当前还没登陆喔"));
        Phone.press('1');
        Phone.enterText(account);
        Phone.press(Phone.DOWN);
        Phone.press('1');
        Phone.enterText(account);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the answer", Phone.popupShows("登录成功"));
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("当前登录：" + account) >= 0);

        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("online: 登录成功！\u00a7当前登录：" + account) >= 0);
        assertTrue(second, second.indexOf("login dialog: 当前登陆：" + account) >= 0);
    }

    /** The next start on the same phone: goes online, then opens the login dialog. */
    public static class SecondStart {
        public static void main(String[] args) {
            try {
                Phone.startKeepingPhone();
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForPage("网上看书");
                Phone.press(Phone.FIRE);
                Phone.waitFor("a notice", Phone.popupShows("成功"));
                System.out.println("online: " + Phone.popupText());
                Phone.press(Phone.RIGHT_SOFT);
                MenuCommandHandler.getInstance().executeMenuAction(17);
                System.out.println("login dialog: " + Phone.popupText());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
