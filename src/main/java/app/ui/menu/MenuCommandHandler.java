/*
 * Turns menu and screen commands into app actions. Setting changes update AppConfig and are
 * written to the "LocalSetting" record through AppRecordStore. Navigation goes to the controller,
 * and reader operations go to BookReader. The local list pages (recent reads, bookmarks, help,
 * about) are built as MenuNode item lists: the history head is sometimes dropped, the page cache
 * is disabled, and the node is pushed and shown from the top. Bookmark edits and deletes map the
 * focused item index to a list entry through the fixed three-items-per-entry layout those builders
 * produce, and the input forms report back through onResult. showCurrentPage redraws after font,
 * spacing, rotation or skin changes, and saveUserData writes history, positions and the current
 * page to the "PageData" record.
 */
package app.ui.menu;

import app.book.io.RecordEncoder;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.listener.MenuListener;
import app.model.ImageEntry;
import app.model.Item;
import app.model.LinkedText;
import app.model.TextBuffer;
import app.reader.page.BookPageView;
import reader.BookReader;
import app.skin.InputCallback;
import app.skin.InputForm;
import app.skin.SkinCache;
import app.sync.PageSyncQueue;
import app.text.Paginator;
import app.util.ScreenSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import midlet.MkBookApp;
import net.rentarex.RequestQueue;
import store.AppRecordStore;

/**
 * Handles menu commands, bookmark form results and the locally built list pages.
 */
public final class MenuCommandHandler implements InputCallback, MenuListener {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MenuCommandHandler instance;
    /**
     * Set by the line spacing and font size actions and cleared there when the reader is full
     * screen. Those actions redraw when it is true but leave it set, so a later
     * flushPendingRefresh redraws once more and then clears it.
     */
    private boolean needsRefresh;
    // The page and text offset showCurrentPage last asked a layout for.
    private MenuNode shownPage;
    /**
     * Text offset that goes with shownPage. showCurrentPage reuses it when the same page is
     * redrawn before its layout has placed the top item or while the layout is still running.
     */
    private int shownOffset;

    /**
     * Lazy singleton accessor. Every caller shares the same handler, so needsRefresh, shownPage
     * and shownOffset are shared as well.
     */
    public static MenuCommandHandler getInstance() {
        if (instance == null) {
            instance = new MenuCommandHandler();
        }
        return instance;
    }

    /**
     * Handles the screen events 2 to 4.
     */
    public final void onMenuCommand(int code, int arg) {
        // While a popup is open and keyNum7 is 0, every code is ignored, including the close code
        // 3.
        if (MkBookApp.controller.isPopupOpen()
                && 0 == AppConfig.keyNum7) {
            return;
        }

        switch (code) {

            // Code 2 opens the menu and marks the controller dirty so the screen is drawn again
            // with it.
            case 2:
                MkBookApp.controller.dirty = true;
                MkBookApp.controller.openMenu();
                return;

            // Code 3 closes the menu. Outside the download view, the status bar first takes the
            // current page title again, since the menu may have replaced it.
            case 3:
                if (!MkBookApp.controller.isDownloadView()) {
                    MkBookApp.controller.statusBar.setText(PageCache.getInstance().getCurrent().getTitle());
                }
                AppConfig.isForceUpdate = false;
                MkBookApp.controller.closeMenu();
                MkBookApp.controller.dirty = true;
                return;

            // Code 4 runs action 0, which matches no case, so it only clears isForceUpdate at the
            // end of executeMenuAction.
            case 4:
                executeMenuAction(0);
                break;
        }
    }

    /**
     * Executes the menu action selected by the user.
     */
    public final void executeMenuAction(int action) {
        // Cases that end with break fall through to the isForceUpdate reset at the bottom. Cases
        // that return early (blocked navigation, non-list focus) leave isForceUpdate as it was.
        switch (action) {

            case 1:
            case 2:
            case 3: {
                // Actions 1 and 2 need canNavigate. Action 3 opens its link whether or not
                // navigation is allowed.
                if (!MkBookApp.controller.canNavigate()
                        && (action == 1 || action == 2)) {
                    return;
                }

                // A current page with exactly two lines opens nothing. Otherwise entry action - 1 is a
                // String[] whose index 1 is the URL to open.
                if (PageCache.getInstance().getCurrent().lines.size() == 2) {
                    return;
                }

                // Action 1 reads lines entry 0, action 2 entry 1 and action 3 entry 2. Each entry
                // is cast to String[], and its index 1 is used as the URL.
                String url = ((String[]) PageCache.getInstance().getCurrent().lines.get(action - 1))[1];
                MkBookApp.controller.bookView.openLink(url, false);
                break;
            }

            case 4:
                // Action 4 opens the configured home page URL through the book view, as a link tap
                // would.
                MkBookApp.controller.bookView.openLink(AppConfig.wPageUrl, false);
                break;

            case 5:
                showLastReadList();
                break;

            case 7:
                // isSearching is set before the request so the response can be treated as a search
                // result. Every online request here passes the same null, 3 and 1 arguments.
                AppConfig.isSearching = true;
                MkBookApp.controller.requestPage(AppConfig.searchUrl, null, 3, (byte) 1);
                break;

            case 8: {
                // With no "bookid=" in the URL, the id is null and StringBuffer appends the text
                // "null".
                String bookId = currentBookId();
                MkBookApp.controller.requestPage((new StringBuffer(String.valueOf(AppConfig.bookBagUrl))).append(bookId).toString(), null, 3, (byte) 1);
                break;
            }

            case 11:
                // Action 11 exits the whole application through the MIDlet instance.
                MkBookApp.instance.exitApp();
                break;

            case 12: {
                // getBookmarks may return null. showBookmarks then shows the empty-list text
                // instead of entries.
                String[][] bookmarks = AppRecordStore.getInstance().getBookmarks();
                showBookmarks(bookmarks);
                break;
            }

            case 13:
                // Actions 13 and 509 both run addBookmark. That method may do nothing on download
                // views or when the cache is disabled.
                addBookmark();
                break;

            case 15:
                if (!PageCache.getInstance().getCurrent().loaded) {

                    // The rotation steps through 0, 1 and 2 and wraps to 0. It changes only while the
                    // current page is not loaded, but the menu closes either way.
                    AppConfig.rotation = (byte) (AppConfig.rotation + 1);
                    if (AppConfig.rotation == 3) {
                        AppConfig.rotation = 0;
                    }
                    // Order matters here: the drawing buffer is set up for the new rotation, then
                    // the layout metrics are computed, then the separator icons are rebuilt, then
                    // the skin is applied, and only then is the page laid out again with the new
                    // metrics.
                    SkinCache.getInstance();
                    SkinCache.setupBuffer();
                    SkinCache.getInstance();
                    SkinCache.updateLayoutMetrics();
                    updateSeparatorTitles();
                    MkBookApp.controller.applySkin();
                    showCurrentPage();

                    AppRecordStore store = AppRecordStore.getInstance();
                    // Setting key 18 stores the rotation in the byte slot. The trailing true is
                    // the same flag every setting save here passes.
                    store.saveSetting("LocalSetting", 18, 0, AppConfig.rotation, 0, null, null, true);

                    // An open download view is refitted to the rotated screen size as well.
                    if (MkBookApp.controller.getDownloadView() != null) {
                        MkBookApp.controller.getDownloadView().fitToScreen();
                    }
                }

                MkBookApp.controller.closeMenu();
                break;

            case 17:
                showLoginDialog();
                break;

            case 18:
            case 501: {
                // Actions 18 and 501 open the same input form with this handler as its callback.
                // onResult has cases only for 1 and 3, so it changes nothing for any other result
                // type.
                InputForm form = new InputForm("\u63A8\u8350\u597D\u53CB", "", MkBookApp.controller, null, 4, 4, this, null);
                ScreenSwitcher.show(form);
                break;
            }

            case 19:
            case 502:
                if (MkBookApp.controller.isReaderActive()) {
                    // levelBeforeHelp keeps the reader level so it can be reached again after help.
                    MkBookApp.controller.getBookReader().levelBeforeHelp = PageCache.getInstance().getCurrent().getLevel();
                }
                // showHelp drops the history head under the usual rule, disables the page cache
                // and pushes a fresh help node.
                showHelp();
                break;

            case 20: {
                // Same history trimming as the list builders: the head is removed unless it is a
                // level 2 or 3 page or a Guide_Page, so only one local page sits on top of those
                // pages.
                if (PageCache.getInstance().getHistory().size() > 0) {
                    MenuNode node = (MenuNode) PageCache.getInstance().getHistory().get(0);
                    if (node.getLevel() != 2 && node.getLevel() != 3 && node.getUrl().indexOf("na=Guide_Page") == -1 && PageCache.getInstance().getHistory().size() > 0) {
                        PageCache.getInstance().getHistory().remove(0);
                    }
                }

                // With the cache disabled, addBookmark refuses the about page, because its URL is
                // not a Guide_Page.
                PageCache.getInstance().setEnabled(false);
                PageCache pagecache = PageCache.getInstance();
                MenuFactory.getInstance();
                MenuNode menunode = new MenuNode();
                menunode.setComplete(true);
                // Level 3 is one of the levels the trimming rule keeps, so opening a list page
                // from the about page leaves the about node in history.
                menunode.setLevel((byte) 3);
                menunode.setTitle("\u5173\u4E8EGGBOOK");
                menunode.setSubtitle("");
                menunode.setUrl("local://about");
                ItemList itemlist = new ItemList();
                itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
                // Section breaks in this text are marked with the § character, which the help page
                // also sets as the paginator's separator.
                itemlist.add(MenuFactory.newTextNode("GGBook For Java MIDP2.0\u00a7\u7248\u672c\uff1a5.1 \u00a7build 20100831\u00a7\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\u00a7\u5ba2\u670d\u90ae\u7bb1\uff1aservice@reader.example\u00a7\u7248\u6743\u6240\u6709\uff1a \u793a\u4f8b\u516c\u53f8\u00a7Copyright (C) \u793a\u4f8b\u516c\u53f8.All rights reserved.", (byte) 1));
                menunode.setTags(itemlist);
                // The node is pushed as the new current page, and showPage draws it from item 0 at
                // offset 0.
                pagecache.pushHistory(menunode, true);
                MkBookApp.controller.showPage(0, 0, false, true, null);
                MkBookApp.controller.dirty = true;
                break;
            }

            case 29:
            case 30:
            case 31: {
                AppRecordStore store = AppRecordStore.getInstance();
                // Actions 29 to 31 do not change skinIndex here; they store the value it already
                // holds under key 13. The save, the layout update, the theme image load, the
                // separator icon rebuild and a second layout update then run in that order.
                store.saveSetting("LocalSetting", 13, 0, AppConfig.skinIndex, 0, null, null, true);
                MkBookApp.controller.bookView.updateLayout(true);
                AppRecordStore store1 = AppRecordStore.getInstance();
                store1.saveSetting("LocalSetting", 13, 0, AppConfig.skinIndex, 0, null, null, true);
                // The theme images are loaded before updateSeparatorTitles, so the rebuilt title
                // bar icons use the new theme.
                SkinCache.getInstance().loadThemeImages();
                updateSeparatorTitles();
                MkBookApp.controller.bookView.updateLayout(true);
                break;
            }

            case 37:
            case 38: {
                // Odd action 37 narrows the gap by 2 and even action 38 widens it by 2. For
                // example, a gap of 4 with action 38 becomes 6.
                int step = 2;
                if (action % 2 != 0) {
                    step = -2;
                }
                AppConfig.lineSpacing += step;
                // The gap stays within 2 to 10. From 2, action 37 gives 0, which is reset to 2.
                // From 10, action 38 gives 12, which is clamped to 10. In those two cases
                // rowsPerPage is not recomputed.
                if (AppConfig.lineSpacing > 10) {
                    AppConfig.lineSpacing = 10;
                } else if (AppConfig.lineSpacing <= 0) {
                    AppConfig.lineSpacing = 2;
                } else {
                    // Whole rows that fit above the status bar. For example, with a view height of
                    // 320, a bar height of 20, a font height of 16 and a gap of 4: 300 / 20 gives
                    // 15 rows.
                    AppConfig.rowsPerPage = (AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT) / (AppConfig.currentFontHeight + AppConfig.lineSpacing);
                }
                    // Every case redraws the page and saves the gap.
                    needsRefresh = true;
                    // In the reader, outside level 7 and in full-screen mode 1, the redraw is
                    // skipped and needsRefresh is cleared.
                    if (MkBookApp.controller.isReaderActive() && PageCache.getInstance().getCurrent().getLevel() != 7) {
                        if (AppConfig.fullScreenMode == 1) {
                            needsRefresh = false;
                        }
                    }
                    if (needsRefresh) {
                        showCurrentPage();
                    }
                    AppRecordStore store = AppRecordStore.getInstance();
                    // Setting key 17 stores the gap in the int slot, with 0 in the byte slot,
                    // unlike most keys here.
                    store.saveSetting("LocalSetting", 17, 1, (byte) 0, AppConfig.lineSpacing, null, null, true);
                break;
            }

            case 39:
            case 40:
            case 41:
                // Actions 39, 40 and 41 select font index 0, 1 and 2. Choosing the current size
                // again saves and redraws nothing. The default branch cannot be reached from these
                // three actions.
                if (AppConfig.fontSizeIndex != action - 39) {
                    AppConfig.fontSizeIndex = (byte) (action - 39);
                    switch (AppConfig.fontSizeIndex) {
                        case 0:
                            AppConfig.currentFont = AppConfig.smallFont;
                            break;
                        case 1:
                            AppConfig.currentFont = AppConfig.font;
                            break;
                        case 2:
                            AppConfig.currentFont = AppConfig.largeFont;
                            break;
                        default:
                            AppConfig.fontSizeIndex = 1;
                            AppConfig.currentFont = AppConfig.font;
                            break;
                    }

                    // Character width is measured on a single CJK glyph, so charsPerLine counts
                    // full-width characters.
                    AppConfig.currentFontWidth = AppConfig.currentFont.charWidth('\u5929');
                    AppConfig.currentFontHeight = AppConfig.currentFont.getHeight();
                    // Whole rows above the bars, as ReaderCanvas.updateLayout counts them.
                    AppConfig.rowsPerPage = (AppConfig.viewHeight - MenuScreen.STATUS_BAR_HEIGHT) / (AppConfig.currentFontHeight + AppConfig.lineSpacing);
                    // charsPerLine is the number of such glyphs across viewWidth: 240 / 16 gives 15.
                    AppConfig.charsPerLine = AppConfig.viewWidth / AppConfig.currentFontWidth;

                    needsRefresh = true;
                    if (MkBookApp.controller.isReaderActive() && PageCache.getInstance().getCurrent().getLevel() != 7) {
                        if (AppConfig.fullScreenMode == 1) {
                            needsRefresh = false;
                        }
                    }
                    if (needsRefresh) {
                        showCurrentPage();
                        // After the redraw, focus is forced to item 1, replacing the selection
                        // that showCurrentPage just chose.
                        PageCache.getInstance().getCurrent().focusIndex = 1;
                    }

                    AppRecordStore store = AppRecordStore.getInstance();
                    // Setting key 2 stores the font index. The next start reads the saved value
                    // back from that key.
                    store.saveSetting("LocalSetting", 2, 0, AppConfig.fontSizeIndex, 0, null, null, true);
                }
                break;

            case 44:
            case 45:
            case 46:
            case 47:
            case 100:
                // 100 maps to cache size index 4, past the 0..3 of items 44 to 47.
                if (action == 100) {
                    action = 48;
                }
                // Actions 44 to 47 give indexes 0 to 3, and 100 gives 4. Rewriting action to 48
                // does not run the image mode case, because the switch has already chosen this
                // branch.
                if (AppConfig.cacheSizeIndex != (byte) (action - 44)) {
                    AppConfig.cacheSizeIndex = (byte) (action - 44);
                    // The page cache limit depends on cacheSizeIndex, so it is set again after the
                    // change.
                    PageCache.configureLimit();

                    AppRecordStore store = AppRecordStore.getInstance();
                    // Setting key 5 stores the cache size index, and only when it changed.
                    store.saveSetting("LocalSetting", 5, 0, AppConfig.cacheSizeIndex, 0, null, null, true);
                }
                break;

            case 48:
            case 49:
                // Action 48 sets image mode 0 and action 49 sets mode 1. The mode is stored under
                // key 6.
                if (AppConfig.imageMode != (byte) (action - 48)) {
                    AppConfig.imageMode = (byte) (action - 48);

                    AppRecordStore store = AppRecordStore.getInstance();
                    store.saveSetting("LocalSetting", 6, 0, AppConfig.imageMode, 0, null, null, true);
                }
                break;

            case 50:
            case 51:
            case 52:
                if (AppConfig.listSizeIndex != (byte) (action - 50)) {
                    AppConfig.listSizeIndex = (byte) (action - 50);
                    // fenlie follows the list size index: 0 gives 10, 1 gives 20 and 2 gives 30.
                    AppConfig.fenlie = (AppConfig.listSizeIndex + 1) * 10;

                    AppRecordStore store = AppRecordStore.getInstance();
                    // Setting key 7 stores the list size index. Action 102 recomputes fenlie from
                    // the same index.
                    store.saveSetting("LocalSetting", 7, 0, AppConfig.listSizeIndex, 0, null, null, true);
                }
                break;

            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
                // Items 53 to 62 give prefetch counts 1 to 10.
                if (AppConfig.prefetchCount != action - 52) {
                    // For example, action 55 gives a prefetch count of 3. The count is stored
                    // under key 19.
                    AppConfig.prefetchCount = (byte) (action - 52);

                    AppRecordStore store = AppRecordStore.getInstance();
                    store.saveSetting("LocalSetting", 19, 0, AppConfig.prefetchCount, 0, null, null, true);
                }
                break;

            case 68:
            case 69:
                // Action 68 sets full-screen mode 0 and action 69 sets mode 1. Nothing runs when
                // the mode is unchanged.
                if (AppConfig.fullScreenMode != (byte) (action - 68)) {
                    AppConfig.fullScreenMode = (byte) (action - 68);

                    AppRecordStore store = AppRecordStore.getInstance();
                    // After the save under key 21, the layout metrics and skin are updated before
                    // the page is redrawn, so the page uses the new visible height.
                    store.saveSetting("LocalSetting", 21, 0, AppConfig.fullScreenMode, 0, null, null, true);
                    SkinCache.getInstance();
                    SkinCache.updateLayoutMetrics();
                    MkBookApp.controller.applySkin();
                    if (MkBookApp.controller.isReaderActive()) {
                        // The reader flag tells updateFullScreen which view to resize.
                        MkBookApp.controller.updateFullScreen(true);
                    } else {
                        MkBookApp.controller.updateFullScreen(false);
                    }
                    // Pages that hold type 9 text are redrawn through showCurrentPage, which keeps
                    // the reading offset. The break skips the final layoutPage, which
                    // showCurrentPage has already run.
                    if (containsSeparator(PageCache.getInstance().getCurrent().getTags())) {
                        showCurrentPage();
                        break;
                    } else {
                        // A cartoon in the reader is not laid out as text. Its first tag is an
                        // ImageEntry that is positioned again for the new view size.
                        if (MkBookApp.controller.isReaderActive() && MkBookApp.controller.getBookReader().isShowingCartoon()) {
                            BookReader bookreader = MkBookApp.controller.getBookReader();
                            ImageEntry imageentry = (ImageEntry) bookreader.book.getTags().get(0);
                            // A picture at least as wide as the screen sits at x -8. A narrower
                            // one is centred in viewWidth: (240 - 200) / 2 gives 20.
                            if (imageentry.width >= ScreenSwitcher.screenWidth) {
                                imageentry.x = -8;
                            } else {
                                imageentry.x = (AppConfig.viewWidth - imageentry.width) / 2;
                            }
                            if (imageentry.height >= ScreenSwitcher.screenHeight) {
                                imageentry.y = 0;
                            } else {
                                // Height is centred in viewHeight less 8: (320 - 8 - 100) / 2 gives
                                // 106.
                                imageentry.y = ((AppConfig.viewHeight - 8) - imageentry.height) / 2;
                            }
                            // The bottom extent follows the picture height so scrolling covers the
                            // whole image.
                            bookreader.book.setExtentBottom(imageentry.height);
                            MkBookApp.controller.bookView.updateLayout(true);
                            MkBookApp.controller.dirty = true;
                        } else {
                            showCurrentPage();
                        }
                    }
                    // Reached by every non-text page, after the cartoon or showCurrentPage branch,
                    // so the book view is laid out with the current row count and row height.
                    MkBookApp.controller.bookView.layoutPage(AppConfig.rowsPerPage, AppConfig.currentFontHeight + AppConfig.lineSpacing, ScreenSwitcher.screenWidth, AppConfig.viewHeight);
                }
                break;

            case 70:
                // Action 70 does nothing without a downloader. With one, user data is saved and
                // the downloads view is left before the local library opens; while a download
                // runs, a dialog is shown instead.
                if (MkBookApp.controller.getDownloader() != null) {
                    if (!MkBookApp.controller.isDownloadRunning()) {
                        AppConfig.isDebug = true;
                        saveUserData();
                        MkBookApp.controller.leaveDownloads();
                        BookPageView.openLibrary();
                    } else {
                        MkBookApp.controller.showDialog("\u6B63\u5728\u4e0b\u8F7D\u4E66\u7C4D\uFF0C\u8BF7\u6682\u505C\u540E\u518D\u8DF3\u8F6C\u5230\u672C\u5730\u770B\u4E66\uFF01", "", "\u8FD4\u56DE", (byte) 9, (byte) 10, null);
                    }
                }
                break;

            case 71:
                // Action 71 opens the downloads view with no preset book or URL.
                MkBookApp.controller.openDownloads(null, null);
                break;

            case 74:
                // Action 74 switches the menu screen toolbar to mode 2.
                MkBookApp.controller.menuScreen.setToolbarMode((byte) 2);
                break;

            case 77: {
                String bookId = currentBookId();
                // Opens the book page for the current book id. Without "bookid=", the id text
                // becomes "null", as for action 8.
                String url = (new StringBuffer(String.valueOf(AppConfig.baseUrl))).append("book30/Auto?na=B_Page&&bookid=").append(bookId).toString();
                MkBookApp.controller.bookView.openLink(url, false);
                break;
            }

            case 78:
                // Action 78 acts only when the focused item is a bookmark or recent entry link. It
                // then feeds key 8 to the page as if it were pressed.
                if (!isLocalPage()) {
                    return;
                }
                MkBookApp.controller.bookView.page.handleKey(8, 8, false);
                break;

            case 79: {
                // The focused item opens an edit form only when it is a LinkedText whose anchor
                // starts with "mark", the prefix showBookmarks gives entries. The form starts with
                // the entry's current text.
                Item selected = (Item) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().focusIndex);
                if (selected.type == 2) {
                    LinkedText linkedtext = (LinkedText) selected;
                    if (linkedtext.anchor.startsWith("mark")) {
                        InputForm form = new InputForm("\u7F16\u8F91\u4E66\u7B7E", linkedtext.text, MkBookApp.controller, null, 1, 5, this, null);
                        ScreenSwitcher.show(form);
                    }
                }
                break;
            }

            case 80: {
                if (!isLocalPage()) {
                    return;
                }
                String bookmarks[][] = AppRecordStore.getInstance().getBookmarks();
                // list entries start after two header items and take three items each
                AppRecordStore.getInstance().removeBookmark(bookmarks, (PageCache.getInstance().getCurrent().focusIndex - 2) / 3);
                // bookmarkListShown is set by showBookmarks. While it is set, the history head is dropped
                // and the cache re-enabled before the list is rebuilt.
                if (AppConfig.bookmarkListShown) {
                    if (PageCache.getInstance().getHistory().size() > 0) {
                        PageCache.getInstance().getHistory().remove(0);
                    }
                    PageCache.getInstance().setEnabled(true);
                }
                // The list is read again after the removal, so the rebuilt page shows the store's
                // current contents.
                String updatedBookmarks[][] = AppRecordStore.getInstance().getBookmarks();
                showBookmarks(updatedBookmarks);
                break;
            }

            case 81: {
                if (!isLocalPage()) {
                    return;
                }
                // The recent list is read before the removal, so the index matches the entries as
                // they were shown.
                String lastRead[][] = AppRecordStore.getInstance().getLastRead();
                // Same layout as the bookmark list: the link of entry k sits at 3k + 2, so a
                // focusIndex of 8 removes entry 2.
                AppRecordStore.getInstance().removeLastRead(lastRead, (PageCache.getInstance().getCurrent().focusIndex - 2) / 3);
                if (AppConfig.bookmarkListShown) {
                    if (PageCache.getInstance().getHistory().size() > 0) {
                        PageCache.getInstance().getHistory().remove(0);
                    }
                    PageCache.getInstance().setEnabled(true);
                }
                // showLastReadList reads the store itself, so the rebuilt page no longer holds the
                // removed entry.
                showLastReadList();
                break;
            }

            case 82:
                // Actions 82, 83, 84 and 86 act only when the download view menu index is -1. Any
                // other index leaves them doing nothing.
                if (MkBookApp.controller.getDownloadView().getMenuIndex() == -1) {
                    MkBookApp.controller.removeSelectedDownload();
                }
                break;

            case 83:
                if (MkBookApp.controller.getDownloadView().getMenuIndex() == -1) {
                    if (!MkBookApp.controller.getDownloadView().isSelectedDownloading()) {
                        // An empty download list opens nothing. A selected book that is still
                        // downloading gets a dialog instead.
                        if (MkBookApp.controller.getDownloadView().getItemCount() != 0) {
                            MkBookApp.controller.leaveDownloads();
                            MkBookApp.controller.getDownloadView().openDownloadedBook();
                        }
                    } else {
                        MkBookApp.controller.showDialog("\u8BF7\u5148\u505C\u6B62\u4E0B\u8F7D\u8BE5\u4E66\uFF0C\u518D\u9009\u62E9\u6253\u5F00\u4E66\u672C\uFF01", "", "\u8FD4\u56DE", (byte) 9, (byte) 10, null);
                    }
                }
                break;

            case 84:
                if (MkBookApp.controller.getDownloadView().getMenuIndex() == -1) {
                    MkBookApp.controller.confirmDeleteDownload();
                }
                break;

            case 86:
                if (MkBookApp.controller.getDownloadView().getMenuIndex() == -1) {
                    MkBookApp.controller.pauseSelectedDownload();
                }
                break;

            case 87:
                // Asks for confirmation before clearing all downloads. The choice is reported back
                // with code 107.
                MkBookApp.controller.showDialog("\u786E\u5B9A\u8981\u5220\u9664\u6240\u6709\u7684\u4E0B\u8F7D\u4EFB\u52A1?!!!", "\u786E\u5B9A", "\u53D6\u6D88", (byte) 107, (byte) 10, null);
                break;

            case 90: {
                // Action 90 refreshes. Pending requests are dropped first, and on a chapter URL
                // the running request is aborted and the page sync cache reset.
                RequestQueue.clearPending();
                if (FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())) {
                    PageSyncQueue pageDownloader = PageSyncQueue.getInstance(MkBookApp.controller);
                    if (RequestQueue.current != null) {
                        RequestQueue.current.aborted = true;
                        AppConfig.isVip = true;
                        pageDownloader.finishLoading(false);
                    }
                    pageDownloader.resetCache();
                }
                // Local pages are rebuilt from their URL; other pages are requested again. A local
                // page matching none of the three names, such as the about page, is left as it is.
                if (PageCache.getInstance().getCurrent().getUrl().startsWith("local")) {
                    if (PageCache.getInstance().getCurrent().getUrl().indexOf("showLastRead") != -1) {
                        showLastReadList();
                    } else if (PageCache.getInstance().getCurrent().getUrl().indexOf("showBookMark") != -1) {
                        String bookmarks[][] = AppRecordStore.getInstance().getBookmarks();
                        showBookmarks(bookmarks);
                    } else if (PageCache.getInstance().getCurrent().getUrl().indexOf("//help") != -1) {
                        showHelp();
                    }
                } else {
                    MkBookApp.controller.requestPage(PageCache.getInstance().getCurrent().getUrl(), null, 3, (byte) 1);
                }
                break;
            }

            case 91:
                // Action 91 requests the bag page with the standard request arguments.
                MkBookApp.controller.requestPage(AppConfig.bagPageUrl, null, 3, (byte) 1);
                break;

            case 99:
                // Action 99 clears the connecting flag and resets the controller's load state.
                AppConfig.isConnecting = false;
                MkBookApp.controller.resetLoad();
                break;

            case 101:
                // A non-empty account counts as already registered and is shown in the message.
                // Registering then needs a non-empty registerUrl.
                if (AppConfig.account == null || AppConfig.account.equals("")) {
                    if (AppConfig.registerUrl == null || AppConfig.registerUrl.equals("")) {
                        MkBookApp.controller.showDialog("\u62B1\u6B49\uff0c\u6CE8\u518C\u670D\u52A1\u7E41\u5FD9\uFF0C\u8BF7\u5728\u4E0B\u6B21\u542F\u52A8\u7A0B\u5E8F\u518D\u6CE8\u518C\u3002", "", "\u8FD4\u56DE", (byte) 9, (byte) 10, null);
                    } else {
                        // isConnecting is set once the registration request has been submitted.
                        FileNameUtil.submitRegister();
                        AppConfig.isConnecting = true;
                    }
                } else {
                    MkBookApp.controller.showDialog((new StringBuffer("\u60A8\u5DF2\u7ECF\u6CE8\u518C\u4E86\uFF01\u8BF7\u4E0D\u8981\u591A\u6B21\u6CE8\u518C\u5594\uFF5E\247GG\u53F7\uFF1A")).append(AppConfig.account).append("\247").append("\u5982\u679C\u5FD8\u8BB0\u5BC6\u7801\u8BF7\u5230 \u5E38\u7528\u529F\u80FD-->\u5E2E\u52A9\u5206\u4EAB-->\u4F7F\u7528\u8BF4\u660E \u627E\u56DE\u5BC6\u7801").toString(), "", "\u8FD4\u56DE", (byte) 9, (byte) 10, null);
                }
                break;

            case 102:
                // The installer list's button leaves the local reader and its share mode, as
                // 网上看书 leaves the reader, so back and 本地看书 work again on the page it opens.
                AppConfig.fenlie = (AppConfig.listSizeIndex + 1) * 10;
                MkBookApp.controller.getBookReader().release();
            // Action 503 requests the list page directly. Action 102 reaches this point after
            // resetting fenlie and releasing the reader.
            case 503:
                MkBookApp.controller.requestPage(AppConfig.listUrl, null, 3, (byte) 1);
                break;

            case 204:
                // The local reader goes back through its own levels.
                if (MkBookApp.controller.isReaderActive()) {
                    MkBookApp.controller.getBookReader().resumeView();
                    break;
                }
                MkBookApp.controller.goBack();
                break;

            case 509:
                addBookmark();
                break;

            case 511:
                // Actions 511 and 556 both prompt for a search keyword. Actions 512, 520 and 560
                // all show the chapter list.
                MkBookApp.controller.getBookReader().promptSearchKeyword();
                break;

            case 512:
                MkBookApp.controller.getBookReader().showChapterList();
                break;

            case 516: {
                BookReader reader = MkBookApp.controller.getBookReader();
                if (reader.selectMode) {
                    // An active text selection is cleared before the history check, whatever its
                    // outcome.
                    reader.clearSelection();
                }
                // A null or empty recent list gives a dialog with code 91; otherwise key 8 is fed
                // to the page, as action 78 does.
                if (MkBookApp.controller.recentList == null || MkBookApp.controller.recentList.size() == 0) {
                    MkBookApp.controller.showDialog("\u5F53\u524D\u8FD8\u6CA1\u6709\u5386\u53F2\u8BB0\u5F55\uFF01", "", "\u8FD4\u56DE", (byte) 91, (byte) 10, null);
                } else {
                    MkBookApp.controller.bookView.page.handleKey(8, 8, false);
                }
                break;
            }

            case 520:
            case 560:
                MkBookApp.controller.getBookReader().showChapterList();
                break;

            case 521:
                // Action 521 turns one page up and action 522 one page down.
                MkBookApp.controller.getBookReader().turnPage(Canvas.UP, true);
                break;

            case 522:
                MkBookApp.controller.getBookReader().turnPage(Canvas.DOWN, true);
                break;

            case 524:
                MkBookApp.controller.getBookReader().showSearchInput();
                break;

            case 526:
                MkBookApp.controller.bookView.page.openOnlineHome();
                break;

            case 551:
                MkBookApp.controller.getBookReader().createCategory();
                break;

            case 552:
                MkBookApp.controller.getBookReader().showOperations();
                break;

            case 556:
                MkBookApp.controller.getBookReader().promptSearchKeyword();
                break;

            case 561:
                // Action 561 changes chapter by +1 and action 562 by -1.
                MkBookApp.controller.getBookReader().changeChapter(1);
                break;

            case 562:
                MkBookApp.controller.getBookReader().changeChapter(-1);
                break;

            case 563:
                // Actions 563 and 564 call loadPage with 0 and 10000.
                MkBookApp.controller.getBookReader().loadPage(0);
                break;

            case 564:
                MkBookApp.controller.getBookReader().loadPage(10000);
                break;

            case 573:
                MkBookApp.controller.getBookReader().showBookList(null, true, 1);
                break;

            case 574:
                MkBookApp.controller.getBookReader().syncItems();
                break;

            case 575:
                // Actions 575 and 576 open the reader menu in modes 1 and 2.
                MkBookApp.controller.openReaderMenu((byte) 1);
                break;

            case 576:
                MkBookApp.controller.openReaderMenu((byte) 2);
                break;

            case 577:
                MkBookApp.controller.getBookReader().showJumpProgress();
                break;

            case 578:
                // At level 7, keepBookOpen is set before the recent list opens, so the reader can
                // hold on to the open book. Action 579 does the same before the bookmarks open.
                if (PageCache.getInstance().getCurrent().getLevel() == 7) {
                    MkBookApp.controller.getBookReader().keepBookOpen = true;
                }
                MkBookApp.controller.getBookReader().openRecent(null, 1);
                break;

            case 579:
                if (PageCache.getInstance().getCurrent().getLevel() == 7) {
                    MkBookApp.controller.getBookReader().keepBookOpen = true;
                }
                MkBookApp.controller.getBookReader().openBookmarks(null, 1);
                break;

            case 1161:
            case 1162:
            case 1164:
            case 1165:
                // In the reader at level 10, action 1161 turns down and 1162 turns up, while 1164
                // and 1165 do nothing. Everywhere else, all four go to the controller's
                // handleCommand.
                if (MkBookApp.controller.isReaderActive() && PageCache.getInstance().getCurrent().getLevel() == 10) {
                    if (action == 1161) {
                        MkBookApp.controller.getBookReader().turnPage(Canvas.DOWN, true);
                    } else if (action == 1162) {
                        MkBookApp.controller.getBookReader().turnPage(Canvas.UP, true);
                    }
                } else {
                    MkBookApp.controller.handleCommand(action);
                }
                break;

            default:
                break;
        }
        // Reached by every case that breaks, including unmatched actions.
        AppConfig.isForceUpdate = false;
        return;
    }

    /**
     * Executes pending refresh if set.
     */
    public final void flushPendingRefresh() {
        // Redraws once and clears the flag. A second call does nothing until a setting change sets
        // the flag again.
        if (needsRefresh) {
            showCurrentPage();
            needsRefresh = false;
        }
    }

    /**
     * Shows recently read list page.
     */
    public final void showLastReadList() {
        // Each entry is read as a row whose index 0 is the title and index 1 the page URL. A null
        // result gives the empty-list page.
        String lastReadList[][] = AppRecordStore.getInstance().getLastRead();
        // lastReadListShown is set each time this list is built.
        AppConfig.lastReadListShown = true;
        // The history head is removed unless it is a level 2 or 3 page or a Guide_Page, so
        // repeated list opens replace one another instead of piling up.
        if (PageCache.getInstance().getHistory().size() > 0) {
            MenuNode node = (MenuNode) PageCache.getInstance().getHistory().get(0);
            if (node.getLevel() != 2 && node.getLevel() != 3 && node.getUrl().indexOf("na=Guide_Page") == -1 && PageCache.getInstance().getHistory().size() > 0) {
                PageCache.getInstance().getHistory().remove(0);
            }
        }

        // With the cache disabled, addBookmark refuses this page.
        PageCache.getInstance().setEnabled(false);
        PageCache pagecache = PageCache.getInstance();
        MenuFactory.getInstance();
        MenuNode menunode = new MenuNode();
        menunode.setComplete(true);
        menunode.setLevel((byte) 0);
        menunode.setTitle("\u6700\u8FD1\u9605\u8BFB");
        menunode.setSubtitle("");
        menunode.setUrl("local://showLastRead");
        // Kind 100 is shared by the recent and bookmark list nodes.
        menunode.setKind((byte) 100);
        ItemList itemlist = new ItemList();
        // This single leading control item puts the link of entry k at index 3k + 2. The delete
        // actions and onResult rely on that position.
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        if (lastReadList == null) {
            itemlist.add(MenuFactory.newTextNode("\u6700\u8FD1\u9605\u8BFB\u5217\u8868\u4E3A\u7A7A", (byte) 1));
        } else {
            for (int k = 0; k < lastReadList.length; k++) {
                // Each entry adds exactly three items: icon, link, control. Any extra item per
                // entry would break the (focusIndex - 2) / 3 mapping.
                itemlist.add(MenuFactory.newImageEntry("local://face/1", null, "", (byte) 1, null));
                itemlist.add(MenuFactory.newLinkedText(lastReadList[k][0], (new StringBuffer("last")).append(lastReadList[k][1]).toString(), (byte) 1));
                itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
            }
        }
        // Footer after the entries: the return link and the site links. isLocalPage refuses them,
        // so the delete actions ignore them.
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 2));
        itemlist.add(MenuFactory.newLinkedText("\u8FD4\u56DE\u7F51\u4E0A\u770B\u4E66", "local://return", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 2));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u9996\u9875", "http://reader.example:80/book30/Auto?na=W_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u5206\u7C7B", "http://reader.example:80/book30/Auto?na=Fenlei_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u6392\u884C", "http://reader.example:80/book30/Auto?na=paihang1_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u641C\u4E66", "http://reader.example:80/book30/Auto?na=search", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u7CBE\u54C1\u5BFC\u8BFB", "http://reader.example:80/book30/Auto?na=Guide_Page", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        menunode.setTags(itemlist);
        // The node is pushed as the current page and shown from item 0 at offset 0.
        pagecache.pushHistory(menunode, true);
        MkBookApp.controller.showPage(0, 0, false, true, null);
    }

    /**
     * Re-lays out and redisplays the current page, keeping the reading position.
     */
    public final void showCurrentPage() {
        // The layout uses the current row count, row height and screen size, so callers set
        // AppConfig metrics before calling.
        MkBookApp.controller.bookView.layoutPage(AppConfig.rowsPerPage, AppConfig.currentFontHeight + AppConfig.lineSpacing, ScreenSwitcher.screenWidth, AppConfig.viewHeight);
        int offset = 0;
        MenuNode node = PageCache.getInstance().getCurrent();
        // offset is the text offset of the first visible row. It is taken only when the item at
        // topIndex is a visible type 9 text buffer with x other than -1.
        // A topIndex of -1 names no item, and offset stays 0.
        Item topItem = node.topIndex == -1 ? null : (Item) node.getTags().get(node.topIndex);
        // A layout the last call asked for has not placed the text yet or still runs (a setting
        // changed twice in a row, as the line gap slider does): the place asked for then, not
        // the rows that layout is replacing.
        if (node == shownPage && topItem != null && (topItem.x == -1 || MkBookApp.controller.textLayout.isRunning())) {
            offset = shownOffset;
        } else if (topItem != null && topItem.x != -1 && topItem.selectable && topItem.type == 9) {
            // The offset is the start of the range at rowCount in the buffer's row ranges.
            offset = ((TextBuffer) topItem).ranges[((TextBuffer) topItem).rowCount][0];
        }
        // Remembered for the next call, which may come before this layout has finished.
        shownPage = node;
        shownOffset = offset;
        // Scroll and layout state are reset so that showPage lays the node out again.
        node.scrollTop = 0;
        node.laidOut = false;
        // isPaused is set before showPage redraws the node.
        AppConfig.isPaused = true;
        // Pages flagged wrapsImage, plus the W_Page and Guide_Page pages, are laid out again from the
        // top. All others reopen at the same row and offset.
        if (node.wrapsImage || node.getUrl().indexOf("na=W_Page") != -1 || node.getUrl().indexOf("na=Guide_Page") != -1) {
            // These pages reopen from item 0 at offset 0, after resetLayout.
            node.resetLayout();
            MkBookApp.controller.showPage(0, 0, false, true, null);
        } else {
            // Other pages reopen at topIndex and the offset found above, so the reader stays at
            // the same text.
            MkBookApp.controller.showPage(node.topIndex, offset, false, true, null);
            // In the reader at level 10 the picture page (image, title, page) is set again after
            // the redraw.
            if (MkBookApp.controller.isReaderActive() && PageCache.getInstance().getCurrent().getLevel() == 10) {
                MkBookApp.controller.getBookReader().showCartoon(MkBookApp.controller.getBookReader().cartoonImage, MkBookApp.controller.getBookReader().title, MkBookApp.controller.getBookReader().cartoonPage);
            }
        }
        // The focus is chosen after the redraw, starting at the top row.
        int selected = 0;
        int row = node.topIndex;
        ItemList itemlist = PageCache.getInstance().getCurrent().getTags();
        // A topIndex of -1 starts the selection search at item 0.
        if (row == -1) {
            row = 0;
        }

        // select the first selectable item from the current row on
        for (int i = row; i < itemlist.size(); i++) {
            Item item = (Item) itemlist.get(i);
            // Types 2, 4, 5, 6 and 10 count as selectable. If none is found from that row on, the
            // selection stays on that row.
            if (item.type == 2 || item.type == 5 || item.type == 4 || item.type == 6 || item.type == 10) {
                selected = i;
                break;
            }
        }

        // A match at index 0 cannot be told apart from no match; both end with focus on row. From
        // row 0 the result is the same either way.
        if (selected == 0) {
            selected = row;
        }
        node.focusIndex = selected;
    }

    /**
     * Opens the form to bookmark the current page.
     */
    public final void addBookmark() {
        // Checked first, so a reader bookmark is filed even when a download view or a disabled
        // cache stops the form below.
        if (MkBookApp.controller.isReaderActive()) {
            // The local reader files its own bookmark even when no form opens.
            MkBookApp.controller.getBookReader().addBookmark();
        }
        if (MkBookApp.controller.isDownloadView()) {
            return;
        }
        // Guide_Page can be bookmarked even when the cache is not enabled.
        if (!PageCache.getInstance().isEnabled() && PageCache.getInstance().getCurrent().getUrl().indexOf("na=Guide_Page") == -1) {
            return;
        }

        // The form's starting text is the page title followed by its subtitle, with nothing
        // between them.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(PageCache.getInstance().getCurrent().getTitle());
        stringbuffer.append(PageCache.getInstance().getCurrent().getSubtitle());
        // The form reports back through onResult, which files a new entry in its case 3.
        InputForm form = new InputForm("\u6DFB\u52A0\u4E66\u7B7E", stringbuffer.toString(), MkBookApp.controller, null, 1, 3, this, null);
        ScreenSwitcher.show(form);
    }

    /**
     * Updates separator title icons for warm tips/recent reading etc.
     */
    private void updateSeparatorTitles() {
        // Only level 5 pages have separator bars that are relabelled. Other levels keep their
        // icons.
        if (PageCache.getInstance().getCurrent().getLevel() == 5) {
            MenuNode node = PageCache.getInstance().getCurrent();

            String label;
            // Everything after "?id=" must parse as an int. Ids 0, 1 and 2 get their own labels;
            // any other id, or no "?id=", gives an empty label.
            if (node.getUrl().indexOf("?id=") != -1) {
                int id = Integer.parseInt(node.getUrl().substring(node.getUrl().indexOf("?id=") + 4));
                switch (id) {
                    case 0:
                        label = "\u6E29\u99A8\u63D0\u793A\uFF1A";
                        break;
                    case 1:
                        label = "\u6700\u8FD1\u9605\u8BFB\uFF1A";
                        break;
                    case 2:
                        label = "\u5728\u7EBF\u63A8\u8350\u4E66\u7C4D\uFF1A";
                        break;
                    default:
                        label = "";
                        break;
                }
            } else {
                label = "";
            }

            // Each type 3 item is cast to ImageEntry. Only the ones whose url matches the
            // separator key get a new title bar icon.
            for (int k = 0; k < node.getTags().size(); k++) {
                Item item = (Item) node.getTags().get(k);
                if (item.type == 3) {
                    ImageEntry imageentry = (ImageEntry) item;
                    // Only type 3 items with this url get the new icon. Width and height follow
                    // the icon so that layout matches it.
                    if (imageentry.url.equals("\u5206\u9694\u6761")) {
                        imageentry.icon = SkinCache.getTitleBar(label, true);
                        imageentry.width = imageentry.icon.getWidth();
                        imageentry.height = imageentry.icon.getHeight();
                    }
                }
            }

        }
    }

    /**
     * Checks if list contains an item of type 9.
     */
    private static boolean containsSeparator(ItemList list) {
        // A null list counts as having no text.
        if (list == null) {
            return false;
        }

        // Type 9 items are cast to TextBuffer elsewhere, so a true result means the page holds
        // text. Callers then keep row and offset positions.
        for (int k = 0; k < list.size(); k++) {
            Item item = (Item) list.get(k);
            if (item.type == 9) {
                return true;
            }
        }

        return false;
    }

    /**
     * Displays help page.
     */
    private static void showHelp() {
        // Same history head rule as the other local pages: the head is dropped unless it is level
        // 2, level 3 or a Guide_Page.
        if (PageCache.getInstance().getHistory().size() > 0) {
            MenuNode node = (MenuNode) PageCache.getInstance().getHistory().get(0);
            if (node.getLevel() != 2 && node.getLevel() != 3 && node.getUrl().indexOf("na=Guide_Page") == -1 && PageCache.getInstance().getHistory().size() > 0) {
                PageCache.getInstance().getHistory().remove(0);
            }
        }

        PageCache.getInstance().setEnabled(false);
        PageCache pagecache = PageCache.getInstance();
        MenuFactory.getInstance();
        MenuNode menunode = new MenuNode();
        menunode.setComplete(true);
        // Level 20 marks the help page. Action 90 rebuilds it when the URL contains "//help".
        menunode.setLevel((byte) 20);
        menunode.setTitle("\u5E2E\u52A9\u4FE1\u606F");
        menunode.setSubtitle("");
        menunode.setUrl("local://help");
        ItemList itemlist = new ItemList();
        // One StringBuffer is reused for every paragraph. It is emptied with delete before each
        // new text is built.
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\u6b22\u8fce\u4f7f\u7528GGBook\u624b\u673a\u9605\u8bfb\u8f6f\u4ef6!\u00a7\u3010\u4ea7\u54c1\u7b80\u4ecb\u3011\u00a7GGBook\u662f\u793a\u4f8b\u516c\u53f8\u63a8\u51fa\u7684\u96c6\u641c\u4e66\u3001\u672c\u5730\u770b\u4e66\u3001\u7f51\u4e0a\u770b\u4e66\u7b49\u591a\u529f\u80fd\u4e8e\u4e00\u4f53\u7684\u624b\u673a\u9605\u8bfb\u8f6f\u4ef6\uff1bGGBook\u4e3a\u60a8\u5f00\u521b\u79fb\u52a8\u9605\u8bfb\u7684\u65b0\u65f6\u4ee3!");
        itemlist.add(MenuFactory.newTextNode(stringbuffer.toString(), (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
        stringbuffer.delete(0, stringbuffer.length());
        stringbuffer.append("\u4E3A\u4E86\u60A8\u7684\u5E10\u53F7\u5B89\u5168\uFF0C\u8BF7\uFF1A");
        itemlist.add(MenuFactory.newTextNode(stringbuffer.toString(), (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u7ED1\u5B9AGG\u53F7", "outx://account.example/Help_Ref.aspx", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
        stringbuffer.delete(0, stringbuffer.length());
        stringbuffer.append("\u5982\u679C\u60A8\u5FD8\u8BB0\u4E86\u5BC6\u7801\uFF0C\u8BF7\u70B9\u51FB\u6B64\u5904\uFF1A");
        itemlist.add(MenuFactory.newTextNode(stringbuffer.toString(), (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u627E\u56DE\u5BC6\u7801", "outx://account.example/Help_getpwd.aspx", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
        stringbuffer.delete(0, stringbuffer.length());
        stringbuffer.append("\u00a71.\u8d44\u8d39\u8bf4\u660e\u00a7GGBook\u672c\u5730\u770b\u4e66\u3001\u7f51\u4e0a\u770b\u4e66\u5b8c\u5168\u514d\u8d39\uff1b\u76ee\u524d\u672c\u5730\u770b\u4e66\u652f\u6301TXT\u3001UMD\u30013G\u683c\u5f0f\u7535\u5b50\u4e66\u7c4d\uff0c\u800c\u7f51\u4e0a\u770b\u4e66\u8054\u7f51\u5df2\u7ecf\u8fc7\u4f18\u5316\u53ef\u5927\u5e45\u51cf\u5c11\u7f51\u7edc\u6d41\u91cf\uff0c\u60a8\u53ef\u5b8c\u5168\u653e\u5fc3\u4f7f\u7528\uff1b\u4f46\u7531\u4e8e\u7f51\u4e0a\u770b\u4e66\u9700\u8fde\u63a5\u7f51\u7edc\uff0c\u56e0\u6b64\u4f1a\u4ea7\u751fGPRS\u6d41\u91cf\u8d39\uff0c\u5176\u5177\u4f53\u6536\u8d39\u6807\u51c6\u8bf7\u54a8\u8be2\u5f53\u5730\u79fb\u52a8\u8fd0\u8425\u5546\uff1bGPRS\u6d41\u91cf\u8d39\u7531\u79fb\u52a8\u8fd0\u8425\u5546\u6536\u53d6\uff0c\u4e0e\u793a\u4f8b\u516c\u53f8\u65e0\u5173\uff1b\u5efa\u8bae\u60a8\u9009\u62e9WAP\u5305\u6708\u5957\u9910\u5e76\u5728\u4e0a\u7f51\u65f6\u9009\u62e9CMWAP\u8fde\u63a5\u70b9\u6216WAP over GPRS\u65b9\u5f0f\uff0c\u8fd9\u5c06\u4e3a\u60a8\u5927\u5e45\u5ea6\u8282\u7701GPRS\u6d41\u91cf\u8d39\u7528\u3002\u00a72.\u7f51\u4e0a\u770b\u4e66\u514d\u8d39\u6ce8\u518c\u767b\u5f55\u00a7\u4e00\u4e9b\u4e2a\u6027\u5316\u670d\u52a1\u5982\u4e66\u5305\u7b49\u5fc5\u987b\u767b\u5f55\u624d\u80fd\u4f7f\u7528\uff1b\u793a\u4f8b\u516c\u53f8\u7f51\u8001\u7528\u6237\u53ef\u76f4\u63a5\u4f7f\u7528\u539f\u5e10\u53f7\u767b\u5f55\uff1b\u60a8\u4e5f\u53ef\u4ee5\u514d\u8d39\u6ce8\u518c\u4e00\u4e2a\u5e10\u53f7,GGBook\u5c06\u4e3a\u60a8\u81ea\u52a8\u767b\u5f55\u3002\u00a73.\u57fa\u672c\u64cd\u4f5c\u00a71)\u70b9\u51fb\u5c4f\u5e55\u4e0a\u90e8\uff0c\u9875\u9762\u5feb\u901f\u5411\u4e0a\u7ffb\u9875\uff1b\u00a72)\u70b9\u51fb\u5c4f\u5e55\u4e0b\u90e8\uff0c\u9875\u9762\u5feb\u901f\u548c\u5411\u4e0b\u7ffb\u9875\uff1b\u00a73)\u5728\u7f51\u4e0a\u770b\u4e66\u4e2d\u70b9\u51fb\u5c4f\u5e55\u533a\u57df\u4e24\u79d2\u4ee5\u4e0a\u5207\u6362\u5168\u5c4f/\u534a\u5c4f\uff1b\u00a74)\u5728\u672c\u5730\u9605\u8bfb\u4e2d\uff0c\u957f\u6309\u5c4f\u5e55\u53ef\u5f39\u51fa\u5feb\u6377\u529f\u80fd\u83dc\u5355\uff1b");
        stringbuffer.append("\u00a74.\u8bfb\u53d6\u6216\u7f16\u8f91\u7528\u6237\u6570\u636e\u8bf4\u660e\u00a71)\u5728\u8fdb\u5165\u6587\u4ef6\u7ba1\u7406\u5668\u754c\u9762\u65f6\uff0c\u4f1a\u63d0\u793a\u2018\u662f\u5426\u5141\u8bb8\u5e94\u7528\u7a0b\u5e8f\u8bfb\u53d6/\u5199\u5165\u7528\u6237\u6570\u636e\u2019\uff0c\u8bf7\u9009\u2018\u662f\u2019\uff0c\u5426\u5219\u4e0d\u80fd\u8fdb\u884c\u4e0b\u4e00\u6b65\u3002\u00a72)kjava\u7248GGBook\u5728\u8bfb\u5199\u672c\u5730\u6587\u4ef6\u65f6\u9700\u8981\u8bbe\u7f6e\u7a0b\u5e8f\u8bbf\u95ee\u6743\u9650\uff0c\u5426\u5219\u53ef\u80fd\u5728\u4f7f\u7528\u6587\u6863\u4fdd\u5b58\u6216\u6587\u4ef6\u7ba1\u7406\u529f\u80fd\u65f6\u4f1a\u63d0\u793a\u51fa\u9519\u3002\u8bbe\u7f6e\u65b9\u6cd5\u4e3a\u5728\u5e94\u7528\u8f6f\u4ef6\u4e2d\u9009\u4e2d\u672c\u8f6f\u4ef6\uff0c\u7136\u540e\u53f3\u8f6f\u952e\u66f4\u591a--\u300b\u6743\u9650--\u300b\u5206\u522b\u9009\u62e9\u4e92\u8054\u7f51\u8bbf\u95ee\u6743\u9650\uff0c\u8bfb\u53d6\u7528\u6237\u6570\u636e\uff0c\u5199\u5165\u7528\u6237\u6570\u636e\u540e\u9009\u62e9\u6bcf\u6b21\u8be2\u95ee\u3002\u00a75.\u7cfb\u7edf\u8bbe\u7f6e\u8bf4\u660e\u00a7\u6587\u5b57\u5927\u5c0f\uff1a\u53ef\u4ee5\u6839\u636e\u60a8\u7684\u4e60\u60ef\uff0c\u9009\u62e9\u4e0d\u540c\u7684\u5b57\u4f53\u5927\u5c0f\uff0c\u652f\u6301\u5927\u3001\u4e2d\u3001\u5c0f\u4e09\u79cd\u5b57\u4f53\u7684\u9009\u62e9\u3002\u00a7\u6587\u5b57\u884c\u8ddd\uff1a\u53ef\u4ee5\u589e\u52a0\u6216\u7f29\u5c0f\u4e24\u884c\u6587\u5b57\u95f4\u7684\u8ddd\u79bb\u3002\u00a7\u9884\u4e0b\u8f7d\uff1a\u5728\u7ebf\u9605\u8bfb\u4e66\u7c4d\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u540c\u65f6\u4e0b\u8f7d\u540e\u9762\u7684\u51e0\u7ae0\u5185\u5bb9\uff0c\u4ee5\u4fbf\u5728\u60a8\u9605\u8bfb\u4e0b\u4e00\u7ae0\u7684\u65f6\u5019\uff0c\u4e0d\u5fc5\u7b49\u5f85\u592a\u957f\u65f6\u95f4\u3002\u00a7\u7f13\u5b58\u6570\u91cf\uff1a\u5c06\u64cd\u4f5c\u8fc7\u7684\u9875\u9762\u653e\u5230\u7f13\u5b58\u91cc\uff0c\u6267\u884c\u8fd4\u56de\u64cd\u4f5c\u7684\u65f6\u5019\uff0c\u4e0d\u5fc5\u91cd\u65b0\u8054\u7f51\u3002\u00a7\u53ef\u4ee5\u5f00\u542f\u548c\u5173\u95ed\u6240\u6709\u56fe\u7247\u663e\u793a\u529f\u80fd\u3002\u00a7\u663e\u793a\u6807\u9898\u680f\uff1a\u53ef\u4ee5\u5f00\u542f\u548c\u5173\u95ed\u4e0a\u4e0b\u72b6\u6001\u680f\u7684\u663e\u793a\u3002\u00a7  \u00a7GGBook For Java MIDP2.0\u00a7\u7248\u672c\uff1a5.1 \u00a7build 20100831\u00a7\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\u00a7\u5ba2\u670d\u90ae\u7bb1\uff1aservice@reader.example\u00a7\u7248\u6743\u6240\u6709\uff1a \u793a\u4f8b\u516c\u53f8\u00a7Copyright (C) \u793a\u4f8b\u516c\u53f8.All rights reserved.");
        // The last text node holds the rest of the help, built from two appends.
        itemlist.add(MenuFactory.newTextNode(stringbuffer.toString(), (byte) 1));
        menunode.setTags(itemlist);
        pagecache.pushHistory(menunode, true);
        // The help breaks its lines at '§', whatever an open book set.
        Paginator.getInstance().setSeparator('\u00a7');
        // The status bar is made visible before the help page is shown.
        MkBookApp.controller.statusBar.setVisible(true);
        MkBookApp.controller.showPage(0, 0, false, true, null);
        MkBookApp.controller.dirty = true;
    }

    /**
     * Shows bookmark list page.
     */
    private static void showBookmarks(String[][] bookmarks) {
        // bookmarkListShown marks that the bookmark list was shown. Items 80 and 81 check it after a
        // delete.
        AppConfig.bookmarkListShown = true;

        // Same head rule as showLastReadList, so opening the bookmarks from the recent list
        // replaces that list in history.
        if (PageCache.getInstance().getHistory().size() > 0) {
            MenuNode node = (MenuNode) PageCache.getInstance().getHistory().get(0);
            if (node.getLevel() != 2 && node.getLevel() != 3 && node.getUrl().indexOf("na=Guide_Page") == -1 && PageCache.getInstance().getHistory().size() > 0) {
                PageCache.getInstance().getHistory().remove(0);
            }
        }

        PageCache.getInstance().setEnabled(false);
        PageCache pagecache = PageCache.getInstance();
        MenuFactory.getInstance();
        MenuNode menunode = new MenuNode();
        menunode.setComplete(true);
        menunode.setLevel((byte) 0);
        menunode.setTitle("\u4E66\u7B7E");
        menunode.setSubtitle("");
        menunode.setUrl("local://showBookMark");
        menunode.setKind((byte) 100);
        ItemList itemlist = new ItemList();
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        // A null list shows the empty-list text between the header and footer items.
        if (bookmarks == null) {
            itemlist.add(MenuFactory.newTextNode("\u4E66\u7B7E\u5217\u8868\u4E3A\u7A7A", (byte) 1));
        } else {
            for (int k = 0; k < bookmarks.length; k++) {
                itemlist.add(MenuFactory.newImageEntry("local://face/20", null, "", (byte) 1, null));
                // The anchor is "mark&mp=" + entry[2] + "&mt=" + entry[3] + "&mark=" + entry[1].
                // onResult parses it back in this key order, so the order must match.
                itemlist.add(MenuFactory.newLinkedText(bookmarks[k][0], (new StringBuffer("mark&mp=")).append(bookmarks[k][2]).append("&mt=").append(bookmarks[k][3]).append("&mark=").append(bookmarks[k][1]).toString(), (byte) 1));
                // Third item of each entry, keeping the 3k + 2 link position used by the delete
                // and edit paths.
                itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
            }

        }
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 2));
        itemlist.add(MenuFactory.newLinkedText("\u8FD4\u56DE\u7F51\u4E0A\u770B\u4E66", "local://return", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 1, (byte) 2));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u9996\u9875", "http://reader.example:80/book30/Auto?na=W_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u5206\u7C7B", "http://reader.example:80/book30/Auto?na=Fenlei_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u6392\u884C", "http://reader.example:80/book30/Auto?na=paihang1_Page", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u641C\u4E66", "http://reader.example:80/book30/Auto?na=search", (byte) 1));
        itemlist.add(MenuFactory.newTextNode(" | ", (byte) 1));
        itemlist.add(MenuFactory.newLinkedText("\u7CBE\u54C1\u5BFC\u8BFB", "http://reader.example:80/book30/Auto?na=Guide_Page", (byte) 1));
        itemlist.add(MenuFactory.newControlItem((byte) 3, (byte) 1));
        menunode.setTags(itemlist);
        // Pushed and shown from the top; the cache stays disabled while this list is current.
        pagecache.pushHistory(menunode, true);
        MkBookApp.controller.showPage(0, 0, false, true, null);
    }

    /**
     * Handles form result for bookmark editing and adding.
     */
    public final void onResult(int type, String text) {
        // Result 1 comes from editing a bookmark and result 3 from adding one. Any other type is
        // ignored.
        switch (type) {
            case 1:
                // The focused item is the entry link that action 79 opened the form from.
                int bookmarkIndex = PageCache.getInstance().getCurrent().focusIndex;
                LinkedText linkedtext = (LinkedText) PageCache.getInstance().getCurrent().getTags().get(bookmarkIndex);
                if (text.equals("") || text == null) {
                    text = "  ";
                }
                // The new name is set on the link first, so showCurrentPage below draws it at
                // once.
                linkedtext.text = text;
                // The "&mark=" value runs to the end of the anchor. "&mp=" and "&mt=" are cut
                // between the keys that follow them. With "mark&mp=4&mt=120&mark=p1" this gives mark
                // "p1", rowText "4" and offsetText "120". So edited keeps the entry order {name, mark, mp, mt}
                // that showBookmarks read.
                String mark = linkedtext.anchor.substring(linkedtext.anchor.indexOf("&mark=") + 6);
                String rowText = linkedtext.anchor.substring(linkedtext.anchor.indexOf("&mp=") + 4, linkedtext.anchor.indexOf("&mt="));
                String offsetText = linkedtext.anchor.substring(linkedtext.anchor.indexOf("&mt=") + 4, linkedtext.anchor.indexOf("&mark="));
                String edited[] = {
                        text, mark, rowText, offsetText
                };
                // Entry k has its link at index 3k + 2, after one leading control item and three
                // items per entry. A focusIndex of 5 is entry 1.
                AppRecordStore.getInstance().saveBookmark(edited, (bookmarkIndex - 2) / 3);
                // Redraws the list with the edited name kept at the same reading position.
                showCurrentPage();
                break;

            case 3:
                // A new entry holds {name, page URL, row, offset}, the order showBookmarks reads
                // back.
                String entry[] = new String[4];
                if (text.equals("") || text == null) {
                    text = "  ";
                }
                entry[0] = text;
                entry[1] = PageCache.getInstance().getCurrent().getUrl();
                int row = 0;
                int offset = 0;
                MenuNode node = PageCache.getInstance().getCurrent();
                // Row and offset are kept only for pages with text. Other pages save row 0 and
                // offset 0.
                if (containsSeparator(node.getTags())) {
                    row = node.topIndex;
                    Item topItem = (Item) node.getTags().get(node.topIndex);
                    if (topItem.x != -1 && topItem.selectable && topItem.type == 9) {
                        offset = ((TextBuffer) topItem).ranges[((TextBuffer) topItem).rowCount][0];
                    }
                }

                int segment = 0;
                ItemList itemlist = PageCache.getInstance().getCurrent().getTags();
                // The item at row is item 0 when the page has no text.
                Item item = (Item) itemlist.get(row);
                if (item.type == 9) {
                    TextBuffer buffer = (TextBuffer) itemlist.get(row);
                    // The segment number follows "&lS=" in the buffer's name and runs to the next
                    // "&". For example, "x&lS=3&y" gives 3.
                    String segmentText = buffer.name.substring(buffer.name.indexOf("&lS=") + 4);
                    if (segmentText.indexOf("&") != -1) {
                        segmentText = segmentText.substring(0, segmentText.indexOf("&"));
                    }
                    segment = Integer.parseInt(segmentText);
                }
                // A segment above 0 stores row 0 and offset 0, so the bookmark opens that segment
                // from its start.
                if (segment > 0) {
                    row = 0;
                    offset = 0;
                }
                entry[2] = (new StringBuffer(String.valueOf(""))).append(row).toString();
                entry[3] = (new StringBuffer(String.valueOf(""))).append(offset).toString();
                // Index -1 here, where the edit path passes an entry index. A confirmation dialog
                // follows.
                AppRecordStore.getInstance().saveBookmark(entry, -1);
                MkBookApp.controller.showDialog("\u60A8\u5DF2\u7ECF\u6210\u529F\u6DFB\u52A0\u4E66\u7B7E!", "", "\u8FD4\u56DE", (byte) 9, (byte) 10, null);
                break;
        }
    }

    /**
     * Saves user data and current page for later recovery.
     */
    public final void saveUserData() {
        // Downloads are paused with an empty message before any data is written.
        if (MkBookApp.controller.getDownloadView() != null) {
            MkBookApp.controller.getDownloadView().manager.pauseAllWithMessage("");
        }
        // drop entries older than seven days
        for (int k = 0; k < AppConfig.dayDates.size(); k++) {
            // today is parsed as the current date. It is also appended below as the newest
            // entry.
            int now[] = FileNameUtil.parseDate(AppConfig.today);
            int stored[] = FileNameUtil.parseDate((String) AppConfig.dayDates.get(k));
            // The age in days is approximate, at 365 per year and 30 per month. For example,
            // stored month 4 day 20 and now month 5 day 3 in the same year give 30 - 17 = 13,
            // which is dropped.
            int days = (now[0] - stored[0]) * 365 + (now[1] - stored[1]) * 30 + (now[2] - stored[2]);
            if (days > 7) {
                // dayDates and dayCounters are parallel lists and must stay aligned by index, so
                // both lose entry k together.
                AppConfig.dayDates.remove(k);
                AppConfig.dayCounters.remove(k);
            }
        }

        // Today's counters: page number, free chapters and book count, plus a trailing 0.
        int counters[] = {
                AppConfig.currentPageNo, AppConfig.freeChapters, AppConfig.bookCount, 0
        };
        AppConfig.dayDates.add(AppConfig.today);
        AppConfig.dayCounters.add(counters);
        AppRecordStore.getInstance();
        // Both lists are saved together, so the stored dates and counters stay parallel.
        AppRecordStore.saveDates(AppConfig.dayDates, AppConfig.dayCounters);
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try {
            // The record starts with the URL count and URLs, then the count of position pairs and
            // the pairs, then a flag byte: 1 for an open book, 0 followed by page data.
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            String urls[] = PageCache.getInstance().getUrls();
            dataoutputstream.writeInt(urls.length);
            for (int i = 0; i < urls.length; i++) {
                dataoutputstream.writeUTF(urls[i]);
            }

            int positions[][] = PageCache.getInstance().getPositions();
            dataoutputstream.writeInt(positions.length);
            for (int i = 0; i < positions.length; i++) {
                dataoutputstream.writeInt(positions[i][0]);
                dataoutputstream.writeInt(positions[i][1]);
            }

            // With a book open in the reader, the book is closed and only the flag 1 is written
            // after the positions.
            if (MkBookApp.controller.isReaderActive() && MkBookApp.controller.bookOpened) {
                if (MkBookApp.controller.isReaderActive()) {
                    MkBookApp.controller.getBookReader().closeTextBook();
                }
                dataoutputstream.writeByte(1);
            } else {
                dataoutputstream.writeByte(0);

                // The home, ad, bag, local and reader pages, empty pages and level 2 pages are not
                // saved; a single int 0 is written in their place.
                if (PageCache.getInstance().getCurrent() != null && PageCache.getInstance().getCurrent().getUrl().indexOf("na=W_Page") == -1 && PageCache.getInstance().getCurrent().getUrl().indexOf("na=AD_Page") == -1 && PageCache.getInstance().getCurrent().getUrl().indexOf("local://") == -1 && PageCache.getInstance().getCurrent().getUrl().indexOf("na=Bag_Page") == -1 && PageCache.getInstance().getCurrent().getUrl().indexOf("lReader://") == -1 && PageCache.getInstance().getCurrent().getTags().size() != 0 && PageCache.getInstance().getCurrent().getLevel() != 2) {
                    RecordEncoder recordencoder = new RecordEncoder();
                    byte pageBytes[] = recordencoder.encode(PageCache.getInstance().getCurrent());
                    // The encoded page is stored with its length first, so it can be read back as
                    // one block.
                    dataoutputstream.writeInt(pageBytes.length);
                    dataoutputstream.write(pageBytes, 0, pageBytes.length);
                    if (containsSeparator(PageCache.getInstance().getCurrent().getTags())) {
                        int i = 0;
                        int offset = 0;
                        MenuNode node = PageCache.getInstance().getCurrent();
                        i = node.topIndex;
                        Item topItem = (Item) node.getTags().get(node.topIndex);
                        if (topItem.x != -1 && topItem.selectable && topItem.type == 9) {
                            offset = ((TextBuffer) topItem).ranges[((TextBuffer) topItem).rowCount][0];
                        }
                        dataoutputstream.writeInt(i);
                        dataoutputstream.writeInt(offset);
                        // After row and offset, the int 1 marks that the three lists below follow.
                        dataoutputstream.writeInt(1);
                        PageSyncQueue pagedownloader = PageSyncQueue.getInstance(MkBookApp.controller);
                        ItemList pendingUrls = pagedownloader.getPending();
                        ItemList storedUrls = pagedownloader.getStoredKeys();
                        // Pending nodes are collected starting from the cache head and each is
                        // written with its byte length first.
                        ItemList pendingNodes = PageCache.getInstance().collectPending(PageCache.getInstance().getHead());
                        dataoutputstream.writeInt(pendingUrls.size());
                        for (i = 0; i < pendingUrls.size(); i++) {
                            dataoutputstream.writeUTF((String) pendingUrls.get(i));
                        }

                        dataoutputstream.writeInt(storedUrls.size());
                        for (i = 0; i < storedUrls.size(); i++) {
                            dataoutputstream.writeUTF((String) storedUrls.get(i));
                        }

                        dataoutputstream.writeInt(pendingNodes.size());
                        for (i = 0; i < pendingNodes.size(); i++) {
                            byte nodeBytes[] = recordencoder.encode((MenuNode) pendingNodes.get(i));
                            dataoutputstream.writeInt(nodeBytes.length);
                            dataoutputstream.write(nodeBytes);
                        }

                    } else {
                        // A page without text writes three zeros in place of row, offset and the
                        // marker, and the sync cache is reset.
                        dataoutputstream.writeInt(0);
                        dataoutputstream.writeInt(0);
                        dataoutputstream.writeInt(0);
                        PageSyncQueue.getInstance(MkBookApp.controller).resetCache();
                    }
                } else {
                    dataoutputstream.writeInt(0);
                    PageSyncQueue.getInstance(MkBookApp.controller).resetCache();
                }
            }
            AppRecordStore.getInstance();
            // The whole buffer is saved as "PageData" in one record write.
            AppRecordStore.save("PageData", bytearrayoutputstream.toByteArray());
            AppRecordStore store2 = AppRecordStore.getInstance();
            // The network type is saved under setting key 24, and the "search_Local" record is
            // deleted.
            store2.saveSetting("LocalSetting", 24, 0, AppConfig.netType, 0, null, null, true);
            AppRecordStore.getInstance();
            AppRecordStore.deleteRecord("search_Local");
        } catch (Exception e) {
            // Any exception deletes "PageData", even one thrown after the record was saved.
            AppRecordStore.getInstance();
            AppRecordStore.deleteRecord("PageData");
        }
    }

    /**
     * The book id in the current page's URL: it starts 7 characters after "bookid=" and ends before
     * the next "&" ("a?bookid=42&x=1" gives "42"); null with no "bookid=".
     */
    private static String currentBookId() {
        String pageUrl = PageCache.getInstance().getCurrent().getUrl();
        String bookId = null;
        if (pageUrl.indexOf("bookid=") != -1) {
            bookId = pageUrl.substring(pageUrl.indexOf("bookid=") + 7);
            if (bookId.indexOf("&") != -1) {
                bookId = bookId.substring(0, bookId.indexOf("&"));
            }
        }
        return bookId;
    }

    /**
     * Checks whether the selected item is a link to a local list entry.
     */
    private static boolean isLocalPage() {
        // The focused item must be a LinkedText. Icons, controls and text give false.
        Item item = (Item) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().focusIndex);
        if (item.type == 2) {
            LinkedText linkedtext = (LinkedText) item;
            // An entry carries its page's URL after "mark" or "last"; the footer links start with one.
            if (linkedtext.anchor.startsWith("http://") || linkedtext.anchor.indexOf("local://return") != -1) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows login dialog.
     */
    public final void showLoginDialog() {
        // The panel holds a status line and two input fields: user name, then password.
        ItemList userpanelinfo = new ItemList(5, 1);
        // A non-empty account is shown as the current login.
        if (AppConfig.account == null || AppConfig.account.equals("")) {
            MenuFactory.getInstance();
            userpanelinfo.add(MenuFactory.newTextNode("\u5F53\u524D\u8FD8\u6CA1\u767B\u9646\u5594", (byte) 1));
        } else {
            MenuFactory.getInstance();
            userpanelinfo.add(MenuFactory.newTextNode((new StringBuffer("\u5F53\u524D\u767B\u9646\uFF1A")).append(AppConfig.account).toString(), (byte) 1));
        }
        MenuFactory.getInstance();
        // Both fields take up to 20 characters. The field names userName and userPw are the keys
        // of the login form.
        userpanelinfo.add(MenuFactory.newLinkItem("userName", "", "GG\u53F7", (byte) 3, (byte) 1, 20, (byte) 2));
        MenuFactory.getInstance();
        userpanelinfo.add(MenuFactory.newLinkItem("userPw", "", " \u5BC6\u7801", (byte) 2, (byte) 1, 20, (byte) 2));
        // The dialog submits to loginUrl and shows a waiting text while it runs. Its result comes
        // back with code 21.
        MkBookApp.controller.showDialogList(userpanelinfo, "\u767B\u5F55", "\u8FD4\u56DE", (byte) 21, (byte) 10, AppConfig.loginUrl, "\u8BF7\u7A0D\u5019\uFF0C\u6B63\u5728\u767B\u5F55...", false);
    }
}
