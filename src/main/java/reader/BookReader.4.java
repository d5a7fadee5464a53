package reader;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.reader.ReaderCanvas;
import app.skin.ImageCallback;
import app.skin.SkinCache;
import app.reader.page.TextPainter;
import app.cache.MenuFactory;
import app.cache.PageCache;
import app.model.Item;
import app.model.MenuItem;
import list.ui.model.TextBufferHolder;
import app.reader2.LoadCallback;
import midlet.MkBookApp;
import store.RecordStore2;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class BookReader implements ImageCallback, LoadCallback {
   public ItemList bookList;
   private int[] bookIds;
   private ItemList[] categoryLists;
   private ItemList bookmarks;
   private int[] savedOffsets;
   private ItemList[] bookmarkLists;
   public int listMode;
   private int rowOffset;
   private int rowIndex;
   private int rowCount;
   private boolean layoutChanged;
   private int pageStep = 1;
   public byte bookType = -1;
   private String currentPath = null;
   private long currentOffset = 0L;
   private MenuItem selectedItem = null;
   private int categoryIndex = -1;
   private int lastCategoryIndex = -1;
   private boolean actionPending = false;
   private int duplicateCount = 0;
   private boolean confirmPending = false;
   public boolean isOpen;
   private int bookmarkIndex = -1;
   public int currentPage2 = 1;
   public int totalPages = 1;
   private ItemList searchResults = new ItemList();
   public ItemList visibleItems;
   public boolean listDirty;
   public boolean selectMode = false;
   public boolean editMode = false;
   private ItemList selectedItems = new ItemList();

   /**
    * 确认移动所选的文件。
    */
   private void confirmMove() {
      // The duplicate count starts at zero here. moveItem increments it and moveSelected reports
      // it, so only this move is counted.
      this.duplicateCount = 0;
      if (this.selectMode) {
         if (this.selectedItems != null) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MenuItem item = (MenuItem)this.selectedItems.get(i);
               // Any category in the marked set aborts the whole move.
               if (item.align == 4) {
                  MkBookApp.controller.showAlert("你的标记中含有分类,请去掉分类后再移动文件！", "", "返回", (byte)9, (byte)10, null);
                  this.resetSelection();
                  return;
               }
            }

            this.confirmMoveToDir();
         } else {
            MkBookApp.controller.showAlert("你还没有选中要移动的文件！", "", "返回", (byte)9, (byte)10, null);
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
      // Only page type 6 asks for confirmation. Other types do nothing.
      switch(PageCache.getInstance().getCurrent().getType()) {
      case 6:
         MenuItem target = getCurrentItem();
         // The highlighted row must be a category (align 4) to serve as the target.
         if (target != null && target.align == 4) {
            if (this.selectMode) {
               this.showMessage("您确定要将标记的文件移动到分类" + target.titleText + "中吗？", 117, 10);
            } else {
               int end;
               // The extension is dropped from the title, so "abc.txt" shows as "abc". A title
               // with no dot is used whole.
               if ((end = this.selectedItem.titleText.lastIndexOf('.')) == -1) {
                  end = this.selectedItem.titleText.length();
               }

               this.showMessage("您确定要将书籍《" + this.selectedItem.titleText.substring(0, end) + "》" + "移动到分类" + target.titleText + "中吗？", 117, 10);
            }
         } else {
            MkBookApp.controller.showAlert("你选择的不是分类喔，请选择分类再进行确认操作！", "", "返回", (byte)9, (byte)10, null);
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
            // moveItem reads selectedItem, so it is set to each marked item in turn.
            this.selectedItem = (MenuItem)this.selectedItems.get(i);
            this.moveItem();
         }

         this.resetSelection();
         this.saveBookmarks();
         this.showBookList(null, true, 1);
         this.clearSelection();
         // The duplicate count covers every marked item skipped in this batch.
         if (this.duplicateCount != 0) {
            MkBookApp.controller.showAlert("有" + this.duplicateCount + "个重复文件没有执行移动！", "", "返回", (byte)9, (byte)10, null);
         }
      } else {
         this.moveItem();
         this.resetSelection();
         this.showBookList(null, true, 1);
         if (this.duplicateCount != 0) {
            MkBookApp.controller.showAlert("目标文件中已经有与此文件同名的文件了！", "", "返回", (byte)9, (byte)10, null);
         }
      }

   }

   /**
    * 移动Item。
    */
   private void moveItem() {
      MenuItem target = getCurrentItem();
      int targetId;
      if (target.extra.indexOf("?pNum") == -1) {
         // The id is the text after "?Bid=" (5 characters), up to "?pNum" when that follows. For
         // example, "x?Bid=12?pNum=3" gives 12 and "x?Bid=12" gives 12.
         targetId = Integer.parseInt(target.extra.substring(target.extra.indexOf("?Bid=") + 5));
      } else {
         targetId = Integer.parseInt(target.extra.substring(target.extra.indexOf("?Bid=") + 5, target.extra.indexOf("?pNum")));
      }

      // Finds the category whose id matches the target. A title already present there counts as a
      // duplicate, and the item is left where it is.
      for(int i = 0; i < this.bookIds.length; ++i) {
         if (targetId == this.bookIds[i]) {
            for(int j = 0; j < this.categoryLists[i].size(); ++j) {
               if (((MenuItem)this.categoryLists[i].get(j)).titleText.equals(this.selectedItem.titleText)) {
                  ++this.duplicateCount;
                  return;
               }
            }

            // The item is added to the target first. It is then removed from its source: the
            // category at lastCategoryIndex, or the top-level bookList when that index is -1.
            this.categoryLists[i].add(this.selectedItem);
            // The category row's footer shows the new member count, for example "( 5 )".
            target.footer = "( " + this.categoryLists[i].size() + " )";
            if (this.lastCategoryIndex != -1) {
               this.categoryLists[this.lastCategoryIndex].remove(this.selectedItem);
               this.refreshDirCount(this.lastCategoryIndex);
            } else {
               this.bookList.remove(this.selectedItem);
            }
         }
      }

   }

   /**
    * Rewrites the footer count of the bookList category row whose Bid equals bookIds[index]. It
    * stops at the first match and does nothing if there is none.
    */
   private void refreshDirCount(int index) {
      for(int i = 0; i < this.bookList.size(); ++i) {
         MenuItem item;
         String url = (item = (MenuItem)this.bookList.get(i)).extra;
         if (item.align == 4) {
            int id;
            if (url.indexOf("?pNum") == -1) {
               // Same parsing as in moveItem: the digits after "?Bid=", cut at "?pNum" if present.
               id = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5));
            } else {
               id = Integer.parseInt(url.substring(url.indexOf("?Bid=") + 5, url.indexOf("?pNum")));
            }

            if (this.bookIds[index] == id) {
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
      this.lastCategoryIndex = -1;
      if (this.selectedItem != null) {
         this.selectedItem = null;
      }

      this.lastCategoryIndex = -1;
      this.actionPending = false;
      MkBookApp.controller.getBookView().currentPage.mode = -1;
      if (this.selectMode) {
         this.clearSelection();
      }
      MkBookApp.controller.refresh();

   }

   /**
    * Returns null unless the highlighted entry has kind 10.
    */
   public static MenuItem getCurrentItem() {
      int index = PageCache.getInstance().getCurrent().currentPage;
      Item entry = (Item)PageCache.getInstance().getCurrent().getItems().get(index);
      MenuItem item = null;
      if (entry != null && entry.kind == 10) {
         item = (MenuItem)entry;
      }
      return item;
   }

   /**
    * 确认删除所选项目。
    */
   private void confirmDelete(boolean deleteFiles) {
      // Remembers whether files are also deleted. paste reads this after the user confirms.
      this.confirmPending = deleteFiles;
      // Nothing is offered while a category is the move source.
      if (this.lastCategoryIndex != -1) {
         return;
      }
      if (this.selectMode) {
         if (this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MenuItem item = (MenuItem)this.selectedItems.get(i);
               if (item.align == 4) {
                  MkBookApp.controller.showAlert("你的标记中含有分类,请去掉分类后再删除书籍！", "", "返回", (byte)9, (byte)10, null);
                  return;
               }
            }

            this.showMessage("确定要删除标识过的书籍吗？", 124, 10);
         } else {
            MkBookApp.controller.showAlert("你还没有选择要删除的文件！", "", "返回", (byte)9, (byte)10, null);
         }
      } else {
         MenuItem item = getCurrentItem();
         if (item != null) {
            int end;
            if ((end = item.titleText.lastIndexOf('.')) == -1) {
               end = item.titleText.length();
            }

            // Only align 1, 2 and 3 count as books here.
            if (item.align != 3 && item.align != 1 && item.align != 2) {
               MkBookApp.controller.showAlert("你选择的不是书籍喔，请选择书籍再进行删除操作！", "", "返回", (byte)9, (byte)10, null);
            } else {
               this.showMessage("确定要删除《" + item.titleText.substring(0, end) + "》这本书吗？", 124, 10);
            }
         } else {
            MkBookApp.controller.showAlert("你还没有选择要删除的书籍！", "", "返回", (byte)9, (byte)10, null);
         }
      }
   }

   /**
    * 从当前列表中删除所选书籍，需要时同时删除文件。
    */
   public final void paste() {
      // Type 6 edits the top-level bookList, type 16 edits the open category, and type 13 edits
      // search results plus their owning list.
      switch(PageCache.getInstance().getCurrent().getType()) {
      case 6:
         if (this.selectMode) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               this.bookList.remove(this.selectedItems.get(i));
               if (this.confirmPending) {
                  // The file to delete is the "dir" parameter of the item's extra.
                  deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
               }
            }
         } else {
            MenuItem item = getCurrentItem();
            this.bookList.remove(item);
            if (this.confirmPending) {
               deleteFile(FileNameUtil.getParam(item.extra, "dir"));
            }
         }

         // The page count is recomputed before saving and redrawing, so the current page stays in
         // range.
         this.appendNode(this.bookList);
         this.saveBookmarks();
         this.showBookList(null, true, this.currentPage2);
         this.clearSelection();
         return;
      case 13:
         if (this.selectMode) {
            // A categoryIndex of -1 means the items belong to the top-level bookList rather than a
            // category.
            if (this.categoryIndex == -1) {
               for(int i = 0; i < this.selectedItems.size(); ++i) {
                  this.bookList.remove(this.selectedItems.get(i));
                  this.searchResults.remove(this.selectedItems.get(i));
                  if (this.confirmPending) {
                     deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
                  }
               }

               this.clearSelection();
            } else {
               for(int i = 0; i < this.selectedItems.size(); ++i) {
                  this.categoryLists[this.categoryIndex].remove(this.selectedItems.get(i));
                  // Each removal refreshes the category's footer count in bookList.
                  this.refreshDirCount(this.categoryIndex);
                  this.searchResults.remove(this.selectedItems.get(i));
                  if (this.confirmPending) {
                     deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
                  }
               }

               this.clearSelection();
            }
         } else {
            MenuItem item = getCurrentItem();
            if (this.categoryIndex == -1) {
               this.bookList.remove(item);
               this.searchResults.remove(item);
               if (this.confirmPending) {
                  deleteFile(FileNameUtil.getParam(item.extra, "dir"));
               }
            } else {
               this.categoryLists[this.categoryIndex].remove(item);
               this.refreshDirCount(this.categoryIndex);
               this.searchResults.remove(item);
               if (this.confirmPending) {
                  deleteFile(FileNameUtil.getParam(item.extra, "dir"));
               }
            }
         }

         this.appendNode(this.searchResults);
         this.saveBookmarks();
         // Search results are redrawn from the already shrunk searchResults list.
         this.showSearchResults(null, this.currentPage2);
         break;
      case 16:
         if (this.selectMode) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               this.categoryLists[this.categoryIndex].remove(this.selectedItems.get(i));
               this.refreshDirCount(this.categoryIndex);
               if (this.confirmPending) {
                  deleteFile(FileNameUtil.getParam(((MenuItem)this.selectedItems.get(i)).extra, "dir"));
               }
            }
         } else {
            MenuItem item = getCurrentItem();
            this.categoryLists[this.categoryIndex].remove(item);
            this.refreshDirCount(this.categoryIndex);
            if (this.confirmPending) {
               deleteFile(FileNameUtil.getParam(item.extra, "dir"));
            }
         }

         this.appendNode(this.categoryLists[this.categoryIndex]);
         this.saveBookmarks();
         this.showCategory(null, this.currentPage2);
         this.clearSelection();
         return;
      default:
         break;
      }
   }

   /**
    * Mode 3 is Connector.READ_WRITE, which delete needs. Any failure is ignored, and the
    * connection is still closed when it was opened.
    */
   private static void deleteFile(String url) {
      FileConnection connection = null;

      try {
         if ((connection = (FileConnection)Connector.open(url, 3)) != null && connection.exists()) {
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

   private void appendNode(ItemList list) {
      // Page count is the ceiling of size over AppConfig.fenlie, never below 1. With 8 per
      // page: 17 items give 3 pages, 16 give 2, 0 give 1. lineSpacing must be nonzero.
      if (list.size() % AppConfig.fenlie == 0) {
         this.totalPages = list.size() / AppConfig.fenlie;
         if (this.totalPages < 1) {
            this.totalPages = 1;
         }
      } else {
         this.totalPages = list.size() / AppConfig.fenlie + 1;
      }

      // Clamps the current page so a shrinking list never leaves it past the last page.
      if (this.currentPage2 > this.totalPages) {
         this.currentPage2 = this.totalPages;
      }

   }

   /**
    * Marks an action as pending and sets the view mode. Several marked items give 0, a single item
    * or the current row with align 1 to 3 gives that align, and anything else gives -1.
    */
   private void setOperation(MenuItem current) {
      this.actionPending = true;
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

      MkBookApp.controller.getBookView().currentPage.mode = mode;
      MkBookApp.controller.dirty = true;
      MkBookApp.controller.setBookBusy(true);
   }

   /**
    * 显示当前选中的项目的添加时间、文件路径和文件大小。
    */
   private void showProperties() {
      MenuItem item;
      if ((item = getCurrentItem()) != null) {
         if (item.align == 4) {
            MkBookApp.controller.showAlert("分类文件没有属性！", "", "返回", (byte)91, (byte)10, null);
         } else if (item.align == 15) {
            MkBookApp.controller.showAlert("请选择要查看分类的书籍！", "", "返回", (byte)91, (byte)10, null);
         } else {
            String[] info = new String[3];
            info[0] = item.path;
            info[1] = FileNameUtil.getParam(item.extra, "dir").substring(FileNameUtil.getParam(item.extra, "dir").indexOf("file:///") + 8);
            TextPainter.getInstance();
            // timestamp is turned into hundredths of a kilobyte for two-decimal display. For
            // example, 2048 gives 200.
            info[2] = TextPainter.formatFixedPoint((int)item.timestamp * 100 / 1024, 2);
            ReaderCanvas canvas = MkBookApp.controller;
            MenuFactory.getInstance();
            ItemList lines = new ItemList();
            lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            lines.add(MenuFactory.createText("添加时间：", (byte)1));
            lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            if (info[0] != null && !info[0].equals("")) {
               lines.add(MenuFactory.createText(info[0], (byte)1));
            } else {
               lines.add(MenuFactory.createText("无法获取时间！", (byte)1));
            }

            lines.add(MenuFactory.createImageItem("分隔线", null, "", (byte)1, SkinCache.separator));
            lines.add(MenuFactory.createSpacer((byte)1, (byte)2));
            lines.add(MenuFactory.createText("文件路径：", (byte)1));
            lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            if (info[1] != null) {
               lines.add(MenuFactory.createText(info[1], (byte)1));
            } else {
               lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            }

            lines.add(MenuFactory.createImageItem("分隔线", null, "", (byte)1, SkinCache.separator));
            lines.add(MenuFactory.createSpacer((byte)1, (byte)2));
            lines.add(MenuFactory.createText("文件大小: ", (byte)1));
            lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            if (info[2] != null) {
               lines.add(MenuFactory.createText(info[2] + "KB", (byte)1));
            } else {
               lines.add(MenuFactory.createSpacer((byte)1, (byte)1));
            }

            lines.add(MenuFactory.createSpacer((byte)1, (byte)2));
            canvas.showListDialog(lines, "", "返回", (byte)9, (byte)10, null, null, false);
         }
      }

   }

   public final void openRecent(String url, int page) {
      if (!this.isOpen) {
         // When no book is open, the current page is displayed first. Type 7 passes the selected
         // row's text and type 10 passes null.
         if (PageCache.getInstance().getCurrent().getType() == 7) {
            this.displayPage(this.bookType, this.currentPath, this.currentOffset, ((TextBufferHolder)PageCache.getInstance().getCurrent().getItems().get(PageCache.getInstance().getCurrent().selectedRow)).content);
         } else if (PageCache.getInstance().getCurrent().getType() == 10) {
            this.displayPage(this.bookType, this.currentPath, this.currentOffset, null);
         }
      }

      if (url == null) {
         // Without a url, the list address is built from the requested page.
         url = "lReader://LRead?pNum=" + page;
      }

      // The empty-list message is passed only when homeList is null or empty.
      if (MkBookApp.controller.homeList != null && MkBookApp.controller.homeList.size() != 0) {
         this.showList(MkBookApp.controller.homeList, url, "最近阅读", "", (byte)11, true, page);
         return;
      }

      this.showList(MkBookApp.controller.homeList, url, "最近阅读", "最近阅读为空", (byte)11, true, page);
   }

   /**
    * 将所选项目从最近阅读列表中移除。
    */
   public final void addToRecent() {
      if (this.selectMode) {
         if (this.selectedItems != null && this.selectedItems.size() != 0) {
            for(int i = 0; i < this.selectedItems.size(); ++i) {
               MkBookApp.controller.homeList.remove(this.selectedItems.get(i));
               // Page count is recomputed after each removal; only the final value matters.
               this.appendNode(MkBookApp.controller.homeList);
            }
         }

         RecordStore2.getInstance();
         // The shrunk recent list is saved before it is redrawn.
         RecordStore2.saveRecent(MkBookApp.controller.homeList);
         this.openRecent(null, this.currentPage2);
         this.clearSelection();
      } else {
         MenuItem item = getCurrentItem();
         MkBookApp.controller.homeList.remove(item);
         this.appendNode(MkBookApp.controller.homeList);
         RecordStore2.getInstance();
         RecordStore2.saveRecent(MkBookApp.controller.homeList);
         this.openRecent(null, this.currentPage2);
      }

   }

   public final void openBookmark() {
      if (this.selectMode) {
         // Any marks are cleared before the bookmark list is opened.
         this.clearSelection();
      }
      switch(PageCache.getInstance().getCurrent().getType()) {
      case 12:
         if (this.bookmarks != null && this.bookmarks.size() != 0) {
            MkBookApp.controller.getBookView().currentPage.handleKey(8, 8, false);
         } else {
            MkBookApp.controller.showAlert("当前书签列表为空！", "", "返回", (byte)91, (byte)10, null);
         }
      default:
         break;
      case 18:
         // bookmarkIndex must point at a valid entry of bookmarkLists here.
         if (this.bookmarkLists[this.bookmarkIndex] != null && this.bookmarkLists[this.bookmarkIndex].size() != 0) {
            MkBookApp.controller.getBookView().currentPage.handleKey(8, 8, false);
         } else {
            MkBookApp.controller.showAlert("当前书签列表为空！", "", "返回", (byte)91, (byte)10, null);
         }
      }
   }

   public final void openBookmarks(String url, int page) {
      if (!this.isOpen) {
         if (PageCache.getInstance().getCurrent().getType() == 7) {
            this.displayPage(this.bookType, this.currentPath, this.currentOffset, ((TextBufferHolder)PageCache.getInstance().getCurrent().getItems().get(PageCache.getInstance().getCurrent().selectedRow)).content);
         } else if (PageCache.getInstance().getCurrent().getType() == 10) {
            this.displayPage(this.bookType, this.currentPath, this.currentOffset, null);
         }
      }

      // Bookmarks are loaded from the store only while the in-memory list is null or empty. The
      // first stored element holds the list.
      if (this.bookmarks == null || this.bookmarks.size() == 0) {
         RecordStore2.getInstance();
         ItemList stored = RecordStore2.loadBookmarks();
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
         // Without a url, the id comes from savedOffsets[bookmarkIndex], so bookmarkIndex must
         // already be a valid index.
         url = "lReader://bMarkDirList?MId=" + this.savedOffsets[this.bookmarkIndex] + "?pNum=" + page;
      }

      int id;
      if (url.indexOf("?pNum") != -1) {
         // "?MId" plus the following "=" is 5 characters. For example, "x?MId=7?pNum=2" gives 7.
         id = Integer.parseInt(url.substring(url.indexOf("?MId") + 5, url.indexOf("?pNum")));
      } else {
         id = Integer.parseInt(url.substring(url.indexOf("?MId") + 5));
      }

      // The last matching offset wins. With no match, list stays null and bookmarkIndex keeps its
      // old value, so the empty message is shown.
      for(int i = 0; i < this.savedOffsets.length; ++i) {
         if (this.savedOffsets[i] == id) {
            this.bookmarkIndex = i;
            list = this.bookmarkLists[i];
         }
      }

      this.showList(list, url, "我的书签", "您还没有为该书添加过书签！", (byte)18, true, page);
   }
}
