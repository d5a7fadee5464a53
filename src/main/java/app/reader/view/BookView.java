/*
 * Holds the page view and sizes it. updateLayout sets up the skin's buffer and metrics, then picks
 * the page height from the screen mode and the current page's kind. It writes that height back to
 * AppConfig.viewHeight and works out rowsPerPage from it. Taps reach the page as pointer input
 * unless the controller holds them, and openLink builds a bare page view when none exists yet.
 */
package app.reader.view;

import app.skin.SkinCache;

import app.ui.menu.MenuScreen;

import app.reader.page.BookPageView;

import app.core.AppConfig;

import app.cache.PageCache;

import midlet.MkBookApp;

import app.listener.MenuListener;

import app.util.ScreenSwitcher;

import app.ui.Container;

public final class BookView extends Container implements
        MenuListener {
    public BookPageView page;

    public BookView(int type, int x, int y, int w, int h) {
        // The type, x and y arguments are not used: the container is built with type 1 at 0, 0
        // with the given width and height.
        super(1, 0, 0, w, h);
    }

    public final void attachCurrent() {
        page.setCurrentPage(PageCache.getInstance().getCurrent());
    }

    public final void handleTap(int x, int y) {
        if (page != null && !MkBookApp.controller.areTapsHeld()) {
            // A tap goes through handleKey with its coordinates, and true marks it as pointer
            // input.
            page.handleKey(x, y, true);
        }
    }

    public final void onMenuCommand(int code, int arg) {
    }

    public final boolean tick() {
        return false;
    }

    public final void openLink(String url, boolean useScroll) {
        if (page == null) {
            page = new BookPageView(0, 0, 0, 0, 0, false, false);
        }
        page.openLink(url, useScroll);
    }

    public final boolean isLinkSelected() {
        if (page == null) {
            return false;
        }
        return page.isLinkSelected();
    }

    public final void layoutPage(int rows, int rowHeight, int width, int height) {
    }

    public final void setRepaint(boolean flag) {
        if (page != null) {
            page.setRepaint(flag);
        }
    }

    public final void updateLayout(boolean force) {
        SkinCache.getInstance();
        SkinCache.setupBuffer();
        SkinCache.getInstance();
        SkinCache.updateLayoutMetrics();

        int topOffset = 4;
        int maxHeight = AppConfig.viewHeight;

        // Outside full screen the page starts below the top bar, 4 pixels further down.
        if (AppConfig.fullScreenMode == 0) {
            topOffset += AppConfig.topBarHeight;
        }

        // The height shrinks only on a forced layout while the local reader is up. The listed
        // kinds lose 22 pixels when the book has more than one page, and kind 7 loses the status
        // bar's height.
        if (force && MkBookApp.controller.isReaderActive()
                && PageCache.getInstance().getCurrent() != null) {
            switch (PageCache.getInstance().getCurrent().getKind()) {
            case 6:
            case 9:
            case 11:
            case 12:
            case 13:
            case 16:
            case 18:
                if (MkBookApp.controller.getBookReader().pageCount > 1) {
                    maxHeight = AppConfig.viewHeight - 22;
                }
                break;
            case 7:
                maxHeight = AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT;
                break;
            default:
                break;
            }
        }
        // The reduced height is written back, so later reads of viewHeight see it.
        AppConfig.viewHeight = maxHeight;

        // Both branches set the same offset and height; only the view top and the bottom inset
        // differ, and full screen sets both to zero.
        if (page != null) {
            if (AppConfig.fullScreenMode == 0) {
                page.topOffset = topOffset;
                page.resize(page.getWidth(), maxHeight);
                AppConfig.viewTop = AppConfig.topBarHeight;
                AppConfig.bottomInset = AppConfig.toolBarHeight;
            } else {
                page.topOffset = topOffset;
                page.resize(page.getWidth(), maxHeight);
                AppConfig.viewTop = 0;
                AppConfig.bottomInset = 0;
            }
        }

        // Whole rows above the bars: viewHeight ends at the toolbar, and the local reader's progress
        // bar lies over its foot. With viewHeight 174 and a pitch of 16, (174 - 12) / 16 gives 10
        // rows. The pitch must be nonzero.
        AppConfig.rowsPerPage = (AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT)
                / (AppConfig.currentFontHeight + AppConfig.lineSpacing);

        layoutPage(AppConfig.rowsPerPage, AppConfig.currentFontHeight
                + AppConfig.lineSpacing, ScreenSwitcher.screenWidth,
                AppConfig.viewHeight);
    }
}
