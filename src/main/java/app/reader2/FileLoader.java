package app.reader2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.reader.scan.BookScanner;

/**
 * 文件加载器。执行各种类型的文件 I/O 操作。
 * <p>提供 file:// 打开、按扩展名扫描等操作。
 *
 * @see FileLoader#load(LoadRequest)
 */
public final class FileLoader {

    /** 单例实例 */
    private static FileLoader instance;

    /**
     * 获取 FileLoader 单例。
     *
     * @return FileLoader 实例
     */
    public static FileLoader getInstance() {
        if (instance == null) {
            instance = new FileLoader();
        }
        return instance;
    }

    /**
     * 执行文件加载操作。
     * <p>根据 LoadRequest.format 的类型分发到不同的加载逻辑。
     *
     * @param request 加载请求参数
     */
    public final void load(LoadRequest request) {
        String exts[];
        BookFile result = null;
        // When false, onRequestDone is skipped and activeCount stays raised after this load.
        boolean notifyDispatcher = true;

        // An unmatched format leaves result null, yet the callback and onRequestDone still run.
        switch (request.format) {
            default:
                break;

            case 2: // 扫描 UMD/TXT/3GTXT
                exts = new String[]{"umd", "txt", "3gtxt"};
                // Formats 2, 7, 8, 9 and 10 pass the same flags and differ only in extensions.
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    true, false, true, true);
                break;

            case 1:
            case 3:
            case 6: // 直接打开文件流
                result = openFile(request.path, request.offset, request.format);
                break;

            case 4: // 扫描 UMD/TXT/3GTXT，完成后不通知调度器
                exts = new String[]{"umd", "txt", "3gtxt"};
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    false, true, true, false);
                // Without onRequestDone, this load does not trigger dispatch of the next queued
                // request.
                notifyDispatcher = false;
                break;

            case 5: // 不限扩展名扫描，完成后不通知调度器
                result = BookScanner.getInstance().scan(request.source, request.path, null,
                    false, true, false, false);
                notifyDispatcher = false;
                break;

            case 7: // 扫描 TXT
                exts = new String[]{"txt"};
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    true, false, true, true);
                break;

            case 8: // 扫描 UMD
                exts = new String[]{"umd"};
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    true, false, true, true);
                break;

            case 9: // 扫描 3GTXT
                exts = new String[]{"3gtxt"};
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    true, false, true, true);
                break;

            case 10: // 扫描应用程序包（JAR/JAD/PNG）
                exts = new String[]{"jar", "jad", "png"};
                result = BookScanner.getInstance().scan(request.source, request.path, exts,
                    true, false, true, true);
                break;

            case 11:
                result = BookScanner.getInstance().prepareFolder(request.path);
                break;
        }

        // 回调返回结果
        request.callback.deliver(result);

        // 需要时通知调度器处理下一个请求
        if (notifyDispatcher) {
            // Runs after deliver returns, so the callback completes before the next request is
            // dispatched.
            RequestDispatcher.getInstance().onRequestDone();
        }
    }

    // ================================================================
    //  文件打开
    // ================================================================

    /**
     * 以只读方式打开文件流并跳过指定偏移量。
     *
     * @param path   文件路径（file:// URI）
     * @param offset 文件内偏移量
     * @param format 加载类型（1、3、6）
     * @return 文件句柄
     */
    private static BookFile openFile(String path, long offset, byte format) {
        BookFile file = null;
        FileConnection conn = null;

        try {
            file = new BookFile();
            conn = (FileConnection) Connector.open(path, Connector.READ);
            if (!conn.exists()) {
                file.status = 11;
                return file;
            }
            // Stored before openInputStream so release can close the connection even if opening
            // the stream fails.
            file.connection = conn;
            InputStream stream = conn.openInputStream();
            // skip may pass fewer bytes than asked; it is asked again for the rest until it passes none.
            for (long skipped; offset > 0L && (skipped = stream.skip(offset)) > 0L; offset -= skipped) {
            }
            file.stream = stream;

            // Maps format to status: 1 gives 1, 3 gives 2, 6 gives 10; load calls this only with
            // these three.
            switch (format) {
                case 1:
                    file.status = 1;
                    break;
                case 3:
                    file.status = 2;
                    break;
                case 6:
                    file.status = 10;
                    break;
            }
        } catch (SecurityException se) {
            // Status 4 covers access refused, which Connector.open reports as SecurityException;
            // I/O errors give 3.
            file.status = 4;
        } catch (IOException ie) {
            file.status = 3;
        } catch (Exception e) {
            // 其他未预见异常，不覆盖已设置的状态
        }
        // file is returned on every path, with status telling success from failure.
        return file;
    }

    // ================================================================
    //  文件关闭
    // ================================================================

    /**
     * 关闭文件流和连接。
     *
     * @param file 待关闭的文件句柄
     */
    public static void release(BookFile file) {
        // file must be non-null. The stream closes before its connection; close errors are ignored.
        if (file.stream != null) {
            try {
                file.stream.close();
            } catch (IOException e) {
            } finally {
                // Nulling in finally makes a second release on the same file do nothing.
                file.stream = null;
            }
        }
        if (file.connection != null) {
            try {
                file.connection.close();
            } catch (IOException e) {
            } finally {
                file.connection = null;
            }
        }
    }
}
