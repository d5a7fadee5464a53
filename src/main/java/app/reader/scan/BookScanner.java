/*
 * Walks device storage through the file connection API and turns folders and matching book files
 * into menu items, and it also sorts such item lists and picks the folder where books are saved.
 * scan opens the start folder, or lists the storage roots when the path is null, and hands the
 * names to scanFiles, which walks them depth-first into the caller's list. Outside scan mode each
 * match also goes into the reader's results list. While it walks, it updates the folder, file and
 * book counters that the progress display and getters read, and it keeps a per-scan name list that
 * drops repeated file names; scan clears that list when the walk ends. sortList reorders a
 * finished list by title, type, timestamp or a time parsed from the item path. prepareFolder
 * resolves a save folder, letting probeStorage search the roots and caching what it finds in the
 * static basePath.
 */
package app.reader.scan;

import app.model.MenuItem;
import app.cache.MenuFactory;

import app.core.ItemList;
import app.core.Collator;
import app.core.AppConfig;
import app.core.FileNameUtil;

import app.reader2.BookFile;

import app.skin.SkinCache;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

/**
 * One shared instance comes from getInstance, and the counters, cancel flag, name list and sort
 * direction all live on it, so two scans running together would reset and share them.
 */
public final class BookScanner {

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BookScanner getInstance() {
        if (scanner == null) {
            scanner = new BookScanner();
        }
        return scanner;
    }
    /**
     * Counts files seen while includeFiles is set, before the duplicate-name and type checks run,
     * so it can exceed bookCount; each scan resets it to zero.
     */
    private int fileCount;
    /**
     * Counts files that passed the type filter; in scan mode a file is counted even when its entry
     * is then left out as already held.
     */
    private int bookCount;
    /** The folders a scan has opened, shown as 已扫描目录. */
    private int folderCount;
    /**
     * scanFiles checks this before each entry. scan clears it at the start, so only a
     * setCancelled(true) made while the walk runs stops it; the items added so far stay in the
     * list.
     */
    private boolean cancelled;

    public final void setCancelled(boolean flag) {
        cancelled = flag;
    }

    public final int getFileCount() {
        return fileCount;
    }

    public final int getBookCount() {
        return bookCount;
    }

    public final int getFolderCount() {
        return folderCount;
    }

    /**
     * The returned BookFile status gives the outcome: 4 when opening folderPath raises
     * SecurityException, 3 on any other failure opening or listing it, otherwise 5 in scan mode
     * and 6 outside it. The 5 or 6 also comes back after a cancel, or when folderPath is not a
     * directory, since its listing then stays null and nothing is walked.
     */
    public final BookFile scan(ItemList list, String folderPath, String fileTypes[], boolean recursive,
            boolean includeFolders, boolean includeFiles, boolean scanMode) {
        cancelled = false;
        // Outside scan mode the reader's results list receives every match, so it is emptied
        // first; scan mode leaves it as it is.
        if (!scanMode && MkBookApp.controller.getBookReader().results != null) {
            MkBookApp.controller.getBookReader().results.clear();
        }
        bookCount = 0;
        fileCount = 0;
        folderCount = 0;

        //result and file list
        BookFile res = new BookFile();
        FileConnection fc = null;
        Enumeration fileList = null;
        // A null path starts from the storage roots, which scanFiles prefixes with rootPrefix. A
        // given path must be a full URL ending in a separator, because entry names are appended to
        // it with nothing in between.
        if (folderPath != null) {
            try {
                fc = (FileConnection) Connector.open(folderPath, Connector.READ);
                if (fc.isDirectory()) {
                    fileList = fc.list();
                }
                // The folder connection is closed straight after listing, and scanFiles reopens
                // each entry by its own URL.
                fc.close();
            } catch (SecurityException e) {
                res.status = 4;
                return res;
            } catch (IOException e) {
                res.status = 3;
                return res;
            } catch (Exception e) {
                res.status = 3;
                return res;
            }
        } else {
            fileList = FileSystemRegistry.listRoots();
        }
        this.scanFiles(list, folderPath, fileList, fileTypes, recursive, includeFolders, includeFiles, scanMode);
        // Cleared after the walk, so the duplicate-name check covers one scan call, subfolders
        // included, and never carries into the next call.
        nameList.clear();

        if (scanMode) {
            res.status = 5;
        } else {
            res.status = 6;
        }
        return res;
    }
    /**
     * Holds the bare names of files met in the current scan, whatever their type; a name is
     * recorded the first time it appears, before the type filter runs.
     */
    private ItemList nameList = new ItemList();

    /**
     * Whether the list holds an entry with the item's align and title.
     */
    private static boolean holdsEntry(ItemList list, MenuItem item) {
        // Stops at the first item that matches; an empty list yields false.
        for (int i = 0; i < list.size(); ++i) {
            //compare module and name
            if (((MenuItem) list.elementAt(i)).align == item.align
                    && ((MenuItem) list.elementAt(i)).titleText.equals(item.titleText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks one enumeration of entry names and recurses into folders when recursive is set. Every
     * new item goes into the same list, folders at its head and files at its tail, so folders end
     * up in the reverse of the order they were found.
     */
    private void scanFiles(ItemList list, String folderPath, Enumeration fileList, String fileTypes[], boolean recursive,
            boolean includeFolders, boolean includeFiles, boolean scanMode) {

        while (fileList != null && fileList.hasMoreElements()) {
            //stop when cancelled
            if (cancelled) {
                return;
            }
            FileConnection fc = null;
            // Names come from FileConnection.list or listRoots, where a folder name ends with a
            // separator, so path can serve as the parent URL for its children when it is passed
            // down.
            String fileName = (String) fileList.nextElement();
            String path;
            if (folderPath != null) {
                path = folderPath + fileName;
            } else {
                path = rootPrefix + fileName;
            }
            // A failed open leaves fc null, and the entry is then skipped without being counted.
            try {
                fc = (FileConnection) Connector.open(path, Connector.READ);
            } catch (IOException e) {
                fc = null;
            } catch (Exception e) {
                fc = null;
            }

            // Entries that no longer exist, or whose URL contains the fixed path fragment, are
            // skipped and not counted.
            if (fc != null && fc.exists() && fc.getURL().indexOf("apps/xbrowser/widget") == -1) {

                Enumeration children = null;

                if (fc.isDirectory()) {//open a folder
                    folderCount++;
                    if (scanMode) {
                        MkBookApp.controller.showProgress("  \u6b63\u5728\u626b\u63cf\u6587\u4ef6...", fileCount, bookCount, false);
                    }
                    if (includeFolders) {
                        //Folder item type
                        int align;
                        // Scan mode gives folders align 4, which sortList treats as the folder
                        // group; other modes use 11.
                        if (scanMode) {
                            align = 4;
                        } else {
                            align = 11;
                        }
                        //Folder name
                        String folderName;
                        // A storage root has an empty name, so its path is used as the label.
                        if (fc.getName().equals("")) {
                            folderName = fc.getPath();
                        } else {
                            folderName = fc.getName();
                        }
                        //Folder link
                        StringBuffer dirLink = new StringBuffer();
                        // Both link forms end with the folder's full URL; scan mode puts two zero
                        // ids before it.
                        if (scanMode) {
                            dirLink.append("lReader://opFile?lId=");
                            dirLink.append(0);
                            dirLink.append("&sId=");
                            dirLink.append(0);
                            dirLink.append("&dir=");
                            dirLink.append(path);
                        } else {
                            dirLink.append("lReader://sFind?dir=");
                            dirLink.append(path);
                        }

                        MenuFactory.getInstance();
                        MenuItem item = MenuFactory.newMenuItem((byte) align, folderName,
                                null, null, dirLink.toString(), (byte) 4,
                                AppConfig.font,
                                (byte) 0, 0L, null, SkinCache.dirImage, 0, true);
                        // Index 0 keeps folders ahead of the files, which are appended at the end.
                        list.insertAt(0, item);
                    }
                    // When listing the folder throws, children stays null and the nested call
                    // returns at once without adding anything.
                    if (recursive) {
                        try {
                            children = fc.list();
                        } catch (Exception e) {
                            children = null;
                        }

                        scanFiles(list, path, children, fileTypes, recursive, includeFolders, includeFiles, scanMode);
                    }

                } else {
                    if (includeFiles) {
                        fileCount++;
                        if (scanMode) {
                            MkBookApp.controller.showProgress("  \u6b63\u5728\u626b\u63cf\u6587\u4ef6...", fileCount, bookCount, false);
                        }
                        //open file
                        String fileFullName = fc.getName();
                        // The loop cuts up to each dot in turn and keeps the text after the last
                        // one, so "a.b.txt" becomes "b.txt" and then "txt"; a name without a dot
                        // keeps the whole name as its extension.
                        String fileExt = fileFullName;
                        String displayName = fileFullName;

                        while (fileExt.indexOf(".") != -1) {
                            fileExt = fileExt.substring(fileExt.indexOf(".") + 1);
                        }

                        boolean addToList = false;

                        //check if has file
                        boolean alreadyListed = false;
                        // Duplicates are matched by bare file name across every folder in this
                        // scan, so a second file with the same name elsewhere is skipped.
                        // fileCount has already counted it.
                        for (int x = 0; x < nameList.size(); x++) {
                            if (fileFullName.equals((String) nameList.elementAt(x))) {
                                alreadyListed = true;
                            }
                        }
                        // The name is recorded before the type check, so a later file with the
                        // same name is skipped even if this one was filtered out.
                        if (!alreadyListed) {
                            nameList.add(fileFullName);

                            // A null fileTypes accepts every file. Otherwise the extension must
                            // equal one of the types, ignoring case, and the first match ends the
                            // loop.
                            if (fileTypes != null) {
                                for (int typeIndex = 0; typeIndex < fileTypes.length; typeIndex++) {
                                    if (FileNameUtil.equalsIgnoreCase(fileExt, fileTypes[typeIndex])) {
                                        // With the reader active in share mode, a matching file is
                                        // kept only when its name, lowercased without its last
                                        // four characters, contains a fixed substring; for
                                        // "Mybook.txt" that leaves "mybook". The break ends the
                                        // loop either way, so no later type is tried.
                                        if (MkBookApp.controller.isReaderActive() && MkBookApp.controller.getBookReader().shareMode) {
                                            String lowerName = "";
                                            for (int i = 0; i < displayName.length() - 4; i++) {
                                                lowerName = lowerName + Character.toLowerCase(displayName.charAt(i));
                                            }
                                            if (lowerName.indexOf("ggbook") != -1) {
                                                addToList = true;
                                            }
                                            break;
                                        }
                                        addToList = true;
                                        break;
                                    }
                                }
                            } else {
                                addToList = true;
                            }
                        }

                        if (addToList) {
                            bookCount++;
                            // The code is worked out again from the name, so it follows the
                            // extension rather than which entry of fileTypes matched; an extension
                            // getFileType does not know gives 0 and no icon.
                            byte fileType = getFileType(displayName);
                            long fileSize = 0;
                            try {
                                // A size that cannot be read stays 0.
                                fileSize = fc.fileSize();
                            } catch (IOException e) {
                            }
                            // The time text comes from the current time as given by FileNameUtil,
                            // not from the file.
                            String timeText = FileNameUtil.currentTimeText();

                            Image icon = null;
                            // Outside scan mode each known code is moved to a second code: 1
                            // becomes 13, 2 becomes 12, 3 becomes 14, and both 17 and 19 become
                            // 18. Scan mode keeps 1, 2, 3, 17 and 19 as they are. Code 0 gets no
                            // icon in either mode.
                            switch (fileType) {
                                //txt
                                case 1:
                                    icon = SkinCache.txtImage;
                                    if (!scanMode) {
                                        fileType = 13;
                                    }
                                    break;
                                //umd
                                case 2:
                                    icon = SkinCache.umdImage;
                                    if (!scanMode) {
                                        fileType = 12;
                                    }
                                    break;
                                //3gtxt
                                case 3:
                                    icon = SkinCache.ggbookImage;
                                    if (!scanMode) {
                                        fileType = 14;
                                    }
                                    // The shown name is rebuilt from FileNameUtil.removeExtension
                                    // plus a lowercase ".3gtxt".
                                    displayName = FileNameUtil.removeExtension(displayName) + ".3gtxt";
                                    break;
                                //jar,png
                                case 17:
                                    icon = SkinCache.ggbookImage;
                                    if (!scanMode) {
                                        fileType = 18;
                                    }
                                    break;
                                //jad
                                case 19:
                                    icon = SkinCache.ggbookImage;
                                    if (!scanMode) {
                                        fileType = 18;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Outside scan mode the tag is "Y", so the replacement below applies
                            // only in scan mode, where the tag starts as null.
                            String recentTag;
                            if (!scanMode) {
                                recentTag = "Y";
                            } else {
                                recentTag = null;
                            }

                            String subTitle = "";
                            //File link
                            StringBuffer dirLink = new StringBuffer();
                            // As for folders, both link forms end with the file's full URL, and
                            // scan mode adds a fixed "..." subtitle.
                            if (scanMode) {
                                dirLink.append("lReader:" + "//opFile?lId=");
                                dirLink.append(0);
                                dirLink.append("&sId=");
                                dirLink.append(0);
                                dirLink.append("&dir=");
                                dirLink.append(path);
                                subTitle = "...";
                            } else {
                                dirLink.append("lReader:" + "//sFind?dir=");
                                dirLink.append(path);
                            }

                            //unread label
                            if (recentTag == null || recentTag.equals("")) {
                                recentTag = "\u672a\u9605";
                            }
                            MenuFactory.getInstance();
                            MenuItem item = MenuFactory.newMenuItem(fileType, displayName,
                                    subTitle, recentTag, dirLink.toString(),
                                    (byte) 4, AppConfig.font,
                                    (byte) 0, fileSize, timeText, icon, 0, true);

                            // In scan mode an entry is skipped when the list, or a category of the
                            // shelf, already holds one with the same align and title.
                            if (scanMode) {
                                //Deduplication
                                boolean alreadyHeld = holdsEntry(list, item);
                                // categoryLists may be null, and then only the target list is
                                // checked; the loop stops at the first category that holds a
                                // match.
                                ItemList[] categories = MkBookApp.controller.getBookReader().categoryLists;
                                for (int c = 0; !alreadyHeld && categories != null && c < categories.length; ++c) {
                                    alreadyHeld = holdsEntry(categories[c], item);
                                }
                                //add to list
                                if (!alreadyHeld) {
                                    list.add(item);
                                }
                            } else {
                                // Outside scan mode no duplicate check runs here: the item goes
                                // into both the given list and the reader's results list, which
                                // scan emptied at its start.
                                list.add(item);
                                MkBookApp.controller.getBookReader().results.add(item);
                            }

                            if (scanMode) {
                                // dirty is set for every matched file in scan mode, including one
                                // left out as already held.
                                MkBookApp.controller.dirty = true;
                                MkBookApp.controller.showProgress("  \u6b63\u5728\u626b\u63cf\u6587\u4ef6...", fileCount, bookCount, false);
                            }
                        }
                    }

                }
            }
            //Release resources
            if (fc != null) {
                // Each entry's connection is closed here, including skipped entries and folders
                // once their recursion has returned; a failing close is ignored.
                try {
                    fc.close();
                    fc = null;
                } catch (IOException ex) {
                }
            }
        }

        if (cancelled) {
            return;
        }
    }

    /**
     * Maps the text after the last dot, ignoring case, to a code: umd 2, txt 1, 3gtxt 3, jad 19,
     * jar and png 17, and anything else 0. For example "Book.TXT" gives 1 and "notes" gives 0.
     */
    private static byte getFileType(String filename) {
        String extension = filename;

        //GET Type
        while (extension.indexOf(".") != -1) {
            extension = extension.substring(extension.indexOf(".") + 1);
        }

        if (FileNameUtil.equalsIgnoreCase(extension, "umd")) {
            return 2;
        } else if (FileNameUtil.equalsIgnoreCase(extension, "txt")) {
            return 1;
        } else if (FileNameUtil.equalsIgnoreCase(extension, "3gtxt")) {
            return 3;
        } else if (FileNameUtil.equalsIgnoreCase(extension, "jad")) {
            return 19;
        } else if (FileNameUtil.equalsIgnoreCase(extension, "jar")) {
            return 17;
        } else if (FileNameUtil.equalsIgnoreCase(extension, "png")) {
            return 17;
        } else {
            return 0;
        }
    }

    /**
     * Sort type 0 sorts by title, refills the given list and returns that same object. Types 1, 2
     * and 3 build and return a new list and leave the input as it was. Any other type returns the
     * input unchanged.
     */
    public final ItemList sortList(byte sortType, ItemList itemlist, boolean isAscending) {
        switch (sortType) {
            case 1:
                // Four marks track where each group ends: folders (align 4), then umd (2), txt (1)
                // and 3gtxt (3). An insert into one group also moves the marks of every later
                // group, so each group keeps its input order. Items with any other align are not
                // copied into the result. For txt A, folder F and umd U the result is F, U, A.
                ItemList byType = new ItemList(itemlist.size(), 1);
                int folderEnd = 0;
                int umdEnd = 0;
                int txtEnd = 0;
                int gtxtEnd = 0;
                for (int index = 0; index < itemlist.size(); index++) {
                    MenuItem menuitem = (MenuItem) itemlist.elementAt(index);
                    if (menuitem.align == 4) {
                        byType.insertAt(folderEnd, menuitem);
                        folderEnd++;
                        umdEnd++;
                        txtEnd++;
                        gtxtEnd++;
                    } else if (menuitem.align == 2) {
                        byType.insertAt(umdEnd, menuitem);
                        umdEnd++;
                        txtEnd++;
                        gtxtEnd++;
                    } else if (menuitem.align == 1) {
                        byType.insertAt(txtEnd, menuitem);
                        txtEnd++;
                        gtxtEnd++;
                    } else if (menuitem.align == 3) {
                        byType.insertAt(gtxtEnd, menuitem);
                        gtxtEnd++;
                    }
                }

                return byType;
            case 2:
                // Type 2 flips the ascending field on every call and reads it instead of
                // isAscending, so repeated calls alternate the direction. The field starts true,
                // so the first call sorts with later timestamps first.
                if (ascending) {
                    ascending = false;
                } else {
                    ascending = true;
                }
                // Insertion sort. A folder goes after the folders already placed and before the
                // first non-folder. Any other item skips past the folders and goes before the
                // first item with a later timestamp (ascending) or an earlier one (descending),
                // and otherwise at the end, so equal timestamps keep their input order.
                ItemList byTime = new ItemList(itemlist.size(), 1);
                for (int index = 0; index < itemlist.size(); index++) {
                    MenuItem current = (MenuItem) itemlist.elementAt(index);
                    boolean found = false;
                    int position = 0;
                    for (int k = 0; k < byTime.size(); k++) {
                        MenuItem other = (MenuItem) byTime.elementAt(k);
                        if (current.align == 4) {
                            if (other.align != 4) {
                                position = k;
                                found = true;
                                break;
                            }
                            continue;
                        }
                        if (other.align == 4) {
                            continue;
                        }
                        if (ascending) {
                            if (current.timestamp < other.timestamp && other.align != 4) {
                                position = k;
                                found = true;
                                break;
                            }
                            continue;
                        }
                        if (current.timestamp > other.timestamp && other.align != 4) {
                            position = k;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        byTime.add(current);
                    } else {
                        byTime.insertAt(position, current);
                    }
                }

                return byTime;
            case 3:
                // Type 3 works like type 2 but follows isAscending and orders non-folders by
                // toMinutes of their path. Folder paths are never parsed; any other path that
                // toMinutes cannot read makes it throw.
                ItemList byDate = new ItemList(itemlist.size(), 1);
                for (int index = 0; index < itemlist.size(); index++) {
                    MenuItem current = (MenuItem) itemlist.elementAt(index);
                    boolean found = false;
                    int position = 0;
                    for (int k = 0; k < byDate.size(); k++) {
                        MenuItem other = (MenuItem) byDate.elementAt(k);
                        if (current.align == 4) {
                            if (other.align != 4) {
                                position = k;
                                found = true;
                                break;
                            }
                            continue;
                        }
                        if (other.align == 4) {
                            continue;
                        }
                        if (isAscending) {
                            if (toMinutes(current.path) < toMinutes(other.path) && other.align != 4) {
                                position = k;
                                found = true;
                                break;
                            }
                            continue;
                        }
                        if (toMinutes(current.path) > toMinutes(other.path) && other.align != 4) {
                            position = k;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        byDate.add(current);
                    } else {
                        byDate.insertAt(position, current);
                    }
                }

                return byDate;
            case 0:
                // Each entry is inserted into byName at a position found by comparing
                // Collator-converted titles with compareNames. That returns 0 when the placed
                // title sorts first, 2 when it sorts after the new title and 1 when they match. A
                // placed folder always counts as 0, so a new entry lands after it.
                ItemList byName = new ItemList(itemlist.size());
                for (int index = 0; index < itemlist.size(); index++) {
                    MenuItem entry = (MenuItem) itemlist.elementAt(index);
                    if (byName.size() == 0) {
                        byName.add(entry);
                        continue;
                    }
                    String title = entry.titleText;
                    Collator collator = new Collator();
                    int low = 0;
                    int high = byName.size();
                    int mid = (low + high) / 2;
                    int result;
                    int position;
                    // binary search for the insertion point
                    search: {
                        // With one item placed, a result of 0 or 1 puts the new entry after it and
                        // 2 puts it before.
                        if (high == 1) {
                            if (((MenuItem) byName.elementAt(mid)).align == 4) {
                                result = 0;
                            } else {
                                result = compareNames(collator.convert(((MenuItem) byName.elementAt(0)).titleText).toCharArray(),
                                        collator.convert(title).toCharArray());
                            }
                            if (result == 0) {
                                position = 1;
                                break search;
                            }
                            if (result == 2) {
                                position = 0;
                                break search;
                            }
                            if (result == 1) {
                                position = 1;
                                break search;
                            }
                        }
                        // With two items placed, only the first character of each placed title is
                        // converted and compared. The entry goes first if it sorts before the
                        // first item, last if it sorts after the second, and between them
                        // otherwise.
                        if (byName.size() == 2) {
                            if (((MenuItem) byName.elementAt(0)).align == 4) {
                                result = 0;
                            } else {
                                result = compareNames(collator.convertChar(((MenuItem) byName.elementAt(0)).titleText.charAt(0)).toCharArray(),
                                        collator.convert(title).toCharArray());
                            }
                            if (result == 2) {
                                position = 0;
                                break search;
                            }
                            if (((MenuItem) byName.elementAt(1)).align == 4) {
                                result = 0;
                            } else {
                                result = compareNames(collator.convertChar(((MenuItem) byName.elementAt(1)).titleText.charAt(0)).toCharArray(),
                                        collator.convert(title).toCharArray());
                            }
                            if (result == 0) {
                                position = 2;
                                break search;
                            }
                            if (result == 2) {
                                position = 1;
                                break search;
                            }
                            if (result == 1) {
                                position = 1;
                                break search;
                            }
                        }
                        // low starts before the first item, which is then compared like the
                        // others: a title that sorts before it ends at high 0.
                        low = -1;
                        // Binary search with low exclusive: a result of 0 moves low up, 2 moves
                        // high down, and 1 inserts right after mid. When mid meets either bound,
                        // high is the insertion point. For placed A, B, C and new D: mid 1 gives
                        // 0, mid 2 gives 0, then mid meets low at 2, so D goes at 3. A title that
                        // sorts before everything ends with mid (-1+0)/2, which Java truncates to
                        // 0, equal to high 0.
                        while (true) {
                            if (mid == low || mid == high) {
                                collator.reset();
                                position = high;
                                break;
                            }
                            if (((MenuItem) byName.elementAt(mid)).align == 4) {
                                result = 0;
                            } else {
                                result = compareNames(collator.convert(((MenuItem) byName.elementAt(mid)).titleText).toCharArray(),
                                        collator.convert(title).toCharArray());
                            }
                            if (result == 0) {
                                low = mid;
                                mid = (mid + high) / 2;
                                continue;
                            }
                            if (result == 2) {
                                high = mid;
                                mid = (low + high) / 2;
                                continue;
                            }
                            if (result == 1) {
                                position = mid + 1;
                                break;
                            }
                        }
                    }

                    byName.insertAt(position, entry);
                }

                // The sorted order is copied back into the caller's list, so type 0 changes its
                // argument in place.
                itemlist.clear();
                for (int index = 0; index < byName.size(); index++) {
                    itemlist.add(byName.elementAt(index));
                }

                return itemlist;

        }

        return itemlist;
    }

    /**
     * Compares at most the first six characters. At the first differing character it returns 2 if
     * first is greater and 0 if it is smaller. A shorter first array returns 0, a shorter second
     * array returns 2, and equal text or six equal characters return 1, so "abcdefX" and "abcdefY"
     * count as equal.
     */
    private static int compareNames(char first[], char second[]) {
        for (int i = 0; i < 6; i++) {
            if (i == first.length && i == second.length) {
                return 1;
            }
            if (i == first.length) {
                return 0;
            }
            if (i == second.length) {
                return 2;
            }
            if (first[i] > second[i]) {
                return 2;
            }
            if (first[i] < second[i]) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Reads text of the form a.b.c d:e as five integers and weights them by 366*31*24*60,
     * 31*24*60, 24*60, 60 and 1; "0.1.2 3:04" gives 44640 + 2880 + 180 + 4 = 47704. The sum uses
     * int arithmetic, so a first field of 132 or more on its own passes Integer.MAX_VALUE and the
     * result wraps. A missing separator or a field that is not a number throws a runtime
     * exception.
     */
    private static int toMinutes(String time) {
        int minutes = 0;
        minutes += Integer.parseInt(time.substring(0, time.indexOf("."))) * (366 * 31 * 24 * 60);
        time = time.substring(time.indexOf(".") + 1);
        minutes += Integer.parseInt(time.substring(0, time.indexOf("."))) * (31 * 24 * 60);
        time = time.substring(time.indexOf(".") + 1);
        minutes += Integer.parseInt(time.substring(0, time.indexOf(" "))) * (24 * 60);
        time = time.substring(time.indexOf(" ") + 1);
        minutes += Integer.parseInt(time.substring(0, time.indexOf(":"))) * 60;
        minutes += Integer.parseInt(time.substring(time.indexOf(":") + 1));

        return minutes;
    }

    /**
     * Storage "0" uses the first root where the app folder could be made; any other value uses the
     * memory card directory. On success the status is 7 and the folder is stored in
     * AppConfig.saveBookPath.
     */
    public final BookFile prepareFolder(String storage) {
        BookFile result = new BookFile();
        String folder;

        // basePath is static and kept once found, so only a "0" request made while it is empty
        // searches the roots; a failed search gives status 8.
        if (storage.equals("0")) {
            if (basePath == null || basePath.equals("")) {
                if (!probeStorage(null)) {
                    if (storage.equals("0")) {
                        result.status = 8;
                    } else {
                        result.status = 9;
                    }
                    return result;
                }
            }
            //Save to the first usable root
            folder = basePath;
        } else {
            //Save to SDcard
            folder = System.getProperty("fileconn.dir.memorycard") + appFolder + "/";
        }

        FileConnection folderConnection = null;

        // Every outcome of the open calls restoreDisplay. A security failure gives 4; any other
        // failure gives 8 for storage "0" and 9 otherwise.
        try {
            // Connector.open with no mode opens read-write, so the folder can be created when it
            // is missing.
            folderConnection = (FileConnection) Connector.open(folder);
            MkBookApp.controller.restoreDisplay();
            if (!folderConnection.exists()) {
                folderConnection.mkdir();
            }
            result.status = 7;
            AppConfig.saveBookPath = folder;
        } catch (SecurityException e) {
            result.status = 4;
            MkBookApp.controller.restoreDisplay();
            return result;
        } catch (Exception e) {
            if (storage.equals("0")) {
                result.status = 8;
            } else {
                result.status = 9;
            }
            MkBookApp.controller.restoreDisplay();
            return result;
        } finally {
            try {
                if (folderConnection != null) {
                    folderConnection.close();
                    folderConnection = null;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Depth-first search for a place where the app folder can be opened read-write or created. For
     * a non-null root it first tries root plus appFolder, then lists the root and probes each
     * child in turn; a null root probes each storage root. The first success stores the folder URL
     * in basePath and passes true back up the chain; false means no candidate worked.
     */
    private boolean probeStorage(String root) {
        boolean found = false;
        FileConnection fileconnection = null;

        if (root != null) {
            try {
                //Append a directory
                fileconnection = (FileConnection) Connector.open(rootPrefix + root + appFolder, Connector.READ_WRITE);
                MkBookApp.controller.restoreDisplay();
                if (!fileconnection.exists()) {
                    fileconnection.mkdir();
                }

                // getPath begins with a separator, so the two-slash prefix yields a full
                // three-slash file URL.
                basePath = fileUrlPrefix + fileconnection.getPath() + fileconnection.getName();
                return true;
            } catch (SecurityException e) {
            } catch (Exception e) {
                MkBookApp.controller.restoreDisplay();
            } finally {
                if (fileconnection != null) {
                    try {
                        fileconnection.close();
                        fileconnection = null;
                    } catch (IOException e) {
                    }
                }
            }
        }

        if (root != null) {
            fileconnection = null;
        }

        try {
            Enumeration enumeration = null;

            if (root != null) {
                // Listing an entry that is a file throws, and the catch below takes it, so that
                // branch ends with false.
                fileconnection = (FileConnection) Connector.open(rootPrefix + root, Connector.READ);
                MkBookApp.controller.restoreDisplay();

                enumeration = fileconnection.list();
                fileconnection.close();
                fileconnection = null;
            } else {
                enumeration = FileSystemRegistry.listRoots();
            }
            while (enumeration != null) {
                if (!enumeration.hasMoreElements())
                    break;
                String child = (String) enumeration.nextElement();

                // Child names are relative, so the parent root is put in front before recursing;
                // names from listRoots are used as they are.
                if (root != null)
                    child = root + child;
                found = probeStorage(child);

                if (found)
                    break;
            }
        } catch (Exception e) {
            MkBookApp.controller.restoreDisplay();
        } finally {
            if (fileconnection != null) {
                try {
                    fileconnection.close();
                } catch (IOException e) {
                }
            }
        }

        return found;
    }

    private static BookScanner scanner;
    /**
     * Static, so a folder found by probeStorage stays for every later prepareFolder call; while
     * empty, prepareFolder treats the folder as not yet found.
     */
    private static String basePath = "";
    /**
     * Direction for sort type 2, flipped at the start of each such call.
     */
    private boolean ascending = true;
    /**
     * Prefix joined to storage root names, which already end with a separator.
     */
    private String rootPrefix = "file:///";
    /**
     * Joined to FileConnection.getPath, which begins with a separator.
     */
    private String fileUrlPrefix = "file://";
    /**
     * Folder name that probeStorage appends to a root and prepareFolder appends to the memory card
     * directory.
     */
    private String appFolder = "ggbookreader";
}
