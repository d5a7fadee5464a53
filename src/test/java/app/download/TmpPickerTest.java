package app.download;

import org.junit.Test;
import app.core.AppConfig;
import midlet.MkBookApp;
import testkit.Phone;

public class TmpPickerTest {
    @Test
    public void picker() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage("网上看书");
        DownloadTest.followWholeBookLink("古文选读");
        Phone.waitFor("the prompt", Phone.popupShows(DownloadTest.PROMPT));
        Phone.press(Phone.LEFT_SOFT);
        System.out.println("picker " + MkBookApp.controller.getDownloadView().isStoragePickerShown());
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1500);
        System.out.println("popup " + Phone.popupText() + " path " + AppConfig.saveBookPath);
        Phone.press(Phone.RIGHT_SOFT);
        DownloadTest.waitForRow("古文选读-全本", "100%");
        System.out.println("rows " + DownloadTest.rows() + " picker " + MkBookApp.controller.getDownloadView().isStoragePickerShown());
        // pause via MCH 86 right after starting another
        DownloadTest.followWholeBookLink("唐诗一束");
        Phone.waitFor("the prompt", Phone.popupShows(DownloadTest.PROMPT));
        Phone.press(Phone.LEFT_SOFT);
        app.ui.menu.MenuCommandHandler.getInstance().executeMenuAction(86);
        System.out.println("after86 popup " + Phone.popupText() + " slots " + MkBookApp.controller.getDownloadView().manager.slots[0]);
        Thread.sleep(3000);
        System.out.println("rows " + DownloadTest.rows() + " popup " + Phone.popupText());
    }
}
