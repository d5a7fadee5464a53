package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import midlet.MkBookApp;

/**
 * Static helpers for names, URLs, dates and arrays.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    // ===== URL parameters =====

    /**
     * The value of parameter name in url: the text after "name=" (found just after a '?' or '&')
     * up to the next '&' or the end. "lReader://opFile?lId=3&sId=0&dir=x" with "lId" gives "3".
     * "" when the parameter is missing.
     */
    public static String getParam(String url, String name) {
        if (url == null) {
            return "";
        }
        String key = name + "=";
        int from = 0;
        int start;
        while ((start = url.indexOf(key, from)) != -1) {
            if (start > 0 && (url.charAt(start - 1) == '?' || url.charAt(start - 1) == '&')) {
                start += key.length();
                int end = url.indexOf('&', start);
                return end == -1 ? url.substring(start) : url.substring(start, end);
            }
            from = start + 1;
        }
        return "";
    }

    /** The int value of a parameter, 0 when it is missing or not a number. */
    private static int getIntParam(String url, String name) {
        String value = getParam(url, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ===== chapter pages and their record keys =====

    /**
     * A chapter page URL (Book_Page, or a funid=4 segment of one) names the book and its page:
     * it holds "bookid=" and "&p=".
     */
    public static boolean isChapterUrl(String url) {
        return url != null && url.indexOf("bookid=") != -1 && url.indexOf("&p=") != -1;
    }

    /** The "p" value: the chapter page number. */
    public static int getPageNo(String url) {
        return getIntParam(url, "p");
    }

    /** The "lS" value: the first segment of the page the URL asks for, 0 for the page itself. */
    public static int getChunkNo(String url) {
        return getIntParam(url, "lS");
    }

    /** The "bookid" value. */
    public static int getBookId(String url) {
        return getIntParam(url, "bookid");
    }

    /**
     * The record-store name a page part is kept under: "pg", then book, page and chunk in base 36
     * split by '.'. Distinct parts give distinct names, and the longest is 2 + 3 * 7 + 2 = 25
     * characters, within RMS's 32.
     */
    public static String buildRecordKey(int book, int page, int chunk) {
        return new StringBuffer("pg").append(Integer.toString(book, 36)).append('.')
                .append(Integer.toString(page, 36)).append('.')
                .append(Integer.toString(chunk, 36)).toString();
    }

    // ===== URLs =====

    /**
     * An http URL moved onto the server in use (AppConfig.baseUrl), so an answer's URL and the
     * request's compare equal whichever server answered. Other URLs are returned as they are.
     */
    public static String normalizePath(String url) {
        if (url == null || !url.startsWith("http://")) {
            return url;
        }
        int slash = url.indexOf('/', 7);
        if (slash == -1) {
            return AppConfig.baseUrl;
        }
        return AppConfig.baseUrl + url.substring(slash + 1);
    }

    /** "http://host:port/book30/Auto?..." gives "http://host:port/". */
    public static String getBasePath(String url) {
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme == -1 ? 0 : scheme + 3);
        if (slash == -1) {
            return url + "/";
        }
        return url.substring(0, slash + 1);
    }

    /**
     * URL encoding: letters, digits and "-_.~" stay, every other character is written as its
     * UTF-8 bytes in %XX form.
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0xf));
            }
        }
        return sb.toString();
    }

    // ===== names and text =====

    /** A book name made fit for a file name: \ / : * ? " < > | become '_'. */
    public static String toFileName(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ("\\/:*?\"<>|".indexOf(c) != -1) {
                c = '_';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The name without its last '.' and what follows; a name without a '.' is kept. */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /** At most maxLength characters of text. */
    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toLowerCase().equals(b.toLowerCase());
    }

    /** The line without the white space (also the full-width space) at either end. */
    public static String normalize(String line) {
        int start = 0;
        int end = line.length();
        while (start < end && (line.charAt(start) <= ' ' || line.charAt(start) == '\u3000')) {
            start++;
        }
        while (end > start && (line.charAt(end - 1) <= ' ' || line.charAt(end - 1) == '\u3000')) {
            end--;
        }
        return line.substring(start, end);
    }

    /**
     * Where a list page's title ("name    2 / 5", see MenuFactory.buildBookPage) breaks between
     * the name and the page count: the start of the four spaces, -1 without them.
     */
    public static int findBreakIndex(String title) {
        return title.indexOf("    ");
    }

    /** The tip under "温馨提示：" on the offline home page. */
    public static String getDefaultTitle() {
        return "选择“网上看书”可在线阅读图书，选择“本地看书”可阅读手机里的电子书。";
    }

    // ===== dates and times =====

    /** The current date and time as "yyyy.MM.dd HH:mm" (BookScanner.toMinutes reads it back). */
    public static String currentTimeText() {
        Calendar now = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(now.get(Calendar.YEAR)).append('.');
        appendTwoDigits(sb, now.get(Calendar.MONTH) + 1);
        sb.append('.');
        appendTwoDigits(sb, now.get(Calendar.DAY_OF_MONTH));
        sb.append(' ');
        appendTwoDigits(sb, now.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, now.get(Calendar.MINUTE));
        return sb.toString();
    }

    private static void appendTwoDigits(StringBuffer sb, int value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }

    /** "2024-05-03" gives {2024, 5, 3}: the first three runs of digits, 0 for any missing. */
    public static int[] parseDate(String date) {
        int[] parts = new int[3];
        int count = 0;
        boolean inNumber = false;
        for (int i = 0; i < date.length() && count < 3; i++) {
            char c = date.charAt(i);
            if (c >= '0' && c <= '9') {
                parts[count] = parts[count] * 10 + (c - '0');
                inNumber = true;
            } else if (inNumber) {
                count++;
                inNumber = false;
            }
        }
        return parts;
    }

    /**
     * One number per character: its digit value, -1 for a non-digit. "12:34" gives
     * {1, 2, -1, 3, 4}.
     */
    public static int[] parseNumbers(String text) {
        int[] digits = new int[text.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Character.digit(text.charAt(i), 10);
        }
        return digits;
    }

    // ===== arrays =====

    /** A copy of array with count more slots (0) at the end. */
    public static int[] growIntArray(int[] array, int count) {
        int[] result = new int[array.length + count];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    /** A copy of array with count more slots (null) at the end. */
    public static ItemList[] growListArray(ItemList[] array, int count) {
        ItemList[] result = new ItemList[array.length + count];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    /**
     * Removes entry index in place: the later entries move down one and the last slot becomes -1,
     * an id no entry has. The length stays.
     */
    public static void removeAt(int[] array, int index) {
        System.arraycopy(array, index + 1, array, index, array.length - index - 1);
        array[array.length - 1] = -1;
    }

    /**
     * Removes entry index in place: the later entries move down one and the last slot becomes
     * null. The length stays.
     */
    public static void removeAt(ItemList[] array, int index) {
        System.arraycopy(array, index + 1, array, index, array.length - index - 1);
        array[array.length - 1] = null;
    }

    // ===== stored pages =====

    public static DataInputStream openStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Bytes as text, one char per byte (0-255), the form ReaderCanvas.parseResponse turns back
     * into bytes with ISO-8859-1.
     */
    public static String decodeText(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) (data[i] & 0xff);
        }
        return new String(chars);
    }

    // ===== sign-in and registration (the server's mode-4 configuration) =====

    /**
     * Signs in at the login URL (AppConfig.loginUrl) the way the login form does, a POST of
     * userName and userPw, and keeps them in AppConfig.account and AppConfig.password.
     */
    public static void submit(String account, String password) {
        AppConfig.account = account;
        AppConfig.password = password;
        String body = new StringBuffer("userName=").append(encode(account))
                .append("&userPw=").append(encode(password)).toString();
        MkBookApp.controller.requestPage(AppConfig.loginUrl, body, 3, (byte) 1);
    }

    /**
     * Registers: the registration content (AppConfig.registerUrl) is the address to request, and
     * the server's answer page shows the new account number and password.
     */
    public static void submitRegister() {
        MkBookApp.controller.requestPage(AppConfig.registerUrl, null, 3, (byte) 1);
    }
}
