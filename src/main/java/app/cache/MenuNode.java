/*
 * One node of a page tree. It holds the page identity (url, title, level, kind), the page content
 * as a raw byte payload plus an ItemList of tags, the child nodes searched by findByUrl, and
 * per-page layout cursors. For chapter urls, saveData writes the payload to AppRecordStore and
 * registers its key with PageSyncQueue. loadData reads it back once, deleting the record and
 * unregistering the key. loadLayout records the font, line spacing and rotation in use, and
 * isLayoutChanged compares them with AppConfig to decide whether to lay out again. The extent
 * setters mark the controller dirty.
 */
package app.cache;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.model.Item;
import app.model.LinkedText;
import app.model.TextBuffer;
import app.sync.PageSyncQueue;

import store.AppRecordStore;

import javax.microedition.lcdui.Font;

import midlet.MkBookApp;

/**
 * 分页内容节点，保存 URL、页面数据、子节点和布局状态。
 */
public final class MenuNode {

    /**
     * A lazily created list of boxed Integer values filled by addDeferredIndex. Both accessors
     * create it on first use, so it is never returned as null.
     */
    private ItemList deferredIndices;
    private MenuNode parent;
    private ItemList children;
    /**
     * Accumulated by addAge. Passing zero resets it instead of adding.
     */
    private int age;
    private byte level;
    private byte kind;

    private String title;
    private String subtitle;
    private String url;
    /**
     * The in-memory payload. For chapter urls it stays null after saveData and is filled by
     * loadData.
     */
    private byte[] data;
    /**
     * The page's items. The builders set it, getTags creates an empty list if it is missing, and
     * findByUrl treats a null value as "not loaded".
     */
    private ItemList tags;
    private boolean complete;

    // 布局游标与复原字段
    public int scrollTop, focusIndex, topIndex, colCount;
    private int extentBottom, extentTop;
    public boolean laidOut;
    /**
     * These three fields are snapshots taken by loadLayout and read by isLayoutChanged. font must
     * be set before laidOut is true.
     */
    private Font font;
    private int lineSpacing;
    private byte rotation;
    public boolean dirty;
    public ItemList lines;
    public boolean wrapsImage, fetchedAhead;

    public boolean loaded;

    /**
     * A new node starts at level 1 with age 0.
     */
    public MenuNode() {
        age = 0;
        level = 1;
    }

    /**
     * The list is created on demand with capacity 5. Duplicates are not checked, and the child's
     * parent is not set, so callers use setParent for that.
     */
    public final void addChild(MenuNode child) {
        if (children == null) {
            children = new ItemList(5);
        }
        children.add(child);
    }

    public final void removeChild(MenuNode child) {
        if (children == null || children.size() == 0) {
            return;
        }
        children.remove(child);
    }

    public final int childCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Returns null when there are no children or the index is past the end. A negative index is
     * passed straight to ItemList.get.
     */
    public final MenuNode childAt(int index) {
        return (children == null || index >= children.size()) ? null
                : (MenuNode) children.get(index);
    }

    /**
     * Drops the payload, tags, subtitle and tree links. title, url, level, deferredIndices and the
     * layout fields are kept.
     */
    public final void clear() {
        subtitle = null;
        parent = null;
        tags = null;
        children = null;
        data = null;
    }

    /**
     * 用新节点替换旧节点，接管其父节点和子节点，然后释放旧节点。
     */
    public final MenuNode replaceNode(MenuNode oldNode, MenuNode newNode) {
        // Works on the two nodes passed in. The receiver is touched only by the final dirty reset,
        // and newNode's own children, if any, are discarded.
        newNode.parent = oldNode.parent;
        newNode.children = oldNode.children;

        if (newNode.children != null) {
            for (int i = 0; i < newNode.children.size(); i++) {
                ((MenuNode) newNode.children.get(i)).parent = newNode;
            }
        }
        // The new node takes the old one's place among its parent's children.
        int at = -1;
        // Records where oldNode sat among its parent's children. For example, if oldNode was at
        // index 2, newNode is inserted at index 2, so sibling order is kept.
        if (oldNode.parent != null && oldNode.parent.children != null) {
            at = oldNode.parent.children.indexOf(oldNode);
            oldNode.parent.children.remove(oldNode);
        }
        if (newNode.parent != null && at >= 0) {
            newNode.parent.children.insert(at, newNode);
        } else if (newNode.parent != null) {
            newNode.parent.addChild(newNode);
        }
        oldNode.parent = null;
        oldNode.children = null;
        // The links are cut before clear, so oldNode ends up fully detached and empty.
        oldNode.clear();
        // This resets the dirty flag of the receiver, which need not be either of the two nodes.
        this.dirty = false;
        return newNode;
    }

    public final boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    public final void setComplete(boolean status) {
        this.complete = status;
    }

    public final boolean isComplete() {
        return complete;
    }

    public final void addDeferredIndex(int value) {
        if (deferredIndices == null) {
            deferredIndices = new ItemList(1, 1);
        }
        deferredIndices.add(new Integer(value));
    }

    public final ItemList deferredIndices() {
        if (deferredIndices == null) {
            deferredIndices = new ItemList(1, 1);
        }
        return deferredIndices;
    }

    public final MenuNode getParent() {
        return parent;
    }

    public final void setParent(MenuNode parent) {
        this.parent = parent;
    }

    public final int getAge() {
        return age;
    }

    /**
     * Zero resets the age and any other value adds to it. For example, age 7 with addAge(3) gives
     * 10, and addAge(0) then gives 0.
     */
    public final void addAge(int value) {
        if (value == 0) {
            age = value;
        } else {
            age += value;
        }
    }

    public final byte getLevel() {
        return level;
    }

    public final void setLevel(byte level) {
        this.level = level;
    }

    public final byte getKind() {
        return kind;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Tests the url argument, not this.url. For a chapter url, the record key is built from the
     * book id, page number and chunk number parsed from the url, and the payload is saved under
     * that key. The key is added to the PageSyncQueue stored keys, and the data field is left
     * unchanged.
     */
    public final void saveData(byte[] payload, String url) {
        if (FileNameUtil.isChapterUrl(url)) {
            int startOffset = FileNameUtil.getPageNo(url);
            int endOffset = FileNameUtil.getChunkNo(url);
            int bookId = FileNameUtil.getBookId(url);
            String name = FileNameUtil.buildRecordKey(bookId, startOffset, endOffset);
            AppRecordStore.getInstance();
            AppRecordStore.save(name, payload);
            PageSyncQueue.getInstance(MkBookApp.controller).getStoredKeys().add(name);
        } else {
            this.data = payload;
        }
    }

    /**
     * Returns the cached payload if there is one. Otherwise, for a chapter url it loads the record
     * keyed from this.url. For any other url it returns null.
     */
    public final byte[] loadData() {
        if (data != null) {
            return data;
        }
        if (!FileNameUtil.isChapterUrl(url)) {
            return null;
        }

        int startOffset = FileNameUtil.getPageNo(url);
        int endOffset = FileNameUtil.getChunkNo(url);
        int bookId = FileNameUtil.getBookId(url);
        String name = FileNameUtil.buildRecordKey(bookId, startOffset, endOffset);
        AppRecordStore.getInstance();
        // The record is deleted and its key unregistered right after loading. A second call is
        // served from the data field, not from the record store.
        data = AppRecordStore.load(name);
        AppRecordStore.getInstance();
        AppRecordStore.deleteRecord(name);
        PageSyncQueue.getInstance(MkBookApp.controller).getStoredKeys().remove(name);
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Creates an empty list (capacity 8) on first use, so a page with no items is never null here.
     */
    public final ItemList getTags() {
        if (tags == null) {
            tags = new ItemList(8, 1);
        }
        return tags;
    }

    public final void setTags(ItemList tags) {
        this.tags = tags;
    }

    public final ItemList getChildren() {
        return children;
    }

    // 在子树中按 URL 查找节点
    public final MenuNode findByUrl(String url) {
        if (url.equals(this.url)) {
            return tags == null ? null : this;
        }

        if (children == null || url == null) {
            return null;
        }

        for (int i = 0; i < children.size(); i++) {
            MenuNode current = (MenuNode) children.get(i);
            // A child with children of its own is searched recursively, so its own url is checked
            // inside that call, tags included. A leaf child matches on url alone, whether or not
            // its tags are loaded.
            boolean hasChildren = current.children != null && current.children.size() > 0;

            if (hasChildren) {
                MenuNode match = current.findByUrl(url);
                if (match != null) {
                    return match;
                }
            } else if (url.equals(current.url)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Every extent change triggers a redraw.
     */
    public final void setExtentBottom(int bottom) {
        extentBottom = bottom;
        MkBookApp.controller.dirty = true;
    }

    public final int getExtentBottom() {
        return extentBottom;
    }

    public final void setExtentTop(int top) {
        extentTop = top;
        MkBookApp.controller.dirty = true;
    }

    public final int getExtentTop() {
        return extentTop;
    }

    /**
     * Because laidOut is cleared, isLayoutChanged reports true until the next loadLayout call.
     */
    public final void resetLayout() {
        scrollTop = focusIndex = topIndex = colCount = extentBottom = extentTop = 0;
        laidOut = false;
    }

    /**
     * tags must be non-null. Every item's position is reset to -1, -1, and TextBuffer items are
     * reset as well.
     */
    public final void refreshChildren(boolean includePage) {
        for (int i = 0; i < tags.size(); i++) {
            Item entry = (Item) tags.get(i);
            entry.y = -1;
            entry.x = -1;
            // 类型 9：文本数组
            if (entry.type == 9) {
                TextBuffer buffer = (TextBuffer) entry;
                // While the reader is active, includePage false leaves buffers untouched.
                // includePage true keeps a 200-row range table only for buffers that already had
                // ranges. Otherwise includePage is passed straight through.
                if (MkBookApp.controller.isReaderActive()) {
                    if (includePage) {
                        if (buffer.ranges != null) {
                            buffer.reset(true);
                        } else {
                            buffer.reset(false);
                        }
                    }
                } else {
                    buffer.reset(includePage);
                }
            }
        }
    }

    /**
     * Snapshots font, lineSpacing and rotation for isLayoutChanged. On directory pages, focusIndex goes
     * to the first link whose anchor contains the bookmark position. url and tags must be
     * non-null.
     */
    public final void loadLayout() {
        // Clears loaded and marks the node as laid out, which turns on the comparison in
        // isLayoutChanged.
        loaded = false;

        laidOut = true;
        font = AppConfig.currentFont;
        lineSpacing = AppConfig.lineSpacing;
        rotation = AppConfig.rotation;

        if (url.indexOf("na=Dir_Page") != -1) {
            Item item = null;
            LinkedText link = null;

            for (int j = 0; j < tags.size(); j++) {
                item = (Item) tags.get(j);
                // 类型 2：链接文本
                if (item.type != 2) {
                    continue;
                }
                link = (LinkedText) item;
                // The match is on a substring, and the first LinkedText in list order wins. For
                // example, with bookmarkPos 1 an earlier anchor containing "&p=12" matches too. If
                // nothing matches, focusIndex is left unchanged.
                int at = link.anchor
                        .indexOf("&p=" + AppConfig.bookmarkPos);
                if (at != -1) {
                    focusIndex = j;
                    break; // just found page number
                }
            }
        }
    }

    /**
     * Compares only font height. Before loadLayout sets laidOut, this is always true.
     */
    public final boolean isLayoutChanged() {
        // 字体、行距或主题模式与记录时不同则需要重新排版
        if (laidOut) {
            // Any difference in font height, line spacing or rotation falls through to true.
            if (font.getHeight() == AppConfig.currentFont.getHeight()
                    && lineSpacing == AppConfig.lineSpacing
                    && rotation == AppConfig.rotation) {
                return false;
            }
        }
        return true;
    }
}
