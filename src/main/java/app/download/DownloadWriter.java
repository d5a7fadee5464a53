/*
 * Writes one book file for a ChapterDownload from chunks that a ContentDownloader hands over
 * through enqueue. A background thread takes chunks in order: type 0 chunks go through
 * ByteCodec.inflate and are appended, advancing the task's counters, while type 1 chunks are
 * parsed into titles and groups of long positions. Low space or any write error stops the writer,
 * saves the task and pauses downloads through the manager. When finished is set and the queue is
 * empty, the thread saves the task and closes the file, and the next chunk reopens it for
 * appending.
 */
package app.download;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.pages.ByteCodec;
import app.core.Gb2312Decoder;
import app.core.ItemList;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 下载内容存入插入
 */
public final class DownloadWriter implements Runnable {

	/**
	 * pendingData and pendingTypes are parallel queues, so a chunk and its type share the same
	 * index.
	 */
	private ItemList     pendingData;
	private ItemList     pendingTypes;
	private byte[]       currentData;
	private int          currentType;
	private int          errorCount = 0;
	private boolean      running = false;
	private boolean      finished = false;
	/**
	 * True when no file is open: openFile clears it, and closeFile sets it even when closing
	 * fails.
	 */
	private boolean      ready = true;
	private long         pollInterval = 1000;
	private ChapterDownload item;
	private ContentDownloader worker;
	private String       loadErrorMsg = "读取本地文件失败，请重新下载！";
	private String       retryErrorMsg = "读取本地文件失败，请重新下载！";
	private String       duplicateNameMsg = "同名书本已经存在！";

	private boolean      flagged = false;
	private FileConnection localFile = null;
	private DataOutputStream output = null;
	/**
	 * Bytes appended since unitCount last went up.
	 */
	private long         writtenSinceMark;

	/**
	 * If the file cannot be opened, the worker is marked failed and all downloads are paused. When
	 * a header was given, catalog data is reset and a "-" + suffix ending is trimmed from
	 * title, for example "name-" + suffix becomes "name".
	 */
	public DownloadWriter(ChapterDownload item, ContentDownloader worker, byte[] header) {
		this.item = item;
		this.worker = worker;

		// A non-null header makes openFile empty an existing file before writing.
		if (!openFile(this.item.title, header)) {
			this.worker.cancelled = true;
			this.worker.setPaused(true);
			if (header != null) {
				this.worker.task.fileUrl = "";
				this.worker.task.catalogUrl = "";
				this.worker.task.totalChapters = 0;
				if ((worker.volumeTag != null) && (this.item.title.endsWith(worker.volumeTag))) {
					int idx = this.worker.task.title.indexOf(worker.volumeTag);
					if (this.worker.task.title.charAt(idx - 1) == '-') {
						this.worker.task.title = this.worker.task.title.substring(0, idx - 1);
					}
				}
			}
			DownloadManager.saveItem(item);
			this.worker.manager.pauseAllWithMessage(loadErrorMsg);
		} else {
			// The writing thread starts only when the file opened.
			this.running = true;
			new Thread(this).start();
		}
	}

	public final synchronized void enqueue(byte[] data, Integer type) {
		if (pendingData == null) {
			pendingData = new ItemList();
		}
		pendingData.add(data);
		if (pendingTypes == null) {
			pendingTypes = new ItemList();
		}
		pendingTypes.add(type);
	}

	/**
	 * Only pendingData is checked, since enqueue always fills both queues together.
	 */
	private boolean queueEmpty() {
		boolean isEmpty = true;
		if (pendingData != null && pendingData.size() > 0) {
			isEmpty = false;
		}
		return isEmpty;
	}

	public final void run() {
		while (running) {
			try {
				if (!queueEmpty()) {
					// After a close, the file is reopened without a header, so it is appended to,
					// not emptied.
					if (ready) {
						openFile(item.title, null);
					}
					if (pendingData != null) {
						if (pendingData.size() > 0) {
							// enqueue adds a chunk and its type under this lock, so both are taken
							// under it too.
							synchronized (this) {
							try {
								currentData = (byte[]) pendingData.get(0);
								pendingData.remove(0);
								currentType = ((Integer) pendingTypes.get(0)).intValue();
								pendingTypes.remove(0);
							} catch (Exception e) {
								currentData = null;
							}
							}
						}
					} else {
						currentData = null;
						pendingTypes = null;
					}
					if (currentData != null) {
						byte[] data = currentData;
						int type = currentType;
						if (data != null) {
							try {
								if (type == 0) {
									byte[] decoded = ByteCodec.inflate(data);
									if (localFile != null) {
										final long available = localFile.availableSize();
										// The write needs the inflated length plus 10240 bytes
										// free; for example a 5000-byte chunk needs 15240
										// available.
										boolean insufficientSpace = available < decoded.length + 10240;
										if (insufficientSpace) {
											DownloadManager.saveItem(item);
											worker.setPaused(true);
											stop();
											worker.manager.pauseAllWithMessage("手机存储空间不足，请删除文件后重试！");
											// Dropping the worker's reference to this writer
											// follows stop.
											worker.writer = null;
										} else {
											int dataLen = decoded.length;
											output.write(decoded);
											output.flush();
											// unitCount counts 2500-byte steps. For example,
											// writes of 1000, 1000 and 600 reach 2600 on the third
											// write, so unitCount goes up by 1 and the counter
											// resets to 0, dropping the 100 extra bytes.
											if (decoded.length + writtenSinceMark >= 5000 / 2) {
												item.unitCount++;
												writtenSinceMark = 0;
											} else {
												writtenSinceMark += decoded.length;
											}
											// Each type 0 chunk counts as one chapter, moves
											// chapterIndex on by 20 and adds its inflated length
											// to downloadedBytes.
											item.downloadedChapters++;
											item.chapterIndex += 10 * 2;
											item.downloadedBytes += dataLen;
											item.autoDownload = false;
										}
									}
								} else if (type == 1) {
									// 目录数据: 标题以UTF写入, 位置数值成组写入
									output.writeLong(data.length);
									output.writeLong(data.length);
									int offset = 0;
									ItemList longPositions = new ItemList(5, 1);
									boolean merging = false;
									int idx = 0;
									for (idx = 0; idx < data.length; idx++) {

										// Bytes -95 then -20 end a title; a -95 followed by
										// anything else is stepped back and scanned again as an
										// ordinary byte.
										if (data[idx] == -95) {

											idx++;

											if (idx >= data.length) {
												break;
											}

											if (data[idx] == -20) {

												String title = new String(data, offset, (idx - 1) - offset, "gb2312");
												offset = idx + 1;

												if (!merging) {
													output.writeUTF(title);
												}

											} else {
												idx--;
											}
										} else if (data[idx] == 44) {

											String num = new String(data, offset, idx - offset, "gb2312");
											offset = idx + 1;
											// While merging is set, titles are not written.
											// The next comma-ended value removes the last stored
											// position instead of adding one, and then the flag is
											// cleared.
											if (merging) {
												longPositions.remove(longPositions.size() - 1);
												merging = false;
											} else {
												longPositions.add(new Long(Long.parseLong(num)));
											}

										} else if (data[idx] == 38) {
											// A value ended by byte 38 is always added, even while
											// merging is set.
											String num = new String(data, offset, idx - offset, "gb2312");
											offset = idx + 1;
											longPositions.add(new Long(Long.parseLong(num)));

										} else if (data[idx] == 13) {

											// Bytes 13 then 10 end a value that closes the current
											// group.
											idx++;

											if (idx >= data.length) {
												break;
											}

											if (data[idx] == 10) {

												String value = new String(data, offset, (idx - 1) - offset, "gb2312");
												offset = idx + 1;

												// With more than two positions, the last two are
												// dropped before the closing value is added.
												if (longPositions.size() > 2) {
													longPositions.remove(longPositions.size() - 1);
													longPositions.remove(longPositions.size() - 1);
												}

												longPositions.add(new Long(Long.parseLong(value)));
												// The gap is measured from the position before the
												// closing value. For example [0, 1000] closed by
												// 5000 gives a gap of 4000, so 3 and the three
												// positions are written; closed by 2000 instead, the
												// gap of 1000 keeps the list and sets merging.
												long diff = Long.parseLong(value) - ((Long) longPositions.get(longPositions.size() - 2)).longValue();

												if (diff < (5000 / 2)) {
													merging = true;
												} else {
													output.writeInt(longPositions.size());
													for (int i = 0; i < longPositions.size(); i++) {
														output.writeLong(((Long) longPositions.get(i)).longValue());
													}
													longPositions.clear();
												}
											
											} else {
												idx--;
											}
										}
									}
									// A fixed marker ends the catalog data, after which
									// chapterIndex moves on by 2 and autoDownload is set.
									output.writeUTF("§§");
									output.flush();
									Gb2312Decoder.getInstance();
									item.chapterIndex += 2;
									item.autoDownload = true;
								}
							} catch (final Exception ex) {
								// Any failure closes the file, saves the task and stops this
								// writer before pausing downloads.
								ex.printStackTrace();
								closeFile();
								DownloadManager.saveItem(item);
								worker.setPaused(true);
								stop();
								worker.manager.pauseAllWithMessage(retryErrorMsg);
								worker.writer = null;
							}
						}
					}
					// The file is closed only once every queued chunk has been written.
					if (finished && queueEmpty()) {
						DownloadManager.saveItem(item);
						closeFile();
						System.gc();
					}
					currentData = null;
				} else {
					try {
						// While the queue is empty, a file still open after finished is set is
						// saved and closed; once closed, ready is true and this does not repeat.
						if (!ready && finished) {
							DownloadManager.saveItem(item);
							closeFile();
							System.gc();
						}
						Thread.sleep(pollInterval);
					} catch (InterruptedException ie) {
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first connection makes sure the saveFolder directory exists. The book file is then opened
	 * for appending at its current size, emptied first for a new task (a header given).
	 */
	private boolean openFile(String name, byte[] header) {
		boolean success = true;
		ready = false;
		String safeName = FileNameUtil.toFileName(name);
		try {
			if (localFile == null) {
				localFile = (FileConnection) Connector.open(item.saveFolder, Connector.READ_WRITE);
			}
			if (!localFile.exists()) {
				localFile.mkdir();
			}
			// The directory connection is closed and dropped so the same field can hold the file
			// connection.
			localFile.close();
			localFile = null;
			if (localFile == null) {
				localFile = (FileConnection) Connector.open(item.saveFolder + safeName + AppConfig.fileExtension, Connector.READ_WRITE);
			}
			if (!localFile.exists()) {
				localFile.create();
			} else if (header != null) {
				localFile.truncate(0);
			}
			// An output stream still open from before is reused, so the append position stays
			// where it was set.
			if (output == null) {
				// Opening at the current file size makes every write an append.
				OutputStream os = localFile.openOutputStream(localFile.fileSize());
				output = new DataOutputStream(os);
				if (header != null) {
					try {
						// These 4 bytes hold a placeholder int, and closeFile later overwrites it
						// with unitCount. For a 100-byte header, chapterIndex becomes 104.
						output.writeInt(0);
						output.write(header);
						output.flush();
						item.chapterIndex = 4 + header.length;
					} catch (Exception ee) {
						success = false;
						item.chapterIndex = 0;
						closeFile();
					}
				}
			}
			if (success) {
				item.hasFile = true;
			}
			return success;
		} catch (Exception e) {
			closeFile();
			return false;
		}
	}

	/**
	 * The append stream is closed before a fresh stream is opened, and the int written through it
	 * fills the place the header reserved.
	 */
	private void closeFile() {
		try {
			output.close();
			output = null;
			output = localFile.openDataOutputStream();
			output.writeInt(item.unitCount);
			output.flush();
			output.close();
			output = null;
			localFile.close();
			localFile = null;
			ready = true;
		} catch (Exception e) {
			ready = true;
		}
	}

	public final void stop() {
		// Clearing running ends the loop after the current pass, and the queues are emptied so
		// unwritten chunks are dropped.
		running = false;
		closeFile();
		if (pendingData != null) {
			pendingData.clear();
			pendingData = null;
		}
		if (pendingTypes != null) {
			pendingTypes.clear();
			pendingTypes = null;
		}
		currentData = null;
		item = null;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	public final boolean isReady() {
		return ready;
	}
}
