/*
 * Dispatches byte command codes from a popup form's menu and its follow-up dialogs into actions on
 * the app controller, the platform and the stored config. runCommand handles menu choices and
 * runDialogCommand handles dialog choices. Both read the owning PopupMenuForm's URL, item list,
 * selection and request, and many cases close that form. Some cases open a dialog with two
 * follow-up codes that match other cases here, such as 15 and 13 for code 14. openLink routes the
 * selected item by the prefix and keywords of its anchor, and one branch calls runCommand again
 * with code 21.
 */
package app.command;

import app.cache.MenuFactory;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.download.DownloadScreen;
import app.model.Item;
import app.model.LinkedText;
import app.reader.scan.BookScanner;
import app.reader2.FileLoader;
import reader.BookReader;
import midlet.MkBookApp;
import store.AppRecordStore;

/**
 * Keeps no state of its own besides the popup it acts for. Commands read that popup's fields at
 * the moment they run.
 */
public final class CommandHandler {
   /**
    * Source of actionUrl, items, selectedIndex, request, title and inputField for the commands;
    * set once by the constructor.
    */
   private PopupMenuForm owner;

   public CommandHandler(PopupMenuForm owner) {
      this.owner = owner;
   }

   /**
    * Codes without a case fall out of the switch and do nothing. Several cases close the owner and
    * then still read its fields, such as actionUrl, so close must leave those fields readable.
    */
   public final void runCommand(byte command) {
      switch(command) {
      case 1:
      case 112:
         try {
            // The popup closes before the URL goes to the platform, and the app exits afterwards
            // when keepAuto is set. An exception from either call returns at once, so the exit is
            // skipped.
            this.owner.close();
            MkBookApp.instance.platformRequest(this.owner.actionUrl);
            if (MkBookApp.controller.keepAuto) {
               MkBookApp.instance.exitApp();
            }
            break;
         } catch (Exception e) {
            return;
         }
      case 2:
         // Marks registration as declined in memory only; dialog code 24 also saves this to the
         // record store.
         AppConfig.registerDeclined = 1;
         this.owner.close();
         break;
      case 113:
      case 10:
         try {
            // The action URL is used as a phone number behind the tel: scheme. A failed request is
            // ignored and the popup still closes.
            MkBookApp.instance.platformRequest((new StringBuffer()).append("tel:").append(this.owner.actionUrl).toString());
         } catch (Exception e) {
         }

         this.owner.close();
         break;
      case 11:
         this.owner.close();
         // Submits the popup's items as kind 8 with the index of the last item (size minus one),
         // so an empty list would pass -1.
         MkBookApp.controller.submitForm(8, this.owner.request, this.owner.items.size() - 1, this.owner.items, true);
         break;
      case 12:
         this.owner.close();
         // Loads the action URL through requestPage with mode byte 4.
         MkBookApp.controller.requestPage(this.owner.actionUrl, null, 3, (byte)4);
         this.owner.close();
         break;
      case 13:
         return;
      case 14:
         // The follow-up codes 15 and 13 lead to the file-deleting case and to the case that does
         // nothing.
         MkBookApp.controller.showDialog("要把下载在本地的文件也删除掉吗?", "确定", "取消", (byte)15, (byte)13, null);
         break;
      case 15:
         MkBookApp.controller.deleteBookFiles();
         this.owner.close();
         break;
      case 17:
      case 22:
      case 110:
         MkBookApp.controller.closePopupIfOpen();
         // While busy is set, the URL goes through requestPage with mode 2 if it contains funid=2
         // and mode 1 otherwise. When busy is not set, bookView opens the URL directly.
         if (MkBookApp.controller.busy) {
            int mode = 1;
            if (this.owner.actionUrl.indexOf("funid=2") != -1) {
               mode = 2;
            }

            MkBookApp.controller.requestPage(this.owner.actionUrl, null, 3, (byte)mode);
         } else {
            MkBookApp.controller.bookView.openLink(this.owner.actionUrl, false);
         }

         // Only code 22 also changes the status bar text; codes 17 and 110 leave it as it is.
         if (command == 22) {
            MkBookApp.controller.statusBar.setText("我的书包");
            break;
         }
         break;
      case 18:
         try {
            MkBookApp.controller.closePopupIfOpen();
            // Works like codes 1 and 112, but it closes any open popup through the controller
            // instead of closing the owner.
            MkBookApp.instance.platformRequest(this.owner.actionUrl);
            if (MkBookApp.controller.keepAuto) {
               MkBookApp.instance.exitApp();
            }
            break;
         } catch (Exception e) {
            return;
         }
      case 20:
         Item item;
         // Only a linked-text item (type 2) is followed, and only then does the popup close.
         // selectedIndex must point inside items.
         if ((item = (Item)this.owner.items.get(this.owner.selectedIndex)).type == 2) {
            LinkedText link = (LinkedText)item;
            MkBookApp.controller.bookView.openLink(link.anchor, false);
            this.owner.close();
            break;
         }
         break;
      case 21:
         this.owner.close();
         // Makes the same submission as code 11 before deciding what to show next.
         MkBookApp.controller.submitForm(8, this.owner.request, this.owner.items.size() - 1, this.owner.items, true);
         // A pending confirmation is consumed instead of showing the save list. The list's
         // follow-up code 23 runs cancelWait.
         if (!MkBookApp.controller.pendingConfirm) {
            ItemList list;
            (list = new ItemList(1)).add(MenuFactory.getInstance().newTextNode(this.owner.title, (byte)1));
            // The list holds one text node made from the popup's title. The dialog's codes are -1
            // and 23.
            MkBookApp.controller.showDialogList(list, "", "取消", (byte)-1, (byte)23, null, null, false);
            break;
         } else {
            MkBookApp.controller.pendingConfirm = false;
            break;
         }
      case 23:
         MkBookApp.controller.cancelWait();
         break;
      case 24:
         this.owner.close();
         // The reader is started first, and the reader returned right after it is switched to
         // share mode.
         MkBookApp.controller.startReader();
         MkBookApp.controller.getBookReader().startShareMode();
         break;
      case 100:
         MkBookApp.controller.acceptDownloadDialog();
         MkBookApp.controller.closePopupIfOpen();
         break;
      case 102:
         // Follow-up 103 deletes the files and closes the popup, while 104 removes the task and keeps its files.
         MkBookApp.controller.showDialog("要把下载在本地的文件也删除掉吗?", "确定", "取消", (byte)103, (byte)104, null);
         break;
      case 103:
         MkBookApp.controller.deleteBookFiles();
         MkBookApp.controller.closePopupIfOpen();
         break;
      case 104:
         MkBookApp.controller.removeSelectedDownload();
         MkBookApp.controller.closePopupIfOpen();
         break;
      case 107:
         MkBookApp.controller.clearDownloads();
         MkBookApp.controller.closePopupIfOpen();
         break;
      case 117:
         MkBookApp.controller.getBookReader().moveSelected();
         break;
      case 118:
         // Runs only when the popup has a progress item. The typed text is read from the input
         // field's url field.
         if (this.owner.progressItem != null) {
            String text;
            char[] chars = (text = this.owner.inputField.url).toCharArray();

            // only digits and '.' are accepted
            for(int index = 0; index < chars.length; ++index) {
               char ch;
               // Rejects any character outside '0' to '9' except the dot (':' follows '9' and '/'
               // precedes '0'). Text like 1.2.3 passes this loop but fails in parseInt and reaches
               // the catch. Empty text also reaches the catch.
               if (((ch = chars[index]) >= ':' || ch <= '/') && ch != '.') {
                  this.owner.close();
                  MkBookApp.controller.showDialog("输入的百分比存在错误喔~，请检查后再输入！", "", "返回", (byte)9, (byte)10, null);
                  return;
               }
            }

            // Worked values: 12.5 pads its fraction to "50" and gives 12*100+5*10+0 = 1250. 12.345
            // keeps "34" and gives 1234, dropping later digits. "12." gets "00" and gives 1200.
            // ".5" fails because the whole part is empty.
            int dot = text.indexOf(".");
            int percent;

            try {
               // the percentage is kept in hundredths, two decimal places
               if (dot != -1) {
                  String fraction;
                  String digits;
                  if ((fraction = text.substring(dot + 1)).length() == 1) {
                     digits = (new StringBuffer()).append(fraction.substring(0, 1)).append("0").toString();
                  } else if (fraction.length() >= 2) {
                     digits = fraction.substring(0, 2);
                  } else {
                     digits = "00";
                  }

                  percent = Integer.parseInt(text.substring(0, dot)) * 100 + Integer.parseInt(digits.substring(0, 1)) * 10 + Integer.parseInt(digits.substring(1, 2));
               } else {
                  percent = Integer.parseInt(text) * 100;
               }
            } catch (Exception e) {
               this.owner.close();
               MkBookApp.controller.showDialog("输入的百分比存在错误喔~，请检查后再输入！", "", "返回", (byte)9, (byte)10, null);
               return;
            }

            // 10000 stands for 100.00%, so 100 is accepted and 100.01 (10001) is rejected.
            if (percent > 10000) {
               this.owner.close();
               MkBookApp.controller.showDialog("你输入的百分比大于100%喔, 请检查后再输入~!", "", "返回", (byte)9, (byte)10, null);
               return;
            }

            this.owner.close();
            // loadPage receives the position in hundredths of a percent.
            MkBookApp.controller.getBookReader().loadPage(percent);
         }
         break;
      case 119:
         MkBookApp.controller.getBookReader().deleteBookmarks();
         break;
      case 120:
         // A non-empty account counts as an existing registration, and its value is shown.
         // Registration is submitted only when registerUrl is non-empty.
         if (AppConfig.account != null && !AppConfig.account.equals("")) {
            MkBookApp.controller.showDialog((new StringBuffer()).append("您已经注册了！请不要多次注册喔～§GG号：").append(AppConfig.account).append("§").append("如果忘记密码请到 常用功能-->帮助分享-->使用说明 找回密码").toString(), "", "返回", (byte)-1, (byte)10, null);
         } else if (AppConfig.registerUrl != null && !AppConfig.registerUrl.equals("")) {
            // The toolbar mode and isConnecting are set before the registration request goes out.
            MkBookApp.controller.menuScreen.setToolbarMode((byte)1);
            AppConfig.isConnecting = true;
            FileNameUtil.submitRegister();
         } else {
            MkBookApp.controller.showDialog("抱歉，注册服务繁忙，请在下次启动程序再注册。", "", "返回", (byte)-1, (byte)10, null);
         }

         // The popup closes on each of the three branches.
         this.owner.close();
         break;
      case 121:
         MkBookApp.controller.getBookReader().removeFromRecent();
         break;
      case 122:
         BookReader reader = MkBookApp.controller.getBookReader();
         // Clearing needs a non-empty recent list. The emptied list is saved to the record store,
         // and then openRecent runs with null and the reader's current page number.
         if (MkBookApp.controller.recentList != null && MkBookApp.controller.recentList.size() != 0) {
            MkBookApp.controller.recentList.clear();
            AppRecordStore.getInstance().saveRecent(MkBookApp.controller.recentList);
            reader.openRecent(null, reader.pageNumber);
         } else {
            MkBookApp.controller.showDialog("当前还没有历史记录！", "", "返回", (byte)91, (byte)10, null);
         }

         // Whichever branch ran, an active selection mode is cleared afterwards.
         if (reader.selectMode) {
            reader.clearSelection();
         }
         break;
      case 123:
         MkBookApp.controller.getBookReader().clearBookmarks();
         break;
      case 124:
         MkBookApp.controller.getBookReader().deleteBooks();
      }

   }

   /**
    * Handles codes chosen in dialogs. Codes 3, 5, 6 and 8 return without doing anything, and codes
    * without a case do nothing.
    */
   public final void runDialogCommand(byte command) {
      switch(command) {
      case 1:
      case 111:
         MkBookApp.instance.exitApp();
         break;
      case 3:
         return;
      case 4:
         // A busy load inside the active reader is stopped by clearing isBusy and telling the
         // scanner to cancel. Any other case clears isConnecting and resets the load.
         if (MkBookApp.controller.isReaderActive() && AppConfig.isBusy) {
            if (MkBookApp.controller.isReaderActive()) {
               AppConfig.isBusy = false;
               FileLoader.getInstance();
               BookScanner.getInstance().setCancelled(true);
            }
         } else {
            AppConfig.isConnecting = false;
            MkBookApp.controller.resetLoad();
         }

         // On both branches the controller is marked dirty and its controls are refreshed; an open
         // popup is then closed.
         MkBookApp.controller.dirty = true;
         MkBookApp.controller.updateControlState();
         if (MkBookApp.controller.isPopupOpen()) {
            MkBookApp.controller.closePopupIfOpen();
            return;
         }
         break;
      case 5:
         return;
      case 6:
         return;
      case 8:
         return;
      case 9:
         MkBookApp.instance.exitApp();
         break;
      case 10:
      case 110:
         // keepAuto is cleared before the request. The last URL is requested again with mode 1
         // unless it contains funid=9.
         if (MkBookApp.controller.keepAuto) {
            MkBookApp.controller.keepAuto = false;
            if (MkBookApp.controller.lastUrl.indexOf("funid=9") == -1) {
               MkBookApp.controller.requestPage(MkBookApp.controller.lastUrl, null, 3, (byte)1);
            }
         }

         MkBookApp.controller.readPageMode = false;
         MkBookApp.controller.keepAuto = false;
         MkBookApp.controller.closePopupIfOpen();
         if (AppConfig.isSoundOn) {
            AppConfig.isSoundOn = false;
         }

         // With the wait view open, cached pages are loaded; otherwise the controls are refreshed.
         if (MkBookApp.controller.isWaitViewOpen()) {
            MkBookApp.controller.loadCachedPages();
         } else {
            MkBookApp.controller.updateControlState();
         }
         break;
      case 104:
      case 13:
         MkBookApp.controller.removeSelectedDownload();
         this.owner.close();
         break;
      case 22:
         // Opens the URL the same way as runCommand codes 17, 22 and 110, then also closes the
         // owner.
         if (MkBookApp.controller.busy) {
            int mode = 1;
            if (this.owner.actionUrl.indexOf("funid=2") != -1) {
               mode = 2;
            }

            MkBookApp.controller.requestPage(this.owner.actionUrl, null, 3, (byte)mode);
         } else {
            MkBookApp.controller.bookView.openLink(this.owner.actionUrl, false);
         }

         this.owner.close();
         break;
      case 23:
         AppConfig.isConnecting = false;
         MkBookApp.controller.dirty = true;
         MkBookApp.controller.resetLoad();
         this.owner.close();
         break;
      case 24:
         // Unlike runCommand code 2, this also saves the decline in the LocalSetting record.
         AppConfig.registerDeclined = 1;
         AppRecordStore.getInstance().saveSetting("LocalSetting", 22, 0, (byte)1, 0, null, null, true);
         this.owner.close();
         break;
      case 101:
         MkBookApp.controller.declineDownloadDialog();
         MkBookApp.controller.closePopupIfOpen();
         break;
      case 108:
         MkBookApp.controller.closePopupIfOpen();
         // While the download screen is picking storage, only the popup closes and the download
         // dialog is not declined.
         if (DownloadScreen.storagePicking) {
            return;
         }

         MkBookApp.controller.declineDownloadDialog();
         break;
      case 126:
         MkBookApp.controller.closePopupIfOpen();
         MkBookApp.controller.declineDownloadDialog();
      }

   }

   /**
    * Does nothing when selectedIndex is -1. Type 2 items are routed by their anchor, and type 4
    * items go to editField with 8 and 8.
    */
   public final void openLink() {
      if (this.owner.selectedIndex != -1) {
         Item item;
         if ((item = (Item)this.owner.items.get(this.owner.selectedIndex)).type == 2) {
            LinkedText link;
            // The lReader and local branches leave the popup open. The &achor= branch closes it
            // through command 21, and the last branch closes it itself.
            if ((link = (LinkedText)item).anchor.startsWith("lReader")) {
               // The scanner is started on demand, and the link is followed only if a scanner
               // exists afterwards.
               if (MkBookApp.controller.getBookReader() == null) {
                  // getBookReader returning null triggers startReader before the item is handed
                  // over.
                  MkBookApp.controller.startReader();
               }

               if (MkBookApp.controller.isReaderActive()) {
                  MkBookApp.controller.getBookReader().handleItem(item);
               }

            } else if (link.anchor.startsWith("local")) {
               // Keywords are checked in the order shown, so an anchor containing two of them
               // takes the first match.
               if (link.anchor.indexOf("openNet") != -1) {
                  MkBookApp.controller.bookView.page.openOnlineHome();
               } else if (link.anchor.indexOf("downloadOpen") != -1) {
                  // A book that is still downloading cannot be opened until its download is
                  // stopped.
                  if (!MkBookApp.controller.getDownloadView().isSelectedDownloading()) {
                     MkBookApp.controller.leaveDownloads();
                     MkBookApp.controller.getDownloadView().openDownloadedBook();
                  } else {
                     MkBookApp.controller.showDialog("请先停止下载该书，再选择打开书本！", "", "返回", (byte)-1, (byte)10, null);
                  }
               } else if (link.anchor.indexOf("downloadDel") != -1) {
                  MkBookApp.controller.confirmDeleteDownload();
               } else if (link.anchor.indexOf("downloadCon") != -1) {
                  // downloadCon and downloadStop both toggle the selected download.
                  MkBookApp.controller.toggleSelectedDownload();
               } else if (link.anchor.indexOf("downloadAbu") != -1) {
                  MkBookApp.controller.showDownloadProperties();
               } else if (link.anchor.indexOf("downloadStop") != -1) {
                  MkBookApp.controller.toggleSelectedDownload();
               }

            } else if (link.anchor.indexOf("&achor=") != -1) {
               // Such anchors run the save command 21 instead of being opened as links.
               this.runCommand((byte)21);
            } else {
               if (link.anchor.startsWith("outx")) {
                  // "outx..." stands for an external "http..." address
                  link.anchor = link.anchor.substring(4);
                  link.anchor = (new StringBuffer()).append("http").append(link.anchor).toString();
                  MkBookApp.instance.handlePlatformRequest(link.anchor);
               } else if (link.anchor.startsWith("lastDelect")) {
                  MkBookApp.controller.menuScreen.openSettings();
               } else if (link.anchor.startsWith("mark")) {
                  if (link.anchor.indexOf("Edit") != -1) {
                     MkBookApp.controller.menuScreen.openNotes();
                  } else if (link.anchor.indexOf("Delect") != -1) {
                     MkBookApp.controller.menuScreen.openContents();
                  } else {
                     // anchor carries "&mp=<n>&mt=<n>&mark=<url>"
                     String params = link.anchor.substring(link.anchor.indexOf("&mp=") + 4);
                     String value = params.substring(0, params.indexOf("&mt="));
                     AppConfig.restoreRow = Integer.parseInt(value);
                     String rest = params.substring(params.indexOf("&mt=") + 4);
                     value = rest.substring(0, rest.indexOf("&mark="));
                     AppConfig.restoreOffset = Integer.parseInt(value);
                     String url = rest.substring(rest.indexOf("&mark=") + 6);
                     AppConfig.restorePending = true;
                     MkBookApp.controller.bookView.openLink(url, false);
                  }
               } else {
                  MkBookApp.controller.bookView.openLink(link.anchor, false);
               }

               this.owner.close();
            }
         } else if (item.type == 4) {
            MkBookApp.controller.editField(8, 8, item);
         }

      }
   }
}
