/*
 * Decodes one server response stream into reader state, choosing what to read from the mode and
 * kind given to configure. configure must run before execute, which runs as a background job. Page
 * content is read as type-coded records into the tags of the PageCache loading page. Image data,
 * dialogs, single data commands and server lists are handled by their own branches. Results are
 * passed on through static AppConfig flags, the PageCache loading page and the PageSyncQueue
 * singleton rather than returned.
 */
package app.book.io;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.model.ControlItem;
import app.model.ImageEntry;
import app.model.InfoItem;
import app.model.Item;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;
import app.sync.PageSyncQueue;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.pages.ByteCodec;
import app.core.ItemList;
import store.AppRecordStore;
import app.reader.ReaderCanvas;
import app.skin.SkinCache;
import app.util.ImageUtil;
import worker.BackgroundJob;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

/**
 * Holds the settings for one response between configure and execute. toggle and itemCount are not
 * reset by configure, so they carry over between runs of the same loader.
 */
public final class PageStreamLoader implements BackgroundJob {
   private DataInputStream stream;
   private byte kind;
   private boolean reload;
   private boolean busy;
   private boolean online;
   private ReaderCanvas navigator;
   private String pageUrl;
   private byte mode;
   /**
    * Alternates on each next-chapter link read while isVip is clear: the first such link sets the
    * base URL and the second may queue its anchor.
    */
   private boolean toggle = true;
   /**
    * Counts type 8 records read since construction; only readKeyItem changes it.
    */
   private int itemCount = 0;

   public PageStreamLoader(ReaderCanvas navigator) {
      this.navigator = navigator;
   }

   /**
    * Only stores the arguments; nothing is read from the stream until execute runs.
    */
   public final void configure(DataInputStream stream, byte kind, byte mode, boolean reload, String pageUrl, boolean busy, boolean online) {
      this.stream = stream;
      this.kind = kind;
      this.mode = mode;
      this.reload = reload;
      this.pageUrl = pageUrl;
      this.busy = busy;
      this.online = online;
   }

   public final void execute() {
      // Cleared at the start of each run, so only records read in this run can set it and stop
      // readItems during a reload.
      AppConfig.isVip = false;

      try {
         DataInputStream in = this.stream;
         // the mode tells how the rest of the stream is laid out
         switch(this.mode) {
         case 1:
            // kind 0 carries page records and kind 1 carries image data for the same loading page.
            if (this.kind == 0) {
               // Page 0 is drawn before content arrives only on a first load that is not busy and
               // with no restore pending.
               if (!this.reload && !this.busy && !AppConfig.restorePending && !PageCache.getInstance().getLoadingPage().fetchedAhead) {
                  this.navigator.showPage(0, 0, false, true, null);
               }

               this.loadContent(in);
               return;
            }

            // Images fill entries that loadContent read earlier, then the page is marked complete.
            // A pending lastIndex is queued once and reset to -1, and a pending restore is shown
            // once and cleared.
            if (this.kind == 1) {
               loadImages(in);
               PageCache.getInstance().getLoadingPage().setComplete(true);
               if (AppConfig.lastIndex != -1) {
                  PageSyncQueue.getInstance(MkBookApp.controller).queuePageRequests(AppConfig.lastIndex, PageCache.getInstance().getLoadingPage().getUrl());
                  AppConfig.lastIndex = -1;
               }

               if (AppConfig.restorePending) {
                  MkBookApp.controller.showPage(AppConfig.restoreRow, AppConfig.restoreOffset, false, true, null);
                  AppConfig.restorePending = false;
               }

               System.gc();
               return;
            }
            // Mode 1 with any other kind reaches here and leaves the stream unread.
            break;
         case 2:
            this.showDialog(in);
            return;
         case 3:
            this.readCommand(in);
            return;
         case 4:
            loadMenu(in);
            return;
         default:
            // unknown mode: drain the remaining bytes
            byte next = 0;

            // readByte returns -1 both for a 0xFF data byte and, through the catch, at end of
            // stream or on error, so draining stops at whichever comes first.
            while (next != -1) {
               try {
                  next = in.readByte();
               } catch (Exception e) {
                  next = -1;
               }
            }

            // Any unknown mode marks the app paid and reports failure code 8 for the current
            // request.
            AppConfig.isPaid = true;
            this.navigator.requestFailed(net.rentarex.RequestQueue.current, 8);
            break;
         }
      } catch (Exception e) {
         // Any exception escaping a branch only clears the full-screen flag; the request is not
         // reported as failed.
         AppConfig.isFullScreen = false;
      }
   }

   /**
    * Replaces the loading page's data with freshly read records. The next step is chosen from the
    * page level, whether a type 9 data item was read, and the reload and refresh flags.
    */
   private void loadContent(DataInputStream in) {
      AppConfig.isSearching = false;

      try {
         MenuNode node;
         (node = PageCache.getInstance().getLoadingPage()).setData(null);
         this.readItems(in, false, PageCache.getInstance().getLoadingPage().getTags());
         // During a reload, readItems stops as soon as isVip is set, so the page is left marked as
         // loading instead of being processed.
         if (AppConfig.isVip && this.reload) {
            AppConfig.isVip = false;
            AppConfig.isLoading = true;
            return;
         }

         // Levels 3 and 4 disable the cache and show page 0. Other levels other than 1 just
         // return.
         if (node.getLevel() != 1) {
            if (node.getLevel() == 4 || node.getLevel() == 3) {
               PageCache.getInstance().setEnabled(false);
               this.navigator.showPage(0, 0, false, true, null);
            }

            return;
         }

         // look for a data item (type 9) among the loaded items
         int found;
         // found acts as a flag, 1 as soon as the first type 9 tag is seen and 0 otherwise.
         // Without a data item, the level 1 page needs no queue work.
         if (node != null && node.getTags() != null) {
            found = 0;

            while(true) {
               if (found >= node.getTags().size()) {
                  found = 0;
                  break;
               }

               if (((Item)node.getTags().get(found)).type == 9) {
                  found = 1;
                  break;
               }

               found++;
            }
         } else {
            found = 0;
         }

         if (found == 0) {
            return;
         }

         // On a first load the page number sits between "&p=" and the next "&". For a URL ending
         // "&p=12&s=3" this gives "12&s=3", then "12". A missing or non-numeric value throws, the
         // catch ends the method, and nothing is trimmed.
         if (!this.reload) {
            String page = node.getUrl();
            page = (page = page.substring(page.indexOf("&p=") + 3)).substring(0, page.indexOf("&"));
            int pageNumber = Integer.parseInt(page);
            PageCache.getInstance().trimPages(PageCache.getInstance().getHead(), pageNumber);
            PageSyncQueue.getInstance(this.navigator).setBookId(this.pageUrl);
         }

         // && binds tighter than ||. The page is only marked loading when neither refresh nor
         // reload is set, or when the queue is already loading. Otherwise the refresh flag is
         // cleared and the queue is processed.
         if (!AppConfig.isRefreshing && !this.reload || PageSyncQueue.getInstance(this.navigator).isLoading()) {
            AppConfig.isLoading = true;
            return;
         }

         AppConfig.isRefreshing = false;
         PageSyncQueue.getInstance(this.navigator).processQueue();
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Layout: int count, then per image an int length, a UTF url and the image bytes. Nothing is
    * read unless imageMode is 0, and the first failure drops the remaining images.
    */
   private static void loadImages(DataInputStream in) {
      try {
         // Nothing is read at all when imageMode is not 0, so the image bytes stay in the stream.
         if (in != null && AppConfig.imageMode == 0) {
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
               int length = in.readInt();
               String url = in.readUTF();
               byte[] data = readBytes(in, length);
               Image image = Image.createImage(data, 0, length);
               // Tags are fetched again for each image. Every ImageEntry with an equal url gets
               // the image, and its index is recorded for a later redraw.
               ItemList tags = PageCache.getInstance().getLoadingPage().getTags();

               for(int j = 0; j <= tags.size() - 1; ++j) {
                  ImageEntry entry;
                  if (tags.get(j) instanceof ImageEntry && (entry = (ImageEntry)tags.get(j)).url.equals(url)) {
                     entry.icon = image;
                     entry.height = image.getHeight();
                     entry.width = image.getWidth();
                     // Clearing the url stops a later image with the same url from matching this
                     // entry again.
                     entry.url = "";
                     PageCache.getInstance().getLoadingPage().addDeferredIndex(j);
                  }
               }
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * The first byte selects the message; only 1 is decoded, and any other value reads nothing
    * more.
    */
   private static void loadMenu(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 1:
            byte flag = in.readByte();
            String number = in.readUTF();
            AppConfig.registerUrl = in.readUTF();
            AppConfig.currentBook = in.readUTF();
            // Keeps the text before the first colon, so "abc:def" becomes "abc". Without a colon,
            // substring throws and the catch drops the rest of the message.
            AppConfig.currentBook = AppConfig.currentBook.substring(0, AppConfig.currentBook.indexOf(":"));
            MkBookApp.controller.dirty = true;
            int nameCount = in.readInt();
            // A negative count is rejected before any list is built.
            if (nameCount < 0) {
               throw new IOException();
            }

            Vector nameList = new Vector();
            Vector kindList = new Vector();
            for(int k = 0; k < nameCount; ++k) {
               nameList.addElement(in.readUTF());
               kindList.addElement(new Integer(in.readByte()));
            }

            String[] names = new String[nameList.size()];
            nameList.copyInto(names);
            // Column 0 holds the kind byte. Column 1 is copied from itemBounds for a name found in
            // itemNames, else 5. itemBounds must have a row for every itemNames index.
            int[][] table = new int[names.length][2];

            // Example: names a and b, with itemNames holding only b and its itemBounds row having
            // 7 in column 1, give second column values 5 and 7.
            int i;
            for(i = 0; i < names.length; ++i) {
               table[i][0] = ((Integer)kindList.elementAt(i)).intValue();
            }

            if (AppConfig.itemNames == null) {
               for(i = 0; i < table.length; ++i) {
                  table[i][1] = 5;
               }
            } else {
               for(i = 0; i < names.length; ++i) {
                  boolean matched = false;

                  for(int j = 0; j < AppConfig.itemNames.length; ++j) {
                     if (names[i].equals(AppConfig.itemNames[j])) {
                        table[i][1] = AppConfig.itemBounds[j][1];
                        matched = true;
                        break;
                     }
                  }

                  if (!matched) {
                     table[i][1] = 5;
                  }
               }
            }

            // The server list is stored whatever the flag, before any sign-in or registration is
            // sent.
            MkBookApp.controller.scheduler.setServers(names, table);
            // Only flag 0 stores the number and may submit. A non-empty account takes precedence
            // over pending content, which is sent only when registerDeclined is 0.
            if (flag == 0) {
               AppConfig.loginUrl = number;
               if (!number.equals("")) {
                  if (AppConfig.account != null && !AppConfig.account.equals("")) {
                     AppRecordStore.getInstance().clear();
                     FileNameUtil.submit(AppConfig.account, AppConfig.password);
                     return;
                  }

                  if (AppConfig.registerUrl != null && !AppConfig.registerUrl.equals("") && AppConfig.registerDeclined == 0) {
                     FileNameUtil.submitRegister();
                     return;
                  }

                  return;
               }
            }
         // Case 1 falls through to here when the flag is not 0 or the number is empty.
         default:
            return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Layout: UTF message, type byte, UTF link. The type picks the command codes and labels passed
    * to the navigator. Types outside 1 to 6 keep command 9 on the left and 10 on the right.
    */
   private void showDialog(DataInputStream in) {
      String message = null;

      try {
         message = in.readUTF();
         byte type = in.readByte();
         String link = in.readUTF();
         int leftCommand = 9;
         int rightCommand = 10;
         String leftLabel = "";
         String rightLabel = "返回";
         // Types 1, 4, 5 and 6 set keepAuto. Types 5 and 6 also record this page URL as lastUrl,
         // and type 5 marks the controller busy.
         if (type == 1) {
            leftCommand = 112;
            rightCommand = 111;
            leftLabel = "更新";
            rightLabel = "退出";
            MkBookApp.controller.keepAuto = true;
         } else if (type == 2) {
            // Links to the bag page keep the default labels but use right command 22 instead of
            // 10.
            if (link.indexOf("na=Bag_Page") != -1) {
               leftCommand = 9;
               rightCommand = 22;
               leftLabel = "";
               rightLabel = "返回";
            } else {
               leftCommand = 110;
               rightCommand = 10;
               leftLabel = "确定";
               rightLabel = "返回";
            }
         } else if (type == 3) {
            leftCommand = 113;
            rightCommand = 10;
            leftLabel = "拨打";
            rightLabel = "返回";
         } else if (type == 4) {
            leftCommand = 9;
            rightCommand = 111;
            leftLabel = "";
            rightLabel = "退出";
            MkBookApp.controller.keepAuto = true;
         } else if (type == 5) {
            leftCommand = 9;
            rightCommand = 110;
            leftLabel = "";
            rightLabel = "确定";
            MkBookApp.controller.busy = true;
            MkBookApp.controller.keepAuto = true;
            MkBookApp.controller.lastUrl = this.pageUrl;
         } else if (type == 6) {
            leftCommand = 112;
            rightCommand = 10;
            leftLabel = "更新";
            rightLabel = "取消";
            MkBookApp.controller.keepAuto = true;
            MkBookApp.controller.lastUrl = this.pageUrl;
         }

         // The server's welcome keeps the account of the sign-in it answers.
         if (message.indexOf("登录成功") != -1) {
            MkBookApp.controller.keepSignIn();
         }
         this.navigator.showDialog(message, leftLabel, rightLabel, (byte)leftCommand, (byte)rightCommand, link);
      } catch (Exception e) {
         // If the message was never read, the dialog is shown with a null message. Once the
         // message has been read, a later failure shows a fixed error text instead.
         if (message == null) {
            this.navigator.showDialog(message, "", "返回", (byte)9, (byte)10, null);
            return;
         }

         this.navigator.showDialog("抱歉，网络数据出错！电话投诉：000-00000000", "", "返回", (byte)9, (byte)10, null);
      }
   }

   private void readCommand(DataInputStream in) {
      try {
         // read returns -1 at end of stream, so an empty stream does nothing. Only a 9 is decoded.
         // The buffer readDataItem returns is dropped, and only its queueing and storing take
         // effect.
         if (in.read() == 9) {
            this.readDataItem(in);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Appends one item per record to list and returns the same list, also when a read throws. The
    * records already added stay, so a truncated stream yields a partial page. Unlisted type codes
    * consume no fields, so their next byte is read as a type code.
    */
   public final ItemList readItems(DataInputStream in, boolean flag, ItemList list) {
      try {
         Item item = null;

         // each record starts with a type code; 0 ends the list
         byte type;
         while((!AppConfig.isVip || !this.reload) && in != null && (type = in.readByte()) != 0) {
            switch(type) {
            case 1:
               item = readTextItem(in);
               break;
            case 2:
               item = this.readLinkItem(in);
               break;
            case 3:
               item = readImageItem(in, false);
               break;
            case 4:
               item = readButtonItem(in);
               break;
            case 5:
               item = readListItem(in);
               break;
            case 6:
               item = readChoiceItem(in);
               break;
            case 7:
               item = readDictItem(in);
               break;
            case 8:
               item = this.readKeyItem(in);
               break;
            case 9:
               item = this.readDataItem(in);
               break;
            case 16:
               // Read through, as skip may pass over fewer bytes than asked.
               readBytes(in, in.readInt());
            }

            // Type 16 and unknown codes leave item null. Without the reset at the end of each
            // pass, the previous item would be added again.
            if (item != null) {
               list.add(item);
            }

            item = null;
         }

         return list;
      } catch (Exception e) {
         return list;
      }
   }

   private static TextNode readTextItem(DataInputStream in) {
      TextNode node = new TextNode();

      try {
         node.text = in.readUTF();
         // An empty text is stored as the literal string "null".
         if (node.text.equals("") || node.text == null) {
            node.text = "null";
         }

         node.layout = in.readByte();
      } catch (IOException e) {
      }

      return node;
   }

   private LinkedText readLinkItem(DataInputStream in) {
      LinkedText link = new LinkedText();

      try {
         link.text = in.readUTF();
         if (link.text == null || link.text.equals("")) {
            link.text = "null";
         }

         link.anchor = in.readUTF();
         if (link.anchor == null) {
            link.anchor = "";
         }

         // Next-chapter links are recognised by their text. This runs only while isVip is clear,
         // and the toggle keeps its state across records and runs.
         if (link.text.indexOf("下一章") != -1 && !AppConfig.isVip) {
            if (this.toggle) {
               this.toggle = false;
               PageSyncQueue.getInstance(this.navigator).setBaseUrl(FileNameUtil.getBasePath(link.anchor));
            } else {
               // The second link is queued only when online and not logged out, but the toggle
               // flips back either way.
               if (this.online && !AppConfig.isLoggedOut) {
                  PageSyncQueue.getInstance(this.navigator).queueUrl(link.anchor);
               }

               this.toggle = true;
            }
         }

         link.layout = in.readByte();
      } catch (Exception e) {
      }

      return link;
   }

   private static ImageEntry readImageItem(DataInputStream in, boolean inline) {
      ImageEntry entry = new ImageEntry();

      try {
         String value = in.readUTF();
         entry.url = value;
         int iconIndex;
         // For local icons the first eight characters are dropped, then the folder runs up to the
         // slash and the icon index follows it. Rest "a/3" gives folder "a", index 3, file
         // "/Skin/face/a3.png", cached in menuIcons[3].
         if (value.startsWith("local")) {
            // local icon: "local" prefix, then folder/index
            String rest;
            value = (rest = value.substring(8)).substring(0, rest.indexOf("/"));
            iconIndex = Integer.parseInt(rest = rest.substring(rest.indexOf("/") + 1));
            Image icon;
            if (SkinCache.menuIcons[iconIndex] != null) {
               icon = SkinCache.menuIcons[iconIndex];
            } else {
               icon = ImageUtil.loadImage("/Skin/face/" + value + rest + ".png");
               SkinCache.menuIcons[iconIndex] = icon;
            }

            entry.icon = icon;
            entry.height = icon.getHeight();
            entry.width = icon.getWidth();
            entry.title = in.readUTF();
            entry.subtitle = in.readUTF();
            entry.layout = in.readByte();
         } else {
            int length;
            byte[] data;
            // An http value reads no image bytes unless inline is true. The entry keeps its url,
            // so loadImages can later match it and fill in the icon.
            if (value.startsWith("http")) {
               if (!inline) {
                  entry.title = in.readUTF();
                  entry.subtitle = in.readUTF();
                  entry.layout = in.readByte();
                  // Placeholder size until the image arrives: 60 by 60 when imageMode is 0,
                  // otherwise the font width becomes the height and the font height becomes the
                  // width.
                  if (AppConfig.imageMode == 0) {
                     entry.height = 60;
                     entry.width = 60;
                  } else {
                     entry.height = AppConfig.currentFontWidth;
                     entry.width = AppConfig.currentFontHeight;
                  }
               } else if ((length = in.readInt()) > 0) {
                  data = readBytes(in, length);
                  if (AppConfig.imageMode == 0) {
                     Image image = Image.createImage(data, 0, length);
                     entry.icon = image;
                     entry.height = image.getHeight();
                     entry.width = image.getWidth();
                  }
               }
            } else if (!value.equals("")) {
               entry.title = in.readUTF();
               entry.subtitle = in.readUTF();
               entry.layout = in.readByte();
               if (AppConfig.imageMode == 0) {
                  entry.height = 60;
                  entry.width = 60;
               } else {
                  entry.height = AppConfig.currentFontWidth;
                  entry.width = AppConfig.currentFontHeight;
               }
            } else {
               // An empty value means the image bytes come first, then title, subtitle and layout.
               // The bytes are consumed even when imageMode prevents decoding.
               if ((length = in.readInt()) > 0) {
                  data = readBytes(in, length);
                  if (AppConfig.imageMode == 0) {
                     Image image = Image.createImage(data, 0, length);
                     entry.icon = image;
                     entry.height = image.getHeight();
                     entry.width = image.getWidth();
                  }
               }

               entry.title = in.readUTF();
               entry.subtitle = in.readUTF();
               if (entry.subtitle == null) {
                  entry.subtitle = "";
               }

               entry.layout = in.readByte();
               // With imageMode 1 the entry keeps no image and takes a 1x1 size.
               if (AppConfig.imageMode == 1) {
                  entry.icon = null;
                  entry.height = 1;
                  entry.width = 1;
               }
            }
         }
      } catch (Exception e) {
      }

      return entry;
   }

   /**
    * Fields are read in a fixed order: text, url, kind byte, style byte, index int, layout byte. A
    * failure leaves the remaining fields unset.
    */
   private static LinkItem readButtonItem(DataInputStream in) {
      LinkItem button = new LinkItem();

      try {
         button.text = in.readUTF();
         button.url = in.readUTF();
         button.kind = in.readByte();
         button.style = in.readByte();
         button.index = in.readInt();
         button.layout = in.readByte();
      } catch (Exception e) {
      }

      return button;
   }

   private static SelectItem readListItem(DataInputStream in) {
      SelectItem select = new SelectItem();

      try {
         select.caption = in.readUTF();
         select.selectedIndex = in.readInt();
         int count = in.readInt();
         // The selection is clamped to the last choice. For example, index 5 with count 3 becomes
         // 2, and count 0 gives -1.
         if (select.selectedIndex >= count) {
            select.selectedIndex = count - 1;
         }

         select.layout = in.readByte();
         select.choices = readPairs(in, count);
      } catch (Exception e) {
      }

      return select;
   }

   private static OptionList readChoiceItem(DataInputStream in) {
      OptionList options = new OptionList();

      try {
         options.type = 6;
         options.text = in.readUTF();
         options.anchor = in.readUTF();
         options.mode = in.readByte();
         int count = in.readInt();
         // Unlike readListItem, the layout byte follows the pairs here.
         options.options = readPairs(in, count);

         options.layout = in.readByte();
      } catch (Exception e) {
      }

      return options;
   }

   private static InfoItem readDictItem(DataInputStream in) {
      InfoItem info = new InfoItem();

      try {
         String[] pair;
         (pair = new String[2])[0] = info.label = in.readUTF();
         pair[1] = info.value = in.readUTF();
         // The pair is also kept in the loading page's lines, which are created on first use,
         // while readItems adds the returned item to the tags.
         if (PageCache.getInstance().getLoadingPage().lines == null) {
            PageCache.getInstance().getLoadingPage().lines = new ItemList(1, 1);
         }

         PageCache.getInstance().getLoadingPage().lines.add(pair);
      } catch (Exception e) {
      }

      return info;
   }

   private ControlItem readKeyItem(DataInputStream in) {
      ++this.itemCount;
      ControlItem control = new ControlItem();

      try {
         control.kind = in.readByte();
         // Kind 4 carries a caption string, and every other kind carries an alignment byte.
         if (control.kind != 4) {
            control.align = in.readByte();
         } else {
            control.caption = in.readUTF();
         }
      } catch (Exception e) {
      }

      return control;
   }

   private TextBuffer readDataItem(DataInputStream in) {
      TextBuffer buffer = new TextBuffer();

      try {
         // Layout: encoding byte, UTF name, then either a compressed block or a plain UTF value.
         // In the compressed block an int is read and discarded, then an int length and that many
         // deflated bytes that decode as UTF-8. A length of 0 yields the placeholder text.
         byte encoding = in.readByte();
         buffer.name = in.readUTF();
         String value;
         if (encoding == 1) {
            // compressed payload
            in.readInt();
            int length;
            if ((length = in.readInt()) == 0) {
               value = "空数据";
            } else {
               byte[] packed = readBytes(in, length);
               byte[] unpacked = ByteCodec.inflate(packed);
               value = new String(unpacked, "UTF-8");
            }
         } else {
            try {
               value = in.readUTF();
            } catch (Exception e) {
               value = "空数据";
               e.printStackTrace();
            }
         }

         // Chunk 0 never stays empty, so it is never queued for fetching.
         if (FileNameUtil.getChunkNo(buffer.name) == 0 && value.equals("")) {
            value = "空数据";
         }

         // An empty value online, without VIP, is queued for fetching by name. It is not queued while
         // restorePending is set and the loading page holds fewer tags than restoreRow, nor when the
         // loading page was fetched ahead and the user is logged out.
         if (value.equals("") && this.online && !AppConfig.isVip) {
            boolean shouldQueue = true;
            if (AppConfig.restorePending && PageCache.getInstance().getLoadingPage().getTags().size() < AppConfig.restoreRow) {
               shouldQueue = false;
            }

            if (shouldQueue && (!PageCache.getInstance().getLoadingPage().fetchedAhead || !AppConfig.isLoggedOut)) {
               PageSyncQueue.getInstance(this.navigator).queueUrl(buffer.name);
            }

            buffer.text = "";
         } else if (this.reload && this.online && !AppConfig.isVip) {
            // On a reload the value is stored rather than shown, in the last-page slot after a
            // timeout or under its name otherwise. The queue then finishes and continues even if
            // storing failed.
            try {
               buffer.text = "";
               if (AppConfig.isTimeout) {
                  PageSyncQueue.getInstance(this.navigator);
                  PageSyncQueue.saveLastPage(value);
                  AppConfig.isTimeout = false;
               } else {
                  PageSyncQueue.getInstance(this.navigator).saveToStore(buffer.name, value);
                  AppConfig.isCancelled = false;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            PageSyncQueue.getInstance(this.navigator).finishLoading(false);
            PageSyncQueue.getInstance(this.navigator).processQueue();
         } else {
            buffer.text = value;
         }
      } catch (Exception e) {
         buffer.text = "数据编码出错" + e.getMessage();
      }

      return buffer;
   }

   private static byte[] readBytes(DataInputStream in, int length) throws IOException {
      // A negative length is rejected. A length of 0 returns an empty array without reading.
      if (length < 0) {
         throw new IOException();
      }

      // The initial capacity is capped at 4096, so a large length prefix does not allocate
      // everything before any byte arrives.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
      byte[] chunk = new byte[4096];
      int remaining = length;
      // read may return fewer bytes than asked. For length 10000, a stream can deliver 4096, 4096
      // and then 1808 bytes. End of stream before the length is reached throws EOFException.
      while (remaining > 0) {
         int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
         if (n < 0) {
            throw new EOFException();
         }

         out.write(chunk, 0, n);
         remaining -= n;
      }

      return out.toByteArray();
   }

   private static String[][] readPairs(DataInputStream in, int count) throws IOException {
      // A negative count is rejected. Otherwise each row is two UTF strings read in order.
      if (count < 0) {
         throw new IOException();
      }

      Vector rows = new Vector();
      for(int i = 0; i < count; ++i) {
         String first = in.readUTF();
         String second = in.readUTF();
         rows.addElement(new String[]{first, second});
      }

      String[][] pairs = new String[rows.size()][];
      rows.copyInto(pairs);
      return pairs;
   }
}
