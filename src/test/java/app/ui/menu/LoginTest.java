package app.ui.menu;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;

/**
 * J8: the first visit online registers by itself (the server's configuration gives the
 * registration address): the server answers with its login form filled in with the new account,
 * and signing in with it keeps the account, so the next start signs in by itself and registers
 * nothing. The login dialog (function menu code 17) refuses a wrong password, and keeps neither
 * a refused nor an empty sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    static String account;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void a_theRegisteredAccountIsKeptAndTheNextStartSignsInWithIt() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForPage("注册成功");
        String text = Phone.pageText();
        int at = text.indexOf("GG号：") + 4;
        account = text.substring(at, text.indexOf('\u00a7', at));
        Phone.focusEntry("登录");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", Phone.popupShows("登录成功"));
        Phone.press(Phone.RIGHT_SOFT);

        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("online: 登录成功！\u00a7当前登录：" + account) >= 0);
        assertTrue(second, second.indexOf("registrations: 0") >= 0);
        assertTrue(second, second.indexOf("login dialog: 当前登陆：" + account) >= 0);
    }

    @Test
    public void b_aWrongPasswordIsRefused() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(17);
        Phone.waitFor("the login dialog", Phone.popupShows("当前登陆"));
        Phone.press('1');
        Phone.enterText(account);
        Phone.press(Phone.DOWN);
        Phone.press('1');
        Phone.enterText("12345");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the answer", Phone.popupShows("登录"));
        assertTrue(Phone.popupText(), Phone.popupText().indexOf("登录失败：GG号或密码错误") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        // An empty sign-in is not kept either: the next start signs in with the account.
        Phone.press(Phone.LEFT_SOFT);
        Phone.tapMenuIcon(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the answer", Phone.popupShows("请输入GG号和密码"));
        String second = Phone.runInNewJvm(SecondStart.class.getName());
        assertTrue(second, second.indexOf("online: 登录成功！\u00a7当前登录：" + account) >= 0);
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
                int registrations = 0;
                for (int i = 0; i < Phone.server.requests.size(); i++) {
                    if (((String) Phone.server.requests.get(i)).indexOf("ac=reg") >= 0) {
                        registrations++;
                    }
                }
                System.out.println("registrations: " + registrations);
                Phone.press(Phone.RIGHT_SOFT);
                Phone.press(Phone.LEFT_SOFT);
                Phone.tapMenuIcon(17);
                System.out.println("login dialog: " + Phone.popupText());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            } finally {
                System.exit(0);
            }
        }
    }
}
