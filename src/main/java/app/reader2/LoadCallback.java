/*
 * Receives the BookFile from each load, which is null when the format matches no case.
 */
package app.reader2;

/**
 * 文件加载回调接口。加载完成后通过此接口返回结果。
 */
public interface LoadCallback {
    void deliver(BookFile result);
}
