package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * A stand-in for the app's online content server, NOT the real service. It listens on loopback and
 * is reached as the app's HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it
 * receives "http://reader.example:80/book30/Auto?..." in the request line, or, in the app's gateway
 * modes, "http://10.0.0.172:80/book30/Auto?..." with the real host in X-Online-Host. It answers by
 * path and query whatever the host, computing every answer from the request and the small
 * catalogue in stubs/data (see Catalog). Registration hands out account numbers with passwords,
 * and sign-in checks them; the accounts are kept in a file when one is named, so a later run of
 * the stand-in still knows them. The dialogs of stubs/data/dialogs.txt are sent in place of the
 * pages they name.
 *
 * Start: java -cp CLASSES stub.ContentServer [port [dataDir [accountsFile]]] (port 8765 by
 * default); tests call start(0, accountsFile) and ask the answer for getPort(), then stop().
 */
public final class ContentServer implements HttpHandler {

    private static final String OCTET = "application/octet-stream";
    private static final String DEFAULT_HOST = "reader.example:80";
    /** The second server of the list the configuration gives: this stand-in again, by another name. */
    private static final String MIRROR_HOST = "mirror.example:80";
    /** Smallest download file: see downloadFiles. */
    private static final int MIN_FILE = 2501;
    /**
     * Paragraphs per text segment of a chapter page. A segment is asked for by its first
     * paragraph (lS) and count (Mn); PageSyncQueue.queuePageRequests asks for at most 10.
     */
    private static final int SEGMENT = 10;

    private final Catalog catalog;
    private final HttpServer server;
    private final ExecutorService pool;
    /** The bookbag, book ids in the order added (one bag for every client of this server). */
    private final List<Integer> bag = new ArrayList<Integer>();
    /** Registered accounts, number to password, in the order handed out. */
    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    /** Where the accounts are kept ("number|password" lines), or null: kept while this runs. */
    private final File accountsFile;
    private final SecureRandom random = new SecureRandom();
    private int nextAccount = 100001;
    /** How many times each line of catalog.dialogs was sent. */
    private final int[] dialogsSent;
    /**
     * For tests of the app's download errors: while set, requests for the whole-book download file
     * of this name (e.g. "00002.txt") answer 503.
     */
    public volatile String failingFile;
    /**
     * For tests of an exit during a download: while set, requests for the whole-book download file
     * of this name wait.
     */
    public volatile String heldFile;
    /**
     * For tests of the app's fail-over: while set, every request meant for this host ("host:port")
     * is answered 503.
     */
    public volatile String downHost;
    /**
     * For tests of a page laid out while it still comes in: while set, an answer to a URL holding
     * this comes but for its last five bytes (a page's end: the 0 after its items and its image
     * count), which follow a second later.
     */
    public volatile String slowPage;
    /**
     * For tests of a request asked for again: the next request whose URL holds movedPage is
     * answered with a redirect to that URL with "&moved=1" added; the next whose URL holds wmlPage
     * with a carrier gateway's WML page. Each is cleared once answered.
     */
    public volatile String movedPage, wmlPage;
    /**
     * For tests of a request that fails: the next request whose URL holds placelessPage is answered
     * with a redirect that names no place; the next two whose URL holds droppedPage get no answer,
     * the connection closed (two, as Java's HTTP client asks once more itself).
     */
    public volatile String placelessPage, droppedPage;
    private int dropped;
    /** The URLs asked for, in order (the host the app meant, the query as sent). */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());

    private ContentServer(int port, String dataDir, File accountsFile) throws IOException {
        catalog = Catalog.load(dataDir);
        dialogsSent = new int[catalog.dialogs.size()];
        this.accountsFile = accountsFile;
        if (accountsFile != null && accountsFile.exists()) {
            for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
                int bar = line.indexOf('|');
                if (bar > 0) {
                    accounts.put(line.substring(0, bar), line.substring(bar + 1));
                    nextAccount = Math.max(nextAccount, Integer.parseInt(line.substring(0, bar)) + 1);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts a stand-in on port (0: any free port) with the catalogue from stubdata/ or stubs/data,
     * keeping its accounts in accountsFile (null: in memory only).
     */
    public static ContentServer start(int port, File accountsFile) throws IOException {
        return new ContentServer(port, null, accountsFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ContentServer stub = new ContentServer(port, args.length > 1 ? args[1] : null,
                args.length > 2 ? new File(args[2]) : null);
        System.out.println("Content-server stand-in (not the real service) on 127.0.0.1:" + stub.getPort());
    }

    // ------------------------------------------------------------------ HTTP

    /** One request: the host the app meant, the URL it asked for, its parameters and path. */
    private static final class Req {
        String host;
        String url;
        String path;
        final Map<String, String> params = new HashMap<String, String>();

        String get(String name) {
            return params.get(name);
        }

        /** "http://host/book30/Auto?" + query: the app's own URL scheme on the host it used. */
        String auto(String query) {
            return "http://" + host + "/book30/Auto?" + query;
        }
    }

    private static final class Reply {
        int status = 200;
        String type = OCTET;
        String location;
        byte[] body;

        Reply(byte[] body) {
            this.body = body;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            requests.add(r.url);
            if (droppedPage != null && r.url.indexOf(droppedPage) >= 0) {
                if (++dropped == 2) {
                    droppedPage = null;
                    dropped = 0;
                }
                ex.close();
                return;
            }
            if (r.host.equals(downHost)) {
                reply = new Reply(new byte[0]);
                reply.status = 503;
            } else if (movedPage != null && r.url.indexOf(movedPage) >= 0) {
                movedPage = null;
                reply = new Reply(new byte[0]);
                reply.status = 302;
                reply.location = r.url + "&moved=1";
            } else if (placelessPage != null && r.url.indexOf(placelessPage) >= 0) {
                placelessPage = null;
                reply = new Reply(new byte[0]);
                reply.status = 302;
            } else if (wmlPage != null && r.url.indexOf(wmlPage) >= 0) {
                wmlPage = null;
                reply = new Reply("<?xml version=\"1.0\"?><wml><card><p>gateway</p></card></wml>".getBytes(StandardCharsets.UTF_8));
                reply.type = "text/vnd.wap.wml";
            } else {
                reply = route(r);
            }
        } catch (Exception e) {
            reply = new Reply(safeDialog("抱歉，服务器出错了：" + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        String slow = slowPage;
        int held = slow != null && ex.getRequestURI().toString().indexOf(slow) >= 0 ? Math.min(5, reply.body.length) : 0;
        out.write(reply.body, 0, reply.body.length - held);
        if (held > 0) {
            out.flush();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(reply.body, reply.body.length - held, held);
        }
        out.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.host = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (r.host == null || r.host.length() == 0) {
            r.host = uri.getRawAuthority();
        }
        if (r.host == null) {
            r.host = ex.getRequestHeaders().getFirst("Host");
        }
        if (r.host == null) {
            r.host = DEFAULT_HOST;
        }
        r.path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        String query = uri.getRawQuery();
        r.url = "http://" + r.host + r.path + (query == null ? "" : "?" + query);
        parseForm(query, r.params);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        if (body.size() > 0) {
            parseForm(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), r.params);
        }
        return r;
    }

    /** "a=1&&b=%E4%B8%AD": empty pieces are skipped; the first value of a name is kept. */
    private static void parseForm(String form, Map<String, String> params) {
        if (form == null) {
            return;
        }
        for (String piece : form.split("&")) {
            if (piece.length() == 0) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = decode(eq == -1 ? piece : piece.substring(0, eq));
            if (!params.containsKey(name)) {
                params.put(name, eq == -1 ? "" : decode(piece.substring(eq + 1)));
            }
        }
    }

    /** Percent-escapes and '+' decoded as UTF-8; raw bytes that arrive unescaped are kept as they are. */
    private static String decode(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else if (c < 256) {
                bytes.write(c);
            } else {
                byte[] utf = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf, 0, utf.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) != -1;
    }

    private static byte[] safeDialog(String message) {
        try {
            return Page.dialog(message, 0, "");
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ------------------------------------------------------------------ routing

    private Reply route(Req r) throws IOException {
        int down = r.path.indexOf("/down/");
        if (down != -1) {
            return downloadFile(r, r.path.substring(down + "/down/".length()));
        }
        String funid = r.get("funid");
        String na = r.get("na");
        byte[] body = serverDialog(na, funid);
        if (body != null) {
            return new Reply(body);
        } else if ("2".equals(funid)) {
            body = config(r);
        } else if ("4".equals(funid)) {
            body = segment(r);
        } else if ("5".equals(funid)) {
            body = addToBag(r);
        } else if ("9".equals(funid)) {
            body = "reg".equals(r.get("ac")) ? register(r) : signIn(r);
        } else if ("10".equals(funid)) {
            body = bookList(r, "书目", catalog.books, 1);
        } else if ("W_Page".equals(na)) {
            body = home(r);
        } else if ("Fenlei_Page".equals(na)) {
            body = r.get("cid") == null ? categories(r) : category(r);
        } else if ("paihang1_Page".equals(na)) {
            body = rankings(r);
        } else if ("search".equals(na)) {
            body = search(r);
        } else if ("Guide_Page".equals(na)) {
            body = picks(r);
        } else if ("Bag_Page".equals(na)) {
            body = bagPage(r);
        } else if ("B_Page".equals(na)) {
            body = synopsis(r);
        } else if ("Dir_Page".equals(na)) {
            body = directory(r);
        } else if ("Book_Page".equals(na)) {
            body = chapter(r);
        } else if ("Down_Page".equals(na)) {
            return downloadHeader(r);
        } else if ("AD_Page".equals(na)) {
            body = new Page("公告", r.url, 1).text("欢迎光临书城！书城里的书都可以免费阅读。").br()
                    .link("返回首页", r.auto("na=W_Page")).toBytes();
        } else if ("One_Page".equals(na)) {
            body = onePage(r);
        } else {
            body = Page.dialog("抱歉，您要找的页面不存在！", 2, r.auto("na=W_Page"));
        }
        return new Reply(body);
    }

    /**
     * The first line of dialogs.txt naming this page (its na value, or "funid=N") that has not
     * been sent as often as it says (0: no limit), as a mode-2 dialog; else null.
     */
    private byte[] serverDialog(String na, String funid) throws IOException {
        for (int i = 0; i < catalog.dialogs.size(); i++) {
            String[] d = catalog.dialogs.get(i);
            if (!d[0].equals(na) && !d[0].equals("funid=" + funid)) {
                continue;
            }
            int times = Integer.parseInt(d[1]);
            synchronized (dialogsSent) {
                if (times != 0 && dialogsSent[i] >= times) {
                    continue;
                }
                dialogsSent[i]++;
            }
            return Page.dialog(d[3], Integer.parseInt(d[2]), d[4]);
        }
        return null;
    }

    /** The book named by the bookid parameter, or null. */
    private Catalog.Book book(Req r) {
        try {
            return catalog.book(Integer.parseInt(r.get("bookid")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] noBook(Req r) throws IOException {
        return Page.dialog("抱歉，没有找到这本书！", 2, r.auto("na=W_Page"));
    }

    // ------------------------------------------------------------------ mode-1 pages

    private byte[] home(Req r) throws IOException {
        Page page = new Page("首页", r.url, 0);
        page.text("欢迎光临书城，书城里的书都可以免费阅读。").br();
        page.link("分类", r.auto("na=Fenlei_Page")).br();
        page.link("排行", r.auto("na=paihang1_Page")).br();
        page.link("搜书", r.auto("na=search")).br();
        page.link("精品导读", r.auto("na=Guide_Page")).br();
        page.link("我的书包", r.auto("na=Bag_Page")).br();
        page.link("每日一书", r.auto("na=One_Page")).br();
        page.link("公告", r.auto("na=AD_Page")).br();
        page.link("书目", r.auto("funid=10")).br();
        page.text("新书上架：").br();
        addBooks(page, r, catalog.books);
        return page.toBytes();
    }

    private void addBooks(Page page, Req r, List<Catalog.Book> books) throws IOException {
        for (Catalog.Book b : books) {
            page.link("《" + b.title + "》 " + b.author, synopsisUrl(r, b)).br();
        }
    }

    private byte[] bookList(Req r, String title, List<Catalog.Book> books, int kind) throws IOException {
        Page page = new Page(title, r.url, kind);
        addBooks(page, r, books);
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private byte[] categories(Req r) throws IOException {
        Page page = new Page("分类", r.url, 1);
        for (int i = 0; i < catalog.categoryIds.size(); i++) {
            int id = catalog.categoryIds.get(i);
            page.link(catalog.categoryNames.get(i) + "（" + inCategory(id).size() + "本）",
                    r.auto("na=Fenlei_Page&cid=" + id)).br();
        }
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private List<Catalog.Book> inCategory(int id) {
        List<Catalog.Book> list = new ArrayList<Catalog.Book>();
        for (Catalog.Book b : catalog.books) {
            if (b.category == id) {
                list.add(b);
            }
        }
        return list;
    }

    private byte[] category(Req r) throws IOException {
        int id;
        try {
            id = Integer.parseInt(r.get("cid"));
        } catch (RuntimeException e) {
            id = -1;
        }
        if (catalog.categoryIds.indexOf(Integer.valueOf(id)) == -1) {
            return Page.dialog("抱歉，没有这个分类！", 2, r.auto("na=Fenlei_Page"));
        }
        return bookList(r, catalog.categoryName(id), inCategory(id), 2);
    }

    private byte[] rankings(Req r) throws IOException {
        List<Catalog.Book> sorted = new ArrayList<Catalog.Book>(catalog.books);
        sorted.sort((a, b) -> b.rank - a.rank);
        Page page = new Page("排行", r.url, 1);
        for (int i = 0; i < sorted.size(); i++) {
            Catalog.Book b = sorted.get(i);
            page.link((i + 1) + ". 《" + b.title + "》 " + b.rank + "人在读", synopsisUrl(r, b)).br();
        }
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private byte[] picks(Req r) throws IOException {
        Page page = new Page("精品导读", r.url, 1);
        for (Catalog.Book b : catalog.books) {
            page.link("《" + b.title + "》", synopsisUrl(r, b)).br();
            page.text(b.pick).br();
        }
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private byte[] onePage(Req r) throws IOException {
        Catalog.Book best = catalog.books.get(0);
        for (Catalog.Book b : catalog.books) {
            if (b.rank > best.rank) {
                best = b;
            }
        }
        return new Page("每日一书", r.url, 1).link("《" + best.title + "》", synopsisUrl(r, best)).br()
                .text(best.pick).br().link("返回首页", r.auto("na=W_Page")).toBytes();
    }

    /** The form (no keyword parameter) or the results; an empty keyword gets a dialog. */
    private byte[] search(Req r) throws IOException {
        String keyword = r.get("keyword");
        if (keyword == null) {
            Page page = new Page("搜书", r.url, 1);
            page.text("请输入书名、作者或分类：").br();
            page.field("keyword", "", 1, 20).br();
            page.submit("搜索", r.auto("na=search&ac=1"), new String[] {"keyword"}).br();
            page.link("返回首页", r.auto("na=W_Page"));
            return page.toBytes();
        }
        keyword = keyword.trim();
        if (keyword.length() == 0) {
            return Page.dialog("请输入要搜索的书名或作者！", 0, "");
        }
        List<Catalog.Book> found = new ArrayList<Catalog.Book>();
        for (Catalog.Book b : catalog.books) {
            if (b.title.contains(keyword) || b.author.contains(keyword)
                    || catalog.categoryName(b.category).contains(keyword)) {
                found.add(b);
            }
        }
        Page page = new Page("搜索结果", r.url, 2);
        page.text("“" + keyword + "”共找到" + found.size() + "本书：").br();
        addBooks(page, r, found);
        page.link("重新搜索", r.auto("na=search")).br();
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private byte[] bagPage(Req r) throws IOException {
        List<Catalog.Book> books = new ArrayList<Catalog.Book>();
        synchronized (bag) {
            for (Integer id : bag) {
                books.add(catalog.book(id));
            }
        }
        Page page = new Page("我的书包", r.url, 1);
        if (books.isEmpty()) {
            page.text("书包里还没有书，可在书页选择“放入书包”。").br();
        }
        addBooks(page, r, books);
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    /** funid=5: mode-2 dialog whose link is the bag page (its 返回 opens the bag). */
    private byte[] addToBag(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return noBook(r);
        }
        synchronized (bag) {
            if (!bag.contains(b.id)) {
                bag.add(b.id);
            }
        }
        return Page.dialog("《" + b.title + "》已放入书包。", 2, r.auto("na=Bag_Page"));
    }

    private static String synopsisUrl(Req r, Catalog.Book b) {
        return r.auto("na=B_Page&&bookid=" + b.id);
    }

    private static String directoryUrl(Req r, Catalog.Book b) {
        return r.auto("na=Dir_Page&bookid=" + b.id);
    }

    /** Chapter p (from 1): "&p=" is followed by "&", which PageStreamLoader.loadContent needs. */
    private static String chapterUrl(Req r, Catalog.Book b, int p) {
        return r.auto("na=Book_Page&bookid=" + b.id + "&p=" + p + "&pn=" + ((p - 1) / 10 + 1) + "&from=1");
    }

    /**
     * The name of a chapter's type-9 item: the URL of its segment, count paragraphs from the
     * first (lS, from 0; segment 0, which the page carries, is never asked for again).
     */
    private static String segmentUrl(Req r, Catalog.Book b, int p, int first, int count) {
        return r.auto("funid=4&bookid=" + b.id + "&p=" + p + "&lS=" + first + "&Mn=" + count + "&from=1");
    }

    private byte[] synopsis(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return noBook(r);
        }
        Page page = new Page(b.title, r.url, 3);
        page.nav("开始阅读", chapterUrl(r, b, 1)).nav("书页", synopsisUrl(r, b)).nav("目录", directoryUrl(r, b));
        page.text("书名：《" + b.title + "》").br();
        page.text("作者：" + b.author).br();
        page.text("分类：" + catalog.categoryName(b.category)).br();
        page.text("共" + b.chapters.size() + "章，" + b.rank + "人在读").br();
        page.text("简介：" + b.intro).br();
        page.link("开始阅读", chapterUrl(r, b, 1)).br();
        page.link("目录", directoryUrl(r, b)).br();
        page.link("全本下载", r.auto("na=Down_Page&bookid=" + b.id)).br();
        page.link("放入书包", r.auto("funid=5&na=Bag_Page&ac=1&pn=1&bookid=" + b.id)).br();
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    private byte[] directory(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return noBook(r);
        }
        Page page = new Page("《" + b.title + "》目录", r.url, 4);
        page.nav("开始阅读", chapterUrl(r, b, 1)).nav("书页", synopsisUrl(r, b)).nav("目录", directoryUrl(r, b));
        for (int p = 1; p <= b.chapters.size(); p++) {
            page.link(b.chapterTitles.get(p - 1), chapterUrl(r, b, p)).br();
        }
        page.link("返回书页", synopsisUrl(r, b));
        return page.toBytes();
    }

    /** The p parameter when it names one of b's chapters, else 0. */
    private static int chapterNumber(Req r, Catalog.Book b) {
        try {
            int p = Integer.parseInt(r.get("p"));
            return p >= 1 && p <= b.chapters.size() ? p : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Chapter p's paragraphs from first, count of them, indented and each but the chapter's first
     * after a '\u00a7', the app's line break: the segments of a chapter joined give its text.
     */
    private static String segmentText(Catalog.Book b, int p, int first, int count) {
        StringBuilder text = new StringBuilder();
        List<String> paragraphs = b.chapters.get(p - 1);
        for (int i = first; i < first + count; i++) {
            if (i > 0) {
                text.append('\u00a7');
            }
            text.append("\u3000\u3000").append(paragraphs.get(i));
        }
        return text.toString();
    }

    /**
     * Nav pairs (type 7) 0 下一章, 1 上一章, 2 目录 (at either end the missing neighbour is the
     * directory or the book page); the 上一章/目录/下一章 links above and below the text, so a page
     * with a next chapter carries two 下一章 links (the app takes its base URL from the first and
     * prefetches the second); the text as one type-9 item per SEGMENT paragraphs, the first
     * with its text and the others empty, which the app asks for by their names (funid=4).
     */
    private byte[] chapter(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return noBook(r);
        }
        int p = chapterNumber(r, b);
        if (p == 0) {
            return Page.dialog("抱歉，这本书没有这一章！", 2, directoryUrl(r, b));
        }
        boolean hasPrev = p > 1;
        boolean hasNext = p < b.chapters.size();
        Page page = new Page(b.chapterTitles.get(p - 1), r.url, 5);
        page.nav("下一章", hasNext ? chapterUrl(r, b, p + 1) : directoryUrl(r, b));
        page.nav("上一章", hasPrev ? chapterUrl(r, b, p - 1) : synopsisUrl(r, b));
        page.nav("目录", directoryUrl(r, b));
        chapterLinks(page, r, b, p, hasPrev, hasNext);
        int paragraphs = b.chapters.get(p - 1).size();
        for (int first = 0; first < paragraphs; first += SEGMENT) {
            int count = Math.min(SEGMENT, paragraphs - first);
            page.data(segmentUrl(r, b, p, first, count), first == 0 ? segmentText(b, p, first, count) : "");
        }
        page.br();
        chapterLinks(page, r, b, p, hasPrev, hasNext);
        page.link("返回书页", synopsisUrl(r, b));
        return page.toBytes();
    }

    private static void chapterLinks(Page page, Req r, Catalog.Book b, int p, boolean hasPrev, boolean hasNext)
            throws IOException {
        if (hasPrev) {
            page.link("上一章", chapterUrl(r, b, p - 1));
        }
        page.link("目录", directoryUrl(r, b));
        if (hasNext) {
            page.link("下一章", chapterUrl(r, b, p + 1));
        }
        page.br();
    }

    /**
     * funid=4: mode 3 with the segment's text (Mn paragraphs from lS, at most the chapter's rest)
     * under the requested URL as its name.
     */
    private byte[] segment(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return noBook(r);
        }
        int p = chapterNumber(r, b);
        if (p == 0) {
            return Page.dialog("抱歉，这本书没有这一章！", 2, directoryUrl(r, b));
        }
        int paragraphs = b.chapters.get(p - 1).size();
        int first;
        int count;
        try {
            first = Integer.parseInt(r.get("lS"));
            count = Math.min(Integer.parseInt(r.get("Mn")), paragraphs - first);
        } catch (RuntimeException e) {
            first = -1;
            count = 0;
        }
        if (first < 0 || count < 1) {
            return Page.dialog("抱歉，这一章没有这一段！", 2, chapterUrl(r, b, p));
        }
        return Page.segment(r.url, segmentText(b, p, first, count));
    }

    // ------------------------------------------------------------------ configuration, sign-in

    /**
     * funid=2 (AppConfig.menuUrl, requested with kind 6): mode 4. Login URL and registration URL on
     * this stand-in; the server list names the host the app used (reader.example:80 through the
     * proxy) and a second name for this same stand-in (MIRROR_HOST, or reader.example:80 when the
     * app used that), so any fail-over comes back here.
     */
    private byte[] config(Req r) throws IOException {
        // "host:port" always: the app cuts the info string at its ':' and throws without one.
        String host = r.host.indexOf(':') == -1 ? r.host + ":80" : r.host;
        String[] hosts = new String[] {host, host.equals(DEFAULT_HOST) ? MIRROR_HOST : DEFAULT_HOST};
        int[] latencies = new int[hosts.length];
        for (int i = 0; i < latencies.length; i++) {
            latencies[i] = 20 + 10 * i;
        }
        return Page.config(r.auto("funid=9"), r.auto("funid=9&ac=reg"), host, hosts, latencies);
    }

    /**
     * funid=9: userName and userPw from the query or a form body, checked against the registered
     * accounts. The answer is a dialog: the app waits for it under its "正在登录..." notice, which
     * only a new popup (or 取消) closes. A refusal is a type-5 dialog, whose 确定 the app does not
     * answer by sending the sign-in again (CommandHandler, code 110 and funid=9).
     */
    private byte[] signIn(Req r) throws IOException {
        String user = r.get("userName");
        String password = r.get("userPw");
        if (user == null || user.trim().length() == 0 || password == null || password.length() == 0) {
            return Page.dialog("请输入GG号和密码！", 0, "");
        }
        String kept;
        synchronized (accounts) {
            kept = accounts.get(user.trim());
        }
        if (kept == null || !kept.equals(password)) {
            return Page.dialog("登录失败：GG号或密码错误！\u00a7请检查后重新登录。", 5, "");
        }
        return Page.dialog("登录成功！\u00a7当前登录：" + user.trim(), 0, "");
    }

    /**
     * funid=9&ac=reg: a new account number with a password of six random digits, kept (and
     * written to accountsFile), answered with the login form filled in with both, a page one step
     * below the home page that back leaves again (the app asks for it by itself when it goes
     * online without an account). Its 登录 posts the fields the way the app's own login dialog
     * does ("body" = "%userName&userPw"), and the app keeps the account it signs in with.
     */
    private byte[] register(Req r) throws IOException {
        String account;
        String password = String.valueOf(100000 + random.nextInt(900000));
        synchronized (accounts) {
            account = String.valueOf(nextAccount++);
            accounts.put(account, password);
            if (accountsFile != null) {
                Files.write(accountsFile.toPath(), (account + "|" + password + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        Page page = new Page("注册", r.url, 1);
        page.text("注册成功！\u00a7您的GG号：" + account + "\u00a7密码：" + password + "\u00a7请牢记您的GG号和密码，选“登录”即可登录。").br();
        page.text("GG号：").field("userName", account, 3, 20).br();
        page.text("密码：").field("userPw", password, 2, 20).br();
        page.submit("登录", r.auto("funid=9"), new String[][] {{"body", "%userName&userPw"}}).br();
        page.link("返回首页", r.auto("na=W_Page"));
        return page.toBytes();
    }

    // ------------------------------------------------------------------ whole-book download

    /**
     * The book's download files, UTF-8 text whose lines end in '\u00a7', the line break of the
     * service's texts: DownloadWriter appends the files as they come (the catalog's byte offsets
     * count them as sent), and the 3GTXT reader breaks lines only at '\u00a7' (reader.BookReader
     * sets that separator for the format). Whole chapters (the book's title and author before the
     * first) are joined in order until a file holds at least MIN_FILE bytes; a shorter rest joins
     * the last file, and a lone short file is padded with line breaks. DownloadWriter needs this: a
     * catalog line spanning under 2500 bytes merges with the next and the last such line is never
     * written, and each file of 2500 bytes or more counts one unit in the file's first int, which
     * BookReader.loadIndex reads as the number of chapter ranges. So one catalog line per file.
     * titles receives each file's title (its first chapter's).
     */
    private static List<byte[]> downloadFiles(Catalog.Book b, List<String> titles) {
        List<byte[]> files = new ArrayList<byte[]>();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        String title = null;
        for (int p = 1; p <= b.chapters.size(); p++) {
            StringBuilder text = new StringBuilder();
            if (p == 1) {
                text.append("《").append(b.title).append("》\u00a7作者：").append(b.author).append("\u00a7\u00a7");
            }
            text.append(b.chapterTitles.get(p - 1)).append('\u00a7');
            for (String paragraph : b.chapters.get(p - 1)) {
                text.append("\u3000\u3000").append(paragraph).append('\u00a7');
            }
            text.append('\u00a7');
            if (title == null) {
                title = b.chapterTitles.get(p - 1);
            }
            byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
            file.write(bytes, 0, bytes.length);
            if (file.size() >= MIN_FILE) {
                files.add(file.toByteArray());
                titles.add(title);
                file.reset();
                title = null;
            }
        }
        if (file.size() > 0 && !files.isEmpty()) {
            byte[] last = files.get(files.size() - 1);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(last, 0, last.length);
            joined.write(file.toByteArray(), 0, file.size());
            files.set(files.size() - 1, joined.toByteArray());
        } else if (file.size() > 0) {
            byte[] lineBreak = "\u00a7".getBytes(StandardCharsets.UTF_8);
            while (file.size() < MIN_FILE) {
                file.write(lineBreak, 0, lineBreak.length);
            }
            files.add(file.toByteArray());
            titles.add(title);
        }
        return files;
    }

    private static String downloadDir(Req r, Catalog.Book b) {
        return "http://" + r.host + "/book30/down/" + b.id + "/";
    }

    /**
     * The header ContentDownloader asks for with the 全本下载 link plus "&KT=..&vps=..&proID=141
     * &version=..": u8 5, UTF name, UTF author, UTF volume tag, UTF version, UTF cover, i32 file
     * count, UTF first file URL (".../00001.txt"; the app counts on from its last '/'), UTF catalog
     * URL, i32 0 extra blocks. The link followed as a page (no proID) gets a short page instead.
     */
    private Reply downloadHeader(Req r) throws IOException {
        Catalog.Book b = book(r);
        if (b == null) {
            return new Reply(noBook(r));
        }
        if (r.get("proID") == null && r.get("KT") == null) {
            return new Reply(new Page("全本下载", r.url, 3).text("《" + b.title + "》可在书页选择“全本下载”下载到手机。").br()
                    .link("返回书页", synopsisUrl(r, b)).toBytes());
        }
        List<String> titles = new ArrayList<String>();
        int count = downloadFiles(b, titles).size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.writeUTF(b.title);
        out.writeUTF(b.author);
        out.writeUTF("全本");
        out.writeUTF("1");
        out.writeUTF("");
        out.writeInt(count);
        out.writeUTF(downloadDir(r, b) + "00001.txt");
        out.writeUTF(downloadDir(r, b) + "catalog.txt");
        out.writeInt(0);
        return new Reply(bytes.toByteArray());
    }

    /**
     * "<bookid>/catalog.txt": GB2312 text, a line "title\u00a7start,end\r\n" per file (byte offsets
     * into the joined UTF-8 text, end inclusive). "<bookid>/<k>.txt" (k from 1, five digits):
     * file k gzipped. Both text/plain, as ContentDownloader requires.
     */
    private Reply downloadFile(Req r, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Catalog.Book b = null;
        try {
            b = catalog.book(Integer.parseInt(rest.substring(0, slash)));
        } catch (RuntimeException e) {
            b = null;
        }
        Reply reply = new Reply(new byte[0]);
        reply.type = "text/plain";
        reply.status = 404;
        if (b == null) {
            return reply;
        }
        String name = rest.substring(slash + 1);
        if (name.equals(failingFile)) {
            reply.status = 503;
            return reply;
        }
        while (name.equals(heldFile)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return reply;
            }
        }
        List<String> titles = new ArrayList<String>();
        List<byte[]> files = downloadFiles(b, titles);
        if (name.startsWith("catalog")) {
            StringBuilder text = new StringBuilder();
            long start = 0;
            for (int i = 0; i < files.size(); i++) {
                long end = start + files.get(i).length - 1;
                text.append(titles.get(i)).append('\u00a7').append(start).append(',').append(end).append("\r\n");
                start = end + 1;
            }
            reply.body = text.toString().getBytes(Charset.forName("GB2312"));
            reply.type = "text/plain; charset=GB2312";
            reply.status = 200;
            return reply;
        }
        int digits = 0;
        while (digits < name.length() && Character.isDigit(name.charAt(digits))) {
            digits++;
        }
        int k = digits == 0 ? 0 : Integer.parseInt(name.substring(0, digits));
        if (k < 1 || k > files.size()) {
            return reply;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(files.get(k - 1));
        gzip.close();
        reply.body = zipped.toByteArray();
        reply.status = 200;
        return reply;
    }
}
