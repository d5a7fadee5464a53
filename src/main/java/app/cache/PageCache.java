package app.cache;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.sync.PageSyncQueue;
import midlet.MkBookApp;
import store.AppRecordStore;

/**
 * Singleton holding the visited page tree and a ten-entry back/forward slot list. A slot holds
 * either a live MenuNode or, once that node is released, its title and URL as String[]{title,
 * url}.
 */
public final class PageCache {

    /**
     * Age limit for leaves in releasePage. configureLimit overrides it from AppConfig.cacheSizeIndex.
     */
    private static int pageLimit = 10;

    private static PageCache instance;             
    private boolean enabled = true;
    private MenuNode headPage = null;
    private Object[] slots = null;
    private ItemList history = null;
    private int slotIndex = -1;
    private MenuNode currentPage = null;
    private MenuNode prefetchPage = null;
    private ItemList pendingPages = new ItemList(1, 1);

    public final MenuNode getHead() { return headPage; }

    private void setHead(MenuNode page) {
        if (page == null) return;
        headPage = page;
        currentPage = page;
    }

    /**
     * While disabled, the first history entry stands in for the current page. Returns null if the
     * history is empty.
     */
    public final MenuNode getCurrent() {
        if (enabled) return currentPage;
        if (history.size() == 0) return null;
        return (MenuNode) history.get(0);
    }
    /** While disabled, the history's page is current, and the tree keeps its own for later. */
    public final void setCurrent(MenuNode page) {
        if (page != null && enabled) currentPage = page;
    }
    public final MenuNode getPrefetch() {
        return prefetchPage;
    }
    public final void setPrefetch(MenuNode page) {
        prefetchPage = page;
    }
    /**
     * Places node in the tree by its kind relative to the current page. With navOnly, the node is
     * added without moving currentPage or touching the slot list.
     */
    public final void insertPage(MenuNode node,
                                 boolean navOnly) {
        if (node == null) return;
        if (headPage == null) {
            setHead(node);
        }
        else if (headPage.getTags().size() == 0 && node.getKind() == 0) {

            headPage = headPage.replaceNode(headPage, node);
            if (!navOnly)
                currentPage = headPage;
        }
        else if (node.getKind() > currentPage.getKind()) {
            // A deeper node goes under the current page and adopts those children of the current
            // page whose kind is lower than its own.
            MenuNode child;
            for (int i = 0; i < currentPage.childCount(); i++) {
                if (((MenuNode)currentPage.getChildren().get(i)).getKind() < node.getKind()) {
                    child = (MenuNode)currentPage.getChildren().removeAt(i);
                    child.setParent(node);
                    node.addChild(child);
                    // removeAt shifts later children down, so the index is stepped back to examine
                    // the new occupant of i.
                    i--;
                }
            }
            currentPage.addChild(node);
            node.setParent(currentPage);
            if (!navOnly)
                currentPage = node;
        }

        else if (node.getKind() == currentPage.getKind()) {
            // With the same URL, the new node replaces the current one. If the current page was
            // also the head, the old head is cleared and head follows.
            if (currentPage.getUrl().equals(node.getUrl())) {
                if (!navOnly) {
                    currentPage = currentPage.replaceNode(currentPage, node);
                    if (headPage.getUrl().equals(currentPage.getUrl())) {
                        headPage.clear();
                        headPage = currentPage;
                    }
                }
            }
            else {
                MenuNode parent = currentPage.getParent();
                if (parent != null) {
                    node.setParent(parent);
                    parent.addChild(node);
                    if (!navOnly) {
                        currentPage = node;
                    }
                }
                else if (!navOnly) {
                    headPage = headPage.replaceNode(headPage, node);
                    currentPage = headPage;
                }
            }
            // Stored records of flagged page nodes are dropped only on this same-kind path.
            persistFlagged(headPage);
        }

        else {
            // A shallower node climbs one level and retries. The return skips the slot update and
            // release below, because the retried call performs them.
            MenuNode p = currentPage.getParent();
            if (p != null) {
                if (!navOnly)
                    currentPage = p;
                insertPage(node, navOnly);
                return;
            }
            // At the root, node becomes the new head with the old current page as its child.
            currentPage.setParent(node);
            node.addChild(currentPage);
            setHead(node);
        }

        if (!navOnly) {
            // In trial mode the slot list is left alone; the index resets to 0 and the trial flag
            // is cleared.
            if (!AppConfig.isTrial) updateSlot(node);
            else resetIndex(0);

        }
        // Every insertion ages all leaves of the tree once.
        releasePage(headPage, false);
    }
    public final void resetIndex(int i) {
        slotIndex = i;
        AppConfig.isTrial = false;
    }
    public final MenuNode findPage(MenuNode root,
                                   String url) {
        if (url == null)
            return null;
        MenuNode root_t = headPage;
        if (root_t == null)
            return null;

        return root_t.findByUrl(url);
    }
    public final void pushHistory(MenuNode node,
                                  boolean trial) {
        if (trial)
            history.insert(0, node);
        else
            history.add(node);
    }
    /**
     * Records node at slotIndex. If a released slot holds the same URL, that slot is revived in
     * place and becomes the index.
     * Of several such slots the last is revived: back reaches it first.
     */
    public final void updateSlot(MenuNode node) {
        for (int i = slots.length - 1; i >= 0; i--) {
            if ((slots[i]) != null && !(slots[i] instanceof MenuNode)) {
                if (((String[])(String[])slots[i])[1].equals(
                    node.getUrl())) {
                    slots[i] = node;
                    slotIndex = i;
                    return;
                }
            }
        }
        if (slotIndex >= 0) {
            String url = null;
            if (slots[slotIndex] instanceof MenuNode)
                url = ( (MenuNode) slots[slotIndex]).getUrl();
            else
                url = ( (String[]) (String[])slots[slotIndex])[1];
            // A page with the same URL, or a move from one page URL to another, overwrites the
            // slot, so paging does not grow the history.
            if (node.getUrl().equals(url) ||
                (FileNameUtil.isChapterUrl(url) &&
                 FileNameUtil.isChapterUrl(node.getUrl()))) {
                slots[slotIndex] = node;
            }
            else {
                // A new page drops every forward entry. When the list is full, slots shift left
                // and the oldest is lost: with index 9, the new node lands in slot 9 and the old
                // slot 0 is discarded.
                slotIndex++;
                if (slotIndex == 10) {
                    slotIndex--;
                    for (int i = 0; i < slotIndex; i++)
                        slots[i] = slots[i + 1];
                }
                else {
                    for (int i = slotIndex; i < 10; i++)
                        slots[i] = null;
                }
                slots[slotIndex] = node;
                return;
            }
        }
        else {
            slots[0] = node;
            slotIndex = 0;
        }
    }
    // Steps through the visited-page slots; pages no longer held in memory are requested again.
    public final MenuNode navigate(boolean back) {
        // The index moves first and is undone on every path that returns null.
        slotIndex += back ? -1 : 1;
        if (slotIndex >= 0 && slotIndex < 10) {
            Object slot = slots[slotIndex];
            if (slot != null && slot instanceof MenuNode) {
                MenuNode node = (MenuNode) slot;
                // Only a node with tags becomes current. A tagless W_Page node is requested again
                // instead, and is still returned.
                if (node.getTags() != null && node.getTags().size() != 0) {
                    currentPage = node;
                }
                else if (node.getUrl() != null && node.getUrl().indexOf("na=W_Page") != -1) {
                    // A URL carrying &p= resets the sync queue before the request.
                    if (node.getUrl().indexOf("&p=") != -1) {
                        PageSyncQueue.getInstance(MkBookApp.controller).resetCache();
                    }
                    MkBookApp.controller.requestPage(node.getUrl(), null, 3, (byte)1);
                }
                return node;
            }
            // A released slot holds String[]{title, url}; a plain String is taken as the URL
            // itself.
            if (slot != null) {
                String url;
                if (slot instanceof String[])
                    url = ((String[]) (String[]) slot)[1];
                else
                    url = (String) slot;
                if (url.indexOf("&p=") != -1) {
                    PageSyncQueue.getInstance(MkBookApp.controller).resetCache();
                }
                MkBookApp.controller.requestPage(url, null, 3, (byte)1);
            }
            slotIndex -= back ? -1 : 1;
            return null;
        }
        slotIndex -= back ? -1 : 1;
        return null;
    }
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling clears these four AppConfig flags. Disabling leaves them unchanged.
        if (enabled) {
            AppConfig.bookmarkListShown = false;
            AppConfig.lastReadListShown = false;
            AppConfig.isUpdating = false;
            AppConfig.isNightMode = false;
        }
    }
    public final boolean isEnabled() { return this.enabled; }
    public PageCache() {
        if (slots == null)
            slots = new Object[10];
        if (history == null)
            history = new ItemList(1, 1);
    }
    public static PageCache getInstance() {
        if (instance == null) {
            instance = new PageCache();
            // The limit is read from cacheSizeIndex only when the instance is first created.
            configureLimit();
        }
        return instance;
    }
    /**
     * Starts a fresh tree at url with a kind-0 node as head, current page and slot 0. Other slots
     * are left as they are.
     */
    public final void openHome(String url, byte theme) {
        MenuNode node = new MenuNode();
        node.setUrl(url);
        node.setTitle("首页");
        node.setKind((byte)0);
        setHead(node);
        slots[0] = node;
        slotIndex = 0;
    }
    public static void configureLimit() {
        // cacheSizeIndex values 0 to 4 give limits of 2, 4, 6, 8 and 10. Any other value keeps the
        // previous limit, which starts at 10.
        switch (AppConfig.cacheSizeIndex) {
            case 0:
                pageLimit = 2;
                break;
            case 1:
                pageLimit = 4;
                break;
            case 2:
                pageLimit = 6;
                break;
            case 3:
                pageLimit = 8;
                break;
            case 4:
                pageLimit = 10;
        }
    }

    /**
     * Flags every page-URL descendant of root as dirty, so persistFlagged later drops those nodes
     * and their stored records. root itself is never checked.
     */
    public final void markPinned(MenuNode root) {
        if (root == null) return;
        if (root.isLeaf()) {
            if (root == currentPage) return;
        }
        else {
            for (int i = 0; i < root.childCount(); i++) {
                MenuNode child = root.childAt(i);
                if (FileNameUtil.isChapterUrl(child.getUrl()))
                    child.dirty = true;
                markPinned(child);
            }
        }
    }
    /**
     * Detaches each dirty child other than the current page, deletes its record stored under the
     * book/page/chunk key, and clears the flag.
     */
    private void persistFlagged(MenuNode root) {
        if (root == null) return;
        if (root.isLeaf()) {
            if (root == currentPage) return;
        }
        else {
            for (int i = 0; i < root.childCount(); i++) {
                MenuNode child = root.childAt(i);
                if (child.dirty && child != currentPage) {
                    detachPage(child);
                    int page = FileNameUtil.getPageNo(child.getUrl());
                    int sub = FileNameUtil.getChunkNo(child.getUrl());
                    int book = FileNameUtil.getBookId(child.getUrl());
                    String key = FileNameUtil.buildRecordKey(book, page, sub);
                    AppRecordStore.getInstance();
                    AppRecordStore.deleteRecord(key);
                    child.dirty = false;
                    i--;
                }
                persistFlagged(child);
            }
        }
    }
    /**
     * Each call adds 1 to the scroll offset of every leaf except the current page, so the offset
     * acts as an age. A leaf is detached when forced, at level 0, or once its age exceeds
     * pageLimit; at limit 4 that happens on reaching 5. Page URLs are never detached here.
     */
    public final void releasePage(MenuNode root, boolean forceRelease) {
        if (root == null) return;
        if (root.isLeaf()) {
            if (root == currentPage) return;
            root.addScrollOffset(1);

            if ((forceRelease || root.getLevel() == 0 ||
                 (root.getScrollOffset()) > pageLimit)
                && !FileNameUtil.isChapterUrl(root.getUrl())) {
                detachPage(root);
            }
        }
        else {
            root.addScrollOffset(0);
            for (int i = 0; i < root.childCount(); i++) {
                releasePage(root.childAt(i), forceRelease);
            }
        }
    }
    /**
     * Detaches page-URL children whose p= number is below step.
     */
    public final void trimPages(MenuNode root, int step) {
        if (root == null) return;
        if (root.isLeaf()) {
            if (root == currentPage) return;
        }
        else {
            for (int i = 0; i < root.childCount(); i++) {
                MenuNode child = root.childAt(i);
                if (FileNameUtil.isChapterUrl(child.getUrl())) {
                    String url = child.getUrl();
                    // Takes the value between "&p=" and the next "&", so "...&p=12&lS=0" gives 12.
                    // If the p value ends the URL with no "&" after it, substring throws.
                    url = url.substring(url.indexOf("&p=") + 3);
                    url = url.substring(0, url.indexOf("&"));
                    int page = Integer.parseInt(url);
                    if (page < step) {
                        detachPage(child);
                    }
                }
                trimPages(child, step);
            }
        }
    }
    /**
     * Any slot pointing at page is turned into String[]{title, url}, so navigate can still request
     * the page after clear.
     */
    private void detachPage(MenuNode page) {
        MenuNode p = page.getParent();
        if (p != null) {
            p.appendChild(page);
            page.setParent((MenuNode) null);
        }
        if (page != null && slots != null && slots.length != 0) {
            for (int i = 0; i < slots.length; i++) {
                if (page == slots[i]) {
                    slots[i] = new String[] {
                        page.getTitle(), page.getUrl()};
                    break;
                }
            }
        }
        page.clear();
    }

    public final Object[] getSlots() { return this.slots; }

    /**
     * The URLs of the filled slots in order up to the current one, for saving the history.
     */
    public final String[] getUrls() {
        int count = 0;
        while (count <= slotIndex && slots[count] != null) count++;
        String[] urls = new String[count];
        for (int i = 0; i < count; i++) {
            if (slots[i] instanceof MenuNode)
                urls[i] = ((MenuNode) slots[i]).getUrl();
            else
                urls[i] = ((String[]) slots[i])[1];
        }
        return urls;
    }

    /**
     * Row and selection of each filled slot, {0, 0} for a released one.
     */
    public final int[][] getPositions() {
        String[] urls = getUrls();
        int[][] positions = new int[urls.length][2];
        for (int i = 0; i < urls.length; i++) {
            if (slots[i] instanceof MenuNode) {
                positions[i][0] = ((MenuNode) slots[i]).rowCount;
                positions[i][1] = ((MenuNode) slots[i]).selEnd;
            }
        }
        return positions;
    }
    public final void setSlotIndex(int i) { slotIndex = i; }
    public final int getSlotIndex() { return slotIndex; }
    public final ItemList getHistory() { return history; }

    /**
     * Appends to pendingPages the page-URL nodes under root, skipping any that share the current
     * page's URL. The list is not cleared here, so repeated calls add the same nodes again.
     * currentPage must be set.
     */
    public final ItemList collectPending(MenuNode root) {
        if (root == null) return pendingPages;
        if (root.isLeaf()) {
            if (root == currentPage) return pendingPages;
        }
        else {
            for (int i = 0; i < root.childCount(); i++) {
                MenuNode child = root.childAt(i);
                if (FileNameUtil.isChapterUrl(child.getUrl())
                    && !child.getUrl().equals(currentPage.getUrl())) {
                    pendingPages.add(child);
                }
                collectPending(child);
            }
            // root is added after its descendants.
            if (FileNameUtil.isChapterUrl(root.getUrl())) {
                if (root.getUrl().equals(currentPage.getUrl())) return pendingPages;
                pendingPages.add(root);
            }
        }
        return pendingPages;
    }
}
