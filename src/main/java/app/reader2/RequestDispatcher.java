package app.reader2;

import app.core.ItemList;

/**
 * 文件加载请求调度器。管理请求队列和一个工作线程。
 * <p>调度策略：queue + activeCount + pending 引用。加载完成回调唤起下一个。
 *
 * @see FileLoader
 */
public final class RequestDispatcher implements Runnable {

    /** 单例实例 */
    private static RequestDispatcher instance;

    /** 文件加载器（底层 IO 操作） */
    private FileLoader loader = FileLoader.getInstance();

    /** 待处理请求队列 */
    private static ItemList queue = new ItemList(3);

    /** 当前活跃的加载数 */
    private static int activeCount;

    /** 当前正在处理的待分发请求 */
    private static LoadRequest pending;

    // ================================================================
    //  单例
    // ================================================================

    public static RequestDispatcher getInstance() {
        if (instance == null) instance = new RequestDispatcher();
        return instance;
    }

    private RequestDispatcher() {
        // The worker starts with pending null, so its first pass goes straight to wait().
        new Thread(this).start();
    }

    // ================================================================
    //  调度逻辑
    // ================================================================

    /**
     * 尝试分发下一个待处理请求。
     * <p>条件：队列非空且活跃加载数小于 1。
     */
    private void dispatchNext() {
        // Requiring activeCount below 1 allows one load in flight; later requests stay queued.
        if (0 < queue.size() && activeCount < 1) {
            pending = (LoadRequest) queue.get(0);
            queue.removeAt(0);
            activeCount++;
            // notify needs this monitor, which the worker holds for a whole load and releases only
            // in wait().
            synchronized (this) {
                notify();
            }
        }
    }

    // ================================================================
    //  工作线程入口（Runnable.run）
    // ================================================================

    /**
     * 工作线程主循环。
     * <p>若有待处理请求则执行加载，然后等待唤醒。
     */
    public final void run() {
        while (true) {
            synchronized (this) {
                if (pending != null) {
                    LoadRequest request = pending;
                    // Cleared first: a request the load's onRequestDone dispatches sets it again,
                    // and its notify, sent on this thread before the wait, is lost.
                    pending = null;
                    loader.load(request);
                }
                // An interrupt is ignored and the loop restarts, loading pending again if it is
                // set again.
                try {
                    if (pending == null) wait();
                } catch (Exception _ex) {
                }
            }
        }
    }

    // ================================================================
    //  外部接口
    // ================================================================

    /**
     * 加载完成回调：活跃加载数减 1，尝试分发下一个。
     */
    final void onRequestDone() {
        activeCount--;
        // Clamping stops activeCount drifting below zero, so the next dispatch raises it to
        // exactly 1.
        if (activeCount < 0) activeCount = 0;
        dispatchNext();
    }

    /**
     * 将一条加载请求加入队列并立即尝试分发。
     *
     * @param request 加载请求
     */
    public final void enqueue(LoadRequest request) {
        queue.add(request);
        dispatchNext();
    }
}
