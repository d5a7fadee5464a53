/*
 * Carries one load's parameters from RequestDispatcher.enqueue to FileLoader.load, whose switch on
 * format picks a direct open or a scan.
 */
package app.reader2;

import app.core.ItemList;

/**
 * 文件加载请求，封装加载参数和回调。
 */
public final class LoadRequest {

    /** 加载类型 */
    byte format;

    /** 文件路径 */
    String path;

    /** 文件内偏移量 */
    long offset;

    /** 列表项，扫描操作需要 */
    ItemList source;

    /** 加载完成回调 */
    LoadCallback callback;

    /**
     * Offset matters only for formats 1, 3 and 6, which open the file directly; source is used
     * only by scans.
     */
    public LoadRequest(byte format, String path, long offset, ItemList source, LoadCallback callback) {
        this.format = format;
        this.path = path;
        this.offset = offset;
        this.source = source;
        this.callback = callback;
    }
}
