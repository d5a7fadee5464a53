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

    private ItemList params;
    private MenuNode parent;
    private ItemList children;
    private int scrollOffset;
    private byte level;
    private byte kind;

    private String title;
    private String subtitle;
    private String url;
    private byte[] data;
    private ItemList tags;
    private boolean busy;

    // 布局游标与复原字段
    public int selStart, selEnd, rowCount, colCount;
    private int scrollX, scrollY;
    public boolean hasFocus;
    private Font font;
    private int lineHeight;
    private byte align;
    public boolean dirty;
    public ItemList lines;
    public boolean bold, italic;

    public boolean loaded;

    /**
     * A new node starts at level 1 with scroll offset 0.
     */
    public MenuNode() {
        scrollOffset = 0;
        level = 1;
        new ItemList(2, 1);
    }

    /**
     * The list is created on first add; duplicates are not checked.
     */
    public final void addChild(MenuNode child) {
        if (children == null) {
            children = new ItemList(5);
        }
        children.add(child);
    }

    /**
     * Removes child; does nothing when there are no children.
     */
    public final void appendChild(MenuNode child) {
        if (children == null || children.size() == 0) {
            return;
        }
        children.remove(child);
    }

    public final int childCount() {
        return children == null ? 0 : children.size();
    }

    public final MenuNode childAt(int index) {
        return (children == null || index >= children.size()) ? null
                : (MenuNode) children.get(index);
    }

    /**
     * Drops references so the node's page data and subtree can be released.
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
        newNode.parent = oldNode.parent;
        newNode.children = oldNode.children;

        if (newNode.children != null) {
            for (int i = 0; i < newNode.children.size(); i++) {
                ((MenuNode) newNode.children.get(i)).parent = newNode;
            }
        }
        // The new node takes the old one's place among its parent's children.
        int at = -1;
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
        oldNode.clear();
        // Resets dirty on this node, not on either argument.
        this.dirty = false;
        return newNode;
    }

    public final boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    public final void setBusy(boolean status) {
        this.busy = status;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void addParam(int value) {
        if (params == null) {
            params = new ItemList(1, 1);
        }
        params.add(new Integer(value));
    }

    public final ItemList params() {
        if (params == null) {
            params = new ItemList(1, 1);
        }
        return params;
    }

    public final MenuNode getParent() {
        return parent;
    }

    public final void setParent(MenuNode parent) {
        this.parent = parent;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Zero resets the offset to 0; any other value is added.
     */
    public final void addScrollOffset(int value) {
        if (value == 0) {
            scrollOffset = value;
        } else {
            scrollOffset += value;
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
     * Store urls save into the record store under a name built from book id and offsets, and that
     * name is queued for sync. The data field is left unchanged. Other urls keep the payload in
     * memory.
     */
    public final void saveData(byte[] payload, String url) {
        if (FileNameUtil.isChapterUrl(url)) {
            int startOffset = FileNameUtil.getPageNo(url);
            int endOffset = FileNameUtil.getChunkNo(url);
            int bookId = FileNameUtil.getBookId(url);
            String name = FileNameUtil.buildRecordKey(bookId, startOffset, endOffset);
            AppRecordStore.getInstance();
            AppRecordStore.save(name, payload);
            PageSyncQueue.getInstance(MkBookApp.controller).getStoredUrls().add(name);
        } else {
            this.data = payload;
        }
    }

    /**
     * In-memory data wins. A stored record is read once, then deleted and dequeued, so afterwards
     * it lives only in data.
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
        data = AppRecordStore.load(name);
        AppRecordStore.getInstance();
        AppRecordStore.deleteRecord(name);
        PageSyncQueue.getInstance(MkBookApp.controller).getStoredUrls().remove(name);
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Created empty on first access, so this never returns null.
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
     * Every scroll change triggers a redraw.
     */
    public final void setScrollX(int x) {
        scrollX = x;
        MkBookApp.controller.dirty = true;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final void setScrollY(int y) {
        scrollY = y;
        MkBookApp.controller.dirty = true;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void resetLayout() {
        selStart = selEnd = rowCount = colCount = scrollX = scrollY = 0;
        hasFocus = false;
    }

    /**
     * tags must be non-null. Setting row and column to -1 clears recorded positions. In paged
     * mode, text arrays reset only with includePage, keeping their range slots if they had any.
     */
    public final void refreshChildren(boolean includePage) {
        for (int i = 0; i < tags.size(); i++) {
            Item entry = (Item) tags.get(i);
            entry.y = -1;
            entry.x = -1;
            // 类型 9：文本数组
            if (entry.type == 9) {
                TextBuffer tc = (TextBuffer) entry;
                if (MkBookApp.controller.isReaderActive()) {
                    if (includePage) {
                        if (tc.ranges != null) {
                            tc.reset(true);
                        } else {
                            tc.reset(false);
                        }
                    }
                } else {
                    tc.reset(includePage);
                }
            }
        }
        new ItemList(2, 1);
    }

    /**
     * Snapshots font, lineSpacing and rotation for isLayoutChanged. On directory pages, selEnd goes
     * to the first link whose anchor contains the bookmark position. url and tags must be
     * non-null.
     */
    public final void loadLayout() {
        loaded = false;

        hasFocus = true;
        font = AppConfig.currentFont;
        lineHeight = AppConfig.lineSpacing;
        align = AppConfig.rotation;

        if (url.indexOf("na=Dir_Page") != -1) {
            Item tcl = null;
            LinkedText link = null;

            for (int j = 0; j < tags.size(); j++) {
                tcl = (Item) tags.get(j);
                // 类型 2：链接文本
                if (tcl.type != 2) {
                    continue;
                }
                link = (LinkedText) tcl;
                int temp = link.anchor
                        .indexOf("&p=" + AppConfig.bookmarkPos);
                if (temp != -1) {
                    selEnd = j;
                    break; // just found page number
                }
            }
        }
    }

    /**
     * Compares only font height. Before loadLayout sets hasFocus, this is always true.
     */
    public final boolean isLayoutChanged() {
        // 字体、行距或主题模式与记录时不同则需要重新排版
        if (hasFocus) {
            if (font.getHeight() == AppConfig.currentFont.getHeight()
                    && lineHeight == AppConfig.lineSpacing
                    && align == AppConfig.rotation) {
                return false;
            }
        }
        return true;
    }
}
