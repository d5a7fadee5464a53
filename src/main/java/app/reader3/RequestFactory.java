package app.reader3;

import app.cache.MenuFactory;
import app.cache.MenuNode;
import app.core.ItemList;

public final class RequestFactory {
    private static RequestFactory instance;

    public static RequestFactory getInstance() {
        if (instance == null) {
            instance = new RequestFactory();
        }
        return instance;
    }

    public static MenuNode createRequest(int count, String title) {
        MenuNode node = new MenuNode();
        node.setComplete(true);
        node.setLevel((byte) 7);
        node.setTitle(title);
        node.setSubtitle("");
        node.setUrl("lReader://fRead");
        node.setKind((byte) 100);
        ItemList items = new ItemList();
        for (int i = 0; i < count; i++) {
            items.add(MenuFactory.getInstance().newTextItem("lReader://fRead", null));
        }
        node.setTags(items);
        return node;
    }
}
