package app.cache;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;
import app.model.ControlItem;
import app.model.ImageEntry;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.MenuItem;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;
import app.skin.SkinCache;
import app.util.ImageUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 构建菜单页面与各类内容项的工厂方法。
 */
public final class MenuFactory {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MenuFactory instance;

    public static MenuFactory getInstance() {
        if (instance == null) {
            instance = new MenuFactory();
        }
        return instance;
    }

    /**
     * Fixed home page at level 5. Spacer control items sit between the entries.
     */
    public final MenuNode buildHomePage() {
        MenuNode page = new MenuNode();
        page.setBusy(true);
        page.setLevel((byte) 5);
        page.setTitle("GGBOOK");
        page.setSubtitle("");
        page.setUrl("local://homePage?id=0");

        ItemList list = new ItemList();
        list.add(newControlItem((byte) 1, (byte) 1));

        list.add(newMenuItem(
                (byte) 6,
                " \u7f51\u4e0a\u770b\u4e66", null, null,
                "local://openNet",
                (byte) 1, AppConfig.font, (byte) 0,
                0L, null, SkinCache.netImage, 6, false));

        list.add(newControlItem((byte) 1, (byte) 1));

        list.add(newMenuItem(
                (byte) 5,
                " \u672c\u5730\u770b\u4e66", null, null,
                "local://openLocal",
                (byte) 1, AppConfig.font, (byte) 0,
                0L, null, SkinCache.localImage, 6, false));

        list.add(newControlItem((byte) 1, (byte) 2));

        ImageEntry separator = newImageEntry(
                "\u5206\u9694\u6761", null, "", (byte) 2,
                SkinCache.getTitleBar("\u6e29\u99a8\u63d0\u793a\uff1a", true));
        list.add(separator);

        list.add(newControlItem((byte) 1, (byte) 1));

        list.add(newTextNode(FileNameUtil.getDefaultTitle(), (byte) 1));
        page.setTags(list);
        return page;
    }

    /**
     * pageIndex is 1-based, and each page holds AppConfig.fenlie entries. Levels 16 and 18
     * get a back link first. Empty contents show only the message, plus a scan prompt at level 6.
     */
    public final MenuNode buildBookPage(ItemList contents,
            int pageIndex, String url, String title, String emptyMessage, byte level, int pageCount) {
        MenuNode page = new MenuNode();
        page.setBusy(true);
        page.setLevel(level);
        page.setTitle(title + "    " + pageIndex + " / " + pageCount);
        page.setSubtitle("");
        page.setUrl(url);

        ItemList list = new ItemList();
        MenuFactory factory;

        switch (level) {
            case 16:
                factory = MenuFactory.getInstance();
                list.add(factory.newControlItem((byte) 1, (byte) 1));
                list.add(factory.newMenuItem(
                        (byte) 15,
                        "    \u8fd4\u56de\u4e0a\u4e00\u7ea7", null, null,
                        "lReader://bList?pNum=1",
                        (byte) 1, AppConfig.smallFont, (byte) 0,
                        0L, null, SkinCache.backLinkImage, 0, true));
                break;
            case 18:
                factory = MenuFactory.getInstance();
                list.add(factory.newControlItem((byte) 1, (byte) 1));
                list.add(factory.newMenuItem(
                        (byte) 15,
                        "    \u8fd4\u56de\u4e0a\u4e00\u7ea7", null, null,
                        "lReader://BMark?pNum=1",
                        (byte) 1, AppConfig.smallFont, (byte) 0,
                        0L, null, SkinCache.backLinkImage, 0, true));
                break;
            default:
                break;
        }

        if (contents == null || contents.size() == 0) {
            if (emptyMessage != null) {
                factory = MenuFactory.getInstance();
                list.add(factory.newControlItem((byte) 1, (byte) 4));
                list.add(factory.newTextNode(emptyMessage, (byte) 2));
            }

            if (level == 6) {
                list.add(newControlItem((byte) 9, (byte) 1));
                list.add(newTextNode("\u60a8\u7684\u4e66\u5e93\u8fd8\u6ca1\u6709\u4efb\u4f55\u4e66\u7c4d\uff0c\u8bf7\u901a\u8fc7\u83dc\u5355\u7684\u626b\u63cf\u529f\u80fd\u6216\u662f\u5230\u7cfb\u7edf\u76ee\u5f55\u91cc\u6dfb\u52a0\u4f60\u559c\u6b22\u7684\u4e66\u7c4d\u5230\u4e66\u5e93\u3002",
                        (byte) 1));
                list.add(newControlItem((byte) 9, (byte) 1));
                list.add(newLinkedText(
                        "[\u7acb\u5373\u626b\u63cf\u4e66\u7c4d]",
                        "lReader://findBook", (byte) 1));
            }
        } else {
            // Example: lineSpacing 10, 25 entries, pageCount 3. Page 3 starts at 20, and end = 25
            // % 10 + 20 = 25.
            int start = AppConfig.fenlie * (pageIndex - 1);
            int end;
            if (pageIndex == pageCount && contents.size() % AppConfig.fenlie != 0) {
                end = contents.size() % AppConfig.fenlie
                        + AppConfig.fenlie * (pageIndex - 1);
            } else {
                end = AppConfig.fenlie * pageIndex;
            }

            // Pages past pageCount add no entries. Null entries are skipped, and each real entry
            // follows its own spacer.
            for (int i = start; pageIndex <= pageCount && i < end; i++) {
                if (contents.get(i) != null) {
                    factory = MenuFactory.getInstance();
                    list.add(factory.newControlItem((byte) 9, (byte) 1));
                    list.add(contents.get(i));
                }
            }

            factory = MenuFactory.getInstance();
            list.add(factory.newControlItem((byte) 1, (byte) 1));
        }

        page.setTags(list);
        return page;
    }

    /**
     * Item order is fixed; both count lines start at zero.
     */
    public final ItemList buildScanPage(String scanRoot) {
        ItemList list = new ItemList();
        list.add(newControlItem((byte) 1, (byte) 1));
        list.add(newControlItem((byte) 5, (byte) 1));
        list.add(newTextNode(scanRoot, (byte) 2));
        list.add(newControlItem((byte) 1, (byte) 1));
        list.add(newTextNode("\u5df2\u626b\u63cf\u76ee\u5f55\uff1a0", (byte) 2));
        list.add(newControlItem((byte) 1, (byte) 1));
        list.add(newTextNode("\u5df2\u53d1\u73b0\u6587\u4ef6\uff1a0", (byte) 2));
        list.add(newControlItem((byte) 1, (byte) 1));
        list.add(newControlItem((byte) 5, (byte) 1));
        list.add(newControlItem((byte) 1, (byte) 2));
        return list;
    }

    /**
     * options must be non-null, with at least two columns per row; only the first two are copied
     * into a new array.
     */
    public final static OptionList newOptionList(String text, String anchor,
            byte layout, String[][] options, byte pad) {
        OptionList item = new OptionList();
        item.type = 6;
        item.text = text;
        item.anchor = anchor;
        item.mode = layout;
        item.options = new String[options.length][2];
        for (int i = 0; i < options.length; i++) {
            item.options[i][0] = options[i][0];
            item.options[i][1] = options[i][1];
        }
        item.layout = 2;
        return item;
    }

    public final static ControlItem newControlItem(byte kind, byte align) {
        ControlItem item = new ControlItem();
        item.kind = kind;
        item.align = align;
        return item;
    }

    /**
     * Example: index 5 with 3 options becomes 2. With no options, any non-negative index becomes
     * -1.
     */
    public final static SelectItem newSelectItem(String title, int index,
            byte format, String[][] options) {
        SelectItem item = new SelectItem();
        item.caption = title;
        item.selectedIndex = index;
        int count = options.length;
        if (item.selectedIndex >= count) {
            item.selectedIndex = count - 1;
        }
        item.layout = 1;
        item.choices = new String[count][2];
        for (int i = 0; i < count; i++) {
            item.choices[i][0] = options[i][0];
            item.choices[i][1] = options[i][1];
        }
        // Half of touchY wide; one font height plus 2 pixels tall.
        item.width = AppConfig.viewWidth / 2;
        item.height = AppConfig.currentFontHeight + 2;
        return item;
    }

    public final static LinkedText newLinkedText(String title, String id, byte layout) {
        LinkedText item = new LinkedText();
        item.text = title;
        item.anchor = id;
        item.layout = layout;
        return item;
    }

    public final static TextNode newTextNode(String text, byte layout) {
        TextNode item = new TextNode();
        item.text = text;
        item.layout = layout;
        return item;
    }

    public final static TextBuffer newTextItem(String resourceKey, String path) {
        TextBuffer item = new TextBuffer();
        item.name = resourceKey;
        item.text = path;
        return item;
    }

    /**
     * style is always 1 and layout always 2, whatever the arguments.
     */
    public final static LinkItem newLinkItem(String label, String url,
            String tooltip, byte index, byte layout, int column, byte format) {
        LinkItem item = new LinkItem();
        item.text = label;
        item.url = url;
        item.hint = tooltip;
        item.kind = index;
        item.style = 1;
        item.index = column;
        item.layout = 2;
        item.width = AppConfig.viewWidth / 2;
        item.height = AppConfig.currentFontHeight + 2;
        return item;
    }

    /**
     * Urls starting with "local" load a skin image and ignore the image argument. Urls starting
     * with "http" set only url, leaving size zero. Any other url needs a non-null image.
     */
    public final static ImageEntry newImageEntry(String url, String tooltip,
            String caption, byte layout, Image image) {
        ImageEntry item = new ImageEntry();
        item.url = url;
        if (url.startsWith("local")) {
            String skinPath = url.substring(8);
            String themeName = skinPath.substring(0, skinPath.indexOf("/"));
            String imageName = skinPath.substring(skinPath.indexOf("/") + 1);
            image = ImageUtil.loadImage(
                    "/Skin/" + themeName + "/"
                    + themeName + imageName + ".png");
            item.icon = image;
            item.height = image.getHeight();
            item.width = image.getWidth();
            item.title = tooltip;
            item.subtitle = caption;
            item.layout = layout;
        } else if (!url.startsWith("http")) {
            item.icon = image;
            item.height = item.icon.getHeight();
            item.width = image.getWidth();
            item.title = tooltip;
            item.subtitle = caption;
            item.layout = layout;
        }
        return item;
    }

    /**
     * Null text arguments become empty strings; columns is stored as weight.
     */
    public final static MenuItem newMenuItem(byte align, String titleText,
            String summary, String caption, String extra, byte displayMode,
            Font font, byte valign, long timestamp, String path, Image icon,
            int columns, boolean visible) {
        if (titleText == null) {
            titleText = "";
        }
        if (summary == null) {
            summary = "";
        }
        if (caption == null) {
            caption = "";
        }
        if (extra == null) {
            extra = "";
        }
        if (path == null) {
            path = "";
        }
        MenuItem item = new MenuItem();
        item.align = align;
        item.valign = 0;
        item.titleText = titleText;
        item.summary = summary;
        item.footer = caption;
        item.extra = extra;
        item.icon = icon;
        item.layout = displayMode;
        item.timestamp = timestamp;
        item.font = font;
        item.path = path;
        item.weight = columns;
        item.visible = visible;
        return item;
    }
}
