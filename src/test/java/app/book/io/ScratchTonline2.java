package app.book.io;

import org.junit.Test;

import app.cache.PageCache;
import app.ui.menu.MenuCommandHandler;
import testkit.Phone;

public class ScratchTonline2 {
    static boolean laidOut() {
        app.cache.MenuNode n = PageCache.getInstance().getCurrent();
        if (n == null || n.getTags() == null || n.getTags().size() == 0) return false;
        for (int i = 0; i < n.getTags().size(); i++) { Object o = n.getTags().get(i); if (o instanceof app.model.TextNode && ((app.model.TextNode) o).text != null && ((app.model.TextNode) o).text.indexOf("论语摘抄") >= 0) return ((app.model.Item) o).x != -1; }
        return false;
    }
    @Test
    public void loop() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("网上看书");
        Phone.openOnlineHome();
        Phone.focusEntry("《古文选读》");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("简介：");
        for (int k = 0; k < 25; k++) {
            MenuCommandHandler.getInstance().executeMenuAction(k % 2 == 0 ? 1 : 77);
            Thread.sleep(200);
            MenuCommandHandler.getInstance().executeMenuAction(4);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && !(Phone.pageText().indexOf("新书上架") >= 0 && laidOut())) Thread.sleep(50);
            app.cache.MenuNode n = PageCache.getInstance().getCurrent();
            System.out.println("K" + k + " laid=" + laidOut() + " url=" + n.getUrl() + " busy=" + n.isBusy() + " running=" + midlet.MkBookApp.controller.textRenderer.isRunning() + " pageNode=" + (midlet.MkBookApp.controller.bookView.page.currentPage == n) + " italic=" + app.core.AppConfig.isItalic);
            if (!laidOut()) { Thread.sleep(3000); System.out.println("  later laid=" + laidOut());
                Object tl = midlet.MkBookApp.controller.textRenderer;
                System.out.println("  TL items==tags " + (Phone.field(tl, "items") == n.getTags()) + " screen==n " + (Phone.field(tl, "screen") == n) + " endIndex " + Phone.field(tl, "endIndex") + " cursor " + Phone.field(tl, "cursor") + " reachedEnd " + Phone.field(tl, "reachedEnd") + " reachedStart " + Phone.field(tl, "reachedStart") + " forward " + Phone.field(tl, "forward") + " size " + n.getTags().size() + " stop " + Phone.field(tl, "stopRequested"));
                StringBuffer sb = new StringBuffer(); for (int i = 0; i < n.getTags().size(); i++) { app.model.Item it = (app.model.Item) n.getTags().get(i); sb.append(it.type + ":" + it.x + "," + it.y + " "); } System.out.println("  ITEMS " + sb);
                System.out.println("  REQ " + Phone.server.requests.subList(Phone.server.requests.size() - 4, Phone.server.requests.size()));
                break; }
            Phone.focusEntry("《古文选读》");
            Phone.press(Phone.FIRE);
            Phone.waitForPage("简介：");
        }
    }
}
