package reader;

import app.reader2.BookFile;
import app.reader2.LoadCallback;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.launch.TextLayout;
import midlet.MkBookApp;
import app.text.Paginator;
import app.util.ScreenSwitcher;
import app.skin.InputCallback;
import app.skin.SkinCache;
import app.ui.timebar.TimeProgressBar;
import store.AppRecordStore;
import app.model.Item;
import app.model.MenuItem;
import app.model.TextBuffer;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.model.CounterItem;
import app.model.ImageEntry;
import app.model.LinkedText;
import app.model.TextNode;
import app.reader.ReaderCanvas;
import app.reader.page.TextPainter;
import app.reader.scan.BookScanner;
import app.reader2.FileLoader;
import app.reader2.LoadRequest;
import app.reader2.RequestDispatcher;
import app.reader3.ReaderCache;
import app.reader3.BookNodeFactory;
import app.skin.InputForm;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 电子书阅读器控制器：搜索结果翻页、返回处理、书签同步、章节切换与按书籍格式分派。
 *
 * Holds the state of the one open book together with the shelf, category and bookmark lists.
 * Closing a book through closeBook saves the reading position and then clears this state.
 * deliver() reacts to loaded files and finished scans by bookFile.status, and onResult() handles
 * text input according to inputMode.
 */
public final class BookReader implements InputCallback, LoadCallback {

	// 单例实例
	private static BookReader instance;

	/** 书籍数据 */
	private ReaderCache cache;

	/**
	 * Singleton factory taken in the constructor and dropped by release; the book node itself is
	 * built through the static BookNodeFactory.createBookNode in setPageContent.
	 */
	private BookNodeFactory bookNodeFactory;

	/** 书籍树根节点 */
	public MenuNode book;

	/**
	 * Layout engine built on the controller's worker. It is passed to showPage for refresh
	 * renders, and resumeFrom tells it where to continue when onScroll or setPageContent shifts
	 * the block window.
	 */
	public TextLayout textLayout;

	/**
	 * Slot index parsed from the opened link's lId by openEntry; deliver turns it into a block and
	 * a row in that block, and closeBook resets it to 0.
	 */
	private int savedRow;

	/**
	 * Character offset parsed from the opened link's sId; deliver passes it as the offset of the
	 * first page shown, and closeBook resets it to 0.
	 */
	private int savedOffset;

	/** 当前章节序号 */
	private int chapterIndex;

	/** 忙标志 */
	public boolean busy;

	/** 书架列表 */
	public ItemList bookList;
	/**
	 * Category ids, parallel to categoryLists: categoryIds[i] is the Bid that the category's row
	 * on the shelf carries in its extra link, and categoryLists[i] holds that category's books.
	 */
	private int[] categoryIds;
	/**
	 * Indexed like categoryIds; categoryIndex names the open category (-1 for the shelf), and
	 * moveSource names the category a move starts from.
	 */
	public ItemList[] categoryLists;

	/**
	 * Top-level bookmark list: folder rows with align 4, one per book dir, whose extra carries
	 * ?MId= with the folder's id, as addBookmark builds them.
	 */
	private ItemList bookmarks;
	/**
	 * Runs parallel to bookmarkLists: bookmarkIds[i] is the MId of the folder whose entries are
	 * bookmarkLists[i]. Folders in bookmarks point at a slot by the MId in their extra, not by
	 * position.
	 */
	private int[] bookmarkIds;
	private ItemList[] bookmarkLists;

	/** 时间进度条 */
	public TimeProgressBar progressBar;

	/**
	 * File the loader delivered for the open book. closeBook and showBookList hand it back to
	 * FileLoader and close the cache, and comic positions are divided by its connection's file
	 * size to give a percent.
	 */
	private BookFile bookFile;

	/**
	 * Set by openEntry, cleared by deliver or when setPageContent gets no lines; while it is set,
	 * openEntry ignores further open requests.
	 */
	public boolean loading;

	/** 章节已跳转标志 */
	private boolean jumpPending;

	/** 当前章节位置 */
	private int[] chapterPos;
	/**
	 * Slot whose render was requested from the controller and not yet reported by onPageLoaded; -1
	 * when none. While it is set, loadPage, showSearchHit and a cId chapter jump return at once,
	 * and onScroll starts no preload.
	 */
	private int pendingPage = -1;

	/**
	 * Vertical pixel scroll inside the current comic picture; turnPage moves it by viewHeight
	 * steps and resets it when the picture changes.
	 */
	public int scrollY;

	/**
	 * Horizontal pixel scroll inside the current comic picture; turnPage moves it by screen-width
	 * steps and resets it when the picture changes.
	 */
	public int scrollX;

	/**
	 * True after showItems put a picture on screen; turnPage then resets the scroll and realigns
	 * the view to it. A turn past the last picture clears it.
	 */
	private boolean imageShown;

	/**
	 * One int[5] per hit, parallel to hitExcerpts: [0] slot, [1] offset of the match in its line,
	 * [2] row and [3] column of the match in the excerpt's layout, [4] progress. runSearch fills
	 * the first two and refreshPage the rest.
	 */
	private ItemList hitPositions;

	/** 当前批次的搜索结果 */
	public ItemList hitExcerpts;

	/**
	 * Next block runSearch scans; it is reset to 0 when a search starts, when a hit is opened and
	 * when the search is finished.
	 */
	private int searchChapter;
	/** 当前批次内的位置 */
	private int hitIndex;
	/** 命中总数 */
	private int hitCount;
	/** 全部结果中的位置 */
	private int overallHitIndex;

	/** 搜索中标记 */
	private boolean searching;

	/** 当前批次序号 */
	private int batchNumber = 1;

	/** 已保存的批次数 */
	private int savedBatches;

	/** 搜索关键词 */
	private String[] searchTerms;

	/** 搜索已结束标志 */
	public boolean atEnd;

	/**
	 * Checked in runSearch's innermost loop, so setting it stops the scan soon; refreshPage then
	 * shows the marker without the search term.
	 */
	private boolean searchCancelled;

	/**
	 * Makes layoutPage keep the block number it is given for formats 1 and 3 instead of stepping
	 * one past it, so showSearchHit lands on the hit's own block.
	 */
	private boolean layingOutHit;
	/** A search hit's rows are being laid out; onPageLoaded shows their place. */
	private boolean hitShown;

	/** 返回时恢复的页面状态：页面级别、页码、选中项 */
	private int[] savedState = new int[3];

	/**
	 * Level of the page that was current when startShareMode ran; -1 until then.
	 */
	public int shareStartLevel = -1;

	/**
	 * Read by resumeView on level 20 to decide where back leads; 5 goes back through the
	 * controller, 6 and 16 open the shelf.
	 */
	public int levelBeforeHelp = 5;

	/**
	 * 书籍格式类型
	 * -1 means no book is open.
	 */
	public byte bookType = -1;

	/**
	 * Last picture showItems loaded for a comic, with title holding the book name and cartoonPage
	 * its page index.
	 */
	public Image cartoonImage;

	public String title;

	public int cartoonPage;

	/**
	 * Value of the dir parameter of the opened link; closeBook and addBookmark match recent, shelf
	 * and bookmark rows by it.
	 */
	private String bookDir = null;
	/** 当前阅读文件路径 */
	private String bookTitle = null;

	/**
	 * The opened row's timestamp, passed to closeBook and addBookmark as the file size of the rows
	 * they build.
	 */
	private long bookSize = 0L;

	/**
	 * Title of the focused shelf row when showCategory last ran from the shelf; used as the
	 * category page's title.
	 */
	private String categoryName = null;

	/**
	 * Single book picked by startMove outside select mode; while it or moveSource is set, FIRE on
	 * the shelf goes to confirmMove and moveItem moves this row.
	 */
	private MenuItem selectedItem = null;

	/**
	 * 当前分组索引
	 * -1 means no category is selected.
	 */
	private int categoryIndex = -1;
	/**
	 * Source of a move: -1 for the shelf, otherwise an index into categoryLists that moveItem
	 * removes the book from.
	 */
	private int moveSource = -1;

	/**
	 * True from startMoveMode until resetSelection; while true, showBookList keeps the marks and
	 * enterSelectMode first cancels the move.
	 */
	private boolean moving = false;

	/**
	 * Books a move skipped because the target already held a row with the same title; reported
	 * once the move ends.
	 */
	private int duplicateCount = 0;

	/**
	 * Set by confirmDelete for the operation that asked (remove from library or delete with files)
	 * and read by deleteBooks after the answer.
	 */
	private boolean deleteWithFiles = false;

	/**
	 * When true, openRecent and openBookmarks show their list without closing the open book first.
	 */
	public boolean keepBookOpen;

	/**
	 * Index into bookmarkIds and bookmarkLists of the bookmark folder open on level 18; -1 until
	 * openBookmarkDir finds a folder.
	 */
	private int bookmarkDirIndex = -1;

	/**
	 * Page of the list on screen, counted from 1; showList sets it and updatePageCount pulls it
	 * back after rows are removed.
	 */
	public int pageNumber = 1;

	/**
	 * Pages of the list on screen at AppConfig.fenlie rows a page, at least 1.
	 */
	public int pageCount = 1;

	/**
	 * Paging links of the list on screen: [0] next page, [1] previous page. handleKeyNavigate
	 * follows them and resumeView clears both.
	 */
	private Item[] pageLinks = new Item[2];

	/**
	 * Shelf rows whose titles matched a book-name search; filterBooks appends to it and
	 * showSearchResults lists it on level 13.
	 */
	private ItemList searchResultList = new ItemList();

	/**
	 * Rows a folder browse collected; syncItems moves the ones not yet on the shelf onto it and
	 * then empties the list.
	 */
	public ItemList results;

	/** 最近一次搜索模式 */
	private byte lastFindMode;

	/**
	 * List openPath hands to FileLoader to fill and then lists as the folder's entries.
	 */
	private ItemList pendingItems;

	/**
	 * While true, scans fill shareItems instead of bookList and the scan's end shows the install
	 * list in select mode.
	 */
	public boolean shareMode;

	/**
	 * Rows marked in select mode; each also has its selected flag set, and clearSelection unmarks
	 * and empties them.
	 */
	private ItemList selectedItems = new ItemList();

	/**
	 * Tells onResult what the typed text is: 1 a new category name, 2 a category's new name, 3 a
	 * book name to find on the shelf, 4 keywords to find in the book, 5 a page number.
	 */
	private byte inputMode;

	/**
	 * selectMode sends FIRE to toggleSelected and makes list operations act on selectedItems;
	 * marksShown says the marks are drawn and is cleared by deselectAll.
	 */
	public boolean selectMode = false;
	public boolean marksShown = false;

	/**
	 * Files found by a share-mode scan; showShareList drops every row whose name does not contain
	 * ggbook.
	 */
	private ItemList shareItems = new ItemList();

	/**
	 * Creates the reader on first use. release clears instance, so the next call builds a new
	 * reader that loads the stored lists again.
	 */
	public static BookReader getInstance() {
		if (instance == null) {
			instance = new BookReader();
		}
		return instance;
	}

	/**
	 * Loads the link images if SkinCache has none yet, ties the reader cache to this reader as its
	 * callback, then reads the stored shelf and bookmarks. textLayout is built last on the
	 * controller's worker, so an exception in an earlier step, which is only printed, leaves it
	 * null.
	 */
	public BookReader() {
		try {
			if (SkinCache.localImage == null) {
				SkinCache.getInstance().loadLinkImages();
			}
			cache = ReaderCache.getInstance(this);
			bookNodeFactory = BookNodeFactory.getInstance();
			AppRecordStore.getInstance();
			ItemList list = AppRecordStore.loadMain();
			// A stored shelf comes back as three parts (rows, category ids, category lists); any
			// other size, as with nothing stored, gives an empty shelf and no categories.
			if (list.size() == 3) {
				bookList = (ItemList) list.get(0);
				categoryIds = (int[]) list.get(1);
				categoryLists = (ItemList[]) list.get(2);
			} else {
				bookList = new ItemList(10, 1);
			}
			AppRecordStore.getInstance();
			list = AppRecordStore.loadBookmarks();
			// No stored bookmarks leave all three bookmark fields null; addBookmark creates them
			// when the first bookmark is added.
			if (list.size() == 3) {
				bookmarks = (ItemList) list.get(0);
				bookmarkIds = (int[]) list.get(1);
				bookmarkLists = (ItemList[]) list.get(2);
			}
			textLayout = new TextLayout(MkBookApp.controller.worker);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A book still open (under recent books or bookmarks opened while reading, or left for the
	 * online pages) is closed at its place, as leaving it does; closeBook reads it as the current
	 * page.
	 */
	private void closeOpenBook() {
		if (book != null) {
			// The book node is put first in the history only for the closeBook call and taken out
			// right after, so the history is left as it was.
			PageCache.getInstance().getHistory().insert(0, book);
			// On level 7 the text of the slot at topIndex is passed for the preview; other levels,
			// such as the picture page, pass null.
			closeBook(bookType, bookTitle, bookSize, book.getLevel() == 7 ? ((TextBuffer) book.getTags().get(book.topIndex)).text : null);
			PageCache.getInstance().getHistory().removeAt(0);
		}
	}

	/**
	 * Ends the reader. The open book's place is saved first, while the cache and lists still
	 * exist; then the lists, the cache and the link images are dropped and instance is cleared, so
	 * this object must not be used again.
	 */
	public final void release() {
		closeOpenBook();
		bookList = null;
		categoryIds = null;
		categoryLists = null;
		pendingPage = -1;
		bookmarks = null;
		bookmarkIds = null;
		bookmarkLists = null;
		if (cache != null) {
			cache.release();
			cache = null;
		}
		bookNodeFactory = null;
		SkinCache.releaseLinkImages();
		MkBookApp.controller.readerStarted = false;
		instance = null;
		MkBookApp.controller.menuScreen.refreshBars();
		book = null;
		textLayout = null;
		bookDir = null;
		cartoonImage = null;
		title = null;
	}

	/**
	 * Opens a file by its directory and title, adding a shelf row first when none has the same
	 * align and title. A new row links to slot 0 and offset 0 with the footer 未阅, so openEntry
	 * starts it at progress 0; an existing row keeps its own saved place.
	 */
	public final void openFile(String dirName, String txtName) {
		MenuItem newEntry = MenuFactory.getInstance().newMenuItem(
				(byte) 3, txtName, "...", "未阅",
				"lReader://opFile?lId=0&sId=0&dir=" + dirName,
				(byte) 4, AppConfig.smallFont, (byte) 0, 0L,
				FileNameUtil.currentTimeText(), SkinCache.txtImage, 0, true);
		boolean fileExists = false;
		// The first row with the same align and title is opened instead of the new entry, which is
		// then dropped.
		for (int i = 0; i < bookList.size(); i++) {
			if (((MenuItem) bookList.get(i)).align == newEntry.align
					&& ((MenuItem) bookList.get(i)).titleText.equals(newEntry.titleText)) {
				fileExists = true;
				handleCommand((MenuItem) bookList.get(i));
				break;
			}
		}
		if (!fileExists) {
			bookList.add(newEntry);
			// The shelf is saved before opening, so the row is already stored when closeBook later
			// writes the reading place into it.
			saveShelf();
			handleCommand(newEntry);
		}
	}

	/**
	 * Handles a key on the library lists and the picture page and tells whether it was used. FIRE
	 * first confirms a pending move on the shelf, then marks a row in select mode; on list levels
	 * LEFT and RIGHT page the list, and on the picture page the four directions scroll or turn.
	 * Anything else returns false for the caller.
	 */
	public final boolean handleKey(int action, int keyCode) {
		boolean handled = false;

		// On the shelf with a move in progress, FIRE confirms the move onto the focused row
		// instead of opening it.
		if (PageCache.getInstance().getCurrent().getLevel() == 6
				&& (moving || selectedItem != null)
				&& action == Canvas.FIRE) {
			confirmMove();
			return true;
		}
		MenuItem currentItem;
		if (action == Canvas.FIRE && selectMode
				&& (currentItem = getCurrentItem()) != null
				&& currentItem.type != 15) {
			toggleSelected();
			return true;
		}
		if (progressBar != null && progressBar.enabled) {
			handled = false;
		}
		switch (PageCache.getInstance().getCurrent().getLevel()) {
		case 6:
		case 9:
		case 11:
		case 12:
		case 13:
		case 16:
		case 18:
			// Number keys 2, 4, 6 and 8 may arrive with a direction action; those keys and all
			// other actions are left to the caller, so only a real LEFT or RIGHT pages the list.
			if (action != Canvas.LEFT && action != Canvas.RIGHT
					|| keyCode == Canvas.KEY_NUM4
					|| keyCode == Canvas.KEY_NUM6
					|| keyCode == Canvas.KEY_NUM2
					|| keyCode == Canvas.KEY_NUM8) {
				break;
			}
			handleKeyNavigate(action);
			handled = true;
			break;
		case 10:
			// A picture scrolls and then turns with the direction keys.
			if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
				turnPage(action, false);
				handled = true;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * Jumps the current list to a typed page. Empty input gets a notice; other text is read with
	 * Integer.parseInt. Each level builds its own pNum link, and showList then checks the number
	 * against pageCount.
	 */
	public final void goToPage(String pageStr) {
		if (pageStr == null || pageStr.equals("")) {
			MkBookApp.controller.showDialog("您还没有输入页码喔！", "", "返回", (byte) 9,
					(byte) 10, null);
			return;
		}
		int pageNum = Integer.parseInt(pageStr);
		switch (PageCache.getInstance().getCurrent().getLevel()) {
		case 6:
			showBookList(null, true, pageNum);
			return;
		case 9:
			showChapterList("lReader://FileList?pNum=" + pageNum);
			return;
		case 11:
			openRecent(null, pageNum);
			return;
		case 12:
			openBookmarks(null, pageNum);
			return;
		case 13:
			showSearchResults(null, pageNum);
			break;
		case 16:
			showCategory(null, pageNum);
			return;
		case 18:
			openBookmarkDir(null, pageNum);
			return;
		default:
			break;
		}
	}

	/**
	 * Asks for a book name to find on the shelf. The answer comes back through onResult with
	 * inputMode 3, and filterBooks fills the just emptied searchResultList.
	 */
	public final void showSearchInput() {
		if (selectMode) {
			clearSelection();
		}
		searchResultList.clear();
		inputMode = 3;
		ScreenSwitcher.show(new InputForm("请输入要搜索的书籍名！", "",
				MkBookApp.controller, null, 1, 9, this, null));
	}

	/**
	 * Starts opening the book a shelf, recent or bookmark row points at. Any open book is closed
	 * first, the bar takes the row's footer, lId and sId become the place to return to, and the
	 * cache opens the file by type. The page is laid out later, when the loader calls deliver.
	 */
	private void openEntry(MenuItem item, String params, byte bookFormat) {
		if (loading)
			return;
		loading = true;
		closeOpenBook();
		try {
			int percent = 0;
			// The footer holds a percent such as 12.34%; dropping the dot gives hundredths, the
			// scale of the progress bar: 12.34% becomes 1234, and 未阅 means 0.
			if (item != null && item.footer != null) {
				if (item.footer.equals("未阅")) {
					percent = 0;
				} else
					percent = Integer.parseInt(item.footer.substring(0, item.footer.indexOf("."))
						+ item.footer.substring(item.footer.indexOf(".") + 1, item.footer
								.indexOf("%")));
				progressBar.setPercent(percent);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// lId and sId are read with Integer.parseInt, so the link must carry both as numbers.
		String lId = FileNameUtil.getParam(params, "lId");
		String sId = FileNameUtil.getParam(params, "sId");
		savedRow = Integer.parseInt(lId);
		savedOffset = Integer.parseInt(sId);

		bookDir = FileNameUtil.getParam(params, "dir");
		bookTitle = item.titleText;
		bookSize = item.timestamp;
		bookType = bookFormat;
		// The old node is dropped so setPageContent builds a new one for this book.
		book = null;
		// Formats 1 and 2 split paragraphs at newlines and format 3 at the section sign;
		// resumeView sets the same separator when it returns to the book.
		switch (bookType) {
		case 1:
			cache.openTxt(bookDir, 0L);
			Paginator.getInstance().setSeparator('\n');
			break;
		case 2:
			cache.openUmd(bookDir, 0L);
			Paginator.getInstance().setSeparator('\n');
			break;
		case 3:
			cache.openGtxt(bookDir, 0L);
			Paginator.getInstance().setSeparator('\u00a7');
			break;
		default:
			break;
		}
	}

	/**
	 * Jumps the open book to a progress value in hundredths of a percent, 0 to 10000, as the pro
	 * link passes it. Each format turns it into chapterPos {block, slot, offset, chapter}; the
	 * node's text is emptied and the block laid out as a chapter jump, then title and bar show the
	 * new chapter.
	 */
	public final void loadPage(int percent) {
		// A render still pending would be overtaken by this one, so the jump is dropped.
		if (pendingPage != -1) {
			return;
		}
		switch (bookType) {
		case 1:
			long offset = cache.getTxtOffset(percent);
			chapterPos = app.reader4.BookReader.offsetInfo(offset);
			break;
		case 2:
			long chapterOffset = cache.getSizeByRatio(percent);
			chapterPos = cache.getRange(chapterOffset);
			break;
		case 3:
			chapterPos = cache.locateGtxtPercent(percent);
			break;
		default:
			break;
		}

		if (chapterPos == null) {
			return;
		}
		// jumpPending makes layoutPage keep the block number and setPageContent take the row as an
		// absolute slot.
		jumpPending = true;
		book.resetLayout();
		// Empties every text buffer (kind 9) so that text from the previous position cannot stay
		// visible around the new page; as one never read, a turn to it reads it again.
		for (int i = 0; i < book.getTags().size(); i++) {
			Item tag = null;
			if ((tag = (Item) book.getTags().get(i)).type == 9
					&& ((TextBuffer) tag).text != null
					&& !((TextBuffer) tag).text.equals("")) {
				((TextBuffer) tag).text = null;
				((TextBuffer) tag).ranges = null;
			}
		}
		// chapterPos[0] is the block, [1] the slot and [2] the offset in it.
		layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
		chapterIndex = chapterPos[3];
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		MkBookApp.controller.statusBar.setText(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		PageCache.getInstance().getCurrent().setTitle(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		if (progressBar != null) {
			progressBar.setPercent(percent);
		}
	}

	public final void onPageLoaded(int page) {
		// A text the view went on into by itself (BookPageView.scrollPage) or a search hit's text,
		// not a place this reader worked out, shows the place of its first row, as a turn does.
		if ((pendingPage == -1 || hitShown) && book != null && book.topIndex == page && book.getTags().get(page) instanceof TextBuffer) {
			onScroll(0);
		}
		hitShown = false;
		pendingPage = -1;
	}

	/**
	 * -1 while no render is outstanding.
	 */
	public final int getPendingPage() {
		return pendingPage;
	}

	/**
	 * Runs after the text view moved in direction. It works out the chapter and progress of the
	 * top row, updates title and bar, then keeps neighbouring slots ready: past a slot's midpoint
	 * toward the scroll the next or previous slot is rendered ahead, and at a block boundary with
	 * an empty neighbour the slots on the far side are emptied, the cache is cleared and the next
	 * block is laid out.
	 */
	public final void onScroll(int direction) {
		// getBlockSize reads only bookType and the cache, so calling it before the null check is
		// harmless.
		int blockSize = getBlockSize();
		if (book == null) {
			return;
		}
		int focus = book.topIndex;
		TextBuffer buffer = (TextBuffer) book.getTags().get(focus);
		// ranges[rowCount][0] is the start offset of the first row on screen, the same value
		// closeBook and addBookmark save as sId.
		int[] offsets = getLineOffsets(focus, chapterIndex, buffer.ranges[buffer.rowCount][0]);
		chapterIndex = offsets[1];
		// A lookup of -1 comes before the first chapter and is shown as chapter 1.
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		progressBar.setPercent(cache.getProgress(bookType, offsets[2], focus));
		// The last rows of the book's last part on screen are its end, in every format.
		if (focus == book.getTags().size() - 1 && buffer.lastRow == buffer.ranges.length - 1) {
			progressBar.setPercent(10000);
		}
		MkBookApp.controller.statusBar.setText(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		PageCache.getInstance().getCurrent().setTitle(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		switch (direction) {
		case Canvas.UP:
			if (focus <= 0) {
				return;
			}
			// Preload the previous page once the view is in the upper half
			if (pendingPage == -1
					&& buffer.ranges[buffer.rowCount][0] < buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				// ranges[length - 1][1] is the end of the slot's last row, so half of it is the
				// slot's midpoint: in a 4000-character slot the preload starts once the top row
				// begins before offset 2000.
				boolean needsLoad;
				if (focus - 1 >= 0) {
					TextBuffer previous = (TextBuffer) book.getTags().get(focus - 1);
					int row = 0;
					// Row 11 from the end of the previous slot, or row 0 of a short one, is
					// checked. A row whose start and end are both 0, or no ranges at all, means
					// the slot is not laid out, so only then, and only when it has text, is it
					// rendered.
					if (previous.ranges != null && (row = previous.ranges.length - 11) < 0) {
						row = 0;
					}
					needsLoad = previous.text != null && !previous.text.equals("")
							&& !(previous.ranges != null
									&& (previous.ranges[row][0] != previous.ranges[row][1]
											|| previous.ranges[row][0] != 0));
				} else {
					needsLoad = false;
				}
				if (needsLoad) {
					pendingPage = focus - 1;
					MkBookApp.controller.showPage(focus - 1, 0, true, false, textLayout);
				}
			}
			// Shift the cached block window back at a block boundary
			if ((focus + 1) % blockSize == 0 && isPreviousPageEmpty(focus)) {
				// The slot before is empty, so once the top row is in the first quarter of this
				// slot, the block after is emptied, textLayout is told where to resume, the cache
				// is cleared and the earlier block is laid out backward with shift 1.
				if (buffer.ranges[buffer.rowCount][0] < buffer.ranges[buffer.ranges.length - 1][1] / 4) {
					try {
						textLayout.resumeFrom(true, focus + 1);
						for (int i = 0; i < blockSize && focus + i + 1 < book.getTags().size(); i++) {
							TextBuffer next = (TextBuffer) book.getTags().get(focus + i + 1);
							next.text = null;
							next.ranges = null;
							next.rowEnd = -1;
							next.rowStart = -1;
						}
						seekTo(0, blockSize);
						int[] start = getLineOffsets(focus - blockSize + 1, chapterIndex, 0);
						layoutPage(start[0], -1, 0, start[2], 1, false);
						// Returning skips the second boundary check for the same key.
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			}
			// At the first slot of a block the same shift is made, but the cache is cleared with
			// position 1 and the earlier block is laid out without shift.
			if (focus % blockSize == 0 && isPreviousPageEmpty(focus)) {
				try {
					if (buffer.ranges[buffer.rowCount][0] < buffer.ranges[buffer.ranges.length - 1][1] / 4) {
						textLayout.resumeFrom(true, focus + 1);
						for (int i = 0; i < blockSize && focus + i + 1 < book.getTags().size(); i++) {
							TextBuffer next = (TextBuffer) book.getTags().get(focus + i + 1);
							next.text = null;
							next.ranges = null;
							next.rowEnd = -1;
							next.rowStart = -1;
						}
						seekTo(1, blockSize);
						int[] start = getLineOffsets(focus - blockSize, chapterIndex, 0);
						layoutPage(start[0], -1, 0, start[2], 0, false);
					}
					return;
				} catch (Exception e) {
				}
			}
			break;
		case Canvas.DOWN:
			// At the last slot there is nothing below to load or shift.
			if (focus >= book.getTags().size() - 1) {
				return;
			}
			// Preload the next page once the view is in the lower half
			if (pendingPage == -1
					&& buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				// Mirror of the upward preload: once the last row on screen starts past the slot's
				// midpoint, the next slot is rendered if it has text and its row 10 (or its last
				// row) is not laid out yet.
				boolean needsLoad;
				if (focus + 1 <= book.getTags().size() - 1) {
					TextBuffer next = (TextBuffer) book.getTags().get(focus + 1);
					if (next.text != null && !next.text.equals("")) {
						// Row 10 is checked, or the last row when the slot has fewer than 11 rows.
						int row = 10;
						if (next.ranges != null && 10 >= next.ranges.length) {
							row = next.ranges.length - 1;
						}
						needsLoad = !(next.ranges != null
								&& (next.ranges[row][0] != next.ranges[row][1]
										|| next.ranges[row][0] != 0));
					} else {
						needsLoad = false;
					}
				} else {
					needsLoad = false;
				}
				if (needsLoad) {
					pendingPage = focus + 1;
					MkBookApp.controller.showPage(focus + 1, 0, true, true, textLayout);
				}
			}
			// Once the cache reports the end of the book no later block is laid out.
			if (cache.isAtEnd(bookType)) {
				return;
			}
			// Shift the cached block window forward at a block boundary
			if ((focus + 1) % blockSize == 0 && isNextPageEmpty(focus)) {
				if (buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
					textLayout.resumeFrom(false, focus);
					for (int i = 0; i < blockSize && focus - i - 1 >= 0; i++) {
						TextBuffer previous = (TextBuffer) book.getTags().get(focus - i - 1);
						previous.text = null;
						previous.ranges = null;
						previous.rowEnd = -1;
						previous.rowStart = -1;
					}
					seekTo(0, blockSize - 1);
					int[] start = getLineOffsets(focus + 1, chapterIndex, 0);
					layoutPage(start[0], -1, 0, start[2], 0, true);
					return;
				}
				break;
			}
			// At the start of a block the same forward shift is made, laying the block out with
			// shift 1 from the current slot.
			if (focus % blockSize == 0 && isNextPageEmpty(focus)
					&& buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				textLayout.resumeFrom(false, focus);
				for (int i = 0; i < blockSize && focus - i - 1 >= 0; i++) {
					TextBuffer previous = (TextBuffer) book.getTags().get(focus - i - 1);
					previous.text = null;
					previous.ranges = null;
					previous.rowEnd = -1;
					previous.rowStart = -1;
				}
				seekTo(0, blockSize - 1);
				int[] start = getLineOffsets(focus, chapterIndex, 0);
				layoutPage(start[0], -1, 0, start[2], 1, true);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves through a comic picture. A direction first scrolls the picture by one screen, or by
	 * what is left of it, and only at its edge, or when force is set, turns to the previous or
	 * next picture. The first tag of the picture page is the ImageEntry whose width and height
	 * bound the scroll.
	 */
	public final void turnPage(int direction, boolean force) {
		// No turn while the controller's waiting flag is set; closeBook raises it for a comic and
		// lowers it when done, and updateProgressState lowers it when a comic opens.
		if (MkBookApp.controller.waiting)
			return;

		int pageDelta = 0;
		int scrollOffset = 0;

		ImageEntry image = (ImageEntry) book.getTags().get(0);
		switch (direction) {
		case Canvas.UP:
			// Scroll within the current page first; the page changes only when the scroll is at
			// its edge or when force is set.
			if (scrollY > 0 && !force) {
				// Example with viewHeight 300: scrollY 450 moves up to 150 with offset -300, and
				// from 150 it moves to 0 with offset -150.
				if (scrollY >= AppConfig.viewHeight) {
					scrollY -= AppConfig.viewHeight;
					scrollOffset = -AppConfig.viewHeight;
				} else {
					scrollOffset = -scrollY;
					scrollY = 0;
				}
			} else
				pageDelta = -1;
			break;
		case Canvas.LEFT:
			if (scrollX > 0 && !force) {
				if (scrollX >= ScreenSwitcher.screenWidth) {
					scrollX -= ScreenSwitcher.screenWidth;
					scrollOffset = -ScreenSwitcher.screenWidth;
				} else {
					scrollOffset = -scrollX;
					scrollX = 0;
				}
			} else
				pageDelta = -1;
			break;
		case Canvas.RIGHT:
			// Right scrolls while part of the picture lies beyond the screen; the last step moves
			// only the rest. Example: width 500, screen 240, scrollX 240 steps by 20 to 260.
			if ((image.width > ScreenSwitcher.screenWidth + scrollX)
					&& !force) {
				if ((image.width - ScreenSwitcher.screenWidth - scrollX) >= ScreenSwitcher.screenWidth) {
					scrollX += ScreenSwitcher.screenWidth;
					scrollOffset = ScreenSwitcher.screenWidth;
				} else {
					scrollOffset = image.width - ScreenSwitcher.screenWidth
							- scrollX;
					scrollX += (image.width - ScreenSwitcher.screenWidth - scrollX);
				}
			} else
				pageDelta = 1;
			break;
		case Canvas.DOWN:
			if ((image.height > AppConfig.viewHeight + scrollY)
					&& !force) {
				// The last downward step adds a 4-pixel margin. Example: height 700, view 300,
				// scrollY 300 leaves 104, so scrollY ends at 404.
				if ((image.height - AppConfig.viewHeight - scrollY + 4) >= AppConfig.viewHeight) {
					scrollY += AppConfig.viewHeight;
					scrollOffset = AppConfig.viewHeight;
				} else {
					scrollOffset = image.height - AppConfig.viewHeight - scrollY + 4;
					scrollY += (image.height - AppConfig.viewHeight - scrollY + 4);
				}
			} else
				pageDelta = 1;
			break;
		default:
			break;
		}
		if (pageDelta != 0) {
			// Pictures are numbered from 1, so a turn that would reach 0 is refused with a notice;
			// a turn past the last picture is caught in showItems, which gets no image back.
			int newPageIndex = cache.getCurrentPage() + pageDelta;
			if (newPageIndex <= 0) {
				MkBookApp.controller.showDialog("已经到达第一页了！",
						"", "返回", (byte) 9, (byte) 10, null);
				return;
			}

			// The page scroll and the view offsets are reset before laying out, so the new picture
			// starts at its top-left corner.
			PageCache.getInstance().getCurrent().scrollTop = 0;
			MkBookApp.controller.bookView.page.offsetX = 0;
			MkBookApp.controller.bookView.page.offsetY = 0;
			layoutPage(newPageIndex, 0, 0, 0, 0, true);
			MkBookApp.controller.statusBar.setText(
					getBookName() + "(" + newPageIndex + ")");

			PageCache.getInstance().getCurrent().setTitle(
					getBookName() + "(" + newPageIndex + ")");
			// imageShown is false when showItems found no picture, so a refused turn past the end
			// keeps the current scroll and alignment.
			if (imageShown) {
				scrollX = 0;
				scrollY = 0;
				MkBookApp.controller.bookView.page
						.realign(direction, image);
			}
			return;
		}
		// A scroll inside the picture only moves the view by scrollOffset.
		MkBookApp.controller.bookView.page
				.adjustScroll(direction, scrollOffset);
	}

	/**
	 * Public entry for a clicked item; all the routing happens in handleCommand.
	 */
	public final void handleItem(Item item) {
		handleCommand(item);
	}

	/**
	 * Turns a clicked item into an action. The url and book type come from the item's kind, then
	 * the route is picked by the text after "//". List pages, searches, scans, share lists and the
	 * operations menu are handled here; anything else, such as opFile, fRead, FileList, pro and
	 * bookmark links, goes to handleUrl with the item and type.
	 */
	private void handleCommand(Item item) {
		String url = null;
		byte type = 0;
		// Shelf, recent and bookmark rows carry their link in extra and their book type in align;
		// page, toolbar and menu links are linked text.
		switch (item.type) {
		case 2:
			url = ((LinkedText) item).anchor;
			// A link followed from a list row stands for that row's entry, which opFile needs.
			MenuItem row = getCurrentItem();
			if (row != null && row.extra.equals(url)) {
				item = row;
				type = row.align;
			}
			break;
		case 3:
			url = ((ImageEntry) item).url;
			break;
		case 9:
			url = ((TextBuffer) item).name;
			break;
		case 10:
			url = ((MenuItem) item).extra;
			type = ((MenuItem) item).align;
			break;
		default:
			break;
		}
		// Items of other kinds, or with no link, do nothing.
		if (url == null) {
			return;
		}
		// The action is the text after "//", so a folder name inside a dir parameter cannot pick
		// the route. Page links keep their "?pNum=" part for the list methods to read.
		String action = url.substring(url.indexOf("//") + 2);
		if (action.startsWith("bList")) {
			showBookList(url, true, 1);
		} else if (action.startsWith("myBListSort")) {
			showCategory(url, 1);
		} else if (action.startsWith("LRead")) {
			openRecent(url, 1);
		} else if (action.startsWith("sFind") && type > 11 && type < 15) {
			// A book's row in the folder browser (13 TXT, 12 UMD, 14 3GTXT) takes a shelf row's type,
			// footer and link, as syncItems gives them, and opens as the shelf's rows do.
			MenuItem entry = (MenuItem) item;
			entry.align = (byte) (type == 13 ? 1 : type == 12 ? 2 : 3);
			entry.footer = "未阅";
			String dir = FileNameUtil.getParam(url, "dir");
			entry.extra = "lReader://opFile?lId=0&sId=0&dir=" + dir;
			// A book kept on the shelf, or else in a category, opens from its row there at its saved
			// place: the row that closing the book writes its place back to, matched the same way.
			MenuItem kept = null;
			// c starts at -1 for the shelf itself, then walks the categories; the first row with
			// the same align and dir found wins.
			for (int c = -1; kept == null && c < (categoryLists == null ? 0 : categoryLists.length); c++) {
				ItemList list = c < 0 ? bookList : categoryLists[c];
				for (int i = 0; kept == null && list != null && i < list.size(); i++) {
					if (((MenuItem) list.get(i)).align == entry.align
							&& FileNameUtil.getParam(((MenuItem) list.get(i)).extra, "dir").equals(dir)) {
						kept = (MenuItem) list.get(i);
					}
				}
			}
			if (kept != null) {
				entry = kept;
			}
			handleUrl(entry, entry.extra, entry.align);
		} else if (action.startsWith("sFind")) {
			// Other folder-browser rows, such as folders and the back row, browse into their dir
			// with find mode 4, the mode syncItems later requires.
			openPath(FileNameUtil.getParam(url, "dir"), (byte) 4);
		} else if (action.startsWith("findBook")) {
			// findBook starts a scan of kind 2 into the shelf, or into the share list in share
			// mode.
			scanFiles((byte) 2, url);
		} else if (action.startsWith("blueToothshar")) {
			showShareList(url, 1);
		} else if (action.startsWith("searchBook")) {
			// Without a page number this starts a search by book name; with one it pages through
			// the results.
			if (url.indexOf("pNum=") == -1) {
				showSearchInput();
			} else {
				showSearchResults(url, 1);
			}
		} else if (action.startsWith("op?")) {
			// The n parameter is the index of an entry in OPERATIONS, as showOperations builds the
			// links.
			runOperation(Integer.parseInt(FileNameUtil.getParam(url, "n")));
		} else {
			handleUrl(item, url, type);
		}
	}

	/** The entries of the book operations menu, by the number its links carry. */
	private static final String[] OPERATIONS = {"标记", "全选", "移动到分类", "移出分类", "从书库移除",
			"删除书籍和文件", "重命名分类", "删除分类", "按名称排序", "属性", "删除书签"};

	/**
	 * The book operations menu (书籍操作) of the library's lists: the entries that fit the list
	 * shown, each a link to runOperation.
	 */
	public final void showOperations() {
		int[] entries;
		switch (PageCache.getInstance().getCurrent().getLevel()) {
		case 6:
			// The entry numbers index OPERATIONS and come back as op?n=, so runOperation's cases
			// must keep the same numbering. The shelf offers renaming and deleting categories but
			// not 移出分类; a category page offers 移出分类 instead.
			entries = new int[] {0, 1, 2, 4, 5, 6, 7, 8, 9};
			break;
		case 16:
			entries = new int[] {0, 1, 2, 3, 4, 5, 8, 9};
			break;
		case 13:
			entries = new int[] {0, 1, 4, 5, 9};
			break;
		case 12:
		case 18:
			// Bookmark folders and a folder's bookmarks offer only marking, marking all and
			// deleting bookmarks.
			entries = new int[] {0, 1, 10};
			break;
		default:
			return;
		}
		ItemList links = new ItemList(entries.length);
		for (int i = 0; i < entries.length; i++) {
			links.add(MenuFactory.newLinkedText(OPERATIONS[entries[i]], "lReader://op?n=" + entries[i], (byte) 2));
		}
		MkBookApp.controller.showDialogList(links, "", "返回", (byte) -1, (byte) 10, null, null, false);
	}

	/**
	 * Closes the operations popup and runs the chosen entry; the numbers match OPERATIONS. Most
	 * entries only open a confirmation or an input form, and the change itself happens when that
	 * answer comes back.
	 */
	private void runOperation(int entry) {
		MkBookApp.controller.closePopupIfOpen();
		switch (entry) {
		case 0:
			if (selectMode) {
				clearSelection();
			} else {
				enterSelectMode();
			}
			break;
		case 1:
			selectAll();
			break;
		case 2:
			startMove();
			break;
		case 3:
			moveItems();
			break;
		case 4:
			confirmDelete(false);
			break;
		case 5:
			confirmDelete(true);
			break;
		case 6:
			renameCategory();
			break;
		case 7:
			deleteCategory();
			break;
		case 8:
			sortCurrentList((byte) 0, true);
			break;
		case 9:
			showProperties();
			break;
		case 10:
			confirmDeleteBookmark();
			break;
		default:
			break;
		}
		// dirty asks the controller to repaint with the new marks or frame.
		MkBookApp.controller.dirty = true;
	}

	/**
	 * Starts a keyword search in the open book: splits the input at spaces into searchTerms,
	 * resets the hit counters, shows a 搜索结果 page with a waiting line and starts the first batch.
	 * runSearch looks for every term, while refreshPage marks only searchTerms[0].
	 */
	private void search(String keyword) {
		ItemList termList = new ItemList(2, 1);
		String rawKeywords = keyword.trim();
		if (rawKeywords.equals("")) {
			MkBookApp.controller.showDialog("输入不能为空！",
					"", "返回", (byte) 9, (byte) 10, null);
			return;
		}
		// Runs of spaces collapse because each rest is trimmed: "a  b c" gives a, b and c.
		if (rawKeywords.indexOf(" ") != -1) {
			while (rawKeywords.indexOf(" ") != -1) {
				String term = rawKeywords.substring(0,
						rawKeywords.indexOf(" "));
				termList.add(term);
				rawKeywords = rawKeywords
						.substring(rawKeywords.indexOf(" ")).trim();
			}
			termList.add(rawKeywords);
		} else {
			termList.add(rawKeywords);
		}
		searchTerms = new String[termList.size()];
		for (int i = 0; i < termList.size(); i++) {
			searchTerms[i] = (String) termList.get(i);
		}
		searchCancelled = false;
		atEnd = false;
		hitIndex = 0;
		hitCount = 0;
		overallHitIndex = 0;
		searchChapter = 0;
		MkBookApp.controller.bookView.page.markText = null;
		BookNodeFactory.getInstance();
		MenuNode searchNode = new MenuNode();
		searchNode.setComplete(true);
		searchNode.setLevel((byte) 17);
		searchNode.setTitle("搜索结果");
		searchNode.setSubtitle("");
		searchNode.setUrl("lReader://searchSuc");
		searchNode.setKind((byte) 100);
		ItemList nodes = new ItemList();
		nodes.add(MenuFactory.getInstance().newControlItem((byte) 1,
				(byte) 3));
		nodes.add(MenuFactory.getInstance().newTextNode("请稍候，正在搜索...",
				(byte) 2));
		searchNode.setTags(nodes);
		if (MkBookApp.controller.bookView != null
				&& MkBookApp.controller.bookView.page != null) {
			MkBookApp.controller.bookView.page.offsetY = 0;
		}
		// The search page shows before any hit exists; runSearch replaces its waiting line when
		// the scan ends and the line is still on the current page.
		showNode(searchNode, true, 0, 0, false);
		// savedBatches counts the saved batches of hits (step reads it, runSearch raises it); a new
		// search starts with none, at batch 1.
		savedBatches = 0;
		batchNumber = 1;
		startSearch(searchTerms);
		MkBookApp.controller.menuScreen.topBar.setVisible(true);
		// The reading bar is hidden while results show; showSearchHit brings it back.
		progressBar.setVisible(false);
	}

	/**
	 * Opens the book at the current hit. The scan is cancelled, the book node is dropped and the
	 * hit's block is laid out again with the hit's slot and a start half a screen before the
	 * match; then chapter, bar and bars are restored.
	 */
	public final void showSearchHit() {
		if (pendingPage != -1) {
			return;
		}
		// Before the first hit arrives there is nothing to open.
		if (hitExcerpts.size() == 0) {
			MkBookApp.controller.showDialog("正在搜索书籍，请稍候跳转！", "",
					"返回", (byte) 9, (byte) 10, null);
			return;
		}
		MkBookApp.controller.bookView.page.markText = null;
		searchCancelled = true;
		searchChapter = 0;
		book.clear();
		// With book null, the layout below builds a fresh node for the hit's block.
		book = null;
		int pageOffset = 0;
		pageOffset = ((int[]) hitPositions.get(hitIndex))[1];
		// Backs up by half a screen of characters so the hit sits mid-screen; the result is
		// clamped at 0.
		if ((pageOffset -= AppConfig.rowsPerPage * AppConfig.charsPerLine / 2) < 0)
			pageOffset = 0;

		// [0] is a slot (block × blockSize + line), so dividing gives the block counted from 1.
		// Example with blockSize 8: slot 19 is block 3, and row 19 - 16 = 3 in it.
		int pageIndex = ((int[]) hitPositions.get(hitIndex))[0]
				/ getBlockSize() + 1;

		// layingOutHit is true only while this layout runs.
		layingOutHit = true;
		hitShown = true;

		layoutPage(pageIndex, -1,
				((int[]) hitPositions.get(hitIndex))[0] - (pageIndex - 1) * getBlockSize(),
				pageOffset, 0, true);

		layingOutHit = false;

		AppRecordStore.getInstance();
		AppRecordStore.deleteRecord("search_Local");

		int focus = book.topIndex;

		TextBuffer textBuffer = (TextBuffer) book.getTags().get(focus);

		int rowStart = 0;
		if (textBuffer.ranges != null) {
			rowStart = textBuffer.ranges[textBuffer.rowCount][0];
		}

		int[] offsets = getLineOffsets(focus, chapterIndex, rowStart);
		chapterIndex = offsets[1];
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		progressBar.setPercent(cache.getProgress(bookType, offsets[2], focus));
		MkBookApp.controller.menuScreen.topBar.setVisible(false);
		progressBar.setVisible(true);
	}

	/**
	 * Ends a search without opening a hit: the scan is stopped, the search_Local record is deleted
	 * and resumeView returns to the book.
	 */
	public final void finishSearch() {
		MkBookApp.controller.bookView.page.markText = null;
		searchCancelled = true;
		searchChapter = 0;
		MkBookApp.controller.dirty = true;

		AppRecordStore.getInstance();
		AppRecordStore.deleteRecord("search_Local");
		resumeView();
	}

    /** 单步翻页（上一个/下一个搜索结果） */
    public final void step(int delta) {
        if (hitExcerpts.size() == 0) {
            if (atEnd) {
                MkBookApp.controller.showDialog("没有搜索到内容，请返回到上个页面！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            MkBookApp.controller.showDialog("正在搜索，请稍候！",
                    "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        // hitIndex counts inside the batch held in hitExcerpts and overallHitIndex across all
        // hits; both move together and are corrected below.
        overallHitIndex += delta;
        hitIndex += delta;
        // Moving past the last hit once the search has finished rolls both counters back by one.
        // For example, with hitCount 30, overallHitIndex 29 and delta 1, overallHitIndex becomes 30, so it is
        // reset to 29 and hitIndex is moved back.
        if (overallHitIndex >= hitCount && atEnd) {
            // 已到达末尾
            overallHitIndex = hitCount - 1;
            hitIndex--;
            MkBookApp.controller.showDialog("已经到达最后一个了，不能再按'下一个'了喔～！",
                    "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        // Before the batch's first hit: while scanning, wait; at the very first hit, refuse;
        // otherwise read the previous batch back from the store and show its last hit.
        if (hitIndex < 0) {
            hitIndex = 0;
            if (searching) {
                MkBookApp.controller.showDialog("正在搜索，请稍候！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            if (overallHitIndex < 0) {
                overallHitIndex = 0;
                MkBookApp.controller.showDialog("已经到达第一个了，不能再按'上一个'了喔～！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
            } else if (batchNumber - 1 > 0) {
                AppRecordStore.getInstance();
                ItemList[] recordResult = AppRecordStore.readPage(batchNumber - 1);
                hitExcerpts = recordResult[0];
                hitPositions = recordResult[1];
                hitIndex = hitExcerpts.size() - 1;
                refreshPage();
            }
            batchNumber--;
            // Batches are numbered from 1, so batchNumber never drops below 1, even when no earlier
            // batch was loaded.
            if (batchNumber <= 0) batchNumber = 1;
            return;
        }
        // This is past the end of the current batch. The global position is restored and hitIndex
        // is clamped to the batch's last item, so both still point at the hit already on screen.
        if (hitIndex >= hitExcerpts.size()) {
            // 已到达末尾或需加载下一批
            overallHitIndex -= delta;
            hitIndex = hitExcerpts.size() - 1;
            if (searching) {
                MkBookApp.controller.showDialog("正在搜索，请稍候！",
                        "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            }
            // A later batch that is already saved is read back from the record store instead of
            // searching again, and the view starts at its first item. The global position then
            // moves on to that item, as it does to the first item a new batch's search shows.
            if (batchNumber < savedBatches) {
                AppRecordStore.getInstance();
                ItemList[] recordResult = AppRecordStore.readPage(batchNumber + 1);
                hitExcerpts = recordResult[0];
                hitPositions = recordResult[1];
                hitIndex = 0;
                overallHitIndex += delta;
                refreshPage();
                batchNumber++;
                return;
            }
            if (atEnd) return;
            overallHitIndex += delta;
            // 当前批次翻完，开始搜索下一批次
            startSearch(searchTerms);
            // batchNumber counts the batch being searched, so later batches stay numbered from 1
            // upward in order.
            batchNumber++;
            return;
        }
        // Inside the batch the new hit is shown in place.
        refreshPage();
    }

    /** 开始文本搜索 */
    private void startSearch(String[] terms) {
        // The lists are created once and reused; clearing them drops the previous batch, which
        // runSearch saved when it filled up or reached the end.
        if (hitPositions == null) {
            hitPositions = new ItemList(10, 5);
            hitExcerpts = new ItemList(10, 5);
        } else {
            hitPositions.clear();
            hitExcerpts.clear();
        }
        // The scan runs on its own thread, so hits can arrive while the search page is shown.
        new SearchThread(this, terms).start();
    }

    /** 从界面恢复后继续显示 */
    public final void resumeView() {
        if (busy) busy = false;
        // The page is marked incomplete and the paging links dropped, so the next list shown sets
        // its own.
        PageCache.getInstance().getCurrent().setComplete(false);
        this.pageLinks[1] = null;
        this.pageLinks[0] = null;
        if (PageCache.getInstance().getCurrent().getLevel() == 22) {
            // Leaving the installer list ends the share mode, so scans fill the shelf again.
            shareMode = false;
            // Restores the list size from the chosen size index, e.g. index 1 gives 20 rows a
            // page, undoing the 1000 set by startShareMode.
            AppConfig.fenlie = (AppConfig.listSizeIndex + 1) * 10;
            if (marksShown) clearSelection();
        }

        // On the reading or picture page, or with no book open, back leaves the current page by
        // its level. Otherwise a book left open under a list is shown again at its place.
        if (PageCache.getInstance().getCurrent().getLevel() == 7
                || PageCache.getInstance().getCurrent().getLevel() == 10
                || book == null) {
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 6:
                    categoryIndex = -1;
                    reloadSearch();
                    break;
                case 7:
                    // Leaving the reading page: closeBook saves the place with the text of the
                    // slot at topIndex, then restoreState returns to a list.
                    closeBook(bookType, bookTitle, bookSize,
                            ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(
                                    PageCache.getInstance().getCurrent().topIndex)).text);
                    restoreState();
                    return;
                case 8:
                    showBookList(null, true, 1);
                    return;
                case 9:
                    showBookList(null, true, 1);
                    return;
                case 10:
                    // The picture page has no text to preview, so closeBook takes the place from
                    // the cache's page number.
                    closeBook(bookType, bookTitle, bookSize, null);
                    restoreState();
                    return;
                case 11:
                    if (marksShown) clearSelection();
                    showBookList(null, true, 1);
                    return;
                case 12:
                    if (marksShown) clearSelection();
                    showBookList(null, true, 1);
                    return;
                case 13:
                    searchResultList.clear();
                    if (marksShown) clearSelection();
                    if (categoryIndex == -1) {
                        showBookList(null, true, 1);
                        return;
                    } else {
                        showCategory(null, pageNumber);
                        return;
                    }
                case 16:
                    categoryIndex = -1;
                    showBookList(null, true, 1);
                    return;
                case 18:
                    if (marksShown) clearSelection();
                    openBookmarks(null, 1);
                    return;
                case 20:
                    // At level 20 the result depends on levelBeforeHelp. 5 goes back, 6 and 16 show
                    // the book list, and any other value does nothing.
                    switch (levelBeforeHelp) {
                        case 5:
                            MkBookApp.controller.goBack();
                            return;
                        case 6:
                        case 16:
                            showBookList(null, true, 1);
                        default:
                            return;
                    }
                case 21:
                    showBookList(null, true, 1);
                    return;
                case 22:
                    showBookList(null, true, 1);
                    return;
                default:
                    return;
            }
            // Back from the shelf leaves the local reader for the home page, which keeps its icons.
            release();
            SkinCache.getInstance().loadLinkImages();
            MkBookApp.controller.goBack();
            return;
        }
        // Format 2 books reopen at offset 0. Other formats reopen at the first span of the current
        // row, with the book's own line separator (a page between, help for one, may set '§').
        Paginator.getInstance().setSeparator(bookType == 3 ? '\u00a7' : '\n');
        if (bookType == 2 && cache.getFormat() == 2) {
            showNode(book, false, book.topIndex, 0, true);
        } else {
            TextBuffer buf = (TextBuffer) book.getTags().get(book.topIndex);
            showNode(book, false, book.topIndex, buf.ranges[buf.rowCount][0], true);
            if (progressBar != null && !progressBar.isRunning()) {
                progressBar.setRunning(true);
            }
        }
        MkBookApp.controller.menuScreen.setVisible(true);
    }

    /** 返回上级 */
    public final void onBack() {
        // Handles back without closing a book: level 5 opens the shelf, the reading and picture
        // pages do nothing, and the shelf, search, category and bookmark-folder levels clean up
        // and call reloadPage, which shows an open book again.
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 5:
                categoryIndex = -1;
                showBookList(null, true, 1);
                return;
            case 6:
                categoryIndex = -1;
                reloadSearch();
                break;
            case 7:
                return;
            case 8:
                reloadPage();
                return;
            case 9:
                reloadPage();
                return;
            case 10:
                return;
            case 11:
                reloadPage();
                return;
            case 12:
            case 14:
            case 15:
            case 17:
            case 19:
            case 21:
            default:
                return;
            case 13:
                searchResultList.clear();
                break;
            case 16:
                categoryIndex = -1;
                break;
            case 18:
                break;
        }
        reloadPage();
    }

    /** 离开书库首页时清掉书名搜索结果和标记 */
    private void reloadSearch() {
        searchResultList.clear();
        if (marksShown) clearSelection();
    }

    /** 重载当前页（从内容页返回时） */
    private void reloadPage() {
        // Does nothing on the reading and picture pages or with no book; otherwise the book node
        // becomes current again without a new render request, at its top slot and the offset of
        // its first row.
        if (PageCache.getInstance().getCurrent().getLevel() == 7
                || PageCache.getInstance().getCurrent().getLevel() == 10
                || book == null) {
            return;
        }
        if (bookType == 2 && cache.getFormat() == 2) {
            showNode(book, false, book.topIndex, 0, true);
        } else {
            TextBuffer buf = (TextBuffer) book.getTags().get(book.topIndex);
            showNode(book, false, book.topIndex, buf.ranges[buf.rowCount][0], true);
            if (progressBar != null) progressBar.setRunning(true);
        }
    }

    /** 恢复保存的页面状态 */
    private void restoreState() {
        // savedState holds the level, page number and selection to restore. Without it, the app falls
        // back to page 1 of the book list.
        if (savedState == null) {
            showBookList(null, true, 1);
            return;
        }
        // savedState[0] is the list level, [1] its page and [2] the row to focus. The focus is set
        // after the list is rebuilt, because showing the list makes a new page current.
        switch (savedState[0]) {
            case 5:
                MkBookApp.controller.goBack();
                break;
            case 6:
                showBookList(null, true, savedState[1]);
                break;
            case 11:
                openRecent(null, savedState[1]);
                break;
            case 13:
                showSearchResults(null, savedState[1]);
                break;
            case 16:
                showCategory(null, savedState[1]);
                break;
            case 18:
                openBookmarkDir(null, savedState[1]);
                break;
            default:
                showBookList(null, true, 1);
                break;
        }
        PageCache.getInstance().getCurrent().focusIndex = savedState[2];
    }

    /** 保存书架数据 */
    private void saveShelf() {
        // The shelf rows, category ids and category lists are written together, in the three parts
        // the constructor reads back.
        AppRecordStore.getInstance();
        AppRecordStore.saveLists(bookList, categoryIds, categoryLists);
    }

    /** 保存书签数据 */
    private void saveBookmarks() {
        // Bookmarks are written as the three parts the constructor and openBookmarks read back.
        AppRecordStore.getInstance();
        AppRecordStore.saveBookmarks(bookmarks, bookmarkIds, bookmarkLists);
    }

    /** 把书架中还没有的项加入书架 */
    public final void syncItems() {
        // Only a folder browse, find mode 4, fills results with book rows; any other mode leaves
        // the shelf as it is.
        if (lastFindMode == 5 || lastFindMode != 4) return;

        for (int i = 0; i < results.size(); i++) {
            boolean found = false;
            MenuItem item = (MenuItem) results.get(i);
            // Items are matched by title. Once an item is added, later items in results with
            // the same title are skipped as well.
            for (int j = 0; j < bookList.size(); j++) {
                if (((MenuItem) bookList.get(j)).titleText.equals(item.titleText)) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            // Browser types become shelf types, 12 to 2, 13 to 1 and 14 to 3, the same mapping
            // handleCommand uses for a single row; the row also gets footer 未阅 and an opFile link
            // to the book's start that keeps only its dir.
            switch (((MenuItem) results.get(i)).align) {
                case 12:
                    ((MenuItem) results.get(i)).align = 2;
                    break;
                case 13:
                    ((MenuItem) results.get(i)).align = 1;
                    break;
                case 14:
                    ((MenuItem) results.get(i)).align = 3;
                    break;
            }
            ((MenuItem) results.get(i)).footer = "未阅";
            ((MenuItem) results.get(i)).summary = "...";
            ((MenuItem) results.get(i)).extra = new StringBuffer()
                    .append("lReader://opFile?lId=0&sId=0&dir=")
                    .append(FileNameUtil.getParam(((MenuItem) results.get(i)).extra, "dir")).toString();
            // The same object is added to the shelf, so clearing results afterward does not
            // remove it from bookList.
            bookList.add(results.get(i));
        }
        busy = false;
        results.clear();
        saveShelf();
        showBookList(null, true, 1);
    }

    /** 显示文件列表 */
    public final void showChapterList() {
        // The list shows AppConfig.fenlie chapters a page. With 10, chapterIndex 25 gives (24/10)+1 = 3,
        // and chapterIndex 0 gives 1 because -1/10 truncates to 0.
        showChapterList(new StringBuffer().append("lReader://FileList?pNum=")
                .append((chapterIndex - 1) / AppConfig.fenlie + 1).toString());
    }

    /** 切换章节（上一章/下一章） */
    public final void changeChapter(int delta) {
        // A book without chapter titles has nothing to step through, so the index resets to 0 and
        // a notice shows.
        if (cache.getChapterTitles(bookType) == null || cache.getChapterTitles(bookType).length == 0) {
            chapterIndex = 0;
            MkBookApp.controller.showDialog("该书籍没有目录喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        chapterIndex += delta;
        if (chapterIndex < 0) {
            chapterIndex = 0;
            MkBookApp.controller.showDialog("已经到达第一章了！不能再按上一章了喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        if (chapterIndex >= cache.countChapters(bookType)) {
            chapterIndex = cache.countChapters(bookType) - 1;
            if (chapterIndex == -1) chapterIndex = 0;
            MkBookApp.controller.showDialog("已经到达最后一章了！不能再按下一章了喔！～", "", "返回",
                    (byte) 9, (byte) 10, null);
            return;
        }
        // locateChapter gives {block, slot, offset} in the same form as loadPage's lookups.
        chapterPos = cache.locateChapter(bookType, chapterIndex);
        jumpPending = true;
        // The node's layout and child state are reset before laying out, as handleUrl does for a
        // cId link.
        book.resetLayout();
        book.refreshChildren(false);
        layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
        MkBookApp.controller.statusBar
                .setText(new StringBuffer().append(getBookName())
                        .append("(").append(chapterIndex + 1).append(")").toString());
        PageCache.getInstance().getCurrent()
                .setTitle(new StringBuffer().append(getBookName())
                        .append("(").append(chapterIndex + 1).append(")").toString());
    }

    /**
     * Number of slots one cache block fills in the book node: 8 for format 2, 1 for format 3,
     * chunkSize divided by itself for format 1, and 0 with no book open. onScroll, showSearchHit,
     * runSearch and setPageContent divide and take remainders by it.
     */
    private int getBlockSize() {
        switch (bookType) {
            case 1:
                return app.reader4.BookReader.chunkSize / app.reader4.BookReader.chunkSize;
            case 2:
                cache.getBufferSize();
                cache.getBlockSize();
                return 8;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    /** 获取书籍名称 */
    private String getBookName() {
        // The title of the open format's reader, shown with the chapter number in the status bar
        // and the page title.
        switch (bookType) {
            case 1:
                return cache.getTxtTitle();
            case 2:
                return cache.getNames()[0];
            case 3:
                return cache.getGtxtTitle();
            default:
                return "书本名字";
        }
    }

    /** 跳转到指定位置 */
    private void seekTo(int position, int count) {
        // Passes a clear request to the open format's cache, with position and count unchanged.
        switch (bookType) {
            case 1:
                cache.clearTxtPage(position, count);
                break;
            case 2:
                cache.clearRange(position, count);
                break;
            case 3:
                cache.clearGtxtPage(position, count);
                break;
        }
    }

    /** 布局页面 */
    private void layoutPage(int page, int parentIndex, int row, int offset, int shift, boolean forward) {
        // Lays out one block of the open format. Formats 1 and 3 read the block's lines and pass
        // them to setPageContent; format 2 goes through showItems, which handles both text and
        // pictures. row and offset name the place to show, and shift and forward where the block's
        // lines go; only format 2 reads parentIndex.
        switch (bookType) {
            case 1:
                // Moving forward normally starts one past the given position. A chapter jump or
                // the layingOutHit flag keeps it in place.
                if (forward && !jumpPending && !layingOutHit) page++;
                openPage(page, row, offset, forward);
                break;
            case 2:
                showItems(page, parentIndex, row, offset, shift, forward);
                break;
            case 3:
                if (forward && !jumpPending && !layingOutHit) page++;
                openGtxtPage(page, row, offset, forward);
                break;
        }
    }

    /** 获取行偏移量 */
    private int[] getLineOffsets(int row, int chapter, int offset) {
        // Locates a character position. The result's [0] is used as a block by the layout calls,
        // [1] as the chapter and [2] as the offset for progress; null with no book open.
        switch (bookType) {
            case 1:
                return cache.locateTxtPage(row, offset);
            case 2:
                return cache.locateIndex(row, chapter, offset);
            case 3:
                return cache.locateGtxtPage(row, offset);
            default:
                return null;
        }
    }

    // Lays out the current hit's paragraph and places the highlight marker on it.
    private void refreshPage() {
        // The current page is replaced by one TextBuffer holding the excerpt and laid out at once,
        // so its ranges exist for placing the marker.
        PageCache.getInstance().getCurrent().getTags().clear();
        ItemList tags = PageCache.getInstance().getCurrent().getTags();
        MenuFactory.getInstance();
        TextBuffer node = MenuFactory.newTextItem("", "");
        node.text = (String) hitExcerpts.get(hitIndex);
        int[] params = (int[]) hitPositions.get(hitIndex);
        tags.clear();
        tags.add(node);
        PageCache.getInstance().getCurrent().setTags(tags);
        
        MkBookApp.controller.textLayout.configureAt(
                tags, 0, 0, AppConfig.viewWidth, AppConfig.viewHeight,
                AppConfig.font, AppConfig.currentFontWidth, AppConfig.currentFontHeight,
                AppConfig.lineSpacing, AppConfig.imageMode, AppConfig.charsPerLine,
                AppConfig.rowsPerPage, 0, 0, PageCache.getInstance().getCurrent(),
                false, true, false);
        
        // startIndex is where the excerpt would begin with half a screen before the match.
        // runSearch clamps the excerpt start at 0, so a negative startIndex means the match sits
        // at its own offset in the excerpt, not at the half-screen mark.
        int startIndex = params[1] - AppConfig.rowsPerPage * AppConfig.charsPerLine / 2;
        
        if (startIndex >= 0) {
            for (int i = 0; i < node.ranges.length; i++) {
                if (node.ranges[i][0] > AppConfig.rowsPerPage * AppConfig.charsPerLine / 2) {
                    params[2] = i - 1;
                    break;
                }
            }
            // Example with 10 rows of 12 characters: half a screen is 60. A match at 100 gives an
            // excerpt from 40, so the match is at 60 there; with 12-character rows, row 6 starts
            // at 72, so the row is 5 and the column 60 - 60 = 0.
            params[3] = AppConfig.rowsPerPage * AppConfig.charsPerLine / 2 - node.ranges[params[2]][0];
        } else {
            for (int i = 0; i < node.ranges.length; i++) {
                if (node.ranges[i][0] > params[1]) {
                    params[2] = i - 1;
                    break;
                }
            }
            params[3] = AppConfig.rowsPerPage * AppConfig.charsPerLine / 2 + startIndex - node.ranges[params[2]][0];
        }
        
        // params[4] holds the hit's progress in hundredths of a percent, from its offset and slot.
        params[4] = cache.getProgress(bookType, params[1], params[0]);
        hitPositions.set(hitIndex, params);
        
        String line = node.text.substring(node.ranges[params[2]][0], node.ranges[params[2]][1]);
        int width = AppConfig.font.stringWidth(line.substring(0, params[3]));
        
        // If the term would run past the right edge, markFit limits it to the characters that
        // still fit: viewWidth 240, text width 200 and character width 12 give 3.
        if (width + AppConfig.font.stringWidth(searchTerms[0]) > AppConfig.viewWidth) {
            MkBookApp.controller.bookView.page.markFit = (AppConfig.viewWidth - width) / AppConfig.currentFontWidth;
        } else {
            MkBookApp.controller.bookView.page.markFit = 0;
        }
        // Row height is font height plus spacing, so row 5 with height 16 and spacing 4 is drawn
        // at y 100.
        int y = (AppConfig.currentFontHeight + AppConfig.lineSpacing) * params[2];
        
        MkBookApp.controller.bookView.page.markText = searchTerms[0];
        // A cancelled search shows the marker position without the term.
        if (searchCancelled) {
            MkBookApp.controller.bookView.page.markText = null;
        }
        MkBookApp.controller.bookView.page.markX = width + 8;
        MkBookApp.controller.bookView.page.markY = y;
        
        new StringBuffer().append(overallHitIndex + 1).append("/").append(hitCount).toString();
    }

    private void showItems(int startIndex, int parentIndex, int row, int offset, int shift, boolean isForward) {
        // Format 2: text-type content (cache format 1) loads the block's lines, or a parent's
        // pages when parentIndex is given, and goes through setPageContent; picture content
        // (format 2) loads the image at startIndex and shows it with showCartoon.
        if (cache.getFormat() == 1) {
            String[] items = null;
            if (parentIndex != -1) {
                items = cache.loadPages(parentIndex, startIndex);
            } else {
                items = cache.loadSegments((byte) 2, startIndex, true);
            }
            setPageContent(startIndex, row, offset, shift, isForward, cache.getNames()[0], items);
            
        } else if (cache.getFormat() == 2) {
            Image image = cache.getImage(startIndex);
            // A missing image means the end was passed. The alert is shown, imageShown is cleared
            // and the current image and page are kept.
            if (image == null) {
                MkBookApp.controller.showDialog("已经到达最后一页了！", "", "返回", (byte) 9, (byte) 10, null);
                imageShown = false;
                return;
            }
            imageShown = true;
            cartoonImage = image;
            title = cache.getNames()[0];
            this.cartoonPage = startIndex;
            showCartoon(image, cache.getNames()[0], startIndex);
        }
        MkBookApp.controller.bookView.page.setRepaint(true);
    }

    private void openPage(int page, int row, int offset, boolean isForward) {
        // Format 1: reads block page from the cache and hands it to setPageContent with no shift;
        // an exception is printed and the view stays as it was.
        try {
            String[] content = cache.getTxtPage(page);
            setPageContent(page, row, offset, 0, isForward, cache.getTxtTitle(), content);
            MkBookApp.controller.bookView.page.setRepaint(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleUrl(Item item, String url, byte type) {
        // Second router for the links handleCommand passes on, matched by substring in order:
        // opFile opens a book, fRead jumps (cId to a chapter, otherwise lId and sId to a place),
        // FileList lists chapters, pro jumps to a percent, and the last two open bookmark lists. A
        // link matching an earlier word never reaches the later tests.
        if (url.indexOf("opFile") != -1) {
            openEntry((MenuItem) item, url, type);
            
        } else if (url.indexOf("fRead") != -1) {
            if (url.indexOf("cId=") != -1) {
                // A chapter jump while a render is pending is dropped, as in loadPage.
                if (pendingPage != -1) {
                    return;
                }
                chapterIndex = Integer.parseInt(FileNameUtil.getParam(url, "cId"));
                if (chapterIndex == -1) {
                    chapterIndex = 0;
                }
                chapterPos = cache.locateChapter(bookType, chapterIndex);
                jumpPending = true;
                
                if (book != null) {
                    // From the chapter list, resumeView first makes the book node current again,
                    // and its layout is then reset for the jump.
                    resumeView();
                    book.resetLayout();
                    book.refreshChildren(false);
                }
                
                // Text nodes (type 9) are emptied and their line ranges dropped so the old
                // chapter's paragraphs are not shown or reused with stale layout. Without a book
                // node there are none: the layout below builds it.
                if (book != null)
                for (int i = 0; i < book.getTags().size(); i++) {
                    Item node = (Item) book.getTags().get(i);
                    if (node.type == 9 && ((TextBuffer) node).text != null && !((TextBuffer) node).text.equals("")) {
                        ((TextBuffer) node).text = "";
                        ((TextBuffer) node).ranges = null;
                    }
                }
                
                layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
                MkBookApp.controller.statusBar.setText(new StringBuffer().append(getBookName()).append("(").append(chapterIndex + 1).append(")").toString());
                PageCache.getInstance().getCurrent().setTitle(new StringBuffer().append(getBookName()).append("(").append(chapterIndex + 1).append(")").toString());
                progressBar.setPercent(cache.getProgress(bookType, chapterPos[2], chapterPos[1]));
            } else {
                // Without cId the link carries a slot (lId) and an offset (sId); nextIndex turns
                // the slot into its block, as deliver does for a saved place.
                String paragraph = FileNameUtil.getParam(url, "lId");
                String offset = FileNameUtil.getParam(url, "sId");
                switch (bookType) {
                    case 1:
                        openPage(cache.nextIndex(bookType, Integer.parseInt(paragraph)), -1, Integer.parseInt(offset), true);
                        break;
                    case 3:
                        openGtxtPage(cache.nextIndex(bookType, Integer.parseInt(paragraph)), -1, Integer.parseInt(offset), true);
                        break;
                }
            }
            
        } else if (url.indexOf("FileList") != -1) {
            showChapterList(url);
            
        } else if (url.indexOf("pro") != -1) {
            // The percent arrives with its dot encoded as %2e and becomes hundredths: "45%2e6"
            // gives 4500 + 60 = 4560, "45" gives 4500, and only two decimals count.
            String progressStr = FileNameUtil.getParam(url, "pro");
            int dotIndex = progressStr.indexOf("%2e");
            int progress = 0;
            
            try {
                if (dotIndex != -1) {
                    String suffix = progressStr.substring(dotIndex + 3);
                    String decimal = null;
                    if (suffix.length() == 1) {
                        decimal = new StringBuffer().append(suffix.substring(0, 1)).append("0").toString();
                    } else if (suffix.length() >= 2) {
                        decimal = suffix.substring(0, 2);
                    } else {
                        decimal = "00";
                    }
                    int integerPart = Integer.parseInt(progressStr.substring(0, dotIndex)) * 100;
                    int decimalPart = Integer.parseInt(decimal.substring(0, 1)) * 10
                                   + Integer.parseInt(decimal.substring(1, 2));
                    progress = integerPart + decimalPart;
                } else {
                    progress = Integer.parseInt(progressStr) * 100;
                }
            } catch (Exception e) {
                // Text that is not a number, on either side of the dot, is refused with a notice.
                MkBookApp.controller.showDialog("输入的百分比存在错误喔~，请检查后再输入！", "", "", (byte) 9, (byte) 10, null);
                return;
            }
            
            // More than 10000 hundredths, i.e. above 100%, is refused; otherwise the book is
            // brought back and loadPage jumps.
            if (progress > 10000) {
                MkBookApp.controller.showDialog("你输入的百分比大于100%喔, 请检查后再输入~!", "", "", (byte) 9, (byte) 10, null);
                
            } else {
                resumeView();
                loadPage(progress);
            }
            
        } else if (url.indexOf("bMarkDirList") != -1) {
            openBookmarkDir(url, 1);
            
        } else if (url.indexOf("BMark") != -1) {
            openBookmarks(url, 1);
        }
    }

    private void showChapterList(String url) {
        try {
            // One row per chapter title, each linking to fRead?cId=i, listed on level 9; a book
            // without titles gets the empty-list text. The url's pNum picks the page.
            String[] chapters = cache.getChapterTitles(bookType);
            ItemList items = new ItemList();
            
            if (chapters != null) {
                for (int i = 0; i < chapters.length; i++) {
                    MenuFactory.getInstance();
                    items.add(MenuFactory.newMenuItem((byte) 16, chapters[i], null, null, 
                            new StringBuffer().append("lReader://fRead?cId=").append(i).toString(), 
                            (byte) 4, AppConfig.smallFont, (byte) 0, 0L, null, SkinCache.chapterImage, 6, true));
                }
            }
            
            showList(items, url, "目录", "该书籍不存在目录的喔，所以没法查看了", (byte) 9, true, pageNumber);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openGtxtPage(int page, int row, int offset, boolean isForward) {
        // Format 3: loads block page's lines, and only non-null lines are laid out.
        String[] content = cache.loadSegments(bookType, page, true);
        if (content != null) {
            setPageContent(page, row, offset, 0, isForward, getBookName(), content);
        }
    }

    private void sortCurrentList(byte sortType, boolean isForward) {
        // Sorts the current level's list by sortType through BookScanner and shows it again from
        // page 1; an empty list gets a notice instead.
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                if (bookList == null || bookList.size() == 0) {
                    MkBookApp.controller.showDialog("当前书籍列表为空,请扫描书籍！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    bookList = BookScanner.getInstance().sortList(sortType, bookList, false);
                    showBookList(null, true, 1);
                }
                return;
            case 11:
                if (MkBookApp.controller.recentList == null || MkBookApp.controller.recentList.size() == 0) {
                    MkBookApp.controller.showDialog("当前还没有历史记录！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    MkBookApp.controller.recentList = BookScanner.getInstance().sortList(sortType, MkBookApp.controller.recentList, false);
                    openRecent(null, 1);
                }
                return;
            case 12:
                if (bookmarks == null || bookmarks.size() == 0) {
                    MkBookApp.controller.showDialog("当前书签列表为空,请添加书签！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    bookmarks = BookScanner.getInstance().sortList(sortType, bookmarks, false);
                    openBookmarks(null, 1);
                }
                return;
            case 13:
                if (searchResultList == null || searchResultList.size() == 0) {
                    MkBookApp.controller.showDialog("当前搜索结果为空！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    searchResultList = BookScanner.getInstance().sortList(sortType, searchResultList, false);
                    showSearchResults(null, 1);
                }
                return;
            case 14:
            case 15:
            default:
                return;
            case 16:
                if (bookList == null || bookList.size() == 0) {
                    MkBookApp.controller.showDialog("当前书籍列表为空,请扫描书籍！", "", "返回", (byte) 91, (byte) 10, null);
                } else {
                    categoryLists[categoryIndex] = BookScanner.getInstance().sortList(sortType, categoryLists[categoryIndex], false);
                    showCategory(null, 1);
                }
                return;
        }
    }

    public final void createCategory() {
        // New categories can only be made on level 6. inputMode 1 tells the input callback that
        // the text is a category name.
        if (PageCache.getInstance().getCurrent().getLevel() == 6) {
            inputMode = 1;
            ScreenSwitcher.show(new InputForm("请输入新建分类的名字！", "", MkBookApp.controller, null, 1, 8, this, null));
            
        } else {
            MkBookApp.controller.showDialog("不能在当前页面新建分类！", "", "返回", (byte) 9, (byte) 10, null);
        }
    }

    public final void renameCategory() {
        // Only a category row (align 4) on level 6 can be renamed. inputMode 2 tells the input
        // callback that the text is the new name of the selected row.
        MenuItem item = getCurrentItem();
        if (PageCache.getInstance().getCurrent().getLevel() == 6 && item != null && item.align == 4) {
            inputMode = 2;
            ScreenSwitcher.show(new InputForm("请输入分类的新名字！", item.titleText, MkBookApp.controller, null, 1, 8, this, null));
        } else {
            MkBookApp.controller.showDialog("你选择的不是分类喔，请选择分类再进行重命名操作！", "", "返回", (byte) 9, (byte) 10, null);
        }
    }

    private void deleteCategory() {
        // In select mode every marked row must be a category (align 4), otherwise the focused row
        // must be one; both ask with the same confirmation code, 124, as deleting books.
        if (selectMode) {
            MenuItem item = null;
            for (int i = 0; i < selectedItems.size(); i++) {
                item = (MenuItem) selectedItems.get(i);
                if (item.align == 1 || item.align == 2 || item.align == 3) {
                    MkBookApp.controller.showDialog("你标记过的文件中含有书籍,请去掉书籍后再删除分类！", "", "返回", (byte) 9, (byte) 10, null);
                    return;
                }
            }
            showConfirm("确定要删除标识过的分类吗？", 124, 10);
        } else {
            MenuItem item = getCurrentItem();
            if (item == null || item.align != 4) {
                MkBookApp.controller.showDialog("你选择的不是分类喔，请选择分类再进行删除操作！", "", "返回", (byte) 9, (byte) 10, null);
            } else {
                showConfirm(new StringBuffer().append("确定要删除").append(item.titleText).append("这个分类吗？").toString(), 124, 10);
            }
        }
    }

    /**
     * Puts block page's lines into the book node's TextBuffer slots and shows the place asked for;
     * null lines mean an empty or broken file and end the open. The first call for a book builds
     * the node from the format's page count and makes it the only history entry. Near a block edge
     * the neighbouring block is loaded too, and a chapter jump places the view at chapterPos.
     */
    private void setPageContent(int page, int row, int offset, int shift, boolean isForward, String title, String[] lines) {
        if (lines == null) {
            MkBookApp.controller.showDialog("该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！", "", "返回", (byte) 9, (byte) 10, null);
            bookType = -1;
            loading = false;
        } else {
            try {
                boolean isExisting = true;
                if (book == null) {
                    // For a new node the chapter is looked up from the slot saved in the opened
                    // link.
                    chapterIndex = getLineOffsets(savedRow, chapterIndex, offset)[1];
                    String nodeTitle = new StringBuffer().append(title).append("(").append(chapterIndex + 1).append(")").toString();
                    int count = 0;
                    switch (bookType) {
                        case 1:
                            count = cache.getTxtPageCount();
                            break;
                        case 2:
                            count = cache.getPageCount();
                            break;
                        case 3:
                            count = cache.getGtxtPageCount();
                            break;
                        default:
                            count = 0;
                            break;
                    }
                    book = BookNodeFactory.createBookNode(count, nodeTitle);
                    isExisting = false;
                }
                
                // The node replaces the history and becomes current only when the reading page is
                // not already shown.
                if (PageCache.getInstance().getCurrent().getLevel() != 7) {
                    PageCache.getInstance().getHistory().clear();
                    PageCache.getInstance().setEnabled(false);
                    PageCache.getInstance().pushHistory(book, true);
                    PageCache.getInstance().setCurrent(book);
                }
                
                MkBookApp.controller.bookOpened = true;
                int pageSize = getBlockSize();
                int pageOffset = 0;
                
                if (isForward) {
                    // Slots are written from (page - 1) * pageSize in both directions,
                    // because skipped cancels shift. Example: pageSize 3, page 4,
                    // shift 1 gives pageOffset 10 and a first write slot of 9.
                    pageOffset = (page - 1) * pageSize + shift;
                } else {
                    pageOffset = (page - 1) * pageSize;
                }
                
                int skipped = shift;
                if (!isForward) {
                    skipped = 0;
                }
                int slot = pageOffset - skipped;
                
                // Slots are appended when the block runs past the node's end; slots not of kind 9
                // keep their content.
                for (int i = 0; i < lines.length; i++) {
                    if (slot == book.getTags().size()) {
                        ItemList textList = book.getTags();
                        MenuFactory.getInstance();
                        textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                    }
                    
                    Item item = (Item) book.getTags().get(slot);
                    if (item.type == 9) {
                        ((TextBuffer) item).text = lines[i];
                    }
                    slot++;
                }
                
                if (!isForward) {
                    // Going backward, the anchor is the last slot of the page minus shift.
                    // Example: pageSize 3, page 4, shift 0 gives 9 + 2 = 11.
                    pageOffset += pageSize - shift - 1;
                }
                
                // For a new node or a jump, indices[1] is the slot to show: the row itself on a
                // jump, since it already names a slot, otherwise the row added to the anchor,
                // capped at the last slot.
                if (!isExisting || jumpPending) {
                    int[] indices = new int[3];
                    indices[0] = page;
                    if (jumpPending) {
                        indices[1] = row;
                    } else {
                        indices[1] = pageOffset + row;
                    }
                    indices[2] = offset;
                    
                    if (indices[1] >= book.getTags().size()) {
                        indices[1] = book.getTags().size() - 1;
                    }
                    
                    TextBuffer current = (TextBuffer) book.getTags().get(indices[1]);
                    int blockSize = getBlockSize();
                    
                    // The slot is the block's last and the place is in its last third, so the next
                    // block is loaded behind it unless this is the last block, and the slots
                    // before are emptied. Example with blockSize 1: block 5's slot 4 at offset 700
                    // of 900 characters loads block 6 into slot 5.
                    if (indices[1] == blockSize * indices[0] - 1 
                            && indices[2] >= 2 * current.text.length() / 3 
                            && indices[0] < cache.getCount(bookType) - 1) {
                        
                        for (int i = 0; i < blockSize; i++) {
                            if (indices[1] - i - 1 >= 0) {
                                ((TextBuffer) book.getTags().get(indices[1] - i - 1)).text = null;
                                ((TextBuffer) book.getTags().get(indices[1] - i - 1)).ranges = null;
                            }
                        }
                        
                        seekTo(0, blockSize - 1);
                        String[] nextPage = cache.loadSegments(bookType, indices[0] + 1, true);
                        int nextStart = indices[1] + 1;
                        
                        for (int i = 0; i < nextPage.length; i++) {
                            if (nextStart == book.getTags().size()) {
                                ItemList textList = book.getTags();
                                MenuFactory.getInstance();
                                textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                            }
                            Item item = (Item) book.getTags().get(nextStart);
                            if (item.type == 9) {
                                ((TextBuffer) item).text = nextPage[i];
                            }
                            nextStart++;
                        }
                        
                    } else if ((indices[1] == (blockSize - 1) * indices[0] || (jumpPending && blockSize == 1)) 
                            && indices[2] < current.text.length() / 3 
                            && indices[0] > 1) {
                        
                        // In the block's first third, and past the first block, the block before
                        // is loaded in front and the slots after are emptied; with one-slot blocks
                        // a jump takes this path at any slot.
                        textLayout.resumeFrom(true, indices[1] + 1);
                        
                        for (int i = 0; i < blockSize && indices[1] + i + 1 < book.getTags().size(); i++) {
                            ((TextBuffer) book.getTags().get(indices[1] + i + 1)).text = null;
                            ((TextBuffer) book.getTags().get(indices[1] + i + 1)).ranges = null;
                        }
                        
                        seekTo(1, blockSize);
                        String[] prevPage = cache.loadSegments(bookType, indices[0] - 1, true);
                        int prevStart = indices[1] - blockSize;
                        
                        for (int i = 0; i < prevPage.length; i++) {
                            if (prevStart == book.getTags().size()) {
                                ItemList textList = book.getTags();
                                MenuFactory.getInstance();
                                textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                            }
                            Item item = (Item) book.getTags().get(prevStart);
                            if (item.type == 9) {
                                ((TextBuffer) item).text = prevPage[i];
                            }
                            prevStart++;
                        }
                    }
                }
                
                if (jumpPending) {
                    jumpPending = false;
                    int blockSize = getBlockSize();
                    TextBuffer item = (TextBuffer) book.getTags().get(chapterPos[1]);
                    
                    // An offset past the slot's text is pulled back by one line, or to the last
                    // character of a short slot: 500 characters with 20 per line turn offset 600
                    // into 479.
                    if (chapterPos[2] >= item.text.length()) {
                        if (item.text.length() > AppConfig.charsPerLine) {
                            chapterPos[2] = item.text.length() - 1 - AppConfig.charsPerLine;
                        } else {
                            chapterPos[2] = item.text.length() - 1;
                        }
                    }
                    
                    // An existing node repeats the edge loading for the jump's place and asks the
                    // controller to render its slot.
                    if (isExisting) {
                        if (chapterPos[1] == blockSize * chapterPos[0] - 1 
                                && chapterPos[2] >= 2 * item.text.length() / 3 
                                && chapterPos[0] < cache.getCount(bookType) - 1) {
                            
                            textLayout.resumeFrom(false, chapterPos[1]);
                            for (int i = 0; i < blockSize; i++) {
                                if (chapterPos[1] - i - 1 >= 0) {
                                    ((TextBuffer) book.getTags().get(chapterPos[1] - i - 1)).text = null;
                                    ((TextBuffer) book.getTags().get(chapterPos[1] - i - 1)).ranges = null;
                                }
                            }
                            
                            seekTo(0, blockSize - 1);
                            String[] nextPage = cache.loadSegments(bookType, chapterPos[0] + 1, true);
                            int nextStart = chapterPos[1] + 1;
                            
                            for (int i = 0; i < nextPage.length; i++) {
                                if (nextStart == book.getTags().size()) {
                                    ItemList textList = book.getTags();
                                    MenuFactory.getInstance();
                                    textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                                }
                                Item itemToUpdate = (Item) book.getTags().get(nextStart);
                                if (itemToUpdate.type == 9) {
                                    ((TextBuffer) itemToUpdate).text = nextPage[i];
                                }
                                nextStart++;
                            }
                            
                        } else if (chapterPos[1] == (blockSize - 1) * chapterPos[0] 
                                && chapterPos[2] < item.text.length() / 3 
                                && chapterPos[0] > 1) {
                            
                            textLayout.resumeFrom(true, chapterPos[1] + 1);
                            for (int i = 0; i < blockSize && chapterPos[1] + i + 1 < book.getTags().size(); i++) {
                                ((TextBuffer) book.getTags().get(chapterPos[1] + i + 1)).text = null;
                                ((TextBuffer) book.getTags().get(chapterPos[1] + i + 1)).ranges = null;
                            }
                            
                            seekTo(1, blockSize);
                            String[] prevPage = cache.loadSegments(bookType, chapterPos[0] - 1, true);
                            int prevStart = chapterPos[1] - blockSize;
                            
                            for (int i = 0; i < prevPage.length; i++) {
                                if (prevStart == book.getTags().size()) {
                                    ItemList textList = book.getTags();
                                    MenuFactory.getInstance();
                                    textList.add(MenuFactory.newTextItem("lReader://fRead", null));
                                }
                                Item itemToUpdate = (Item) book.getTags().get(prevStart);
                                if (itemToUpdate.type == 9) {
                                    ((TextBuffer) itemToUpdate).text = prevPage[i];
                                }
                                prevStart++;
                            }
                        }
                        
                        // Set before showPage, so onPageLoaded sees a place this reader worked out
                        // and does not recompute it.
                        pendingPage = chapterPos[1];
                        MkBookApp.controller.showPage(chapterPos[1], chapterPos[2], false, isForward, textLayout);
                        // Existing books return here; only a newly built node goes through
                        // showNode and updateProgressState.
                        return;
                    }
                    
                    showNode(book, true, chapterPos[1], chapterPos[2], true);
                    updateProgressState();
                } else {
                    if (isExisting) {
                        // Existing node: the slot at the anchor plus row is rendered at offset.
                        pendingPage = pageOffset + row;
                        MkBookApp.controller.showPage(pageOffset + row, offset, isExisting, isForward, textLayout);
                        return;
                    }
                    // New node: it is shown with a render request, then the bar is turned on.
                    showNode(book, true, pageOffset + row, offset, true);
                    updateProgressState();
                }
                
            } catch (Exception e) {
            }
        }
    }

   /**
    * 确认移动所选的文件。
    */
   private void confirmMove() {
      // The duplicate count starts at 0 for each move. In select mode a marked category stops the
      // move and clears the marks.
      this.duplicateCount = 0;
      if (this.selectMode) {
         if (this.selectedItems != null) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MenuItem item = (MenuItem)this.selectedItems.get(i);
               if (item.align == 4) {
                  MkBookApp.controller.showDialog("你的标记中含有分类,请去掉分类后再移动文件！", "", "返回", (byte)9, (byte)10, null);
                  this.resetSelection();
                  return;
               }
            }

            this.confirmMoveToDir();
         } else {
            MkBookApp.controller.showDialog("你还没有选中要移动的文件！", "", "返回", (byte)9, (byte)10, null);
            this.resetSelection();
         }
      } else {
         this.confirmMoveToDir();
      }

   }

   /**
    * 确认移动到目录。
    */
   private void confirmMoveToDir() {
      // Only on the shelf: the focused row must be a category, and the question names it. A single
      // book is named without its extension, e.g. story.txt as 《story》.
      switch(PageCache.getInstance().getCurrent().getLevel()) {
      case 6:
         MenuItem target = getCurrentItem();
         if (target != null && target.align == 4) {
            if (this.selectMode) {
               this.showConfirm("您确定要将标记的文件移动到分类" + target.titleText + "中吗？", 117, 10);
            } else {
               int end;
               if ((end = this.selectedItem.titleText.lastIndexOf('.')) == -1) {
                  end = this.selectedItem.titleText.length();
               }

               this.showConfirm("您确定要将书籍《" + this.selectedItem.titleText.substring(0, end) + "》" + "移动到分类" + target.titleText + "中吗？", 117, 10);
            }
         } else {
            MkBookApp.controller.showDialog("你选择的不是分类喔，请选择分类再进行确认操作！", "", "返回", (byte)9, (byte)10, null);
            this.resetSelection();
         }
         break;
      default:
         break;
      }
   }

   /**
    * 移动所选的文件。
    */
   public final void moveSelected() {
      if (this.selectMode) {
         for(int i = 0; i < this.selectedItems.size(); ++i) {
            // moveItem reads selectedItem, so each marked row is put there in turn.
            this.selectedItem = (MenuItem)this.selectedItems.get(i);
            this.moveItem();
         }

         this.resetSelection();
         this.saveShelf();
         this.showBookList(null, true, 1);
         this.clearSelection();
         if (this.duplicateCount != 0) {
            MkBookApp.controller.showDialog("有" + this.duplicateCount + "个重复文件没有执行移动！", "", "返回", (byte)9, (byte)10, null);
         }
      } else {
         this.moveItem();
         this.resetSelection();
         this.showBookList(null, true, 1);
         if (this.duplicateCount != 0) {
            MkBookApp.controller.showDialog("目标文件中已经有与此文件同名的文件了！", "", "返回", (byte)9, (byte)10, null);
         }
      }

   }

   /**
    * 移动Item。
    */
   private void moveItem() {
      // The focused row is the target category. Its id sits after "?Bid=" and before an optional
      // "?pNum", e.g. "?Bid=3?pNum=1" gives 3. A title already in the target counts as a duplicate
      // and nothing moves.
      MenuItem target = getCurrentItem();
      int targetId;
      if (target.extra.indexOf("?pNum") == -1) {
         targetId = Integer.parseInt(target.extra.substring(target.extra.indexOf("?Bid=") + 5));
      } else {
         targetId = Integer.parseInt(target.extra.substring(target.extra.indexOf("?Bid=") + 5, target.extra.indexOf("?pNum")));
      }

      for(int i = 0; i < this.categoryIds.length; ++i) {
         if (targetId == this.categoryIds[i]) {
            for(int j = 0; j < this.categoryLists[i].size(); ++j) {
               if (((MenuItem)this.categoryLists[i].get(j)).titleText.equals(this.selectedItem.titleText)) {
                  ++this.duplicateCount;
                  return;
               }
            }

            // The item is added to the target first. It is then removed from its source: the
            // category at moveSource, or the top-level bookList when that index is -1.
            this.categoryLists[i].add(this.selectedItem);
            // The target row's footer shows the new count, e.g. ( 4 ).
            target.footer = "( " + this.categoryLists[i].size() + " )";
            if (this.moveSource != -1) {
               this.categoryLists[this.moveSource].remove(this.selectedItem);
               this.refreshDirCount(this.moveSource);
            } else {
               this.bookList.remove(this.selectedItem);
            }
         }
      }

   }

   /**
    * Rewrites the footer count of the bookList category row whose Bid equals categoryIds[index]. It
    * stops at the first match and does nothing if there is none.
    */
   private void refreshDirCount(int index) {
      for(int i = 0; i < this.bookList.size(); ++i) {
         MenuItem item;
         String url = (item = (MenuItem)this.bookList.get(i)).extra;
         if (item.align == 4) {
            int id;
            if (url.indexOf("?pNum") == -1) {
               id = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5));
            } else {
               id = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5, url.indexOf("?pNum")));
            }

            if (this.categoryIds[index] == id) {
               item.footer = "( " + this.categoryLists[index].size() + " )";
               return;
            }
         }
      }

   }

   /**
    * 重置选择。
    */
   private void resetSelection() {
      this.moveSource = -1;
      if (this.selectedItem != null) {
         this.selectedItem = null;
      }

      this.moveSource = -1;
      this.moving = false;
      // frameKind -1 removes the frame startMoveMode drew.
      MkBookApp.controller.bookView.page.frameKind = -1;
      if (this.selectMode) {
         this.clearSelection();
      }
      MkBookApp.controller.dirty = true;

   }

   public static MenuItem getCurrentItem() {
      // Returns the focused row of the current page when it is a menu row (kind 10), otherwise
      // null.
      int index = PageCache.getInstance().getCurrent().focusIndex;
      Item entry = (Item)PageCache.getInstance().getCurrent().getTags().get(index);
      MenuItem item = null;
      if (entry != null && entry.type == 10) {
         item = (MenuItem)entry;
      }
      return item;
   }

   /**
    * 确认删除所选项目。
    */
   private void confirmDelete(boolean deleteFiles) {
      // Remembers whether files are also deleted. deleteBooks reads this after the user confirms.
      this.deleteWithFiles = deleteFiles;
      // While moveSource names a category, deleting is refused without a message.
      if (this.moveSource != -1) {
         return;
      }
      if (this.selectMode) {
         if (this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MenuItem item = (MenuItem)this.selectedItems.get(i);
               if (item.align == 4) {
                  MkBookApp.controller.showDialog("你的标记中含有分类,请去掉分类后再删除书籍！", "", "返回", (byte)9, (byte)10, null);
                  return;
               }
            }

            this.showConfirm("确定要删除标识过的书籍吗？", 124, 10);
         } else {
            MkBookApp.controller.showDialog("你还没有选择要删除的文件！", "", "返回", (byte)9, (byte)10, null);
         }
      } else {
         MenuItem item = getCurrentItem();
         if (item != null) {
            int end;
            if ((end = item.titleText.lastIndexOf('.')) == -1) {
               end = item.titleText.length();
            }

            // Only book rows (align 1, 2 or 3) can be deleted this way.
            if (item.align != 3 && item.align != 1 && item.align != 2) {
               MkBookApp.controller.showDialog("你选择的不是书籍喔，请选择书籍再进行删除操作！", "", "返回", (byte)9, (byte)10, null);
            } else {
               this.showConfirm("确定要删除《" + item.titleText.substring(0, end) + "》这本书吗？", 124, 10);
            }
         } else {
            MkBookApp.controller.showDialog("你还没有选择要删除的书籍！", "", "返回", (byte)9, (byte)10, null);
         }
      }
   }

   /**
    * 从当前列表中删除所选书籍，需要时同时删除文件。
    */
   public final void deleteBooks() {
      // Removes the confirmed rows from the current level's list, deletes their files when
      // deleteWithFiles is set, recounts pages, saves the shelf and shows the list again at a page
      // that still exists. On the search page a row leaves both the results and the list it came
      // from.
      switch(PageCache.getInstance().getCurrent().getLevel()) {
      case 6:
         if (this.selectMode) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               this.bookList.remove(this.selectedItems.get(i));
               this.emptyCategory((MenuItem)this.selectedItems.get(i));
               if (this.deleteWithFiles) {
                  deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
               }
            }
         } else {
            MenuItem item = getCurrentItem();
            this.bookList.remove(item);
            this.emptyCategory(item);
            if (this.deleteWithFiles) {
               deleteFile(FileNameUtil.getParam(item.extra, "dir"));
            }
         }

         // updatePageCount pulls pageNumber back if the last page emptied, so the list reopens on
         // a real page.
         this.updatePageCount(this.bookList);
         this.saveShelf();
         this.showBookList(null, true, this.pageNumber);
         this.clearSelection();
         return;
      case 13:
         if (this.selectMode) {
            if (this.categoryIndex == -1) {
               for(int i = 0; i < this.selectedItems.size(); ++i) {
                  this.bookList.remove(this.selectedItems.get(i));
                  this.searchResultList.remove(this.selectedItems.get(i));
                  if (this.deleteWithFiles) {
                     deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
                  }
               }

               this.clearSelection();
            } else {
               for(int i = 0; i < this.selectedItems.size(); ++i) {
                  this.categoryLists[this.categoryIndex].remove(this.selectedItems.get(i));
                  this.refreshDirCount(this.categoryIndex);
                  this.searchResultList.remove(this.selectedItems.get(i));
                  if (this.deleteWithFiles) {
                     deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
                  }
               }

               this.clearSelection();
            }
         } else {
            MenuItem item = getCurrentItem();
            if (this.categoryIndex == -1) {
               this.bookList.remove(item);
               this.searchResultList.remove(item);
               if (this.deleteWithFiles) {
                  deleteFile(FileNameUtil.getParam(item.extra, "dir"));
               }
            } else {
               this.categoryLists[this.categoryIndex].remove(item);
               this.refreshDirCount(this.categoryIndex);
               this.searchResultList.remove(item);
               if (this.deleteWithFiles) {
                  deleteFile(FileNameUtil.getParam(item.extra, "dir"));
               }
            }
         }

         this.updatePageCount(this.searchResultList);
         this.saveShelf();
         // Search results are redrawn from the already shrunk searchResultList list.
         this.showSearchResults(null, this.pageNumber);
         break;
      case 16:
         if (this.selectMode) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               this.categoryLists[this.categoryIndex].remove(this.selectedItems.get(i));
               this.refreshDirCount(this.categoryIndex);
               if (this.deleteWithFiles) {
                  deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
               }
            }
         } else {
            MenuItem item = getCurrentItem();
            this.categoryLists[this.categoryIndex].remove(item);
            this.refreshDirCount(this.categoryIndex);
            if (this.deleteWithFiles) {
               deleteFile(FileNameUtil.getParam(item.extra, "dir"));
            }
         }

         this.updatePageCount(this.categoryLists[this.categoryIndex]);
         this.saveShelf();
         this.showCategory(null, this.pageNumber);
         this.clearSelection();
         return;
      default:
         break;
      }
   }

   /** A deleted category's row empties its list too, so a rescan puts its books on the shelf again. */
   private void emptyCategory(MenuItem row) {
      // The match needs "?Bid=<id>?", so id 1 does not match the link "?Bid=12?pNum=1".
      for(int i = 0; row.align == 4 && i < this.categoryIds.length; ++i) {
         if (row.extra.indexOf("?Bid=" + this.categoryIds[i] + "?") != -1) {
            this.categoryLists[i].removeAllElements();
         }
      }
   }

   /**
    * Deletes the file at url if it exists; any failure is ignored and the connection is closed
    * either way.
    */
   private static void deleteFile(String url) {
      FileConnection connection = null;

      try {
         if ((connection = (FileConnection)Connector.open(url, Connector.READ_WRITE)) != null && connection.exists()) {
            connection.delete();
         }
      } catch (Exception e) {
         ;
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (IOException e) {
            ;
         }
      }

   }

   private void updatePageCount(ItemList list) {
      // Page count is the ceiling of size over AppConfig.fenlie, never below 1. With 8 per
      // page: 17 items give 3 pages, 16 give 2, 0 give 1. lineSpacing must be nonzero.
      if (list.size() % AppConfig.fenlie == 0) {
         this.pageCount = list.size() / AppConfig.fenlie;
         if (this.pageCount < 1) {
            this.pageCount = 1;
         }
      } else {
         this.pageCount = list.size() / AppConfig.fenlie + 1;
      }

      // pageNumber is pulled back to the last page, e.g. from 3 to 2 after removals leave two
      // pages.
      if (this.pageNumber > this.pageCount) {
         this.pageNumber = this.pageCount;
      }

   }

   private void startMoveMode(MenuItem current) {
      this.moving = true;
      // frameKind becomes 0 for several marked rows, the book type 1 to 3 of a single marked or
      // focused row, and -1 for anything else.
      byte mode = -1;
      if (this.selectMode) {
         if (this.selectedItems.size() > 1) {
            mode = 0;
         } else if (this.selectedItems.size() == 1) {
            MenuItem item = (MenuItem)this.selectedItems.get(0);
            switch(item.align) {
            case 1:
               mode = 1;
               break;
            case 2:
               mode = 2;
               break;
            case 3:
               mode = 3;
            }
         }
      } else {
         switch(current.align) {
         case 1:
            mode = 1;
            break;
         case 2:
            mode = 2;
            break;
         case 3:
            mode = 3;
         }
      }

      MkBookApp.controller.bookView.page.frameKind = mode;
      MkBookApp.controller.dirty = true;
   }

   /**
    * 显示当前选中的项目的添加时间、文件路径和文件大小。
    */
   private void showProperties() {
      MenuItem item;
      // Shows the focused book's added time (its path field), file path and size; categories
      // (align 4) and align-15 rows get a notice instead.
      if ((item = getCurrentItem()) != null) {
         if (item.align == 4) {
            MkBookApp.controller.showDialog("分类文件没有属性！", "", "返回", (byte)91, (byte)10, null);
         } else if (item.align == 15) {
            MkBookApp.controller.showDialog("请选择要查看分类的书籍！", "", "返回", (byte)91, (byte)10, null);
         } else {
            String[] info = new String[3];
            info[0] = item.path;
            info[1] = FileNameUtil.getParam(item.extra, "dir").substring(FileNameUtil.getParam(item.extra, "dir").indexOf("file:///") + 8);
            TextPainter.getInstance();
            // timestamp × 100 / 1024 is the size in hundredths of a KB, which formatFixedPoint
            // prints with two decimals: 2048 bytes gives 200.
            info[2] = TextPainter.formatFixedPoint((int)item.timestamp * 100 / 1024, 2);
            ReaderCanvas canvas = MkBookApp.controller;
            MenuFactory.getInstance();
            ItemList lines = new ItemList();
            lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            lines.add(MenuFactory.newTextNode("添加时间：", (byte)1));
            lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            if (info[0] != null && !info[0].equals("")) {
               lines.add(MenuFactory.newTextNode(info[0], (byte)1));
            } else {
               lines.add(MenuFactory.newTextNode("无法获取时间！", (byte)1));
            }

            lines.add(MenuFactory.newImageEntry("分隔线", null, "", (byte)1, SkinCache.dividerImage));
            lines.add(MenuFactory.newControlItem((byte)1, (byte)2));
            lines.add(MenuFactory.newTextNode("文件路径：", (byte)1));
            lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            if (info[1] != null) {
               lines.add(MenuFactory.newTextNode(info[1], (byte)1));
            } else {
               lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            }

            lines.add(MenuFactory.newImageEntry("分隔线", null, "", (byte)1, SkinCache.dividerImage));
            lines.add(MenuFactory.newControlItem((byte)1, (byte)2));
            lines.add(MenuFactory.newTextNode("文件大小: ", (byte)1));
            lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            if (info[2] != null) {
               lines.add(MenuFactory.newTextNode(info[2] + "KB", (byte)1));
            } else {
               lines.add(MenuFactory.newControlItem((byte)1, (byte)1));
            }

            lines.add(MenuFactory.newControlItem((byte)1, (byte)2));
            canvas.showDialogList(lines, "", "返回", (byte)9, (byte)10, null, null, false);
         }
      }

   }

   public final void openRecent(String url, int page) {
      // Shows the recent list on level 11, first closing an open book and saving its place unless
      // keepBookOpen is set.
      if (!this.keepBookOpen) {
         if (PageCache.getInstance().getCurrent().getLevel() == 7) {
            this.closeBook(this.bookType, this.bookTitle, this.bookSize, ((TextBuffer)PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().topIndex)).text);
         } else if (PageCache.getInstance().getCurrent().getLevel() == 10) {
            this.closeBook(this.bookType, this.bookTitle, this.bookSize, null);
         }
      }

      if (url == null) {
         url = "lReader://LRead?pNum=" + page;
      }

      // Both calls show the same list; only the empty-list text differs.
      if (MkBookApp.controller.recentList != null && MkBookApp.controller.recentList.size() != 0) {
         this.showList(MkBookApp.controller.recentList, url, "最近阅读", "", (byte)11, true, page);
         return;
      }

      this.showList(MkBookApp.controller.recentList, url, "最近阅读", "最近阅读为空", (byte)11, true, page);
   }

   /**
    * 将所选项目从最近阅读列表中移除。
    */
   public final void removeFromRecent() {
      if (this.selectMode) {
         if (this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MkBookApp.controller.recentList.remove(this.selectedItems.get(i));
               this.updatePageCount(MkBookApp.controller.recentList);
            }
         }

         AppRecordStore.getInstance();
         // The recent list is saved and shown again at pageNumber, which updatePageCount may have
         // pulled back.
         AppRecordStore.saveRecent(MkBookApp.controller.recentList);
         this.openRecent(null, this.pageNumber);
         this.clearSelection();
      } else {
         MenuItem item = getCurrentItem();
         MkBookApp.controller.recentList.remove(item);
         this.updatePageCount(MkBookApp.controller.recentList);
         AppRecordStore.getInstance();
         AppRecordStore.saveRecent(MkBookApp.controller.recentList);
         this.openRecent(null, this.pageNumber);
      }

   }

   public final void openBookmark() {
      // Opens the focused bookmark by sending FIRE to the page view, or shows a notice when the
      // list is empty.
      if (this.selectMode) {
         this.clearSelection();
      }
      switch(PageCache.getInstance().getCurrent().getLevel()) {
      case 12:
         if (this.bookmarks != null && this.bookmarks.size() != 0) {
            MkBookApp.controller.bookView.page.handleKey(Canvas.FIRE, 8, false);
         } else {
            MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)91, (byte)10, null);
         }
      default:
         break;
      case 18:
         // bookmarkDirIndex must point at a valid entry of bookmarkLists here.
         if (this.bookmarkLists[this.bookmarkDirIndex] != null && this.bookmarkLists[this.bookmarkDirIndex].size() != 0) {
            MkBookApp.controller.bookView.page.handleKey(Canvas.FIRE, 8, false);
         } else {
            MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)91, (byte)10, null);
         }
      }
   }

   public final void openBookmarks(String url, int page) {
      // Shows the bookmark folders on level 12, closing an open book first unless keepBookOpen is
      // set.
      if (!this.keepBookOpen) {
         if (PageCache.getInstance().getCurrent().getLevel() == 7) {
            this.closeBook(this.bookType, this.bookTitle, this.bookSize, ((TextBuffer)PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().topIndex)).text);
         } else if (PageCache.getInstance().getCurrent().getLevel() == 10) {
            this.closeBook(this.bookType, this.bookTitle, this.bookSize, null);
         }
      }

      // An empty list in memory is reloaded from the store, taking only the folder rows.
      if (this.bookmarks == null || this.bookmarks.size() == 0) {
         AppRecordStore.getInstance();
         ItemList stored = AppRecordStore.loadBookmarks();
         if (stored != null && stored.size() != 0) {
            this.bookmarks = (ItemList)stored.get(0);
         }
      }

      if (url == null) {
         url = "lReader://BMark?pNum=" + page;
      }

      this.showList(this.bookmarks, url, "我的书签", "当前书签列表为空！", (byte)12, true, page);
   }

   private void openBookmarkDir(String url, int page) {
      ItemList list = null;
      if (url == null) {
         // Without a url, the id comes from bookmarkIds[bookmarkDirIndex], so bookmarkDirIndex must
         // already be a valid index.
         url = "lReader://bMarkDirList?MId=" + this.bookmarkIds[this.bookmarkDirIndex] + "?pNum=" + page;
      }

      int id;
      // The folder id sits after "?MId=" up to an optional "?pNum": "?MId=3?pNum=2&dir=..." gives
      // 3.
      if (url.indexOf("?pNum") != -1) {
         id = Integer.parseInt(url.substring(url.indexOf("?MId") + 5, url.indexOf("?pNum")));
      } else {
         id = Integer.parseInt(url.substring(url.indexOf("?MId") + 5));
      }

      // The last matching offset wins. With no match, list stays null and bookmarkDirIndex keeps its
      // old value, so the empty message is shown.
      for(int i = 0; i < this.bookmarkIds.length; ++i) {
         if (this.bookmarkIds[i] == id) {
            this.bookmarkDirIndex = i;
            list = this.bookmarkLists[i];
         }
      }

      this.showList(list, url, "我的书签", "您还没有为该书添加过书签！", (byte)18, true, page);
   }

    private void confirmDeleteBookmark() {
        // Asks before deleting bookmarks, with code 119: the marked rows in select mode, otherwise
        // the focused row, which must not have align 15.
        if (selectMode) {
            if (this.selectedItems == null || this.selectedItems.size() == 0) {
                MkBookApp.controller.showDialog("您还没有选择要删除的书签！", "", "返回", (byte) 9, (byte) 10, null);
                return;
            } else {
                showConfirm("确定要删除标记过的书签吗？", 119, 10);
                return;
            }
        }
        MenuItem currentMenuItem = getCurrentItem();
        if (currentMenuItem == null || currentMenuItem.align == 15) {
            MkBookApp.controller.showDialog("你选择的不是书签喔，请选择书签再进行删除操作！", "", "返回", (byte) 9, (byte) 10, null);
        } else {
            showConfirm(new StringBuffer().append("确定要删除《").append(currentMenuItem.titleText).append("》这本书的书签吗？").toString(), 119, 10);
        }
    }

    public final void deleteBookmarks() {
        int dirId;
        // Runs after the confirmation: on the folder list folder rows leave with their ids and
        // lists, inside a folder bookmarks leave that folder's list; both save and show the list
        // again.
        if (!this.selectMode) {
            MenuItem item = getCurrentItem();
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 12:
                    // the bookmark id sits between "?MId=" and an optional "?pNum"
                    if (item.extra.indexOf("?pNum") != -1) {
                        dirId = Integer.parseInt(item.extra.substring(item.extra.indexOf("?MId") + 5, item.extra.indexOf("?pNum")));
                    } else {
                        dirId = Integer.parseInt(item.extra.substring(item.extra.indexOf("?MId") + 5));
                    }
                    // Every bookmarkIds entry equal to the id takes the item out of bookmarks and
                    // recounts that list with updatePageCount. The matching entries of bookmarkIds and
                    // bookmarkLists are passed to removeAt at the same index.
                    for (int i = 0; i < this.bookmarkIds.length; i++) {
                        if (this.bookmarkIds[i] == dirId) {
                            this.bookmarks.remove(item);
                            updatePageCount(this.bookmarks);
                            FileNameUtil.removeAt(this.bookmarkIds, i);
                            FileNameUtil.removeAt(this.bookmarkLists, i);
                        }
                    }
                    saveBookmarks();
                    openBookmarks(null, this.pageNumber);
                    return;
                case 18:
                    // At level 18 the item leaves the open directory's list, and that
                    // directory's count label is refreshed before saving.
                    this.bookmarkLists[this.bookmarkDirIndex].remove(item);
                    refreshBookmarkDirCount();
                    updatePageCount(this.bookmarkLists[this.bookmarkDirIndex]);
                    saveBookmarks();
                    openBookmarkDir(null, this.pageNumber);
                    return;
                default:
                    return;
            }
        }
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 12:
                for (int i = 0; i < this.selectedItems.size(); i++) {
                    this.bookmarks.remove(this.selectedItems.get(i));
                    FileNameUtil.removeAt(this.bookmarkIds, i);
                    FileNameUtil.removeAt(this.bookmarkLists, i);
                    updatePageCount(this.bookmarks);
                }
                saveBookmarks();
                openBookmarks(null, this.pageNumber);
                clearSelection();
                return;
            case 18:
                for (int i = 0; i < this.selectedItems.size(); i++) {
                    this.bookmarkLists[this.bookmarkDirIndex].remove(this.selectedItems.get(i));
                    refreshBookmarkDirCount();
                    updatePageCount(this.bookmarkLists[this.bookmarkDirIndex]);
                }
                saveBookmarks();
                openBookmarkDir(null, this.pageNumber);
                clearSelection();
                return;
            default:
                return;
        }
    }

    private void refreshBookmarkDirCount() {
        for (int i = 0; i < this.bookmarks.size(); i++) {
            MenuItem menuItem = (MenuItem) this.bookmarks.get(i);
            String url = menuItem.extra;
            // Only align-4 entries carry a directory id in extra. The first one matching
            // bookmarkIds[bookmarkDirIndex] gets a footer such as "( 3 )", and the loop stops there.
            if (menuItem.align == 4) {
                int dirId;
                if (url.indexOf("?pNum") != -1) {
                    dirId = Integer.parseInt(url.substring(url.indexOf("?MId") + 5, url.indexOf("?pNum")));
                } else {
                    dirId = Integer.parseInt(url.substring(url.indexOf("?MId") + 5));
                }
                if (this.bookmarkIds[this.bookmarkDirIndex] == dirId) {
                    menuItem.footer = new StringBuffer().append("( ").append(this.bookmarkLists[this.bookmarkDirIndex].size()).append(" )").toString();
                    return;
                }
            }
        }
    }

    public final void clearBookmarks() {
        // Level 12 drops everything, including the id and list arrays, which addBookmark creates
        // again; level 18 empties only the open folder and updates its count.
        switch (PageCache.getInstance().getCurrent().getLevel()) {
            case 12:
                this.bookmarks.clear();
                this.bookmarkIds = null;
                this.bookmarkLists = null;
                saveBookmarks();
                openBookmarks(null, this.pageNumber);
                break;
            case 18:
                this.bookmarkLists[this.bookmarkDirIndex].clear();
                refreshBookmarkDirCount();
                saveBookmarks();
                openBookmarkDir(null, this.pageNumber);
                break;
        }
        if (this.selectMode) {
            clearSelection();
        }
    }

    private void showList(ItemList items, String url, String title, String footer, byte level, boolean keepState, int pageNum) {
        // Shows items as a paged list on level. Pages are counted at AppConfig.fenlie rows, the
        // page is read from the url's pNum, and the page node and paging links are built from the
        // url up to "?pNum", so the url must contain it. An empty list shows footer on one page.
        if (items != null) {
            // AppConfig.fenlie must be nonzero here. With lineSpacing 10, 20 items give 2
            // pages and 25 items give 3. An empty list falls to the else branch and gets 1 page.
            if (items.size() % AppConfig.fenlie == 0 && items.size() != 0) {
                this.pageCount = items.size() / AppConfig.fenlie;
                if (this.pageCount < 1) {
                    this.pageCount = 1;
                }
            } else {
                this.pageCount = (items.size() / AppConfig.fenlie) + 1;
            }
        }
        if (items == null || items.size() == 0) {
            showNode(MenuFactory.getInstance().buildBookPage(items, 1, url.substring(0, url.indexOf("?pNum")), title, footer, level, 1), keepState, 0, 0, false);
            this.pageNumber = 1;
            this.pageCount = 1;
            updatePageLinks(url.substring(0, url.indexOf("?pNum")));
            if (MkBookApp.controller.menuScreen.bottomBar != null) {
                MkBookApp.controller.menuScreen.bottomBar.setVisible(true);
                return;
            }
            return;
        }
        // pNum ends at "&dir=" when a dir follows, as in bookmark folder links.
        if (url.indexOf("pNum=") != -1) {
            String pNum;
            if (url.indexOf("&dir=") != -1) {
                pNum = url.substring(url.indexOf("pNum") + 5, url.indexOf("&dir="));
            } else {
                pNum = url.substring(url.indexOf("pNum") + 5);
            }
            if (pNum != null) {
                pageNum = Integer.parseInt(pNum);
            }
            // An out-of-range page shows a dialog and leaves the current page and pageNumber
            // unchanged. The sub panel and onEnterBook below still run.
            if (pageNum > this.pageCount) {
                MkBookApp.controller.showDialog(new StringBuffer().append("输入页码数大于总页数，请输入小于").append(this.pageCount).append("的页码数！").toString(), "", "返回", (byte) 91, (byte) 10, null);
            } else if (pageNum <= 0) {
                MkBookApp.controller.showDialog("输入页码数小于1，请输入大于1的页码数！", "", "返回", (byte) 91, (byte) 10, null);
            } else {
                showNode(MenuFactory.getInstance().buildBookPage(items, pageNum, url.substring(0, url.indexOf("?pNum")), title, "", level, pageCount), keepState, 0, 0, false);
                this.pageNumber = pageNum;
                updatePageLinks(url.substring(0, url.indexOf("?pNum")));
            }
        }
        if (MkBookApp.controller.menuScreen.bottomBar != null) {
            MkBookApp.controller.menuScreen.bottomBar.setVisible(true);
        }
        MkBookApp.controller.bookView.updateLayout(true);
    }

    private void updatePageLinks(String baseUrl) {
        // On the last page the next link points at the last page itself.
        if (this.pageNumber < this.pageCount) {
            MenuFactory.getInstance();
            this.pageLinks[0] = MenuFactory.newLinkedText("下一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.pageNumber + 1).toString(), (byte) 1);
        } else {
            MenuFactory.getInstance();
            this.pageLinks[0] = MenuFactory.newLinkedText("下一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.pageCount).toString(), (byte) 1);
        }
        // The previous link is only replaced when there is a previous page. handleKeyNavigate also
        // checks pageNumber before following either link.
        if (this.pageNumber > 1) {
            MenuFactory.getInstance();
            this.pageLinks[1] = MenuFactory.newLinkedText("上一页", new StringBuffer().append(baseUrl).append("?pNum=").append(this.pageNumber - 1).toString(), (byte) 1);
        }
    }

    public final void promptPageNumber() {
        // inputMode 5 is set before the form opens. promptSearchKeyword sets 4.
        this.inputMode = 5;
        ScreenSwitcher.show(new InputForm("请输入页码：", "", MkBookApp.controller, null, 3, 10, this, null));
    }

    public final void handleKeyNavigate(int direction) {
        switch (direction) {
            // LEFT follows the previous-page link and RIGHT follows the next-page link.
            case Canvas.LEFT:
                if (this.pageNumber != 1 && this.pageLinks[1] != null) {
                    handleCommand(this.pageLinks[1]);
                    return;
                }
                return;
            case Canvas.RIGHT:
                if (this.pageNumber != this.pageCount && this.pageLinks[0] != null) {
                    handleCommand(this.pageLinks[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void showConfirm(String message, int leftCode, int rightCode) {
        // leftCode is the action of 确定 and rightCode the action of 取消.
        MkBookApp.controller.showDialog(message, "确定", "取消", (byte) leftCode, (byte) rightCode, null);
    }

    private void filterBooks(String keyword) {
        // Empty input is rejected before any search.
        // Its 返回 closes the message (10), as the others' do: 13 would stop a selected download.
        if (keyword == null || keyword.equals("")) {
            MkBookApp.controller.showDialog("输入不能为空！", "", "返回", (byte) 9, (byte) 10, null);
            return;
        }
        new MenuItem();
        if (this.categoryIndex != -1) {
            for (int i = 0; i < this.categoryLists[this.categoryIndex].size(); i++) {
                MenuItem item = (MenuItem) this.categoryLists[this.categoryIndex].get(i);
                if (item.align != 4 && item.titleText.indexOf(keyword) != -1) {
                    // Matches are appended to searchResultList, and this method does not clear it
                    // first.
                    this.searchResultList.append(item);
                }
            }
            showSearchResults(null, 1);
            return;
        }
        for (int i = 0; i < this.bookList.size(); i++) {
            MenuItem item = (MenuItem) this.bookList.get(i);
            if (item.align != 4 && item.titleText.indexOf(keyword) != -1) {
                this.searchResultList.append(item);
            }
        }
        showSearchResults(null, 1);
    }

    private void showSearchResults(String url, int page) {
        if (url == null) {
            url = new StringBuffer().append("local://searchBook?pNum=").append(page).toString();
        }
        showList(this.searchResultList, url, "搜索结果", "搜索结果为空!", (byte) 13, true, page);
    }

    public final void showJumpProgress() {
        String digits;
        // percent is in hundredths: 345 is padded to 0345 and shown as 03.45, 10000 as 100.00. The
        // field is named pro, the parameter handleUrl's percent jump reads.
        int percent = this.progressBar.percent;
        ReaderCanvas readerCanvas = MkBookApp.controller;
        MenuFactory.getInstance();
        // pad to four digits and show the last two as decimals
        int length = (digits = new StringBuffer().append("").append(percent).toString()).length();
        for (int i = 0; i < 4 - length; i++) {
            digits = new StringBuffer().append("0").append(digits).toString();
        }
        String percentText = new StringBuffer().append(digits.substring(0, digits.length() - 2)).append(".").append(digits.substring(digits.length() - 2)).toString();
        ItemList dialogItems = new ItemList();
        dialogItems.append(MenuFactory.newTextNode(" 输入跳转百分比:", (byte) 1));
        dialogItems.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        dialogItems.append(MenuFactory.newLinkItem("pro", percentText, null, (byte) 1, (byte) 1, -1, (byte) 2));
        dialogItems.append(MenuFactory.newControlItem((byte) 2, (byte) 2));
        dialogItems.append(MenuFactory.newControlItem((byte) 3, (byte) 2));
        dialogItems.append(MenuFactory.newTextNode(" 进度条:", (byte) 1));
        CounterItem counter = new CounterItem();
        counter.step = percent;
        counter.current = AppConfig.viewWidth / 2;
        counter.total = AppConfig.currentFontHeight;
        dialogItems.append(counter);
        readerCanvas.showDialogList(dialogItems, "确定", "取消", (byte) 118, (byte) 10, null, null, false);
    }

    public final void promptSearchKeyword() {
        this.inputMode = 4;
        ScreenSwitcher.show(new InputForm("请输入要搜索的关键字！", "", MkBookApp.controller, null, 1, 7, this, null));
    }

    private void openPath(String startPath, byte fileType) {
        if (this.selectMode) {
            clearSelection();
        }
        if (this.results == null) {
            this.results = new ItemList(5, 1);
        }
        this.lastFindMode = fileType;
        if (startPath != null && startPath.equals("file:///")) {
            startPath = null;
        }
        this.pendingItems = new ItemList(5, 1);
        FileLoader.getInstance().load(new LoadRequest(this.lastFindMode, startPath, 0L, this.pendingItems, this));
        MenuFactory.getInstance();
        ItemList files = this.pendingItems;
        MenuNode page = new MenuNode();
        page.setComplete(true);
        page.setLevel((byte) 21);
        page.setTitle("扫描书籍");
        page.setSubtitle("");
        page.setUrl("lReader://selfFind");
        ItemList tags = new ItemList();
        if (startPath == null) {
            tags.append(MenuFactory.newTextNode("我的手机", (byte) 1));
        } else if (!startPath.startsWith("file:///")) {
            tags.append(MenuFactory.newTextNode(startPath, (byte) 1));
        } else {
            tags.append(MenuFactory.newTextNode(startPath.substring(8), (byte) 1));
        }
        tags.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        tags.append(MenuFactory.newImageEntry("分隔线", null, "", (byte) 1, SkinCache.dividerImage));
        tags.append(MenuFactory.newControlItem((byte) 1, (byte) 1));
        tags.append(MenuFactory.newControlItem((byte) 9, (byte) 1));
        if (startPath != null) {
            // step back to the previous '/' to get the parent folder
            int length = startPath.length();
            while (startPath.charAt(length - 2) != '/') {
                length--;
            }
            String parentPath = startPath.substring(0, length - 1);
            tags.append(MenuFactory.newMenuItem((byte) 15, "    返回上一级", null, null, new StringBuffer().append("lReader://sFind?dir=").append(parentPath).toString(), (byte) 1, AppConfig.smallFont, (byte) 0, 0L, null, SkinCache.backLinkImage, 0, true));
        }
        // This lists whatever pendingItems holds when the page is built.
        if (files.size() == 0) {
            tags.append(MenuFactory.newControlItem((byte) 1, (byte) 4));
            tags.append(MenuFactory.newTextNode("文件夹是空的！", (byte) 2));
        } else {
            for (int i = 0; i < files.size(); i++) {
                tags.append((MenuItem) files.get(i));
                tags.append(MenuFactory.newControlItem((byte) 9, (byte) 1));
            }
        }
        tags.append(MenuFactory.newControlItem((byte) 1, (byte) 2));
        page.setTags(tags);
        MkBookApp.controller.getBookReader().busy = true;
        showNode(page, true, 0, 0, false);
        MkBookApp.controller.bookView.setVisible(true);
    }

    public final void startShareMode() {
        shareMode = true;
        shareStartLevel = PageCache.getInstance().getCurrent().getLevel();
        // AppConfig.fenlie is global. At 1000, up to 1000 files fit on one page. This method
        // does not restore it: leaving the list (resumeView, level 22, or its 书目 button) does.
        AppConfig.fenlie = 1000;
        // shareMode must be set before scanFiles so that the scan fills shareItems instead of bookList.
        showShareList(null, 1);
        MkBookApp.controller.menuScreen.setToolbarMode((byte) 1);
        scanFiles((byte) 10, null);
    }

    public final void showShareList(String url, int page) {
        String shareUrl = new StringBuffer().append("lReader://blueToothshar?pNum=").append(1).toString();
        new MenuItem();
        String name = "";
        if (this.shareItems != null && this.shareItems.size() != 0) {
            for (int i = 0; i < this.shareItems.size(); i++) {
                MenuItem item = (MenuItem) this.shareItems.get(i);
                // lower-cased file name without its four-character extension
                for (int j = 0; j < item.titleText.length() - 4; j++) {
                    name = new StringBuffer().append(name).append(Character.toLowerCase(item.titleText.charAt(j))).toString();
                }
                if (name.indexOf("ggbook") == -1) {
                    // i is decremented so the row moving into place i is checked next.
                    this.shareItems.remove(i);
                    i--;
                }
                name = "";
            }
        }
        if (this.shareItems == null || this.shareItems.size() == 0) {
            showList(this.shareItems, shareUrl, "安装文件列表", "当前列表为空！", (byte) 22, true, 1);
        } else {
            showList(this.shareItems, shareUrl, "安装文件列表", "  ", (byte) 22, true, 1);
        }
    }

    private void scanFiles(byte format, String url) {
        // Shows the scanning dialog and queues a scan into the shelf or, in share mode, the share
        // list; deliver's status 5 ends it. isBusy stays set until then, so showNode leaves the
        // dialog open.
        AppConfig.isBusy = true;
        if (this.selectMode) {
            clearSelection();
        }
        MkBookApp.controller.showDialogList(MenuFactory.getInstance().buildScanPage("  正在扫描文件..."), "", "取消", (byte) 9, (byte) 4, null, null, false);
        // shareMode picks the list the scan fills. That same list is added as a child of the current
        // page.
        if (!shareMode) {
            RequestDispatcher.getInstance().enqueue(new LoadRequest(format, null, 0L, this.bookList, this));
            PageCache.getInstance().getCurrent().setTags(this.bookList);
        } else {
            RequestDispatcher.getInstance().enqueue(new LoadRequest(format, null, 0L, this.shareItems, this));
            PageCache.getInstance().getCurrent().setTags(this.shareItems);
        }
    }

    private void showNode(MenuNode menuNode, boolean shouldRender, int pageIndex, int scrollPos, boolean isRefresh) {
        // Makes menuNode the only history entry. With shouldRender the controller renders slot
        // pageIndex at scrollPos and pendingPage waits for onPageLoaded; without it the node only
        // becomes current.
        PageCache.getInstance().getHistory().clear();
        PageCache.getInstance().setEnabled(false);
        PageCache.getInstance().pushHistory(menuNode, true);
        if (shouldRender) {
            // pageIndex is recorded in pendingPage either way. A refresh passes textLayout to
            // renderPage, while a fresh render passes null.
            if (isRefresh) {
                this.pendingPage = pageIndex;
                MkBookApp.controller.showPage(pageIndex, scrollPos, false, true, this.textLayout);
            } else {
                this.pendingPage = pageIndex;
                MkBookApp.controller.showPage(pageIndex, scrollPos, false, true, null);
            }
        } else {
            PageCache.getInstance().setCurrent(menuNode);
            MkBookApp.controller.refreshInfo();
            MkBookApp.controller.updateControlState();
        }
        MkBookApp.controller.menuScreen.setVisible(true);
        if (!AppConfig.isBusy) {
            MkBookApp.controller.closePopupIfOpen();
        }
        // The paging bottom bar stays only on the list levels 6, 9, 11, 12, 13, 16 and 18.
        if (PageCache.getInstance().getCurrent().getLevel() != 6 && PageCache.getInstance().getCurrent().getLevel() != 16 && PageCache.getInstance().getCurrent().getLevel() != 12 && PageCache.getInstance().getCurrent().getLevel() != 18 && PageCache.getInstance().getCurrent().getLevel() != 11 && PageCache.getInstance().getCurrent().getLevel() != 9 && PageCache.getInstance().getCurrent().getLevel() != 13 && MkBookApp.controller.menuScreen.bottomBar != null && MkBookApp.controller.menuScreen.bottomBar.isVisible()) {
            MkBookApp.controller.menuScreen.bottomBar.setVisible(false);
            MkBookApp.controller.menuScreen.setToolbarIndex(1);
        }
        if (PageCache.getInstance().getCurrent().getLevel() != 7 && this.progressBar != null && this.progressBar.enabled) {
            this.progressBar.enabled = false;
        }
    }

    private boolean isNextPageEmpty(int pageNum) {
        TextBuffer buf;
        // True when a slot after pageNum exists and holds no text, meaning its block is not
        // loaded.
        if (pageNum + 1 < this.book.getTags().size() && ((buf = (TextBuffer) this.book.getTags().get(pageNum + 1)).text == null || buf.text.equals(""))) {
            return true;
        }
        return false;
    }

    private boolean isPreviousPageEmpty(int pageNum) {
        TextBuffer buf;
        // True when a slot before pageNum exists and holds no text, meaning its block is not
        // loaded.
        if (pageNum > 0 && ((buf = (TextBuffer) this.book.getTags().get(pageNum - 1)).text == null || buf.text.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * True only when the book type is 2 and cache reports format 2. Both conditions are checked
     * again in several methods below.
     */
    public final boolean isShowingCartoon() {
        if (bookType == 2) {
            if (cache.getFormat() == 2) {
                return true;
            }
        }
        return false;
    }

    private void updateProgressState() {
        // Turns the reading bar on for text books; a comic (type 2, format 2) instead lowers the
        // controller's waiting flag and keeps the bar off.
        progressBar.enabled = true;
        if (bookType == 2) {
            if (cache.getFormat() == 2) {
                MkBookApp.controller.waiting = false;
                progressBar.enabled = false;
            }
        }
        // A text book shows its bar from the start.
        progressBar.setVisible(progressBar.enabled);
        MkBookApp.controller.dirty = true;
    }

    /**
     * The current node's tag at topIndex must be a TextBuffer, otherwise the cast fails.
     */
    public final void closeTextBook() {
        closeBook(bookType, bookTitle, bookSize, ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().topIndex)).text);
    }

    /**
     * Saves where the reader stopped and closes the book. A new recent row with preview, percent
     * and an opFile link to the slot and offset goes to the top, replacing the row of the same
     * type and dir; then the shelf or category row of the book gets the same summary, footer and
     * link and the shelf is saved. Last, the file and cache are released and the book fields
     * reset.
     */
    private void closeBook(byte kind,// 阅读的文章类型
            String title,// 书籍名称
            long fileSize,// 文件大小
            final String text) {// 所处页面文本内容
        pendingPage = -1;
        // The separator is set to '§' on leaving; resumeView sets the book's own again when it
        // returns.
        Paginator.getInstance().setSeparator('\u00a7');
        if (cache.getFormat() == 2) {
            // turnPage ignores keys while waiting is set; it is lowered at the very end, also
            // after an exception.
            MkBookApp.controller.waiting = true;
            cache.resetUmdFailure();
        }
        try {
        // 起始页码和文字
        int row = 0;
        int firstIdx = 0;
        String firstText = " ";
        String posText = "";
        recent: {
        // A comic saves its page, at least 1, and its byte position over the file size in
        // hundredths of a percent: position 5000 of 20000 bytes gives 2500, shown as 25.00%.
        if (kind == 2 && cache.getFormat() == 2) {
            row = cache.getCurrentPage();
            if (row <= 0) {
                row = 1;
            }
            firstText = "看到第" + row + "页";
            try {
                posText = TextPainter.getInstance().formatFixedPoint(
                        (int) (cache.getPosition() * 10000L / bookFile.connection.fileSize()), 2) + "%";
            } catch (Exception ignored) {
            }
        } else {
            row = PageCache.getInstance().getCurrent().topIndex;
            // Caps the row at the last tag, so a topIndex past the end still reads a valid
            // TextBuffer.
            if (row >= PageCache.getInstance().getCurrent().getTags().size()) {
                row = PageCache.getInstance().getCurrent().getTags().size() - 1;
            }
            TextBuffer tb = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(row);
            // A slot without ranges has no place to save, so the recent row is skipped.
            if (tb.ranges == null) {
                break recent;
            }
            firstIdx = tb.ranges[tb.rowCount][0];
            if (text != null) {
                // The preview spans as many small characters as fit in viewWidth - 40, minus one. For
                // example, viewWidth 240 and width 12 gives 200 / 12 - 1 = 15 characters after
                // firstIdx. The result is then clamped into the text.
                int end = firstIdx + (AppConfig.viewWidth - 40) / AppConfig.w_xiao - 1;
                if (end >= text.length()) {
                    end = text.length() - 1;
                }
                if (end < 0) {
                    end = 0;
                }
                firstText = text.substring(firstIdx, end) + "...";
            }
            posText = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
        }

        // 封面样式
        Image cover = null;
        switch (kind) {
            case 1:
                cover = SkinCache.txtImage;
                break;
            case 2:
                cover = SkinCache.umdImage;
                break;
            case 3:
                cover = SkinCache.ggbookImage;
                break;
            case 4:
                cover = SkinCache.dirImage;
                break;
        }

        // Kinds without a cover get no recent row.
        if (cover != null) {
            // Carriage returns become spaces so the preview has no line breaks.
            char[] chars = firstText.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\r') {
                    chars[i] = ' ';
                }
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < chars.length; i++) {
                sb.append(chars[i]);
            }
            firstText = sb.toString();
            MenuItem recentItem = (MenuFactory.getInstance()).newMenuItem(
                    kind,
                    title,
                    firstText,
                    posText,
                    "lReader://opFile?lId=" + row + "&sId=" + firstIdx + "&dir=" + bookDir,
                    (byte) 4,
                    AppConfig.smallFont,
                    (byte) 0,
                    fileSize,
                    FileNameUtil.currentTimeText(),
                    cover,
                    0,
                    true);

            // 移除重复并插入到最近阅读首位
            int existIdx = -1;
            // Rows match on align and dir, so each book appears once in the recent list, newest
            // first.
            for (int i = 0; i < MkBookApp.controller.recentList.size(); ++i) {
                if ((((MenuItem) MkBookApp.controller.recentList.get(i)).align == recentItem.align)
                        && ((FileNameUtil.getParam(((MenuItem) MkBookApp.controller.recentList.get(i)).extra, "dir")
                                .equals(bookDir)))) {
                    existIdx = i;
                    break;
                }
            }
            if (existIdx != -1) {
                MkBookApp.controller.recentList.removeAt(existIdx);
            }
            MkBookApp.controller.recentList.insert(0, recentItem);

            // 保存最近阅读列表
            AppRecordStore.getInstance();
            AppRecordStore.saveRecent(MkBookApp.controller.recentList);
        }
        }

        // 维护书架项的详情（summary + 位置）
        if (bookDir != null) {
            int shelfRow = 0;
            int shelfFirstIdx = 0;
            String shelfText = " ";
            String shelfPosText = "";
            // A comic also realigns the view and zeroes its scroll and focus before its place is
            // read.
            if (kind == 2 && cache.getFormat() == 2) {
                MkBookApp.controller.bookView.page.realign(0, null);
                scrollX = 0;
                scrollY = 0;
                MkBookApp.controller.bookView.page.currentPage.scrollTop = 0;
                MkBookApp.controller.bookView.page.currentPage.focusIndex = 0;
                shelfRow = cache.getCurrentPage();
                if (shelfRow <= 0) {
                    shelfRow = 1;
                }
                shelfText = "看到第" + shelfRow + "页";
                try {
                    shelfPosText = TextPainter.getInstance().formatFixedPoint(
                            (int) (cache.getPosition() * 10000L / bookFile.connection.fileSize()), 2) + "%";
                } catch (Exception ignored) {
                }
            } else {
                shelfRow = PageCache.getInstance().getCurrent().topIndex;
                if (shelfRow >= PageCache.getInstance().getCurrent().getTags().size()) {
                    shelfRow = PageCache.getInstance().getCurrent().getTags().size() - 1;
                }
                TextBuffer shelfBuffer = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(shelfRow);
                if (shelfBuffer.ranges == null) {
                    return;
                }
                shelfFirstIdx = shelfBuffer.ranges[shelfBuffer.rowCount][0];
                if (text != null) {
                    int shelfEnd = shelfFirstIdx + (AppConfig.viewWidth - 40) / AppConfig.w_xiao - 1;
                    if (shelfEnd >= text.length()) {
                        shelfEnd = text.length() - 1;
                    }
                    if (shelfEnd < 0) {
                        shelfEnd = 0;
                    }
                    shelfText = text.substring(shelfFirstIdx, shelfEnd) + "...";
                }
                shelfPosText = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
            }
            boolean matched = false;
            // The shelf comes first; categories are searched only when no shelf row matched, and
            // in each category only the first match is updated.
            if (bookList != null) {
                for (int i = 0; i < bookList.size(); ++i) {
                    if (((MenuItem) bookList.get(i)).align == bookType
                            && ((FileNameUtil.getParam(((MenuItem) bookList.get(i)).extra, "dir").equals(bookDir)))) {
                        MenuItem target = (MenuItem) bookList.get(i);
                        target.summary = shelfText;
                        target.footer = shelfPosText;
                        target.extra = "lReader://opFile?lId=" + shelfRow + "&sId=" + shelfFirstIdx + "&dir=" + bookDir;
                        saveShelf();
                        matched = true;
                        break;
                    }
                }
            }
            if (!matched && categoryLists != null) {
                for (int c = 0; c < categoryLists.length; ++c) {
                    ItemList currentCategory = categoryLists[c];
                    if (currentCategory == null) {
                        continue;
                    }
                    for (int i = 0; i < currentCategory.size(); ++i) {
                        if (((MenuItem) currentCategory.get(i)).align == bookType
                                && ((FileNameUtil.getParam(((MenuItem) currentCategory.get(i)).extra, "dir").equals(bookDir)))) {
                            MenuItem target = (MenuItem) currentCategory.get(i);
                            target.summary = shelfText;
                            target.footer = shelfPosText;
                            target.extra = "lReader://opFile?lId=" + shelfRow + "&sId=" + shelfFirstIdx + "&dir=" + bookDir;
                            saveShelf();
                            break;
                        }
                    }
                }
            }
        }

        // 释放阅读资源
        if (bookFile != null) {
            (FileLoader.getInstance()).release(bookFile);
            cache.close(bookType);
            bookFile = null;
        }
        bookType = -1;
        book = null;
        MkBookApp.controller.bookOpened = false;
        savedRow = 0;
        savedOffset = 0;
        chapterIndex = 0;
        bookDir = null;
        progressBar.enabled = false;
        }
        catch(Exception ex){
        }
        // The comic is closed: the screen is drawn again.
        MkBookApp.controller.waiting = false;
    }

    public final void addBookmark() {
        // Adds a bookmark for the place shown, only on the reading or picture page; a comic passes
        // no text.
        MenuNode currentNode = PageCache.getInstance().getCurrent();
        if (currentNode.getLevel() == 7 || currentNode.getLevel() == 10) {
            if (bookType == 2 && cache.getFormat() == 2) {
                addBookmark(bookType, bookTitle, bookSize, null);
            } else {
                addBookmark(bookType, bookTitle, bookSize, ((TextBuffer) currentNode.getTags().get(currentNode.topIndex)).text);
            }
        }
    }

    /**
     * Builds a bookmark entry and files it under a per-directory folder in bookmarks. A new folder
     * is created when none matches bookDir.
     */
    private void addBookmark(byte kind, String title, long fileSize, String text) {
        // 生成书签显示
        int row = 0;
        int firstIdx = 0;
        String firstText = " ";
        String posText = "";
        // A comic bookmark records the cache's page and byte percent; text bookmarks record the
        // slot, first row offset and preview as closeBook does.
        if (kind == 2 && cache.getFormat() == 2) {
            row = cache.getCurrentPage();
            // Unlike closeBook, this shows getSize() + 1 with no lower clamp.
            firstText = "看到第" + (row + 1) + "页";
            try {
                posText = TextPainter.getInstance().formatFixedPoint(
                        (int) (cache.getPosition() * 10000L / bookFile.connection.fileSize()), 2) + "%";
            } catch (Exception ignored) {
            }
        } else {
            row = PageCache.getInstance().getCurrent().topIndex;
            TextBuffer tb = (TextBuffer) PageCache.getInstance().getCurrent().getTags().get(row);
            firstIdx = tb.ranges[tb.rowCount][0];
            if (text != null) {
                int end = firstIdx + (AppConfig.viewWidth - 40) / AppConfig.w_xiao - 1;
                if (end >= text.length()) {
                    end = text.length() - 1;
                }
                if (end < 0) {
                    end = 0;
                }
                firstText = text.substring(firstIdx, end) + "...";
            }
            posText = TextPainter.getInstance().formatFixedPoint(progressBar.percent, 2) + "%";
        }

        // 封面样式
        Image cover = null;
        switch (kind) {
            case 1:
                cover = SkinCache.txtImage;
                break;
            case 2:
                cover = SkinCache.umdImage;
                break;
            case 3:
                cover = SkinCache.ggbookImage;
                break;
            case 4:
                cover = SkinCache.dirImage;
                break;
        }
        // 去掉换行
        char[] chars = firstText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\r') {
                chars[i] = ' ';
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            sb.append(chars[i]);
        }
        firstText = sb.toString();

        MenuItem bookmarkItem = (MenuFactory.getInstance()).newMenuItem(
                kind,
                title,
                firstText,
                posText,
                "lReader://opFile?lId=" + row + "&sId=" + firstIdx + "&dir=" + bookDir,
                (byte) 4,
                AppConfig.smallFont,
                (byte) 0,
                fileSize,
                FileNameUtil.currentTimeText(),
                cover,
                0,
                true);

        // 保存到 bookmarks
        int maxId = 0;
        int existIdx = -1;
        // A new folder id is one more than the largest one; the folder for this dir is the last
        // row in bookmarks whose dir matches.
        if (bookmarks != null && bookmarkIds != null && bookmarkLists != null) {
            for (int i = 0; i < bookmarkIds.length; ++i) {
                if (maxId <= bookmarkIds[i]) {
                    maxId = bookmarkIds[i];
                }
            }
            maxId++;
            for (int i = 0; i < bookmarks.size(); ++i) {
                if ((FileNameUtil.getParam(((MenuItem) bookmarks.get(i)).extra, "dir")).equals(bookDir)) {
                    existIdx = i;
                }
            }
        } else {
            // First bookmark ever: the three parts are created, with bookmarkIds holding id 0 and
            // bookmarkLists an empty list.
            bookmarks = new ItemList();
            bookmarkIds = new int[1];
            bookmarkIds[0] = 0;
            bookmarkLists = new ItemList[1];
            bookmarkLists[0] = new ItemList();
        }

        // The folder row links bMarkDirList with the new id and the book's dir, so later bookmarks
        // of the same dir find it.
        MenuItem categoryItem = (MenuFactory.getInstance()).newMenuItem(
                (byte) 4,
                title,
                "最新书签：" + FileNameUtil.currentTimeText(),
                "( 1 )",
                "lReader://bMarkDirList?MId=" + maxId + "?pNum=1" + "&dir=" + bookDir,
                (byte) 4,
                AppConfig.smallFont,
                (byte) 0,
                fileSize,
                FileNameUtil.currentTimeText(),
                SkinCache.dirImage,
                0,
                true);

        // A new folder gets its id and list appended and its row put first, and the bookmark goes
        // into that new list.
        if (existIdx == -1) {
            bookmarkIds = FileNameUtil.growIntArray(bookmarkIds, 1);
            bookmarkIds[bookmarkIds.length - 1] = maxId;
            bookmarkLists = FileNameUtil.growListArray(bookmarkLists, 1);
            bookmarkLists[bookmarkLists.length - 1] = new ItemList();
            bookmarks.insert(0, categoryItem);

            bookmarkLists[bookmarkLists.length - 1].append(bookmarkItem);
        } else {
            // An existing folder's id is read back from its link; the bookmark joins the list with
            // that id, and the row gets the new time and count.
            MenuItem category = (MenuItem) bookmarks.get(existIdx);
            int mId = 0;
            if (category.extra.indexOf("?pNum") != -1) {
                mId = Integer.parseInt(category.extra.substring(category.extra.indexOf("?MId") + 5, category.extra.indexOf("?pNum")));
            } else {
                mId = Integer.parseInt(category.extra.substring(category.extra.indexOf("?MId") + 5));
            }
            for (int i = 0; i < bookmarkIds.length; ++i) {
                if (mId == bookmarkIds[i]) {
                    bookmarkLists[i].append(bookmarkItem);
                    category.summary = "最新书签：" + FileNameUtil.currentTimeText();
                    category.footer = "( " + bookmarkLists[i].size() + " )";
                }
            }
        }
        saveBookmarks();
        MkBookApp.controller.showDialog("已经添加书签成功了喔！～按返回继续阅读！", "", "返回", (byte) 9, (byte) 10, null);
    }

    public final void showCartoon(Image image,// 首张图
            String title,
            int pageIndex) {
        try{
        // The first call builds a level-10 page holding one ImageEntry and makes it the book node;
        // later calls swap the picture in that entry.
        if (book == null) {
            // 初始化阅读信息
            byte level = 10;
            String url = "lReader://readCartoon";
            MenuNode page = new MenuNode();
            page.setComplete(true);
            page.setLevel(level);
            page.setTitle(title + "(" + pageIndex + ")");
            page.setSubtitle("");
            page.setUrl(url);
            page.setKind((byte) 100);

            ItemList itemList = new ItemList();
            itemList.append((MenuFactory.getInstance()).newImageEntry(
                    "lReader://fRead?pId=" + (pageIndex + 1),
                    "漫画" + pageIndex,
                    "",
                    (byte) 1,
                    image));
            page.setTags(itemList);

            book = page;
            book.setExtentBottom(image.getHeight());

            // 将书籍显示在屏幕上
            showNode(book, false, 0, 0, false);
            updateProgressState();
        }

        // 更新首项图片
        ImageEntry entry = (ImageEntry) book.getTags().get(0);
        entry.icon = image;
        entry.width = image.getWidth();
        entry.height = image.getHeight();
        // A picture at least as wide as the screen starts at x -8; a narrower one is centred, e.g.
        // view 240 and width 200 give x 20.
        if (entry.width >= ScreenSwitcher.screenWidth) {
            entry.x = -8;
        } else {
            entry.x = (AppConfig.viewWidth - entry.width) / 2;
        }
        // A picture at least as tall as the screen starts at the top; a shorter one is centred in
        // viewHeight - 8, e.g. 300 and 192 give y 50.
        if (entry.height >= ScreenSwitcher.screenHeight) {
            entry.y = 0;
        } else {
            entry.y = (AppConfig.viewHeight - 8 - entry.height) / 2;
        }
        // 更新
        book.setExtentBottom(entry.height);
        MkBookApp.controller.dirty = true;
        MkBookApp.controller.repaint();
        }
        
        catch(Exception ex){
        }
    }

    // 关闭当前阅读并显示书库列表
    public final void showBookList(String url, boolean forceRefresh, int returnPageNumber) {
        // Leaving level 7 or 10 first saves the position through closeBook. Level 10 passes no
        // text.
        if(PageCache.getInstance().getCurrent().getLevel() == 7){
            closeBook(bookType, bookTitle, bookSize, ((TextBuffer) PageCache.getInstance().getCurrent().getTags().get(PageCache.getInstance().getCurrent().topIndex)).text);
        } else if(PageCache.getInstance().getCurrent().getLevel() == 10){
            closeBook(bookType, bookTitle, bookSize,null);
        }
        // Marks stay while a move is under way, so moveSelected still has them; a category page
        // otherwise clears them when leaving.
        if (selectMode && !moving) {
            if (PageCache.getInstance().getCurrent().getLevel() == 16) {
                clearSelection();
            }
        }
        // 重置书籍分类首项索引
        categoryIndex = -1;
        // 释放阅读资源
        if (bookFile != null) {
            (FileLoader.getInstance()).release(bookFile);
            // This covers leaving from other levels, or a closeBook that stopped before
            // releasing.
            cache.close(bookType);
            bookFile = null;
        }
        bookType = -1;

        // 显示列表
        String listUrl = url;
        // Without a url the shelf link is built from returnPageNumber.
        if (url == null) {
            listUrl = "lReader://bList?pNum=" + returnPageNumber;
        }
        showList(bookList, listUrl, "我的书库",
                null, (byte) 6, forceRefresh, returnPageNumber);
        
        if (selectedItem != null || moveSource != -1) {
            deselectAll();
            MkBookApp.controller.closeMenu();
        }
    }

    public final boolean hasSelectedItem() {
        // True while a single book is picked for moving or a category is the move's source.
        if (selectedItem != null || moveSource != -1) {
            return true;
        }
        return false;
    }

    /**
     * The url's Bid picks the category and updates categoryIndex. When no id in categoryIds matches,
     * nothing is shown.
     */
    private void showCategory(String url,int pageNum) {
        // 当前浏览既可能是书库也可能是书籍分类
        {
            // A book picked for moving keeps its move frame while the category opens.
            if (selectedItem != null) {
                startMoveMode(selectedItem);
            }
            MenuItem currentItem = null;
            // Coming from the shelf, the focused category row's title becomes the page title;
            // other levels keep the last one.
            if (PageCache.getInstance().getCurrent().getLevel() == 6) {
                currentItem = getCurrentItem();
                if (currentItem != null) {
                    categoryName = currentItem.titleText;
                }
            }

            // 显示书籍分类列表 / 同时更新当前所在分类
            int categoryId = -1;
            if (url == null) {
                // With no url, categoryIndex must index categoryIds.
                url = "lReader://myBListSort?Bid=" + categoryIds[categoryIndex] + "?pNum=" + pageNum;
            }
            if (url.indexOf("?pNum") == -1) {
                // "?Bid=7" with no pNum gives 7.
                categoryId = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5));

            } else {
                categoryId = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5, url.indexOf("?pNum")));
            }
            
            String title = categoryName;
            for (int i = 0; i < categoryIds.length; ++i) {
                if (categoryId == categoryIds[i]) {
                    categoryIndex = i;
                    showList(categoryLists[i], url, title,
                            "该分类没有任何书籍！", (byte) 16, true,pageNum);
                    return;
                }
            }
        }
    }

    private void moveItems() {
        // Takes books out of the open category back onto the shelf. A book whose title is already
        // on the shelf stays in the category: counted as a duplicate in select mode, refused with
        // a notice for a single row.
        if (selectMode) {
            if (selectedItems == null || selectedItems.size() == 0) {
                MkBookApp.controller.showDialog("您还没有选择要移出的文件！", "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            } else {
                for (int i = 0; i < selectedItems.size(); i++) {
                    MenuItem item = (MenuItem) selectedItems.get(i);
                    boolean unique = true;
                    for (int j = 0; j < bookList.size(); j++) {
                        MenuItem existed = (MenuItem) bookList.get(j);
                        if (item.titleText.equals(existed.titleText)) {
                            unique = false;
                            break;
                        }
                    }
                    if (unique == true) {
                        bookList.append(selectedItems.get(i));
                        categoryLists[categoryIndex].remove(selectedItems.get(i));
                        refreshDirCount(categoryIndex);
                    } else {
                        duplicateCount++;
                    }
                }
                saveShelf();
                showBookList(null, true, 1);
                clearSelection();
                if (duplicateCount != 0) {
                    MkBookApp.controller.showDialog("有" + duplicateCount + "个重复文件没有执行移动！", "", "返回",
                            (byte) 9, (byte) 10, null);
                    duplicateCount = 0;
                }
                return;
            }
        } else {
            MenuItem item = getCurrentItem();
            if (item == null || item.align == 15) {
                MkBookApp.controller.showDialog("你选择的不是书籍喔，请选择书籍后再进行移出操作！！", "", "返回",
                        (byte) 9, (byte) 10, null);
                return;
            } else {
                for (int j = 0; j < bookList.size(); j++) {
                    MenuItem existed = (MenuItem) bookList.get(j);
                    if (item.titleText.equals(existed.titleText)) {
                        MkBookApp.controller.showDialog("目标文件中已经有与此文件同名的文件了！", "", "返回",
                                (byte) 9, (byte) 10, null);
                        return;
                    }
                }
                bookList.append(item);
                categoryLists[categoryIndex].remove(item);
                refreshDirCount(categoryIndex);
                saveShelf();
                showBookList(null, true, 1);
                clearSelection();
                return;
            }
        }
    }

    /**
     * Records where the move started: -1 from level 6, categoryIndex from level 16. Other levels
     * leave moveSource unchanged.
     */
    public final void startMove() {
        if (selectMode) {
            switch (PageCache.getInstance().getCurrent().getLevel()) {
                case 6:
                    moveSource = -1;
                    break;
                case 16:
                    moveSource = categoryIndex;
                    break;
            }
            startMoveMode(null);
        } else {
            // Outside select mode only a book row (align 1, 2 or 3) can be moved; it stays in
            // selectedItem until the move is confirmed or reset.
            selectedItem = getCurrentItem();
            if (selectedItem != null && (selectedItem.align == 3 || selectedItem.align == 1 || selectedItem.align == 2)) {
                switch (PageCache.getInstance().getCurrent().getLevel()) {
                    case 6:
                        moveSource = -1;
                        break;
                    case 16:
                        moveSource = categoryIndex;
                        break;
                }
                startMoveMode(selectedItem);
            } else {
                MkBookApp.controller.showDialog("你选择的不是书籍喔，请选择书籍后再进行移动操作！", "", "返回",
                        (byte) 9, (byte) 10, null);
                resetSelection();
                return;
            }
        }
    }


    /**
     * Runs when a load or scan step finishes. loading is cleared on every path, including a null
     * bookFile and kinds with no case, so the reader is never left marked as parsing.
     */
    @Override
    public final void deliver(BookFile bookFile) {

        if(bookFile == null){
            loading = false;
            return;
        }

        switch(bookFile.status){

            // Status 1: a format-2 file is ready. An empty file is refused; otherwise
            // readUmdHeader runs and the saved place is laid out, text by its block and row,
            // pictures by page number.
            case 1:
                boolean isValid;
                try {
                    isValid = bookFile.connection.fileSize() != 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A size that cannot be read counts as non-empty, so the open goes on.
                    isValid = true;
                }

                if(!isValid){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    bookType = -1;
                    loading = false;
                    return;
                }

                this.bookFile = bookFile;
                cache.readUmdHeader();

                if(cache.getFormat() == 1){
                    int chapter  = cache.nextIndex(bookType, savedRow);
                    // Example with blockSize 8: saved slot 19 is row 3 of its block.
                    int rowInBlock = savedRow % getBlockSize();
                    layoutPage(
                            chapter,
                            -1,
                            rowInBlock,
                            savedOffset,
                            0,
                            true
                    );

                } else if(cache.getFormat() == 2){
                    // An offset of 0 is raised to 1 because format 2 passes this value as the
                    // first and third arguments of layoutPage.
                    if(savedRow == 0){
                        savedRow = 1;
                    }
                    layoutPage(savedRow, -1, savedRow, savedOffset, 0, true);
                }

                loading = false;
                break;

            // Status 2: the text file is ready; its saved slot maps to a block through nextIndex
            // and opens at row 0 with the saved offset.
            case 2:

                try {
                    isValid = bookFile.connection.fileSize() != 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    isValid = true;
                }

                if(!isValid){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    bookType = -1;
                    loading = false;
                    return;
                }

                this.bookFile = bookFile;
                openPage(
                        cache.nextIndex(bookType, savedRow),
                        0,
                        savedOffset,
                        true
                );
                loading = false;
                break;

            // Status 3 only ends loading.
            case 3:
                loading = false;
                break;

            // Status 4 tells that the file could not be read, with a hint to allow access.
            case 4:
                MkBookApp.controller.showDialog(
                        "操作失败！在提示“允许应用程序读取用户数据？”时请选择 “是”！",
                        "",
                        "返回",
                        (byte)9,
                        (byte)10,
                        null
                );
                loading = false;
                break;

            case 5: // Scan complete

                // Scan finished: isBusy is lowered so pages can close the dialog again.
                AppConfig.isBusy = false;

                // After a scan, the shareMode path reloads the current list and then applies the
                // empty-list check. The other path rebuilds the book list and writes bookList,
                // categoryIds and categoryLists through AppRecordStore.
                if(shareMode){

                    showShareList(null, 1);

                    MkBookApp.controller.showDialogList(
                            MenuFactory.getInstance()
                                    .buildScanPage("  扫描完毕！"),
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null,
                            null,
                            false
                    );

                    FileLoader.getInstance();
                    int fileCount =
                            BookScanner.getInstance()
                                    .getFileCount();

                    FileLoader.getInstance();
                    int bookCount =
                            BookScanner.getInstance()
                                    .getBookCount();

                    MkBookApp.controller.showProgress(
                            "  扫描完毕！",
                            fileCount,
                            bookCount,
                            false
                    );

                    // Share mode ends its scan in select mode, ready for marking files.
                    enterSelectMode();

                } else {

                    showBookList(null, true, 1);

                    MkBookApp.controller.showDialogList(
                            MenuFactory.getInstance()
                                    .buildScanPage("  扫描完毕！"),
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null,
                            null,
                            false
                    );

                    FileLoader.getInstance();
                    int fileCount =
                            BookScanner.getInstance()
                                    .getFileCount();

                    FileLoader.getInstance();
                    int bookCount =
                            BookScanner.getInstance()
                                    .getBookCount();

                    MkBookApp.controller.showProgress(
                            "  扫描完毕！",
                            fileCount,
                            bookCount,
                            true
                    );

                    AppRecordStore.getInstance();

                    AppRecordStore.saveLists(
                            bookList,
                            categoryIds,
                            categoryLists
                    );
                }

                MkBookApp.controller.dirty = true;

                loading = false;
                break;

            case 10:

                // Status 10: the section-sign format is ready; its index must load, otherwise the
                // open is given up with bookType -1.
                boolean nonEmpty;

                try {
                    nonEmpty = bookFile.connection.fileSize() != 0;
                } catch (IOException ex) {
                    nonEmpty = true;
                }

                if(!nonEmpty){
                    MkBookApp.controller.showDialog(
                            "该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    bookType = -1;
                    loading = false;
                    return;
                }

                this.bookFile = bookFile;

                if(cache.loadGtxtIndex(false)){
                    // A place past the pages the file holds (a partial copy) opens at its start.
                    if (savedRow >= cache.getCount(bookType)) {
                        savedRow = savedOffset = 0;
                        progressBar.setPercent(0);
                    }
                    openGtxtPage(
                            cache.nextIndex(bookType, savedRow),
                            0,
                            savedOffset,
                            true
                    );
                } else {
                    bookType = -1;
                }

                loading = false;
                break;

            // Status 11: the book's file is gone; the dialog's left code 15 offers removing its
            // link.
            case 11:

                MkBookApp.controller.showDialog(
                        "该书籍源文件已不存在，是否将该书籍的链接删除掉?",
                        "",
                        "返回",
                        (byte)15,
                        (byte)10,
                        null
                );

                loading = false;
                break;

            default:
                break;
        }

        loading = false;
    }

    @Override
    public final void onResult(int id, String text) {

        // inputMode, set by the method that opened the form, decides what the text is.
        switch(inputMode){

            /* ================= CREATE BOOK LIST ================= */

            case 1:

                // The new id is one more than the largest: ids 0 and 3 give 4.
                int newId = 0;

                if(categoryIds != null && categoryLists != null) {

                    for(int i = 0; i < categoryIds.length; ++i) {
                        if(newId <= categoryIds[i]) {
                            newId = categoryIds[i];
                        }
                    }

                    ++newId;

                    // ---- BOOK ID ----
                    categoryIds =
                            FileNameUtil.growIntArray(categoryIds, 1);

                    categoryIds[categoryIds.length - 1] = newId;

                    // ---- CATEGORY LIST ----
                    categoryLists =
                            FileNameUtil.growListArray(categoryLists, 1);

                    categoryLists[categoryLists.length - 1] =
                            new ItemList();

                } else {
                    // With no lists yet, both arrays start fresh. The new int[1] holds 0, which
                    // equals newId, so the first list gets id 0 both in the array and in its URL.
                    categoryIds = new int[1];

                    categoryLists = new ItemList[1];
                    categoryLists[0] = new ItemList();
                }

                // The category row goes first on the shelf with count ( 0 ) and a myBListSort link
                // carrying the id, from which showCategory and moveItem read it back.
                bookList.insert(
                        0,
                        MenuFactory.getInstance().newMenuItem(
                                (byte)4,
                                text,
                                "创建时间：" + FileNameUtil.currentTimeText(),
                                "( " + 0 + " )",
                                "lReader://myBListSort?Bid=" + newId
                                        + "?pNum=1",
                                (byte)4,
                                AppConfig.smallFont,
                                (byte)0,
                                0L,
                                null,
                                SkinCache.dirImage,
                                0,
                                true
                        )
                );

                saveShelf();
                showBookList(null, true, 1);
                return;

            /* ================= RENAME BOOK LIST ================= */

            case 2:

                // A rename edits the item selected on the current page in place. The title change
                // reaches storage only through saveShelf.
                int selectedIndex =
                        PageCache.getInstance().getCurrent().focusIndex;

                MenuItem renameTarget =
                        (MenuItem)PageCache.getInstance()
                                .getCurrent()
                                .getTags()
                                .get(selectedIndex);

                renameTarget.titleText = text;

                saveShelf();
                showBookList(null, true, 1);
                return;

            case 3:
                // The results show unless the name is refused (the refusal's message stays).
                filterBooks(text);
                return;

            case 4:
                search(text);
                return;

            case 5:
                // The page number goes to the bottom bar's page field; empty input changes
                // nothing.
                if(text != null && !text.equals("")) {
                    MkBookApp.controller.menuScreen.bottomBar.pageText = text;
                    return;
                }
                break;

            default:
                break;
        }

    }

    /**
     * For the levels listed, an empty or null list shows a dialog and returns before select mode
     * is turned on. Other levels skip the check. Levels 16 and 18 index categoryLists and
     * bookmarkLists, so categoryIndex and bookmarkDirIndex must name an existing slot there.
     */
    private void enterSelectMode() {
        switch(PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                if(this.bookList == null || this.bookList.size() == 0) {
                    MkBookApp.controller.showDialog("我的书库列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 11:
                if(MkBookApp.controller.recentList == null || MkBookApp.controller.recentList.size() == 0) {
                    MkBookApp.controller.showDialog("当前历史记录为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 12:
                if(this.bookmarks == null || this.bookmarks.size() == 0) {
                    MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 13:
                if(this.searchResultList == null || this.searchResultList.size() == 0) {
                    MkBookApp.controller.showDialog("搜索结果列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 16:
                if(this.categoryLists[this.categoryIndex] == null || this.categoryLists[this.categoryIndex].size() == 0) {
                    MkBookApp.controller.showDialog("该分类列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
                break;
            case 18:
                if(this.bookmarkLists[this.bookmarkDirIndex] == null || this.bookmarkLists[this.bookmarkDirIndex].size() == 0) {
                    MkBookApp.controller.showDialog("当前书签列表为空！", "", "返回", (byte)9, (byte)10, null);
                    return;
                }
        }

        // Starting to mark cancels a pending move.
        if(this.moving) {
            resetSelection();
        }

        this.selectMode = true;
        this.marksShown = true;
    }

    private void toggleSelected() {
        MenuItem menuItem;
        // Flips the focused row's mark and keeps selectedItems in step; rows with align 15 are
        // left as they are.
        if((menuItem = getCurrentItem()) != null && menuItem.align != 15) {
            if(menuItem.selected) {
                menuItem.selected = false;
                this.selectedItems.remove(menuItem);
                return;
            }

            menuItem.selected = true;
            this.selectedItems.add(menuItem);
        }

    }

    private void selectAll() {
        // Adds every row of the current level's list to selectedItems and sets their marks.
        enterSelectMode();
        switch(PageCache.getInstance().getCurrent().getLevel()) {
            case 6:
                for(int i = 0; i < this.bookList.size(); ++i) {
                    this.selectedItems.add(this.bookList.get(i));
                }
                break;
            case 11:
                for(int i = 0; i < MkBookApp.controller.recentList.size(); ++i) {
                    this.selectedItems.add(MkBookApp.controller.recentList.get(i));
                }
                break;
            case 12:
                for(int i = 0; i < this.bookmarks.size(); ++i) {
                    this.selectedItems.add(this.bookmarks.get(i));
                }
                break;
            case 13:
                for(int i = 0; i < this.searchResultList.size(); ++i) {
                    this.selectedItems.add(this.searchResultList.get(i));
                }
                break;
            case 16:
                for(int i = 0; i < this.categoryLists[this.categoryIndex].size(); ++i) {
                    this.selectedItems.add(this.categoryLists[this.categoryIndex].get(i));
                }
                break;
            case 18:
                for(int i = 0; i < this.bookmarkLists[this.bookmarkDirIndex].size(); ++i) {
                    this.selectedItems.add(this.bookmarkLists[this.bookmarkDirIndex].get(i));
                }
        }

        if(this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
                ((MenuItem)this.selectedItems.get(i)).selected = true;
            }
        }

        MkBookApp.controller.dirty = true;
    }

    public final void clearSelection() {
        // Leaves select mode, unmarks and forgets the marked rows, and lets the controller update
        // its controls.
        this.selectMode = false;
        this.deselectAll();
        this.selectedItems.clear();
        MkBookApp.controller.updateControlState();
    }

    private void deselectAll() {
        // The marks are cleared on the rows, but the rows stay in selectedItems.
        this.marksShown = false;

        for(int i = 0; i < this.selectedItems.size(); ++i) {
            ((MenuItem)this.selectedItems.get(i)).selected = false;
        }
    }

    /**
     * Static accessors that let code in this package read these private fields of a reader.
     */
    static ItemList getHitPositions(BookReader bookReader) {
        return bookReader.hitPositions;
    }

    static int getSearchChapter(BookReader bookReader) {
        return bookReader.searchChapter;
    }

    /**
     * Scans chapters from startChapter onward for every keyword in terms. Each hit adds a position
     * to positions and an excerpt to excerpts. searching stays true while the search runs, and the catch
     * still lets the reset at the end happen after an exception.
     */
    static void runSearch(BookReader bookReader, String[] terms, ItemList positions, ItemList excerpts, int startChapter){

        try {

            bookReader.searching = true;
            bookReader.searchChapter = startChapter;
            MenuNode item = new MenuNode();
            item.setComplete(true);
            item.setLevel((byte)8);
            item.setTitle("搜索");
            item.setSubtitle("");
            item.setUrl("lReader://search");
            item.setKind((byte)100);

            ItemList itemList = new ItemList(1);
            itemList.add(MenuFactory.getInstance().newTextNode("", (byte)1));

            int i = startChapter;

            // Block i is read as i + 1, since blocks are numbered from 1.
            while(i < bookReader.cache.getCount(bookReader.bookType)){

                String[] text = bookReader.cache.loadSegments(
                        bookReader.bookType,
                        i + 1,
                        true
                );

                int index = 0;

                for(int lineIndex = 0; lineIndex < text.length; ++lineIndex){

                    for(int keywordIndex = 0; keywordIndex < terms.length; ++keywordIndex){

                        // For each line and term, matching goes on after the previous match, so
                        // overlapping repeats are not counted: "aaa" with the term "aa" gives one
                        // hit.
                        while(index != -1 && index < text[lineIndex].length()){

                            if(bookReader.searchCancelled){
                                // Returning here skips the searching reset at the end.
                                return;
                            }

                            int match = text[lineIndex].indexOf(terms[keywordIndex], index);

                            if(match != -1){

                                ++bookReader.hitCount;

                                int[] hitInfo = new int[5];
                                hitInfo[0] = i * bookReader.getBlockSize() + lineIndex;
                                hitInfo[1] = match;

                                positions.add(hitInfo);

                                // Excerpt centred on the hit, clamped to the line
                                int snippetStart = match - (AppConfig.rowsPerPage * AppConfig.charsPerLine) / 2;

                                if(snippetStart < 0){
                                    snippetStart = 0;
                                }

                                // The excerpt is one screen of characters from half a screen
                                // before the match, cut at the line's last character: with 10 rows
                                // of 12, a match at 100 gives characters 40 to 159.
                                int snippetEnd = snippetStart + AppConfig.rowsPerPage * AppConfig.charsPerLine;

                                if(snippetEnd >= text[lineIndex].length()){
                                    snippetEnd = text[lineIndex].length() - 1;
                                }

                                excerpts.add(text[lineIndex].substring(snippetStart, snippetEnd));

                                // The first hit of a batch is shown at once.
                                if(excerpts.size() == 1){

                                    bookReader.hitIndex = 0;
                                    bookReader.refreshPage();
                                }

                                index = match + terms[keywordIndex].length();

                            } else {
                                index = -1;
                            }
                        }

                        index = 0;
                    }
                }

                // searchChapter moves one chapter at a time, so a later call started from
                // getSearchChapter resumes at the next unscanned chapter.
                ++bookReader.searchChapter;

                // Only after the last chapter is atEnd set and the total hitCount
                // reported.
                if(bookReader.searchChapter >= bookReader.cache.getCount(bookReader.bookType)){

                    bookReader.atEnd = true;

                    MkBookApp.controller.showDialog(
                            "已经搜索完毕了！共发现" + bookReader.hitCount + "结果！",
                            "",
                            "返回",
                            (byte)9,
                            (byte)10,
                            null
                    );

                    MenuNode current = PageCache.getInstance().getCurrent();

                    for(int tagIndex = 0; tagIndex < current.getTags().size(); ++tagIndex){

                        Item tag = (Item)current.getTags().get(tagIndex);

                        if(tag.type == 1){
                            TextNode textNode = (TextNode)tag;

                            if (textNode.text.equals("请稍候，正在搜索...")){

                                textNode.text = "该书籍中没有搜索到该关键字！";
                                // The replacement text is centred. For example, with viewWidth 240
                                // and a text width of 100, the offset is 70.
                                textNode.x =
                                        (AppConfig.viewWidth
                                                - AppConfig.currentFont.stringWidth(
                                                textNode.text
                                        )) / 2;
                            }
                        }
                    }
                }

                // Once 20 or more excerpts are collected, the batch is saved and the loop stops.
                // This check runs after searchChapter has already moved past the current chapter. The
                // book's last batch is saved too, however few its hits, so step reads it back.
                if (excerpts != null && (excerpts.size() >= 20 || bookReader.atEnd && excerpts.size() > 0)){
                    ++bookReader.savedBatches;
                    AppRecordStore.getInstance();
                    AppRecordStore.saveHits(
                            bookReader.batchNumber,
                            positions,
                            excerpts
                    );
                    break;
                }

                ++i;

            }

        } catch (Exception ex) {}

        bookReader.searching = false;
    }


}
