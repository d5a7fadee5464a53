package app.core;

import javax.microedition.lcdui.Font;

/**
 * Settings and screen state shared across the app as public static fields.
 */
public final class AppConfig {
   public static boolean qie = true;
   public static int fenlie = 10;
   public static Font currentFont;
   public static int currentFontWidth;
   public static int currentFontHeight;
   /**
    * Static fields initialise in textual order, so each font must be declared above the metrics
    * read from it.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   public static final Font font = Font.getFont(0, 0, 0);
   public static final int h_zhong = font.getHeight();
   /**
    * Width of one full-width CJK character in the medium font.
    */
   public static final int w_zhong = font.stringWidth("宽");
   public static final Font largeFont = Font.getFont(0, 0, 16);
   public static int w_xiao = smallFont.stringWidth("宽");
   /**
    * Width of the digit '0' in the small font.
    */
   public static int digitWidth = smallFont.stringWidth("0");
   public static int c_xiao = smallFont.getHeight();
   public static int a_xiao;
   public static int b_xiao;
   public static int c_f;
   public static int c_zhongxuan;
   public static int canshu_tongyong;
   public static int cishu;
   public static int cishu_2;
   public static int viewHeight;
   public static int viewWidth;
   public static int layoutWidth;
   public static int lineSpacing = 2;
   public static int pageTextColor;
   public static int linkColor;
   public static int focusTextColor;
   public static int visitedLinkColor;
   public static int focusFillColor;
   public static int statusTextColor;
   public static int backgroundColor;
   public static int bottomInset;
   public static int scrollTotal;
   public static int topBarHeight;
   public static int toolBarHeight;
   public static boolean zhijiao;
   public static boolean start;
   public static boolean rujiang;
   public static byte canshu_tongyongshu = (byte)1;
   public static byte chenggong = (byte)1;
   public static boolean findbool;
   public static byte dengluyanzheng = (byte)0;
   public static boolean zhongxuanzhong;
   public static int cishu_1;
   public static boolean wlsb;
   public static boolean yanzheng;
   public static boolean shuaxinyanzhen;
   public static boolean shuaxinchengong;
   public static boolean budianbo;
   public static byte dianduyanzheng = (byte)0;
   public static boolean dianboshipin = false;
   public static boolean dianbo = false;
   public static byte paixu_l;
   public static boolean jiazaizhong;
   public static boolean jiannian;
   public static byte yunyinshang = (byte)1;
   public static int viewTop;
   public static boolean yamengguize;
   public static boolean genxinjiancha;
   public static boolean cunzhenyanse;
   public static byte anhao = (byte)2;
   public static byte yingtao = (byte)1;
   public static byte touping = (byte)10;
   public static byte is_zhijiao = (byte)1;
   public static byte di = (byte)0;
   public static byte duankouhao = (byte)0;
   public static byte digancheng = (byte)2;
   public static boolean yezhu;
   public static byte yingpan = (byte)0;
   public static byte kuaijie = (byte)0;
   public static byte saomiao = (byte)1;
   public static byte xianxingdui = (byte)0;
   public static byte xuehui;
   public static boolean xiazaizhong;
   public static int progress;
   public static boolean bohua;
   public static boolean baiduzaixian;
   public static boolean baiduzxcg;
   public static boolean zhao;
   public static boolean shebei;
   public static int offsetX;
   public static int offsetY;
   public static byte filterMode = (byte)0;
   public static boolean shaixuan;
   public static boolean fengge;
   public static boolean gaojishezhi;
   public static int lastIndex = -1;
   public static boolean biansu;
   /**
    * Sentinels outside the digit, star and pound key codes.
    */
   public static int noKey = -999;
   public static int releasedKey = -998;
   /**
    * MIDP numeric key codes equal the ASCII digits, so the 2, 8, 4, 6 and 5 keys act as up, down,
    * left, right and fire.
    */
   public static int keyUp = 50;
   public static int keyDown = 56;
   public static int keyLeft = 52;
   public static int keyRight = 54;
   public static int keyFire = 53;
   public static int key0 = 48;
   public static int key1 = 49;
   public static int key3 = 51;
   public static int key9 = 57;
   /**
    * '*' is 42 and '#' is 35.
    */
   public static int keyStar = 42;
   public static int keyPound = 35;
   public static int key7 = 55;
   public static String baseUrl = "http://reader.example:80/";
   public static String searchUrl = "http://reader.example:80/book30/Auto?na=search";
   public static String bagPageUrl = "http://reader.example:80/book30/Auto?na=Bag_Page";
   /**
    * The book id is appended directly after "bookid=".
    */
   public static String bookBagUrl = "http://reader.example:80/book30/Auto?funid=5&na=Bag_Page&ac=1&pn=1&bookid=";
   public static String wPageUrl = "http://reader.example:80/book30/Auto?na=W_Page";
   public static String onePageUrl = "http://reader.example:80/book30/Auto?na=One_Page";
   public static String fun10Url = "http://reader.example:80/book30/Auto?funid=10";
   public static String fun9Url = "http://reader.example:80/book30/Auto?funid=9";
   public static boolean fuzhixiaoyou;
   public static boolean biandian;
   public static boolean zdyisezhuti = true;
   public static boolean kuaijiefenlei;
   public static boolean musicyuanshi = false;
   public static int dividerBottomColor = 15;
   /**
    * The reference is final, but the buffer's contents can still be changed.
    */
   public static final StringBuffer ggxy = new StringBuffer("尊敬的用户：" + "\n" + "Lector需要联网获得数据,以下的操作可为您节省网络流量费：" + "\n" + "1." + "在看到类似“允许应用程序使用网络或收发数据？”的提示时,请选择“是”。" + "\n" + "2." + "在看到类似“选择接入点”的提示时,请选择“WAP over GPRS”或“移动梦网”或“CMWAP”方式”。");
   public static String message = "";
   public static String[] itemNames;
   public static int[][] itemBounds;
   public static String inputText = "";
   public static boolean fanyiyuanshi = true;
   public static String fileExtension = ".3gtxt";
   public static String infoFileName = "info.3gtxt";
   public static int blockSize = 1000;
   public static boolean ziti;
   public static String path;
   public static String bookName = "";
   public static String bookId = "";
   public static String clientType = "2";
   public static String saveBookPath = "";
   public static String saveBookName = "";
   public static String removeBookName = "";
   public static String saveInfoPath = "";
   public static String defaultInfoName = "";
   public static String updateUrl = null;
   public static byte fontSizeIndex = (byte)1;
   public static int bookCount = 0;
   public static byte[] data = null;
   public static boolean jingzhijichu;
   public static boolean moxing = true;
   public static String version = "05.01.00";
   public static String clientId = "";
   public static boolean zhiyuanxianxi = false;
   public static boolean youhua = true;
   public static boolean zhiyuandianbo;
   public static boolean lxrcz;
   public static int areaX;
   public static int areaY;
   public static int areaWidth;
   public static int areaHeight;
   public static int itemHeight;
   public static int rowsPerPage;
   public static int itemSpacing;
   public static String title;
   public static boolean changbaodian = true;
   public static String localTotalKey = "LocalTotal";
   /**
    * Parallel lists: the dates (yyyy-mm-dd) and, for each, its int[4] counters.
    */
   public static ItemList dayDates = new ItemList(1, 1);
   public static ItemList dayCounters = new ItemList(1, 1);
   /**
    * Rotation 0, 1 or 2 (LocalSetting 18).
    */
   public static byte rotation = (byte)0;
   /**
    * 0 bars shown, 1 full screen (LocalSetting 21).
    */
   public static byte fullScreenMode = (byte)0;
   /**
    * Skin 0 to 2 (LocalSetting 13).
    */
   public static byte skinIndex = (byte)0;
   /**
    * 0 shows images (LocalSetting 6).
    */
   public static byte imageMode = (byte)0;
   /**
    * Pages kept in the cache: 0 to 4 give 2 to 10 (LocalSetting 5).
    */
   public static byte cacheSizeIndex = (byte)4;
   public static byte listSizeIndex = (byte)0;
   /**
    * Chapters to prefetch, 1 to 10 (LocalSetting 19).
    */
   public static byte prefetchCount = (byte)1;
   public static byte netType = (byte)0;
   /**
    * Gateway index, copied to RequestQueue.serverIndex.
    */
   public static byte serverIndex = (byte)0;
   /**
    * 1 once the user declined the registration offer.
    */
   public static byte registerDeclined = (byte)0;
   public static int keyNum7;
   /**
    * Show the download prompt ("aboutdownload" 1).
    */
   public static boolean askBeforeDownload = true;
   /**
    * Most download tasks ("aboutdownload" 3).
    */
   public static int maxDownloads = 5;
   /**
    * Folder URL for the .brf index files.
    */
   public static String brfFolderUrl = "";
   public static String menuUrl = "http://reader.example:80/book30/Auto?funid=2";
   public static String listUrl = "http://reader.example:80/book30/Auto?funid=10";
   public static String pendingUrl = "";
   /**
    * Today's date, yyyy-mm-dd.
    */
   public static String today = "";
   public static int currentPageNo;
   public static int freeChapters;
   /**
    * Characters per line.
    */
   public static int charsPerLine;
   public static int labelHighlightColor;
   public static int scrollBarColor;
   public static int dividerTopColor;
   public static int textColor;
   public static int requestCount;
   public static int restoreRow;
   public static int restoreOffset;
   public static int bookmarkPos;
   /**
    * The user's account number and password.
    */
   public static String account = "";
   public static String password = "";
   /**
    * From the server's configuration: the login address and the registration content.
    */
   public static String registerUrl;
   public static String loginUrl;
   public static String currentBook;
   public static boolean isConnecting;
   public static boolean restorePending;
   public static boolean isVip;
   public static boolean bookmarkListShown;
   public static boolean isRefreshing;
   public static boolean isLoggedOut;
   public static boolean isHttpOk;
   public static boolean isCancelled;
   public static boolean isTimeout;
   public static boolean isTrial;
   public static boolean isSoundOn;
   public static boolean isBusy;
   /**
    * An input form is open.
    */
   public static boolean isInputOpen;
   public static boolean isBookOpened;
   /**
    * The screen size changed.
    */
   public static boolean isResized;
   public static boolean syncSkipOnce;
   public static boolean hasLogin;
   public static boolean isSaving;
   public static boolean isPaid;
   public static boolean isFullScreen;
   public static boolean isNightMode;
   public static boolean isSearching;
   public static boolean isLoading;
   public static boolean lastReadListShown;
   public static boolean isUpdating;
   public static boolean isPaused;
   public static boolean isForceUpdate;
   public static boolean isDebug;
   public static boolean isRegistered;
   public static boolean isConnected;
   public static boolean pageReady;
   public static boolean syncRequested;
   public static boolean pagingForward;
   public static boolean pagingBackward;
}
