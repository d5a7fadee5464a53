/*
 * Entry point that, on its first start, stores itself and the display, then builds and starts a
 * ReaderCanvas held in a static field; later starts skip this setup. Exiting runs destroyApp,
 * which asks the canvas to save, before the platform is told the MIDlet has ended.
 */
package midlet;

import app.core.AppConfig;

import app.reader.ReaderCanvas;

import app.skin.SkinCache;

import app.ui.highlight.ScrollBar;

import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MkBookApp extends MIDlet {
    public static MkBookApp instance;
    public static ReaderCanvas controller;

    public MkBookApp() {
    }

    public final void exitApp() {
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }

    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Saving is skipped when there is no canvas yet or SkinCache.tileImage is null.
        if (controller != null && SkinCache.tileImage != null) {
            controller.saveOnExit();
        }
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The null check runs the setup once, even when the platform calls startApp again after
        // pauseApp.
        if (controller == null) {
            instance = this;
            ScreenSwitcher.display = Display.getDisplay(this);
            controller = new ReaderCanvas(0);
            controller.startApp();
        }

        // The canvas is shown only while AppConfig.isInputOpen is false.
        if (!AppConfig.isInputOpen) {
            ScreenSwitcher.show(controller);
        }

    }

    /**
     * The scroll bar the panels move while they scroll.
     */
    public final ScrollBar getScrollBar() {
        return controller.scrollBar;
    }

    public final void handlePlatformRequest(String url) {
        try {
            this.platformRequest(url);
            // The display is restored whether or not the platform request throws.
            controller.restoreDisplay();
        } catch (Exception e) {
            controller.restoreDisplay();
        }

    }


}
