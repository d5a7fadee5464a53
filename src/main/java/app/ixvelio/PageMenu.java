/*
 * Shows a toolbar of icon slots whose contents depend on the current page, the rotation and the
 * connection state. updateLayout picks one of the five-entry layout tables, turns each entry into
 * an image and a command code, and stores them in the MenuItem list. layoutItems then spreads the
 * slots across the widget, horizontally in rotation 0 and vertically in rotations 1 and 2. Touch
 * input maps a point to a slot in selectAt: onPress records the slot, onRelease may move the
 * selection, and onDrag sends the selected slot's code to the MenuListener. paint draws the
 * background, a focus or highlight mark on the pressed slot, and the slot icons.
 */
package app.ixvelio;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.cache.PageCache;
import app.listener.MenuListener;
import app.skin.SkinCache;
import app.ui.Widget;
import app.ui.menu.MenuItem;
import app.util.ImageUtil;
import app.util.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class PageMenu extends Widget {
    /**
     * A slot index, or -1 for none. updateLayout resets it to -1 whenever the slot meanings are
     * rebuilt.
     */
    private int selected;
    /**
     * background fills the strip, and focusMark marks a pressed slot. highlight and cursorImage
     * are drawn only for slot 2.
     */
    private Image background;
    private Image highlight;
    private Image focusMark;
    private Image cursorImage;
    /**
     * The slot count of the current layout. Every layout table has five entries, matching the five
     * MenuItems created in the constructor, so items.get(i) stays in range.
     */
    private int itemCount;
    /**
     * Maps a non-touch layout entry v to the command code sent for that slot; the same v also
     * selects skinImages[v].
     */
    private static final int[] iconIds;
    /**
     * Touch-skin icon files, loaded from /Skin/TouchSkin/menu/ only when touchSkin is set.
     */
    private String[] skinFiles = {"nextpage.png", "lastpage.png", "enter.png", "nextline.png", "lastline.png",
            "directory.png", "synopsis.png", "addBook.png"};
    /**
     * Touch-skin command codes, paired by position with skinFiles.
     */
    private int[] menuIds = {1161, 1162, 1163, 1164, 1165, 3, 77, 8};
    private Image[] itemImages;
    /**
     * The code for each slot: -1 for an empty slot, -3 for the back slot.
     */
    private int[] itemCodes;
    private ItemList items = new ItemList();
    /**
     * Indexed directly by non-touch layout entries, so it must hold an image for every entry value
     * the tables use, up to 16.
     */
    private Image[] skinImages;
    private Image[] menuImages = new Image[this.skinFiles.length];
    private MenuListener listener;
    /**
     * In rotations other than 0, this makes slot 2 draw its own image and take the focus mark like
     * any other slot.
     */
    private boolean touchSkin;
    /**
     * pressed is true while the last press or release landed on the selected slot's icon.
     * pressedIndex is the slot recorded by onPress, or -1 for none.
     */
    private boolean pressed;
    private int pressedIndex = -1;
    /**
     * Layout entries: -1 leaves a slot empty, -3 puts a back button there, and any other value v
     * indexes skinImages and iconIds. In layoutPaged, slot 3 holds v = 4, so it shows
     * skinImages[4] and sends code 90.
     */
    private int[] layoutMain = {-1, -1, -1, -1, 3};
    private int[] layoutSpecialA = {11, -1, -1, -1, 3};
    private int[] layoutSpecialB = {11, -1, -1, -1, 3};
    private int[] layoutPaged = {0, 1, 2, 4, 3};
    private int[] layoutPagedAlt = {0, 1, 2, 4, -3};
    private int[] layoutDirectory = {0, 5, 2, 6, 3};
    private int[] layoutReading = {0, 1, 2, 4, 7};
    private int[] layoutReadingDirectory = {0, 5, 2, 6, 7};
    private int[] layoutSynopsis = {0, 5, 2, 8, 3};
    private int[] layoutSynopsisReading = {0, 5, 2, 8, 7};
    private int[] layoutStart = {-1, -1, 2, -1, -1};
    private int[] layoutPageA = {9, 10, 2, 1, 3};
    private int[] layoutPageB = {14, 15, 2, 3, 6};
    private int[] layoutLast = {16, -1, 2, -1, 3};
    private int[] layoutLine = {-1, -1, -1, -1, 3};
    private int[] layoutLineB = {-1, -1, -1, -1, 3};
    private int[] layoutTop = {-1, -1, -1, -1, 3};
    private int[] layoutBottom = {-1, -1, -1, -1, 3};
    private int[] layoutDir = {-1, -1, 2, -1, -1};
    private int[] layoutPageC = {9, 10, 2, 1, 3};
    private int[] layoutPageD = {13, 14, 2, 15, 6};
    private int[] layoutSynopsisA = {16, -1, 2, -1, 3};
    private int[] layoutLineC = {-1, -1, -1, -1, 3};
    private int[] layoutLineD = {-1, -1, -1, -1, 3};
    private int[] layoutTopB = {-1, -1, -1, -1, 3};
    private int[] layoutEndB = {-1, -1, -1, -1, 3};
    /**
     * Set through setMode. Only the value 6 is consulted, to choose layoutPagedAlt.
     */
    private byte mode;

    static {
        // Eighteen codes, one per skin image index. Indices 8 and 15 share a code.
        int[] ids = new int[18];
        ids[0] = 4;
        ids[1] = 7;
        ids[2] = 202;
        ids[3] = 204;
        ids[4] = 90;
        ids[5] = 1;
        ids[6] = 1161;
        ids[7] = 99;
        ids[8] = 313;
        ids[9] = 575;
        ids[10] = 576;
        ids[11] = 102;
        ids[12] = 551;
        ids[13] = 573;
        ids[14] = 520;
        ids[15] = 313;
        ids[16] = 574;
        ids[17] = 11;
        iconIds = ids;
    }

    public PageMenu(int mode, int top, int width, int height, Image background, Image focusMark, Image highlight,
            Image cursorImage, MenuListener listener, int slots, boolean touchSkin, Image[] skinImages) {
        super(1, 0, top, width, height);
        this.touchSkin = touchSkin;
        this.background = background;
        this.focusMark = focusMark;
        this.highlight = highlight;
        this.cursorImage = cursorImage;
        this.skinImages = skinImages;
        this.listener = listener;
        // Five slots, taken from layoutMain's length. The items list below is sized once here, and
        // updateLayout never grows it.
        this.itemCount = this.layoutMain.length;
        int i;

        // The touch skin icons are loaded only with touchSkin set. A later updateLayout with touchSkin set
        // reads menuImages, so the two flags must agree.
        if (touchSkin) {
            for (i = 0; i < this.skinFiles.length; i++) {
                this.menuImages[i] = ImageUtil.loadImage(new StringBuffer().append("/Skin/TouchSkin/menu/").append(this.skinFiles[i]).toString());
            }
        }
        // Placeholder items with no image and code -1 give updateLayout one MenuItem per slot to
        // fill.
        this.items = new ItemList(this.itemCount);
        for (i = 0; i < this.itemCount; i++) {
            this.items.add(new MenuItem((Image) null, 0, 0, 0, 0, -1));
        }
        // Builds the first layout and positions the slots at once.
        updateLayout(touchSkin, true);
    }

    public final void releaseImages() {
        // Drops the touch-skin icon array and empties each per-slot image entry; the MenuItems
        // themselves are left unchanged.
        this.menuImages = null;
        for (int i = 0; i < this.itemImages.length; i++) {
            this.itemImages[i] = null;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.x = x;
        super.y = y;
        super.width = width;
        super.height = height;
        // Slot positions are recomputed for the new size.
        layoutItems();
    }

    /**
     * Picks a layout from toolbar state, the current page type, rotation and connection flags. It
     * then rebuilds the images and codes and clears any selection and press. Pass refresh false
     * when setBounds will run layoutItems afterwards anyway.
     */
    public final void updateLayout(boolean touchSkin, boolean refresh) {
        int[] layout;

        // The checks run in priority order: open menu-screen content wins, then a missing cache or
        // page, then page levels 5, 20 and 22, and only after those the rotation and reader state.
        if ((MkBookApp.controller.menuScreen != null) && MkBookApp.controller.menuScreen.isContentOpen()) {
            layout = this.layoutMain;
        } else if ((PageCache.getInstance() == null) || (PageCache.getInstance().getCurrent() == null)) {
            // A missing cache or current page gets layoutStart, whose only filled slot is 2.
            layout = this.layoutStart;
        } else if (PageCache.getInstance().getCurrent().getLevel() == 5) {
            layout = this.layoutStart;
        } else if (PageCache.getInstance().getCurrent().getLevel() == 20) {
            // layoutMain fills only slot 4, with entry 3, which sends iconIds[3] = 204.
            layout = this.layoutMain;
        } else if (PageCache.getInstance().getCurrent().getLevel() == 22) {
            // Only rotation 0, 1 and 2 produce a layout. Any other value leaves layout null, and
            // reading its length below then throws.
            switch (AppConfig.rotation) {
                case 0:
                    // layoutSpecialA and layoutSpecialB hold the same entries, 11 in slot 0 and 3
                    // in slot 4.
                    layout = this.layoutSpecialA;
                    break;
                case 1:
                case 2:
                    layout = this.layoutSpecialB;
                    break;
                default:
                    layout = null;
            }
        } else {
            switch (AppConfig.rotation) {
                case 0:
                    // With the reader active and no save running, the layout follows the page
                    // level, and any level not listed falls back to layoutMain.
                    if (MkBookApp.controller.isReaderActive() && !AppConfig.isSaving) {
                        switch (PageCache.getInstance().getCurrent().getLevel()) {
                            case 6:
                            case 16:
                                layout = this.layoutPageA;
                                break;
                            case 7:
                            case 10:
                            case 14:
                                layout = this.layoutPageB;
                                break;
                            case 9:
                                layout = this.layoutTop;
                                break;
                            case 11:
                                layout = this.layoutLine;
                                break;
                            case 12:
                            case 18:
                                layout = this.layoutLineB;
                                break;
                            case 13:
                                layout = this.layoutBottom;
                                break;
                            case 15:
                                layout = this.layoutBottom;
                                break;
                            case 21:
                                layout = this.layoutLast;
                                break;
                            default:
                                layout = this.layoutMain;
                        }
                    } else if (!AppConfig.isConnecting) {
                        // When not connecting, a chapter URL gets the directory layout unless the
                        // bookmark list is shown. Otherwise mode 6 swaps the last slot for the
                        // back button.
                        if ((PageCache.getInstance().getCurrent() != null) && FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())
                                && !AppConfig.bookmarkListShown) {
                            layout = this.layoutDirectory;
                        } else if (this.mode == 6) {
                            layout = this.layoutPagedAlt;
                        } else {
                            layout = this.layoutPaged;
                        }
                    } else if ((PageCache.getInstance().getCurrent() != null) && FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())) {
                        // While connecting, slot 4 holds entry 7, so it sends iconIds[7] = 99
                        // instead of the code for entry 3.
                        layout = this.layoutReadingDirectory;
                    } else {
                        layout = this.layoutReading;
                    }
                    break;
                // Rotations 1 and 2 share one table. Unlike rotation 0, they check neither
                // isSaving nor bookmarkListShown.
                case 1:
                case 2:
                    if (PageCache.getInstance().getCurrent().getLevel() == 5) {
                        layout = this.layoutDir;
                    } else if (MkBookApp.controller.isReaderActive()) {
                        switch (PageCache.getInstance().getCurrent().getLevel()) {
                            case 6:
                            case 16:
                                layout = this.layoutPageC;
                                break;
                            case 7:
                            case 10:
                            case 14:
                                layout = this.layoutPageD;
                                break;
                            case 9:
                                layout = this.layoutTopB;
                                break;
                            case 11:
                                layout = this.layoutLineC;
                                break;
                            case 12:
                            case 18:
                                layout = this.layoutLineD;
                                break;
                            case 13:
                                layout = this.layoutEndB;
                                break;
                            case 15:
                                layout = this.layoutBottom;
                                break;
                            case 21:
                                layout = this.layoutSynopsisA;
                                break;
                            default:
                                layout = this.layoutMain;
                        }
                    } else if (!AppConfig.isConnecting) {
                        if ((PageCache.getInstance().getCurrent() != null) && FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())) {
                            layout = this.layoutSynopsis;
                        } else {
                            layout = this.layoutPaged;
                        }
                    } else if ((PageCache.getInstance().getCurrent() != null) && FileNameUtil.isChapterUrl(PageCache.getInstance().getCurrent().getUrl())) {
                        layout = this.layoutSynopsisReading;
                    } else {
                        layout = this.layoutReading;
                    }
                    break;
                default:
                    layout = null;
            }
        }
        // The slot meanings may have changed, so any selection or pending press is dropped. This
        // keeps onDrag from sending the code of a different slot.
        this.selected = -1;

        this.pressed = false;
        this.pressedIndex = -1;

        this.itemCount = layout.length;

        this.itemImages = new Image[this.itemCount];
        this.itemCodes = new int[this.itemCount];

        if (!touchSkin) {
            for (int i = 0; i < this.itemCount; i++) {
                // A -3 entry uses the skin's back-button image when one is loaded and
                // skinImages[3] otherwise. Its code stays -3, which selectAt ignores.
                if (layout[i] == -3) {
                    if (SkinCache.backButtonImage != null) {
                        this.itemImages[i] = SkinCache.backButtonImage;
                    } else {
                        this.itemImages[i] = this.skinImages[3];
                    }
                    this.itemCodes[i] = -3;
                } else if (layout[i] != -1) {
                    // For example, in layoutPageA slot 0 holds 9, which gives skinImages[9] and
                    // code 575.
                    this.itemImages[i] = this.skinImages[layout[i]];
                    this.itemCodes[i] = iconIds[layout[i]];
                } else {
                    this.itemImages[i] = null;
                    this.itemCodes[i] = -1;
                }
            }
        } else {
            // the touch skin shows its own menu icons in fixed order
            for (int i = 0; i < this.itemCount; i++) {
                // This writes into the chosen layout array itself, so that field holds 0 to 4
                // afterwards. Slot i then gets menuImages[i] and menuIds[i]; slot 3, for example,
                // gets nextline.png and code 1164.
                layout[i] = i;
            }
            for (int i = 0; i < this.itemCount; i++) {
                if (layout[i] != -1) {
                    this.itemImages[i] = this.menuImages[layout[i]];
                    this.itemCodes[i] = this.menuIds[layout[i]];
                } else {
                    this.itemImages[i] = null;
                    this.itemCodes[i] = -1;
                }
            }
        }

        // Copies the images and codes into the MenuItems, which selectAt, onDrag and paint read.
        for (int i = 0; i < layout.length; i++) {
            MenuItem item = (MenuItem) this.items.get(i);
            if (layout[i] != -1) {
                item.setImage(this.itemImages[i]);
                item.setIndex(this.itemCodes[i]);
            } else {
                item.setImage(null);
                item.setIndex(-1);
            }
        }

        if (refresh) {
            layoutItems();
        }
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Places each non-empty slot, while empty slots keep whatever position they had. Any exception
     * stops the pass and is printed and swallowed, so the slots after it also keep their old
     * positions.
     */
    private void layoutItems() {
        try {
            int itemWidth = 0;
            int itemHeight = 0;

            // Rotations other than 0, 1 and 2 leave all positions unchanged.
            switch (AppConfig.rotation) {
                case 0:
                    int counter = 0;
                    int padding = 0;
                    for (counter = 0; counter < this.itemCount; counter++) {
                        if (((MenuItem) this.items.get(counter)).getIndex() == -1) {
                            continue;
                        }
                        itemWidth = this.itemImages[counter].getWidth();
                        itemHeight = this.itemImages[counter].getHeight();

                        // Each slot's own image sets the size here. The padding splits the space
                        // left after itemCount icons into equal margins on both sides of each
                        // slot. With width 240, five slots and 32-pixel icons, padding is (240 -
                        // 160) / 10 = 8, so slot 0 sits at x 8, slot 1 at 56 and slot 4 at 200.
                        padding = (this.width - this.itemCount * itemWidth) / (this.itemCount * 2);

                        ((MenuItem) this.items.get(counter)).setPosX(padding + counter * (padding * 2 + itemWidth));
                        ((MenuItem) this.items.get(counter)).setPosY((this.height - itemHeight) / 2);
                        ((MenuItem) this.items.get(counter)).setWidth(itemWidth);
                        ((MenuItem) this.items.get(counter)).setHeight(itemHeight);
                        ((MenuItem) this.items.get(counter)).setIndex(this.itemCodes[counter]);
                        ((MenuItem) this.items.get(counter)).setImage(this.itemImages[counter]);
                    }
                    break;
                case 1:
                    counter = 0;
                    padding = 0;
                    for (counter = 0; counter < this.itemCount; counter++) {
                        if (((MenuItem) this.items.get(counter)).getIndex() == -1) {
                            continue;
                        }
                        // Only the first non-empty slot sets the size and padding, and every later
                        // slot reuses them.
                        if (itemWidth == 0) {
                            itemWidth = this.itemImages[counter].getWidth();
                            itemHeight = this.itemImages[counter].getHeight();

                            // This is the same formula applied along the height. Slot counter's
                            // top is padding + counter * (2 * padding + itemHeight), and each slot
                            // is centred across the width.
                            padding = (this.height - this.itemCount * itemHeight) / (this.itemCount * 2);
                        }
                        ((MenuItem) this.items.get(counter)).setPosX((this.width - itemWidth) / 2);
                        ((MenuItem) this.items.get(counter)).setPosY(padding + counter * (padding * 2 + itemHeight));
                        ((MenuItem) this.items.get(counter)).setWidth(itemWidth);
                        ((MenuItem) this.items.get(counter)).setHeight(itemHeight);
                        ((MenuItem) this.items.get(counter)).setIndex(this.itemCodes[counter]);
                        ((MenuItem) this.items.get(counter)).setImage(this.itemImages[counter]);
                    }
                    break;
                case 2:
                    counter = 0;
                    padding = 0;

                    // The order is reversed here: slot 0 takes the bottom position and slot
                    // itemCount - 1 the top.
                    for (counter = 0; counter < this.itemCount; counter++) {
                        if (((MenuItem) this.items.get(counter)).getIndex() == -1) {
                            continue;
                        }
                        if (itemWidth == 0) {
                            itemWidth = this.itemImages[counter].getWidth();
                            itemHeight = this.itemImages[counter].getHeight();

                            padding = (this.height - this.itemCount * itemHeight) / (this.itemCount * 2);
                        }
                        ((MenuItem) this.items.get(counter)).setPosX((this.width - itemWidth) / 2);
                        ((MenuItem) this.items.get(counter)).setPosY(padding + (this.itemCount - 1 - counter)
                                * (padding * 2 + itemHeight));
                        ((MenuItem) this.items.get(counter)).setWidth(itemWidth);
                        ((MenuItem) this.items.get(counter)).setHeight(itemHeight);
                        ((MenuItem) this.items.get(counter)).setIndex(this.itemCodes[counter]);
                        ((MenuItem) this.items.get(counter)).setImage(this.itemImages[counter]);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A point inside the widget selects a slot and records it in pressedIndex.
     */
    public final boolean onPress(int x, int y) {
        if (contains(super.x, super.y, super.width, super.height, x, y)) {
            selectAt(x, y, true);
            return true;
        }
        return false;
    }

    public final boolean onDrag(int x, int y) {
        if (contains(super.x, super.y, super.width, super.height, x, y)) {
            // The command goes out only if the slot recorded at press time is still the selected
            // one and the last press or release hit its icon. The pending press is cleared either
            // way, so at most one command is sent per press.
            if ((this.pressed) && (this.pressedIndex == this.selected)) {
                this.listener.onMenuCommand(((MenuItem) this.items.get(this.selected)).getIndex(), 0);
            }
            this.pressed = false;
            this.pressedIndex = -1;
            return true;
        }
        return false;
    }

    public final boolean onRelease(int x, int y) {
        if (contains(super.x, super.y, super.width, super.height, x, y)) {
            // A release updates selected and pressed but keeps pressedIndex. Ending the touch on
            // another slot's icon therefore stops the command, and so does ending it off any icon.
            selectAt(x, y, false);
            return true;
        }
        return false;
    }

    private void selectAt(int x, int y, boolean markPressed) {

        int index = 0;

        if (AppConfig.rotation == 0) {
            // The strip size comes from the screen size divided by the item count, not from the
            // widget size. With screenWidth 240 and five items, each strip is 48 pixels, so x =
            // 130 gives index 2.
            index = x / (ScreenSwitcher.screenWidth / this.items.size());
        } else if (AppConfig.rotation == 1) {
            index = y / (ScreenSwitcher.screenHeight / this.items.size());
        } else if (AppConfig.rotation == 2) {
            // Strips are counted from the bottom here. With screenHeight 320 and five items, y =
            // 70 gives 4 - 70 / 64 = 3. Any other rotation leaves the index at 0.
            index = this.itemCount - 1 - y / (ScreenSwitcher.screenHeight / this.items.size());
        }

        // Both ends are clamped. Leftover pixels from the integer strip width would
        // otherwise index past the last item.
        // In mode 2 they lie below item 0's strip and would index before the first.
        if (index >= this.items.size()) {
            index = this.items.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }

        // Empty slots and the back slot are ignored, and the selection and press state stay as
        // they were.
        if (((MenuItem) this.items.get(index)).getIndex() == -1) {
            return;
        }
        if (((MenuItem) this.items.get(index)).getIndex() == -3) {
            return;
        }

        // Item positions are widget-relative, so the widget origin is added before testing. With
        // markPressed false (release), pressedIndex keeps the slot where the press began.
        if (contains(this.x + ((MenuItem) this.items.get(index)).getPosX(), this.y + ((MenuItem) this.items.get(index)).getPosY(), ((MenuItem) this.items.get(index)).getWidth(), ((MenuItem) this.items.get(index)).getHeight(), x, y)) {
            if (markPressed) {
                this.pressedIndex = index;
            }
            this.selected = index;
            // pressed means the point lies on the icon itself, not just inside its strip. A point
            // in the strip's margin clears it.
            this.pressed = true;
        } else {
            this.pressed = false;
        }
    }

    /**
     * Both edges are inclusive, so the right and bottom edges count as inside.
     */
    private static boolean contains(int left, int top, int width, int height, int x, int y) {

        if ((x >= left) && (x <= left + width) && (y >= top) && (y <= top + height)) {
            return true;
        }
        return false;
    }

    protected final void paint(Graphics graphics) {
        if (!isVisible()) {
            return;
        }

        // Full-screen mode 1 hides the toolbar. The current frame is still drawn, and later paints
        // return at the visibility check.
        if (AppConfig.fullScreenMode == 1 &&(isVisible())) {
            setVisible(false);
        }

        if (AppConfig.rotation == 0) {
            graphics.drawImage(this.background, 0, 0, 20);

            // Slot 2 never gets the focus mark here. It shows highlight while selected and pressed
            // and cursorImage otherwise, never its own slot image.
            if ((this.selected >= 0) && (this.selected < this.items.size()) && (this.selected != 2)) {
                if (this.pressed) {
                    graphics.drawImage(this.focusMark, ((MenuItem) this.items.get(this.selected)).getPosX()
                            + (((MenuItem) this.items.get(this.selected)).getWidth() - this.focusMark.getWidth())
                            / 2, ((MenuItem) this.items.get(this.selected)).getPosY()
                            + (((MenuItem) this.items.get(this.selected)).getHeight() - this.focusMark
                            .getHeight())
                            / 2 - 1, 20);
                }

            }

            if ((this.selected == 2) && (this.pressed)) {
                graphics.drawImage(this.highlight, ((MenuItem) this.items.get(this.selected)).getPosX(),
                        ((MenuItem) this.items.get(this.selected)).getPosY(), 20);
            }

            // Empty slots are skipped. Every other slot draws at its stored position with anchor
            // 20, which is TOP|LEFT.
            for (int i = 0; i < this.itemCount; i++) {
                if (((MenuItem) this.items.get(i)).getIndex() == -1) {
                    continue;
                }
                if (i == 2) {
                    if ((this.selected != 2) || (!this.pressed)) {
                        graphics.drawImage(this.cursorImage, ((MenuItem) this.items.get(i)).getPosX(), ((MenuItem) this.items
                                .get(i)).getPosY(), 20);
                    }
                } else {
                    graphics.drawImage(((MenuItem) this.items.get(i)).getImage(), ((MenuItem) this.items.get(i)).getPosX(),
                            ((MenuItem) this.items.get(i)).getPosY(), 20);
                }
            }
        } else {
            // Transform 6 is Sprite.TRANS_ROT270, a quarter turn, so the background is drawn
            // rotated for the vertical toolbar.
            graphics.drawRegion(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 6, 0, 0, 20);
            // With the touch skin, slot 2 is treated like any other slot: it gets the focus mark,
            // no highlight, and draws its own image.
            if ((this.selected >= 0) && (this.selected < this.items.size()) && ((this.selected != 2) || (this.touchSkin))) {
                if (this.pressed) {
                    // The focus mark is rotated, so its height is centred against the slot width
                    // and its width against the slot height.
                    graphics.drawRegion(this.focusMark, 0, 0, this.focusMark.getWidth(), this.focusMark.getHeight(), 6, 
							((MenuItem) this.items.get(this.selected)).getPosX() + (((MenuItem) this.items.get(this.selected)).getWidth() - this.focusMark.getHeight()) / 2,
							((MenuItem) this.items.get(this.selected)).getPosY() + (((MenuItem) this.items.get(this.selected)).getHeight() - this.focusMark.getWidth()) / 2 - 1, 20);
                }

            }

            if ((this.selected == 2) && (this.touchSkin == false) && (this.pressed)) {
                graphics.drawImage(this.highlight, ((MenuItem) this.items.get(this.selected)).getPosX(), ((MenuItem) this.items
                        .get(this.selected)).getPosY(), 20);
            }

            for (int i = 0; i < this.itemCount; i++) {
                if (((MenuItem) this.items.get(i)).getIndex() == -1) {
                    continue;
                }
                if (i == 2) {
                    if ((this.selected != 2) || (!this.pressed) || (this.touchSkin)) {
                        if (!this.touchSkin) {
                            graphics.drawImage(this.cursorImage, ((MenuItem) this.items.get(i)).getPosX(), ((MenuItem) this.items
                                    .get(i)).getPosY(), 20);
                        } else
                            graphics.drawImage(((MenuItem) this.items.get(i)).getImage(), ((MenuItem) this.items.get(i)).getPosX(),
                                    ((MenuItem) this.items.get(i)).getPosY(), 20);
                    }
                } else {
                    graphics.drawImage(((MenuItem) this.items.get(i)).getImage(), ((MenuItem) this.items.get(i)).getPosX(),
                            ((MenuItem) this.items.get(i)).getPosY(), 20);
                }
            }
        }
    }

    public final void setMode(byte mode) {
        // The new mode takes effect at the next updateLayout; nothing is rebuilt here.
        this.mode = mode;
    }

    public final boolean tick() {
        // Always returns false, since the toolbar keeps no timed state.
        return false;
    }
}
