package app.book.io;

import org.junit.Test;

import midlet.MkBookApp;
import testkit.Phone;

public class ScratchTonline {
    static int shot = 0;
    static void save() throws Exception {
        org.microemu.DisplayAccess da = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        javax.microedition.lcdui.Displayable d = da.getCurrent();
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(d.getWidth(), d.getHeight());
        da.paint(img.getGraphics());
        java.awt.Image ai = ((org.microemu.device.j2se.J2SEMutableImage) img).getImage(); java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(d.getWidth(), d.getHeight(), 1); bi.getGraphics().drawImage(ai, 0, 0, null);
        javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/dbg_tonline/s" + (shot++) + ".png"));
    }
    static void dump(String what) throws Exception {
        save();
        app.cache.MenuNode cn = app.cache.PageCache.getInstance().getCurrent();
        if (cn != null) { StringBuffer sb = new StringBuffer(); for (int i = 0; i < cn.getTags().size(); i++) { app.model.Item it = (app.model.Item) cn.getTags().get(i); sb.append(it.type).append(it instanceof app.model.TextNode ? "(" + (((app.model.TextNode) it).text == null ? "null" : "" + ((app.model.TextNode) it).text.length()) + ")" : "").append(' '); } System.out.println("TYPES " + sb + " node=" + System.identityHashCode(cn) + " enabled=" + app.cache.PageCache.getInstance().isEnabled()); }
        app.cache.MenuNode n = app.cache.PageCache.getInstance().getCurrent();
        System.out.println("=== " + what + ": " + (n == null ? null : n.getUrl() + " title=" + n.getTitle()) + " popup=" + MkBookApp.controller.isPopupOpen() + "\n" + Phone.pageText() + "--popup:\n" + Phone.popupText());
    }
    static void online() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("网上看书");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("分类");
        Phone.waitFor("reg", Phone.popupShows("注册成功"));
        Phone.press(Phone.RIGHT_SOFT);
    }
    static void tree(app.cache.MenuNode n, String ind) { if (n == null) return; System.out.println("TREE " + ind + n.getUrl() + " k=" + n.getKind() + " it=" + n.italic); for (int i = 0; i < n.childCount(); i++) tree(n.childAt(i), ind + "  "); }
    static void mch(int code) { app.ui.menu.MenuCommandHandler.getInstance().executeMenuAction(code); Phone.settle(); }
    //@Test
    public void search() throws Exception {
        online();
        mch(7);
        Phone.waitForPage("请输入书名");
        dump("search form");
        Phone.focusField("keyword");
        dump("focused");
        Phone.press(Phone.FIRE);
        Phone.enterText("唐诗");
        dump("typed");
        Phone.focusEntry("搜索");
        Phone.press(Phone.FIRE);
        Thread.sleep(2000);
        dump("result");
        System.out.println("REQ " + Phone.server.requests);
    }
    //@Test
    public void browse() throws Exception {
        online();
        Phone.focusEntry("排行"); Phone.press(Phone.FIRE); Phone.waitForPage("人在读"); dump("rank");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("back");
        Phone.focusEntry("精品导读"); Phone.press(Phone.FIRE); Thread.sleep(1000); dump("guide");
        Phone.focusEntry("《论语"); Phone.press(Phone.FIRE); Phone.waitForPage("放入书包"); dump("book");
        Phone.focusEntry("放入书包"); Phone.press(Phone.FIRE); Thread.sleep(1000); dump("added");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("bag via dialog");
        mch(4); Thread.sleep(1000); dump("code4");
        mch(91); Thread.sleep(1000); dump("code91");
        Phone.focusEntry("《论语"); Phone.press(Phone.FIRE); Phone.waitForPage("放入书包");
        Phone.focusEntry("开始阅读"); Phone.press(Phone.FIRE); Thread.sleep(1500); dump("chapter");
        mch(8); Thread.sleep(1000); dump("code8");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("after code8 dialog");
        mch(77); Thread.sleep(1000); dump("code77");
        mch(90); Thread.sleep(1000); dump("code90");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("back1");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("back2");
        Phone.press(Phone.RIGHT_SOFT); Thread.sleep(1000); dump("back3");
        System.out.println("REQ " + Phone.server.requests);
    }
    //@Test
    public void read() throws Exception {
        online();
        Phone.focusEntry("《古文"); Phone.press(Phone.FIRE); Phone.waitForPage("放入书包");
        Phone.focusEntry("开始阅读"); Phone.press(Phone.FIRE); Phone.waitForPage("晋太元中");
        Thread.sleep(2000);
        dump("chapter");
        System.out.println("REQ " + Phone.server.requests);
        mch(1);
        Thread.sleep(3000);
        dump("chapter2");
        { app.cache.PageCache c = app.cache.PageCache.getInstance(); String u = "http://reader.example:80/book30/Auto?na=Book_Page&bookid=1001&p=3&pn=1&from=1"; app.cache.MenuNode n = c.findPage(c.getHead(), u); System.out.println("STATE isLoading=" + app.core.AppConfig.isLoading + " q.loading=" + app.sync.PageSyncQueue.getInstance(null).isLoading() + " pending=" + Phone.field(app.sync.PageSyncQueue.getInstance(null), "pendingCount") + " urls=" + app.sync.PageSyncQueue.getInstance(null).getPending()); System.out.println("FIND " + n + " " + (n == null ? "" : n.italic + " " + n.getLevel())); tree(c.getHead(), ""); }
        System.out.println("REQ " + Phone.server.requests);
        mch(1);
        Thread.sleep(3000);
        dump("chapter3");
        mch(2);
        Thread.sleep(3000);
        dump("chapter1 again");
        mch(3);
        Thread.sleep(3000);
        dump("dir");
        System.out.println("REQ " + Phone.server.requests);
    }
    //@Test
    public void failover() throws Exception {
        online();
        Phone.server.downHost = "reader.example:80";
        int n0 = Phone.server.requests.size();
        Phone.focusEntry("分类"); Phone.press(Phone.FIRE);
        Thread.sleep(8000);
        dump("after failover");
        System.out.println("REQ " + Phone.server.requests.subList(n0, Phone.server.requests.size()));
        System.out.println("baseUrl " + app.core.AppConfig.baseUrl + " loginState " + app.core.AppConfig.loginState + " reqCount " + app.core.AppConfig.requestCount);
    }
    //@Test
    public void login() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("网上看书");
        Phone.press(Phone.FIRE);
        Phone.waitFor("reg", Phone.popupShows("注册成功"));
        String reg = Phone.popupText();
        dump("reg");
        Phone.press(Phone.RIGHT_SOFT);
        mch(17);
        dump("login dialog");
        Phone.press('1');
        Phone.enterText("100001");
        Phone.press(Phone.DOWN);
        Phone.press('1');
        Phone.enterText("100001");
        dump("filled");
        Phone.press(Phone.LEFT_SOFT);
        dump("wait");
        Thread.sleep(1500);
        dump("answer");
        Phone.press(Phone.RIGHT_SOFT);
        mch(17);
        dump("login dialog 2");
        System.out.println("REQ " + Phone.server.requests);
    }
    //@Test
    public void dialogs() throws Exception {
        online();
        Phone.server.dialog = new String[] {"服务器忙，请稍候再试！", "5", ""};
        Phone.focusEntry("分类"); Phone.press(Phone.FIRE);
        Phone.waitFor("busy", Phone.popupShows("服务器忙"));
        dump("busy");
        Phone.server.dialog = null;
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(1500);
        dump("after ok");
        Phone.server.dialog = new String[] {"客服电话：000-00000000", "3", "00000000"};
        mch(90);
        Phone.waitFor("tel", Phone.popupShows("客服"));
        dump("tel");
        Phone.server.dialog = null;
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        dump("after dial");
        System.out.println("PLATFORM " + Phone.platformRequests);
        Phone.server.dialog = new String[] {"有新版本，是否更新？", "6", "http://reader.example/new.jad"};
        mch(4);
        Phone.waitFor("upd", Phone.popupShows("新版本"));
        dump("update");
        Phone.server.dialog = null;
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(1500);
        dump("after cancel");
        System.out.println("REQ " + Phone.server.requests);
    }
    @Test
    public void update() throws Exception {
        System.out.println("OUT>>" + Phone.runInNewJvm(Upd.class.getName()) + "<<OUT");
    }
    public static class Upd {
        public static void main(String[] a) {
            try {
                online();
                Phone.server.dialog = new String[] {"请更新到新版本！", "1", "http://reader.example/new.jad"};
                mch(4);
                Phone.waitFor("upd", Phone.popupShows("新版本"));
                System.out.println("dialog " + Phone.popupText());
                Phone.press(Phone.LEFT_SOFT);
                Thread.sleep(5000);
                System.out.println("still running " + Phone.platformRequests);
            } catch (Throwable e) { e.printStackTrace(System.out); } finally { System.exit(0); }
        }
    }
}
