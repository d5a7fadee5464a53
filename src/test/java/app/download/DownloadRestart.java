/*
 * Runs in its own JVM on the phone an earlier run left, and prints lines for the parent test to
 * search: the restored list, the list after continuing its first row, and what a new link shows.
 */
package app.download;

import midlet.MkBookApp;
import testkit.Phone;

/** DownloadErrorTest's second start of the phone: prints the download list as it finds it. */
public class DownloadRestart {

    public static void main(String[] args) {
        try {
            DownloadTest.restartAtTheList();
            // Newlines become '|' so the whole list fits on one line the parent can match.
            System.out.println("list: " + DownloadTest.rows().replace('\n', '|'));
            Phone.press(Phone.FIRE); // continues the first row
            DownloadTest.waitForRow("唐诗一束-全本", "100%");
            System.out.println("continued: " + DownloadTest.rows().replace('\n', '|'));
            DownloadTest.followWholeBookLink("论语摘抄");
            Phone.settle();
            System.out.println("after the link: " + (MkBookApp.controller.isDownloadView() ? "list shown" : "no list")
                    + ", " + (MkBookApp.controller.isPopupOpen() ? "dialog " + Phone.popupText() : "no dialog"));
            DownloadTest.waitForRow("论语摘抄-全本", "100%");
        } catch (Throwable e) {
            // Errors go to standard output so they show in the text the parent captures.
            e.printStackTrace(System.out);
        }
        // Exits even after a failed step, which ends the run the parent waits on.
        System.exit(0);
    }
}
