/*
 * Runs one background thread per ChapterDownload that fetches a book over HTTP. It passes each
 * response to a DownloadWriter and reports failures to a DownloadManager. When the task has no
 * fileUrl, the loop first fetches a header record, checks it and re-serializes it. It then stores
 * fileUrl, catalogUrl and totalChapters on the task and builds the writer from those bytes. Later
 * passes fetch catalogUrl once and then the chapter files one after another, rewriting fileUrl to
 * the next numbered name each time. The paused and running flags, set from the loop itself or from
 * setPaused and dispose, decide whether a pass sleeps, fetches or ends the thread.
 */
package app.download;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import book.storage.StorageManager;
import app.core.AppConfig;
import app.core.FileNameUtil;

public final class ContentDownloader implements Runnable {
    private String  bookName;
    private String  bookAuthor;
    /**
     * Tag read from the header record; it is appended to task.title after a "-" and stripped again
     * if the header fetch later fails.
     */
    protected String  volumeTag;
    private String  bookVersion;
    private String  bookCover;
    /**
     * Chapter total announced by the header record; it becomes task.totalChapters once the header
     * fetch succeeds.
     */
    private int     chapterCount;
    /**
     * Zero-padded index text of the chapter file name built most recently; dispose sets it to
     * null.
     */
    private String  fileIndex;
    
    /**
     * Position used to derive the next chapter file name and to detect the end of the book. It
     * starts at task.downloadedChapters and grows by one after each fileUrl response.
     */
    private int       pageIndex;
    
    /**
     * Starts as task.autoDownload, so on the first pass it alone decides the completion check.
     * After that, every request overwrites it: true for a fileUrl fetch, false for a catalogUrl
     * fetch.
     */
    private boolean   preferCurrent;
    /**
     * Starts true, so a task that already has a fileUrl goes straight to chapter files. Only a
     * successful header fetch sets it to false, which lets exactly one catalogUrl request follow.
     */
    private boolean   catalogFetched = true;

    /**
     * Task being downloaded; its fileUrl, catalogUrl, totalChapters and title are read and
     * rewritten in place by the loop.
     */
    public ChapterDownload     task;
    /**
     * Receives every response body through enqueue. It is built at most once per downloader,
     * either from the header bytes or with null.
     */
    public DownloadWriter      writer;

    /**
     * While true, each loop pass only closes out the writer and sleeps. In this class only the
     * constructor sets it back to false.
     */
    private boolean   paused    = true;
    /**
     * Sleep in milliseconds between passes while paused.
     */
    private long      pollInterval = 1000L;
    /**
     * Becomes true only inside the paused branch, once every chapter count has reached
     * totalChapters and the writer reports ready. Nothing in this class clears it again.
     */
    private boolean   ready     = false;

    /**
     * Loop condition of run; dispose sets it to false so the thread leaves after its current pass.
     */
    private boolean   running   = true;
    /**
     * Message handed to manager.pauseAllWithMessage on every path that gives up.
     */
    private String    errorMessage = "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u9009\u62e9\u201c\u7ee7\u7eed\u4e0b\u8f7d\u201d\uff01";
    /**
     * Failed chapter or catalog requests in a row. It is reset after any 200 or 206 response and
     * checked against 3 for connection errors and 2 for other status codes.
     */
    private int       retryCount;
    /**
     * Successful responses in a row whose content type is not plain text; the third pauses the
     * download.
     */
    private int       textRetryCount;
    /**
     * Failures during the header phase; it is reset only after a header record is accepted.
     */
    private int       connectRetryCount;
    /**
     * Base wait in milliseconds for connection errors, multiplied by the retry count so waits grow
     * 5 s then 10 s.
     */
    private long      retryDelay = 5000L;

    protected DownloadManager manager;

    /**
     * When true right after a writer is created with a null header, the pass is skipped before any
     * request is made.
     */
    protected boolean  cancelled = false;

    /**
     * Fixed "?KT=...&vps=..." suffix built once in the constructor and appended to every request.
     */
    private String    query;
    
    /**
     * Prefix that toProxyUrl puts in front of the request path when AppConfig.serverIndex is 1.
     */
    private String    gatewayUrl = "http://10.0.0.172:80/";

    /**
     * Copies the task's progress into pageIndex and preferCurrent, then starts the worker thread.
     * The download therefore begins as soon as the object is built.
     */
    public ContentDownloader(ChapterDownload download, DownloadManager manager) {
        this.manager = manager;
        this.pageIndex = download.downloadedChapters;
        this.preferCurrent = download.autoDownload;
        this.task = download;
        // The query uses the config values as they are now; later changes to AppConfig do not
        // reach this downloader.
        StringBuffer buffer = new StringBuffer();
        buffer.append("?");
        buffer.append("KT=");
        buffer.append(AppConfig.pendingUrl);
        buffer.append("&");
        buffer.append("vps=");
        buffer.append(AppConfig.updateUrl);
        this.query = buffer.toString();
        // Every field is assigned before Thread.start, so the new thread sees the initial state.
        StorageManager.downloadingBook = this.task.title;
        this.paused = false;
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Each pass does one step: sleep while paused, a header fetch while fileUrl is empty,
     * otherwise one catalog or chapter request. Connection, stream and buffer are per-pass locals,
     * and the outer finally closes them whether the pass continues, fails or returns.
     */
    public final void run() {
        while (this.running) {
            HttpConnection connection = null;
            DataInputStream inputStream = null;
            ByteArrayOutputStream contentData = null;

            try {
                try {
                    // 检查是否暂停
                    if (this.paused) {
                        if (this.writer != null && !this.writer.isFinished()) {
                            this.writer.setFinished(true);
                        }
                        
                        // Completion needs both the task's own downloadedChapters and this
                        // thread's pageIndex at or past totalChapters. A zero total never counts
                        // as finished.
                        if (this.writer != null && 
                            this.task.downloadedChapters >= this.task.totalChapters && 
                            this.pageIndex >= this.task.totalChapters && 
                            this.writer.isReady() && 
                            this.task.totalChapters > 0) {
                            this.ready = true;
                        }
                        
                        // Paused passes poll instead of blocking, so clearing running through
                        // dispose ends the thread within one interval.
                        Thread.sleep(this.pollInterval);
                        continue;
                    }

                    // 处理书籍信息下载（第一次下载）
                    if (this.task.fileUrl == null || this.task.fileUrl.equals("")) {
                        // Header phase, taken whenever fileUrl is null or empty. Each successful
                        // pass here ends with continue, so the chapter phase below starts on the
                        // next pass with the new URLs.
                        String host = "";
                        String port = "";
                        
                        try {
                            String url = this.task.bookUrl;
                            
                            // With serverIndex 1 the request goes to the gateway, and the real
                            // host and port travel in a header.
                            if (AppConfig.serverIndex == 1) {
                                // 解析URL中的主机和端口信息
                                int slashIndex = 0;
                                int colonIndex = 0;
                                
                                for (int i = 7; i < url.length(); i++) {
                                    if (url.charAt(i) == '/') {
                                        slashIndex = i;
                                        i = url.length();
                                    }
                                }
                                
                                // If no slash follows the host, host and port stay empty and the
                                // X-Online-Host header becomes ":".
                                if (slashIndex > 0) {
                                    host = url.substring(7, slashIndex);
                                    
                                    for (int i = 0; i < host.length(); i++) {
                                        if (host.charAt(i) == ':') {
                                            colonIndex = i;
                                            i = host.length();
                                        }
                                    }
                                    
                                    // A colon at index 0 is treated like no colon, so the port
                                    // defaults to "80".
                                    if (colonIndex != 0) {
                                        port = host.substring(colonIndex + 1, host.length());
                                        host = host.substring(0, colonIndex);
                                    } else {
                                        port = "80";
                                    }
                                }
                                
                                // Rewriting happens after the host was taken from the original
                                // URL, because the rewritten URL no longer names that host.
                                url = this.toProxyUrl(url);
                            }
                            
                            // 构建请求URL
                            int proID = 141;
                            // The query's leading "?" is swapped for "&", so these parameters
                            // follow parameters already in bookUrl. proID 141 and the app version
                            // are appended after them.
                            String headerQuery = new StringBuffer()
                                .append("&")
                                .append(this.query.substring(1))
                                .toString();
                            
                            int responseCode = 0;
                            
                            try {
                                // 创建HTTP连接
                                String fullUrl = new StringBuffer()
                                    .append(url)
                                    .append(headerQuery)
                                    .append("&proID=")
                                    .append(proID)
                                    .append("&version=")
                                    .append(AppConfig.version)
                                    .toString();
                                
                                // Any failure up to and including getResponseCode lands in the
                                // catch below, not in the outer header catch.
                                connection = (HttpConnection) Connector.open(fullUrl);
                                connection.setRequestMethod("GET");
                                
                                if (AppConfig.serverIndex == 1) {
                                    String hostPort = new StringBuffer()
                                        .append(host)
                                        .append(":")
                                        .append(port)
                                        .toString();
                                    // Carries the original host:port, because the request line now
                                    // names the gateway rather than the book server.
                                    connection.setRequestProperty("X-Online-Host", hostPort);
                                }
                                
                                responseCode = connection.getResponseCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Connection errors get three tries. After the first and second
                                // failure the loop waits 5 s and then 10 s and tries again; the
                                // third pauses everything.
                                this.connectRetryCount++;
                                
                                if (connection != null) {
                                    try {
                                        connection.close();
                                        connection = null;
                                    } catch (IOException ex) {}
                                }
                                
                                if (this.connectRetryCount < 3) {
                                    try {
                                        Thread.sleep(this.retryDelay * this.connectRetryCount);
                                    } catch (Exception ex) {}
                                    // Continue still runs the finally below, which closes
                                    // contentData and the connection for this pass.
                                    continue;
                                }
                                
                                this.paused = true;
                                DownloadManager.saveItem(this.task);
                                this.manager.pauseAllWithMessage(this.errorMessage);
                                continue;
                            }
                            
                            // Other status codes are retried at once with no wait, sharing the
                            // same three-try budget as connection errors.
                            if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                                this.connectRetryCount++;
                                if (this.connectRetryCount < 3) {
                                    continue;
                                }
                                // 多次失败后暂停，不进入后面的章节流程
                                this.paused = true;
                                DownloadManager.saveItem(this.task);
                                this.manager.pauseAllWithMessage(this.errorMessage);
                                continue;
                            } else {
                                inputStream = connection.openDataInputStream();
                                // The first byte of a header response must be 5; any other value
                                // counts as a failed try.
                                byte readResult = inputStream.readByte();
                                
                                // 验证数据格式
                                if (readResult != 5) {
                                    this.connectRetryCount++;
                                    if (this.connectRetryCount < 3) {
                                        continue;
                                    }
                                    // 多次失败后暂停，不进入后面的章节流程
                                    this.paused = true;
                                    DownloadManager.saveItem(this.task);
                                    this.manager.pauseAllWithMessage(this.errorMessage);
                                    continue;
                                } else {
                                    // 读取书籍基本信息
                                    this.bookName = inputStream.readUTF();
                                    this.bookAuthor = inputStream.readUTF();
                                    this.volumeTag = inputStream.readUTF();
                                    this.bookVersion = inputStream.readUTF();
                                    this.bookCover = inputStream.readUTF();
                                    this.chapterCount = inputStream.readInt();
                                    // The reads follow the stream order exactly. A short or
                                    // malformed body throws EOFException or UTFDataFormatException
                                    // and ends in the header catch, which returns.
                                    this.task.fileUrl = inputStream.readUTF();
                                    this.task.catalogUrl = inputStream.readUTF();
                                    
                                    // The fields are written back in the same order and encoding,
                                    // so the writer receives a header in the server's layout minus
                                    // the leading marker byte.
                                    contentData = new ByteArrayOutputStream();
                                    DataOutputStream dos = new DataOutputStream(contentData);
                                    
                                    // 写入书籍基本信息
                                    dos.writeUTF(this.bookName);
                                    dos.writeUTF(this.bookAuthor);
                                    dos.writeUTF(this.volumeTag);
                                    dos.writeUTF(this.bookVersion);
                                    dos.writeUTF(this.bookCover);
                                    dos.writeInt(this.chapterCount);
                                    dos.writeUTF(this.task.fileUrl);
                                    dos.writeUTF(this.task.catalogUrl);
                                    
                                    // 读取并写入章节数据
                                    int chapterCount = inputStream.readInt();
                                    // A second count, separate from chapterCount above, gives the
                                    // number of length-prefixed blocks that follow.
                                    dos.writeInt(chapterCount);
                                    
                                    // Blocks are copied through a 1 KB buffer, so a large block
                                    // never has to fit in one array.
                                    byte[] chapterData = new byte[1024];
                                    for (int i = 0; i < chapterCount; i++) {
                                        int chapterSize = inputStream.readInt();
                                        // A negative size throws, which sends control to the
                                        // header catch. That catch clears the task and ends the
                                        // thread.
                                        if (chapterSize < 0) {
                                            throw new IOException("Invalid chapter size");
                                        }
                                        dos.writeInt(chapterSize);
                                        
                                        int remaining = chapterSize;
                                        // Example: a block of 2500 bytes is copied as 1024, 1024
                                        // and then 452 bytes; readFully blocks until each piece is
                                        // complete.
                                        while (remaining > 0) {
                                            int len = Math.min(remaining, chapterData.length);
                                            inputStream.readFully(chapterData, 0, len);
                                            dos.write(chapterData, 0, len);
                                            remaining -= len;
                                        }
                                    }
                                    
                                    // 获取内容数据
                                    byte[] contentBytes = contentData.toByteArray();
                                    
                                    // 验证文件路径和文件名
                                    if (this.task.fileUrl == null || this.task.fileUrl.equals("") || 
                                        this.task.catalogUrl == null || this.task.catalogUrl.equals("")) {
                                        // A record without both URLs resets the task to its
                                        // unfetched state and pauses, so a later downloader would
                                        // repeat the header fetch.
                                        this.task.fileUrl = "";
                                        this.task.catalogUrl = "";
                                        this.task.totalChapters = 0;
                                        this.paused = true;
                                        DownloadManager.saveItem(this.task);
                                        this.manager.pauseAllWithMessage(this.errorMessage);
                                        continue;
                                    }
                                    
                                    // 更新任务信息
                                    this.task.title = new StringBuffer()
                                        .append(this.task.title)
                                        .append("-")
                                        .append(this.volumeTag)
                                        .toString();
                                    
                                    // The limit applies after the tag is added. A long title can
                                    // lose part of the tag, and then the cleanup in the catch
                                    // below no longer strips it.
                                    if (this.task.title.length() > 20) {
                                        this.task.title = this.task.title.substring(0, 20);
                                    }
                                    
                                    this.task.totalChapters = this.chapterCount;
                                    StorageManager.downloadingBook = this.task.title;
                                    // Only the header retry budget is reset here; retryCount is
                                    // left as it is for the chapter phase.
                                    this.connectRetryCount = 0;
                                    
                                    // 初始化存储器
                                    if (this.writer == null) {
                                        // The writer is built only once. If writer already exists,
                                        // the new header bytes are not passed on.
                                        this.writer = new DownloadWriter(this.task, this, contentBytes);
                                    }
                                    
                                    // Arms the single catalogUrl request for the next pass.
                                    this.catalogFetched = false;
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            // Unlike the other failure paths, this one returns, so the worker
                            // thread ends rather than sleeping in the paused branch.
                            this.paused = true;
                            this.task.fileUrl = "";
                            this.task.catalogUrl = "";
                            this.task.totalChapters = 0;
                            
                            // 清理章节名称
                            if (this.volumeTag != null && this.task.title.endsWith(this.volumeTag)) {
                                // Removes the "-" and tag added on success. This happens only when
                                // the title still ends with the tag and a dash precedes its first
                                // occurrence.
                                int tagIndex = this.task.title.indexOf(this.volumeTag);
                                if (this.task.title.charAt(tagIndex - 1) == '-') {
                                    this.task.title = this.task.title.substring(0, tagIndex - 1);
                                }
                            }
                            
                            DownloadManager.saveItem(this.task);
                            this.manager.pauseAllWithMessage(this.errorMessage);
                            // The outer finally still runs after this return, closing the input
                            // stream.
                            return;
                        } finally {
                            // Closes the buffer and connection and nulls connection, so the outer
                            // finally does not close it a second time.
                            try {
                                if (contentData != null) {
                                    contentData.close();
                                }
                                if (connection != null) {
                                    connection.close();
                                    connection = null;
                                }
                            } catch (Exception e) {}
                        }
                    }
                    
                    // 检查是否已下载完成
                    if (this.task.totalChapters > 0 && this.preferCurrent && this.pageIndex >= this.task.totalChapters) {
                        // With preferCurrent true and pageIndex at the total, the last chapter
                        // file has been fetched. The task is saved and the thread goes idle.
                        this.paused = true;
                        DownloadManager.saveItem(this.task);
                        continue;
                    }
                    
                    // 确保存储器存在
                    if (this.writer == null) {
                        // A task resumed with a fileUrl skips the header phase, so its writer gets
                        // no header bytes.
                        this.writer = new DownloadWriter(this.task, this, null);
                        if (this.cancelled) {
                            continue;
                        }
                    }
                    
                    // Marks the writer as active before the request that feeds it.
                    this.writer.setFinished(false);
                    
                    // 构建请求URL
                    String requestUrl = null;
                    
                    // catalogFetched switches the source of the next request. Right after a header
                    // fetch it is false, so one request goes to catalogUrl with preferCurrent false.
                    // Later passes use fileUrl with preferCurrent true. preferCurrent then picks
                    // the tag given to enqueue: 0 for fileUrl, 1 for catalogUrl.
                    if (!this.catalogFetched) {
                        // 使用文件名作为URL
                        this.catalogFetched = true;
                        // Both flags change before the request is sent. A failed catalog request
                        // is therefore not repeated, and the next pass fetches fileUrl.
                        requestUrl = this.task.catalogUrl;
                        this.preferCurrent = false;
                    } else {
                        // 使用文件路径作为URL
                        requestUrl = this.task.fileUrl;
                        this.preferCurrent = true;
                    }
                    
                    String host = "";
                    String port = "";
                    
                    // Same host and port extraction as in the header phase, applied to the chosen
                    // chapter or catalog URL.
                    if (AppConfig.serverIndex == 1) {
                        int slashIndex = 0;
                        int colonIndex = 0;
                        
                        for (int i = 7; i < requestUrl.length(); i++) {
                            if (requestUrl.charAt(i) == '/') {
                                slashIndex = i;
                                i = requestUrl.length();
                            }
                        }
                        
                        if (slashIndex > 0) {
                            host = requestUrl.substring(7, slashIndex);
                            
                            for (int i = 0; i < host.length(); i++) {
                                if (host.charAt(i) == ':') {
                                    colonIndex = i;
                                    i = host.length();
                                }
                            }
                            
                            if (colonIndex != 0) {
                                port = host.substring(colonIndex + 1, host.length());
                                host = host.substring(0, colonIndex);
                            } else {
                                port = "80";
                            }
                        }
                        
                        requestUrl = this.toProxyUrl(requestUrl);
                    }
                    
                    // 发送HTTP请求
                    int responseCode = 0;
                    String contentType = null;
                    
                    try {
                        // Here the query keeps its "?", because catalogUrl and fileUrl are used
                        // without parameters of their own.
                        connection = (HttpConnection) Connector.open(new StringBuffer()
                            .append(requestUrl)
                            .append(this.query)
                            .toString());
                        connection.setRequestMethod("GET");
                        
                        if (AppConfig.serverIndex == 1) {
                            String hostPortHeader = new StringBuffer()
                                .append(host)
                                .append(":")
                                .append(port)
                                .toString();
                            connection.setRequestProperty("X-Online-Host", hostPortHeader);
                        }
                        
                        responseCode = connection.getResponseCode();
                        contentType = connection.getType();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A connection error leaves pageIndex and fileUrl unchanged, so the same
                        // chapter file is requested again after the wait.
                        this.retryCount++;
                        
                        if (this.retryCount < 3) {
                            if (connection != null) {
                                try {
                                    connection.close();
                                    connection = null;
                                } catch (Exception ex) {}
                            }
                            
                            try {
                                // Waits 5 s after the first failure and 10 s after the second; the
                                // third failure takes the else branch.
                                Thread.sleep(this.retryDelay * this.retryCount);
                            } catch (Exception ex) {}
                        } else {
                            this.paused = true;
                            // Status 2 is set on every give-up path of the chapter phase, but not
                            // on the header phase's paused-and-continue paths.
                            this.task.setStatus(2);
                            DownloadManager.saveItem(this.task);
                            this.manager.pauseAllWithMessage(this.errorMessage);
                        }
                        continue;
                    }
                    
                    // A pause requested from another thread during the request drops the response;
                    // the finally closes the connection.
                    if (this.paused) {
                        continue;
                    }
                    
                    if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_PARTIAL) {
                        // Only bodies whose type contains text/plain are accepted. A rejected
                        // response still counts as a pass, and because the flags were already
                        // switched, a rejected catalog is not requested again.
                        if (contentType.indexOf("text/plain") == -1) {
                            this.textRetryCount++;
                            if (this.textRetryCount >= 3) {
                                this.paused = true;
                                this.task.setStatus(2);
                                DownloadManager.saveItem(this.task);
                                this.manager.pauseAllWithMessage(this.errorMessage);
                                // The counter is cleared on the give-up path too, so a future
                                // resume starts with a fresh budget.
                                this.textRetryCount = 0;
                            }
                            continue;
                        } else {
                            this.textRetryCount = 0;
                        }
                        
                        // The whole body is buffered in memory before it is handed on, so the
                        // writer always receives a complete response.
                        inputStream = connection.openDataInputStream();
                        contentData = new ByteArrayOutputStream();
                        
                        // 读取内容数据
                        int b;
                        // Reads byte by byte until end of stream, so bodies without a
                        // Content-Length are handled too.
                        while ((b = inputStream.read()) != -1) {
                            contentData.write(b);
                        }
                        
                        contentData.flush();
                        byte[] contentBytes = contentData.toByteArray();
                        
                        // 获取存储器
                        if (this.writer == null) {
                            this.writer = new DownloadWriter(this.task, this, null);
                            if (this.cancelled) {
                                continue;
                            }
                        }
                        
                        // 添加到下载队列
                        if (this.preferCurrent) {
                            // The tag tells the writer which kind of body it got: 0 for a chapter
                            // file and 1 for the catalog.
                            this.writer.enqueue(contentBytes, new Integer(0));
                        } else {
                            this.writer.enqueue(contentBytes, new Integer(1));
                        }
                        
                        // 处理下一章节
                        if (this.pageIndex < this.task.totalChapters) {
                            // A catalogUrl fetch leaves preferCurrent false and catalogFetched true, so
                            // the path is not advanced. The next pass then fetches the current
                            // fileUrl.
                            if (this.preferCurrent || !this.catalogFetched) {
                                // Runs only after a fileUrl response, because a catalog response
                                // leaves preferCurrent false while catalogFetched is true.
                                this.pageIndex++;
                                this.preferCurrent = true;
                                
                                StringBuffer fileNameBuilder = new StringBuffer();
                                // Keeps everything up to and including the last '/' of the current
                                // fileUrl, so only the final name segment is replaced.
                                fileNameBuilder.append(this.task.fileUrl.substring(0, this.task.fileUrl.lastIndexOf('/') + 1));
                                
                                // The new name uses pageIndex plus one. Example: with pageIndex at
                                // 41 before this step, pageIndex becomes 42, nextIndex is 43, and
                                // the digits become "00043". The branches pad values from 1 to
                                // 9999 to five digits.
                                int nextIndex = this.pageIndex + 1;
                                StringBuffer indexBuffer = new StringBuffer();
                                
                                // 格式化索引
                                if (nextIndex / 10 == 0) {
                                    indexBuffer.append("0000");
                                    indexBuffer.append(nextIndex);
                                } else if (nextIndex / 100 == 0) {
                                    indexBuffer.append("000");
                                    indexBuffer.append(nextIndex);
                                } else if (nextIndex / 1000 == 0) {
                                    indexBuffer.append("00");
                                    indexBuffer.append(nextIndex);
                                } else if (nextIndex / 10000 == 0) {
                                    indexBuffer.append("0");
                                    indexBuffer.append(nextIndex);
                                }
                                
                                // The StringBuffer is emptied once its text is copied here, and is
                                // not used again.
                                this.fileIndex = null;
                                this.fileIndex = indexBuffer.toString();
                                indexBuffer.delete(0, indexBuffer.length());
                                
                                // 构建完整文件名
                                String fileName = new StringBuffer()
                                    .append(this.fileIndex)
                                    .append(".txt")
                                    .toString();
                                // The name, e.g. "00007.txt", goes through FileNameUtil.truncate
                                // with 12 and then encode before it is appended to the directory
                                // part.
                                fileNameBuilder.append(FileNameUtil.encode(FileNameUtil.truncate(fileName, 12)));
                                
                                // Overwriting fileUrl in place means the saved task always points
                                // at the next file to fetch, which lets a later resume continue
                                // from there.
                                this.task.fileUrl = fileNameBuilder.toString();
                                fileNameBuilder.delete(0, fileNameBuilder.length());
                            }
                        } else {
                            // With pageIndex already at the total, the book is done, and the loop
                            // idles in the paused branch.
                            this.paused = true;
                        }
                        
                        // Only successful responses clear the failure count; content-type
                        // rejections above leave it unchanged.
                        this.retryCount = 0;
                        continue;
                    }
                    
                    // 处理错误响应
                    this.retryCount++;
                    // Other status codes give up after two tries in a row. This pass falls through
                    // to the end of the loop without continue.
                    if (this.retryCount >= 2) {
                        this.paused = true;
                        this.task.setStatus(2);
                        DownloadManager.saveItem(this.task);
                        this.manager.pauseAllWithMessage(this.errorMessage);
                    }
                    
                } catch (Exception e) {
                    // Any other exception pauses the download. The task check and the
                    // RuntimeException catch cover a pass still running after dispose has set task
                    // and manager to null.
                    try {
                        this.paused = true;
                        if (this.task != null) {
                            this.task.setStatus(2);
                            DownloadManager.saveItem(this.task);
                            this.manager.pauseAllWithMessage(this.errorMessage);
                        }
                    } catch (RuntimeException re) {}
                }
            } finally {
                // Closes whatever this pass opened; close errors are ignored so the loop can go
                // on.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (contentData != null) {
                        contentData.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {}
            }
        }
    }

    // 将地址改写为经网关访问的地址
    private String toProxyUrl(String originalUrl) {
        // Keeps only the part after the first '/' at or after index 10, without that slash, and
        // puts the gateway prefix in front. A URL with no such slash becomes the bare prefix.
        StringBuffer sb = new StringBuffer();
        sb.append(this.gatewayUrl);
        
        // Searching from index 10 skips the "//" of the scheme and at least the start of the host
        // name.
        int hostEnd = originalUrl.indexOf("/", 10);
        String path = (hostEnd != -1) ? originalUrl.substring(hostEnd + 1) : "";
        sb.append(path);
        
        return sb.toString();
    }

    /**
     * Stops the loop and releases the task, manager and writer. The worker thread can still be
     * mid-pass, which the null check in the outer catch of run allows for.
     */
    public final void dispose() {
        this.running = false;
        this.fileIndex = null;
        this.manager = null;
        this.task = null;
        
        if (this.writer != null) {
            // The writer is stopped before the reference is dropped, so its own work ends with
            // this downloader.
            this.writer.stop();
        }
        this.writer = null;
    }

    /**
     * Sets paused to true for any argument. The run loop sees it on its next check, finishes the
     * writer and sleeps instead of fetching.
     */
    public final void setPaused(boolean pause) {
        this.paused = true;
    }

    /**
     * True once the paused branch has seen all chapters fetched and the writer ready.
     */
    public final boolean isReady() {
        return this.ready;
    }
}
