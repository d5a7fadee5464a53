package reader;

import app.reader2.BookFile;
import app.reader2.LoadCallback;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.launch.TextLayout;
import midlet.MkBookApp;
import app.text.Paginator;
import reader.index.OffsetCodec;
import app.util.ScreenSwitcher;
import skin.buffer.PageShifter;
import app.skin.ImageCallback;
import skin.widget.InputBox;
import app.skin.SkinCache;
import app.ui.timebar.TimeProgressBar;
import store.RecordStore2;
import ui.page.items.ContentItem;
import app.model.Item;
import app.model.MenuItem;
import app.model.TextBuffer;
import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;

public final class BookReader implements ImageCallback, LoadCallback {

	private static BookReader instance;

	private ReaderCache cache;

	private ReaderController controller;

	public MenuNode book;

	public TextLayout bookPageView;

	private int bookIndex;

	private int imageIndex;

	private int chapterIndex;

	public boolean visible;

	public ItemList bookList;
	private int[] bookIds;
	private ItemList[] categoryLists;

	private ItemList bookmarks;
	private int[] bookmarkIds;
	private ItemList[] bookmarkLists;

	public TimeProgressBar progressBar;

	private BookFile bookFile;

	public boolean loading;

	private boolean chapterLoaded;

	private int[] chapterPos;
	private int pendingChapter = -1;

	public int scrollY;

	public int scrollX;

	private boolean isOpen;

	private ItemList currentPage;

	public ItemList foundBooks;

	private int byteCount;
	private int hitIndex;
	private int hitCount;
	private int copyCount;

	private boolean searchStopped;

	private int pageStep = 1;

	private int navDepth;

	private String[] searchTerms;

	public boolean atEnd;

	private boolean dirty;

	private boolean imgsLoaded;

	private int[] scratch = new int[3];

	private int currentItemIndex = -1;

	public int linesPerPage = 5;

	public byte bookType = -1;

	public Image bgImage;

	public String title;

	public int itemCount;

	private String bookDir = null;
	private String bookPath = null;

	private long bookOffset = 0L;

	private String bookChapter = null;

	private MenuItem selectedItem = null;

	private int moveFrom = -1;
	private int moveTo = -1;

	private boolean moving = false;

	private int moveCount = 0;

	private boolean moveDirty = false;

	public boolean editMode;

	private int editIndex = -1;

	public int pageNumber = 1;

	public int pageCount = 1;

	private Item[] pageLinks = new Item[2];

	private ItemList searchResultList = new ItemList();

	public ItemList results;

	private byte lastFindMode;

	private ItemList pendingItems;

	public boolean selectAll;

	private ItemList selectedItems = new ItemList();

	private byte inputMode;

	public boolean selectMode = false;
	public boolean deferredRedraw = false;

	private ItemList removedItems = new ItemList();

	public static BookReader getInstance() {
		if (instance == null) {
			instance = new BookReader();
		}
		return instance;
	}

	public BookReader() {
		try {
			if (SkinCache.linkImage == null) {
				SkinCache.getInstance().loadLinkImages();
			}
			cache = ReaderCache.getInstance(this);
			controller = ReaderController.getInstance();
			RecordStore2.getInstance();
			ItemList list = RecordStore2.loadMain();
			// Stored data is used only when it has all three parts (list, ids, per-category
			// lists). Otherwise the book list starts empty and the bookmarks stay null.
			if (list.size() == 3) {
				bookList = (ItemList) list.get(0);
				bookIds = (int[]) list.get(1);
				categoryLists = (ItemList[]) list.get(2);
			} else {
				bookList = new ItemList(10, 1);
			}
			RecordStore2.getInstance();
			list = RecordStore2.loadBookmarks();
			if (list.size() == 3) {
				bookmarks = (ItemList) list.get(0);
				bookmarkIds = (int[]) list.get(1);
				bookmarkLists = (ItemList[]) list.get(2);
			}
			bookPageView = new TextLayout(MkBookApp.controller.screen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		bookList = null;
		bookIds = null;
		categoryLists = null;
		pendingChapter = -1;
		bookmarks = null;
		bookmarkIds = null;
		bookmarkLists = null;
		if (cache != null) {
			cache.release();
			cache = null;
		}
		controller = null;
		SkinCache.release();
		MkBookApp.controller.ready = false;
		// Clearing the singleton makes the next getInstance build a new reader and reload the
		// stored lists.
		instance = null;
		MkBookApp.controller.toolBar.stopTimer();
		book = null;
		bookPageView = null;
		bookDir = null;
		bgImage = null;
		title = null;
	}

	public final void openFile(String dirName, String txtName) {
		MenuItem lastOpened = MenuFactory.getInstance().newMenuItem(
				(byte) 3, txtName, "...", "未阅",
				"lReader://opFile?lId=0&sId=0&dir=" + dirName,
				(byte) 4, AppConfig.smallFont, (byte) 0, 0L,
				FileNameUtil.getFileName(), SkinCache.bookIcon, 0, true);
		boolean fileExists = false;
		// An entry with the same type and name is reused, so its saved progress and offset survive
		// reopening.
		for (int i = 0; i < bookList.size(); i++) {
			if (((MenuItem) bookList.get(i)).type == lastOpened.type
					&& ((MenuItem) bookList.get(i)).name.equals(lastOpened.name)) {
				fileExists = true;
				handleCommand((MenuItem) bookList.get(i));
				break;
			}
		}
		if (!fileExists) {
			bookList.add(lastOpened);
			saveBookList();
			handleCommand(lastOpened);
		}
	}

	public final boolean handleKey(int keyCode, int actionType) {
		boolean handled = false;

		// On level 6, FIRE during a move confirms it before any other handling.
		if (PageCache.getInstance().getCurrent().getLevel() == 6
				&& (moving || selectedItem != null)
				&& keyCode == Canvas.FIRE) {
			confirmMove();
			return true;
		}
		MenuItem currentItem;
		// In select mode, FIRE toggles the current item, except items of type 15.
		if (keyCode == Canvas.FIRE && selectMode
				&& (currentItem = getCurrentItem()) != null
				&& currentItem.type != 15) {
			toggleSelected();
			return true;
		}
		if (progressBar != null && progressBar.isEnabled()) {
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
			// Left and right navigate pages only when they do not come from the number keys 2, 4,
			// 6 or 8.
			if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT
					|| actionType == Canvas.KEY_NUM4
					|| actionType == Canvas.KEY_NUM6
					|| actionType == Canvas.KEY_NUM2
					|| actionType == Canvas.KEY_NUM8) {
				break;
			}
			handleKeyNavigate(keyCode);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	public final void goToPage(String pageStr) {
		// An empty page number shows a prompt instead of navigating.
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
			showFileList("lReader://FileList?pNum=" + pageNum);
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

	public final void showSearchInput() {
		if (selectMode) {
			exitSelectMode();
		}
		searchResultList.clear();
		inputMode = 3;
		ScreenSwitcher.show(new InputBox("请输入要搜索的书籍名！", "",
				MkBookApp.controller, null, 1, 9, this, null));
	}

	private void openEntry(MenuItem item, String params, byte bookFormat) {
		// The loading flag keeps a second open from starting while one is in progress.
		if (loading)
			return;
		loading = true;
		try {
			MenuItem c = getCurrentItem();
			int txt = 0;
			if (c != null && c.progress != null) {
				if (c.progress.equals("未阅")) {
					txt = 0;
				} else
					txt = Integer.parseInt(c.progress.substring(0, c.progress.indexOf("."))
						+ c.progress.substring(c.progress.indexOf(".") + 1, c.progress
								.indexOf("%")));
				progressBar.setValue(txt);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String lId = FileNameUtil.getParam(params, "lId");
		String sId = FileNameUtil.getParam(params, "sId");
		bookIndex = Integer.parseInt(lId);
		imageIndex = Integer.parseInt(sId);

		bookDir = FileNameUtil.getParam(params, "dir");
		bookPath = item.name;
		bookOffset = item.offset;
		bookType = bookFormat;
		// The old book is dropped before the new content is cached.
		book = null;
		switch (bookType) {
		case 1:
			cache.cacheText(bookDir, 0L);
			// Plain and chapter texts are split on newlines, and notes are split on '§'.
			Paginator.getInstance().setSeparator('\n');
			break;
		case 2:
			cache.cacheChapterText(bookDir, 0L);
			Paginator.getInstance().setSeparator('\n');
			break;
		case 3:
			cache.cacheNote(bookDir, 0L);
			Paginator.getInstance().setSeparator('\u00a7');
			break;
		default:
			break;
		}
	}

	public final void loadPage(int pageNum) {
		// While a neighbour page is still preloading, no new page is laid out; onPageLoaded clears
		// the flag.
		if (pendingChapter != -1) {
			return;
		}
		switch (bookType) {
		case 1:
			long offset = cache.getOffset(pageNum);
			chapterPos = OffsetCodec.decode(offset);
			break;
		case 2:
			long chapterOffset = cache.getRange(pageNum);
			chapterPos = cache.getChapterRange(chapterOffset);
			break;
		case 3:
			chapterPos = cache.getNoteRange(pageNum);
			break;
		default:
			break;
		}

		if (chapterPos == null) {
			return;
		}
		chapterLoaded = true;
		book.reset();
		book.setBusy(false);
		// Empties every text buffer (kind 9) so that text from the previous position cannot stay
		// visible around the new page.
		for (int i = 0; i < book.getTags().size(); i++) {
			Item tag = null;
			if ((tag = (Item) book.getTags().get(i)).kind == 9
					&& ((TextBuffer) tag).text != null
					&& !((TextBuffer) tag).text.equals("")) {
				((TextBuffer) tag).text = "";
				((TextBuffer) tag).ranges = null;
			}
		}
		// chapterPos holds {page, row, offset, chapter}. A chapter of -1 is shown as the first
		// chapter.
		layoutPage(chapterPos[0], -1, chapterPos[1], chapterPos[2], 0, true);
		chapterIndex = chapterPos[3];
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		// Chapters are shown counted from 1.
		MkBookApp.controller.getInfoBar().setText(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		PageCache.getInstance().getCurrent().setTitle(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		if (progressBar != null) {
			progressBar.setValue(pageNum);
		}
	}

	public final void onPageLoaded(int page) {
		// Clearing this re-enables loadPage, showSearchHit and further preloads in onScroll.
		pendingChapter = -1;
	}

	public final int getPendingChapter() {
		return pendingChapter;
	}

	public final void onScroll(int direction) {
		int blockSize = getBlockSize();
		if (book == null) {
			return;
		}
		int focus = book.focusIndex;
		TextBuffer buffer = (TextBuffer) book.getTags().get(focus);
		int[] offsets = getLineOffsets(focus, chapterIndex, buffer.ranges[buffer.firstRow][0]);
		chapterIndex = offsets[1];
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		progressBar.setValue(cache.getChapterOffset(bookType, offsets[2], focus));
		MkBookApp.controller.getInfoBar().setText(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		PageCache.getInstance().getCurrent().setTitle(
				getBookName() + "(" + (chapterIndex + 1) + ")");
		switch (direction) {
		case 1:
			if (focus <= 0) {
				return;
			}
			// Preload the previous page once the view is in the upper half
			if (pendingChapter == -1
					&& buffer.ranges[buffer.firstRow][0] < buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				boolean needsLoad;
				if (focus - 1 >= 0) {
					TextBuffer previous = (TextBuffer) book.getTags().get(focus - 1);
					int row = 0;
					// Checks the row eleven from the end, or row 0 when the previous page has
					// fewer than eleven rows.
					if (previous.ranges != null && (row = previous.ranges.length - 11) < 0) {
						row = 0;
					}
					// The neighbour needs loading only if it has text and the checked row is an
					// empty range at 0, meaning it has not been laid out yet.
					needsLoad = previous.text != null && !previous.text.equals("")
							&& !(previous.ranges != null
									&& (previous.ranges[row][0] != previous.ranges[row][1]
											|| previous.ranges[row][0] != 0));
				} else {
					needsLoad = false;
				}
				if (needsLoad) {
					pendingChapter = focus - 1;
					MkBookApp.controller.preloadPage(focus - 1, 0, true, false, bookPageView);
				}
			}
			// Shift the cached block window back at a block boundary
			if ((focus + 1) % blockSize == 0 && hasPrevBlock(focus)) {
				// Scrolling back shifts the window only in the first quarter of the text, while
				// scrolling forward waits for the second half. This keeps a small back-and-forth
				// scroll from shifting repeatedly.
				if (buffer.ranges[buffer.firstRow][0] < buffer.ranges[buffer.ranges.length - 1][1] / 4) {
					try {
						PageShifter.shift(true, focus + 1, bookPageView);
						// Buffers that leave the window drop their text, ranges and marks so that
						// stale content cannot be shown or marked after the shift.
						for (int i = 0; i < blockSize && focus + i + 1 < book.getTags().size(); i++) {
							TextBuffer next = (TextBuffer) book.getTags().get(focus + i + 1);
							next.text = null;
							next.ranges = null;
							next.markStart = -1;
							next.markEnd = -1;
						}
						resetBlocks(0, blockSize);
						int[] start = getLineOffsets(focus - blockSize + 1, chapterIndex, 0);
						layoutPage(start[0], -1, 0, start[2], 1, false);
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			}
			if (focus % blockSize == 0 && hasPrevBlock(focus)) {
				try {
					if (buffer.ranges[buffer.firstRow][0] < buffer.ranges[buffer.ranges.length - 1][1] / 4) {
						PageShifter.shift(true, focus + 1, bookPageView);
						for (int i = 0; i < blockSize && focus + i + 1 < book.getTags().size(); i++) {
							TextBuffer next = (TextBuffer) book.getTags().get(focus + i + 1);
							next.text = null;
							next.ranges = null;
							next.markStart = -1;
							next.markEnd = -1;
						}
						resetBlocks(1, blockSize);
						int[] start = getLineOffsets(focus - blockSize, chapterIndex, 0);
						layoutPage(start[0], -1, 0, start[2], 0, false);
					}
					return;
				} catch (Exception e) {
				}
			}
			break;
		case 6:
			if (focus >= book.getTags().size() - 1) {
				return;
			}
			// Preload the next page once the view is in the lower half
			if (pendingChapter == -1
					&& buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				boolean needsLoad;
				if (focus + 1 <= book.getTags().size() - 1) {
					TextBuffer next = (TextBuffer) book.getTags().get(focus + 1);
					if (next.text != null && !next.text.equals("")) {
						// Checks row 10, or the last row when the next page has eleven rows or
						// fewer.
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
					pendingChapter = focus + 1;
					MkBookApp.controller.preloadPage(focus + 1, 0, true, true, bookPageView);
				}
			}
			if (cache.isAtEnd(bookType)) {
				return;
			}
			// Shift the cached block window forward at a block boundary
			if ((focus + 1) % blockSize == 0 && hasNextBlock(focus)) {
				if (buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
					PageShifter.shift(false, focus, bookPageView);
					for (int i = 0; i < blockSize && focus - i - 1 >= 0; i++) {
						TextBuffer previous = (TextBuffer) book.getTags().get(focus - i - 1);
						previous.text = null;
						previous.ranges = null;
						previous.markStart = -1;
						previous.markEnd = -1;
					}
					resetBlocks(0, blockSize - 1);
					int[] start = getLineOffsets(focus + 1, chapterIndex, 0);
					layoutPage(start[0], -1, 0, start[2], 0, true);
					return;
				}
				break;
			}
			if (focus % blockSize == 0 && hasNextBlock(focus)
					&& buffer.ranges[buffer.lastRow][0] > buffer.ranges[buffer.ranges.length - 1][1] / 2) {
				PageShifter.shift(false, focus, bookPageView);
				for (int i = 0; i < blockSize && focus - i - 1 >= 0; i++) {
					TextBuffer previous = (TextBuffer) book.getTags().get(focus - i - 1);
					previous.text = null;
					previous.ranges = null;
					previous.markStart = -1;
					previous.markEnd = -1;
				}
				resetBlocks(0, blockSize - 1);
				int[] start = getLineOffsets(focus, chapterIndex, 0);
				layoutPage(start[0], -1, 0, start[2], 1, true);
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void turnPage(int direction, boolean flag) {
		if (MkBookApp.controller.getBookView().toolBar.autoLoad)
			return;

		int pageDelta = 0;
		int scrollOffset = 0;

		ContentItem child0 = (ContentItem) book.getTags().get(0);
		switch (direction) {
		case 1:
			// Scroll within the current page first; the page changes only when the scroll is at
			// its edge or when flag forces it.
			if (scrollY > 0 && !flag) {
				if (scrollY >= AppConfig.touchX) {
					scrollY -= AppConfig.touchX;
					scrollOffset = -AppConfig.touchX;
				} else {
					scrollOffset = -scrollY;
					scrollY = 0;
				}
			} else
				pageDelta = -1;
			break;
		case 2:
			if (scrollX > 0 && !flag) {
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
		case 5:
			if ((child0.contentWidth > ScreenSwitcher.screenWidth + scrollX)
					&& !flag) {
				if ((child0.contentWidth - ScreenSwitcher.screenWidth - scrollX) >= ScreenSwitcher.screenWidth) {
					scrollX += ScreenSwitcher.screenWidth;
					scrollOffset = ScreenSwitcher.screenWidth;
				} else {
					scrollOffset = child0.contentWidth - ScreenSwitcher.screenWidth
							- scrollX;
					scrollX += (child0.contentWidth - ScreenSwitcher.screenWidth - scrollX);
				}
			} else
				pageDelta = 1;
			break;
		case 6:
			if ((child0.contentHeight > AppConfig.touchX + scrollY)
					&& !flag) {
				// The extra 4 pixels let the last step reach slightly past the end. For example,
				// with contentHeight 500 and pageHeight 200, the steps are 200 and then 104, to
				// scrollY 304. After that, 500 > 504 is false, so the next press turns the page.
				if ((child0.contentHeight - AppConfig.touchX - scrollY + 4) >= AppConfig.touchX) {
					scrollY += AppConfig.touchX;
					scrollOffset = AppConfig.touchX;
				} else {
					scrollOffset = child0.contentHeight - AppConfig.touchX - scrollY + 4;
					scrollY += (child0.contentHeight - AppConfig.touchX - scrollY + 4);
				}
			} else
				pageDelta = 1;
			break;
		default:
			break;
		}
		if (pageDelta != 0) {
			int newPageIndex = cache.getIndices() + pageDelta;
			// Page indices start at 1, so reaching 0 means the reader is before the first page.
			if (newPageIndex <= 0) {
				MkBookApp.controller.showDialog("已经到达第一页了！",
						"", "返回", (byte) 9, (byte) 10, null);
				return;
			}

			PageCache.getInstance().getCurrent().selStart = 0;
			MkBookApp.controller.getBookView().toolBar.homeList = 0;
			MkBookApp.controller.getBookView().toolBar.busy = 0;
			layoutPage(newPageIndex, 0, 0, 0, 0, true);
			MkBookApp.controller.getInfoBar().setText(
					getBookName() + "(" + newPageIndex + ")");

			PageCache.getInstance().getCurrent().setTitle(
					getBookName() + "(" + newPageIndex + ")");
			if (isOpen) {
				scrollX = 0;
				scrollY = 0;
				MkBookApp.controller.getBookView().toolBar
						.realign(direction, child0);
			}
			return;
		}
		MkBookApp.controller.getBookView().toolBar
				.adjustScroll(direction, scrollOffset);
	}

	public final void handleItem(Item item) {
		handleCommand(item);
	}

	private void search(String keyword) {
		ItemList termList = new ItemList(2, 1);
		String rawKeywords = keyword.trim();
		if (rawKeywords.equals("")) {
			MkBookApp.controller.showDialog("输入不能为空！",
					"", "返回", (byte) 9, (byte) 10, null);
			return;
		}
		if (rawKeywords.indexOf(" ") != -1) {
			// Each term is cut at a space, and trim() drops the run of spaces that follows. For
			// example, "a  b c" gives "a", "b", "c".
			while (rawKeywords.indexOf(" ") != -1) {
				String k = rawKeywords.substring(0,
						rawKeywords.indexOf(" "));
				termList.add(k);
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
		dirty = false;
		atEnd = false;
		hitIndex = 0;
		hitCount = 0;
		copyCount = 0;
		ReaderController.getInstance();
		MenuNode searchNode = new MenuNode();
		searchNode.setActive(true);
		searchNode.setId((byte) 17);
		searchNode.setTitle("搜索结果");
		searchNode.setSubtitle("");
		searchNode.setUrl("lReader://searchSuc");
		searchNode.setKind((byte) 100);
		ItemList nodes = new ItemList();
		nodes.add(MenuFactory.getInstance().newControlItem((byte) 1,
				(byte) 3));
		nodes.add(MenuFactory.getInstance().newTextNode("请稍候，正在搜索...",
				(byte) 2));
		searchNode.addChild(nodes);
		MenuNode parent = searchNode;
		if (MkBookApp.controller.bookView != null
				&& MkBookApp.controller.bookView.toolBar != null) {
			MkBookApp.controller.bookView.toolBar.busy = 0;
		}
		openPageNode(parent, true, 0, 0, false);
		// This undoes one step of the navigation depth added by openPageNode, so the search result
		// page does not count as an extra level.
		navDepth--;
		goToPageList(searchTerms);
		MkBookApp.controller.toolBar.toolBar.setVisible(true);
		progressBar.setVisible(false);
	}

	public final void showSearchHit() {
		if (pendingChapter != -1) {
			return;
		}
		// Results are still arriving, so there is nothing to jump to yet.
		if (foundBooks.size() == 0) {
			MkBookApp.controller.showDialog("正在搜索书籍，请稍候跳转！", "",
					"返回", (byte) 9, (byte) 10, null);
			return;
		}
		MkBookApp.controller.getBookView().toolBar.scanTarget = null;
		dirty = true;
		byteCount = 0;
		book.clear();
		book = null;
		int pageOffset = 0;
		pageOffset = ((int[]) currentPage.get(hitIndex))[1];
		// Backs up by half the top margin so the hit does not sit on the top edge; the result is
		// clamped at 0.
		if ((pageOffset -= AppConfig.marginTop * AppConfig.lineHeight / 2) < 0)
			pageOffset = 0;

		// Search hits hold {line index, y offset}. The page is the line's block plus one. For
		// example, with blockSize 5, line 12 is on page 3, at index 2 within the block.
		int pageIndex = ((int[]) currentPage.get(hitIndex))[0]
				/ getBlockSize() + 1;

		// imgsLoaded is true only while this layout runs.
		imgsLoaded = true;

		layoutPage(pageIndex, -1,
				((int[]) currentPage.get(hitIndex))[0] - (pageIndex - 1) * getBlockSize(),
				pageOffset, 0, true);

		imgsLoaded = false;

		RecordStore2.getInstance();
		RecordStore2.deleteRecord("search_Local");

		int focus = book.focusIndex;

		TextBuffer textBuffer = (TextBuffer) book.getTags().get(focus);

		int targetVisibleLines = 0;
		if (textBuffer.ranges != null) {
			targetVisibleLines = textBuffer.ranges[textBuffer.firstRow][0];
		}

		int[] j2 = getLineOffsets(focus, chapterIndex, targetVisibleLines);
		chapterIndex = j2[1];
		if (chapterIndex == -1) {
			chapterIndex = 0;
		}
		progressBar.setValue(cache.getChapterOffset(bookType, j2[2], focus));
		MkBookApp.controller.toolBar.toolBar.setVisible(false);
		progressBar.setVisible(true);
	}

	public final void finishSearch() {
		MkBookApp.controller.getBookView().toolBar.scanTarget = null;
		dirty = true;
		byteCount = 0;
		MkBookApp.controller.setBookBusy(true);

		RecordStore2.getInstance();
		RecordStore2.deleteRecord("search_Local");
		resumeView();
	}
}
