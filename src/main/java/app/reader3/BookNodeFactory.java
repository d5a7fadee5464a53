package app.reader3;

import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.core.ItemList;

public final class BookNodeFactory {
    private static BookNodeFactory instance;

    public static BookNodeFactory getInstance() {
        if (instance == null) {
            instance = new BookNodeFactory();
        }
        return instance;
    }

    public static MenuNode createBookNode(int pageCount, String title) {
        MenuNode node = new MenuNode();
        node.setBusy(true);
        node.setLevel((byte) 7);
        node.setTitle(title);
        node.setSubtitle("");
        node.setUrl("lReader://fRead");
        node.setKind((byte) 100);
        ItemList items = new ItemList();
        for (int i = 0; i < pageCount; i++) {
            items.add(MenuFactory.getInstance().newTextItem("lReader://fRead", null));
        }
        node.setTags(items);
        return node;
    }
}
