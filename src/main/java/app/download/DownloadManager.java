/*
 * Keeps a saved list of book download tasks and runs at most workerCount ContentDownloader workers
 * over them. items holds the tasks loaded from a record store, and slots runs parallel to it,
 * holding each task's worker index or -1. Public methods add, pause, resume and remove tasks,
 * keeping items, slots, workers, activeCount and the store in step before asking the screen to
 * scroll. A thread started by the constructor saves running tasks on every fifth pass and, when a
 * worker reports ready, frees it, marks its task idle and starts the next unfinished task.
 */
package app.download;

import app.core.AppConfig;
import app.core.ItemList;
import book.storage.StorageManager;
import midlet.MkBookApp;
import store.RecordStoreWrapper;

/**
 * 下载进度项管理器
 */
public final class DownloadManager implements Runnable {

	/**
	 * Every record in this store holds one ChapterDownload. Items are addressed by their recordId
	 * field, which is passed to deleteRecord.
	 */
	private static final String STORE_NAME = "downfile";
	/**
	 * Sizes the workers array and caps activeCount, so with the value 1 only one task downloads at
	 * a time.
	 */
	private int workerCount = 1;

	/**
	 * 下载Worker数组
	 */
	public ContentDownloader[] workers;
	
	/**
	 * 存储的下载项列表 (ChapterDownload对象)
	 * 与slots[]一一对应
	 */
	public ItemList items;
	
	/**
	 * slot状态数组: 存储ChapterDownload对应的workIndex
	 * -1表示未分配worker, 其他值表示workIndex
	 * 与items一一对应
	 */
	public int[] slots;
	
	/**
	 * Static, so it is shared with the static saveItem that DownloadWriter calls, and each use
	 * opens and closes it around a single operation.
	 */
	private static RecordStoreWrapper store;
	private ChapterDownload[] pendingItems;
	private ChapterDownload currentItem;

	/**
	 * 当前活动的Worker数量
	 */
	public int activeCount;
	
	/**
	 * 当前处理的项索引
	 */
	public int  currentIndex = -1;
	/**
	 * Milliseconds slept between passes of run, so the periodic save in run happens about every
	 * five seconds plus work time.
	 */
	private long pollInterval = 1000;
	private boolean running = true;

	/**
	 * Counts passes of run and resets at 5.
	 */
	private int tickCount = 0;
	private DownloadScreen screen;

	public DownloadManager(DownloadScreen screen) {
		this.screen = screen;

		if (items == null) {
			items = new ItemList();
		}
		if (workers == null) {
			workers = new ContentDownloader[workerCount];
		}
		// The store is created and closed at once so later calls can open it when they need it.
		if (store == null) {
			store = new RecordStoreWrapper(STORE_NAME);
			store.close();
		}
		activeCount = 0;

		// loadState fills items and slots before the thread starts, so run sees a consistent pair
		// from its first pass.
		loadState();
		running = true;
		new Thread(this).start();
	}

	/**
	 * Returns true only when bookUrl already equals some item's bookUrl. A new item, or any
	 * exception, gives false. New items go in at index 0, so their slot index is 0.
	 */
	public final boolean addDownload(String bookUrl, String title) {
		boolean isExisting = false;

		try {
			if (store == null) {
				store = new RecordStoreWrapper(STORE_NAME);

				store.close();
			}

			// findItemByUrl also sets currentIndex when it matches, and the else branch below
			// reads that index.
			isExisting = findItemByUrl(bookUrl);

			int slotIndex;
			if (!isExisting) {
				boolean needsTrim = false;

				if (items != null && items.size() >= AppConfig.maxDownloads) {
					needsTrim = true;
				}
				if (needsTrim) {
					if (store == null) {
						store = new RecordStoreWrapper(STORE_NAME);
					} else {
						store.open(STORE_NAME);
					}
					if (items != null) {
						int cnt = items.size();
						// This deletes from the tail until size is maxDownloads - 1, which leaves
						// room for the insert below. For example, with a limit of 10 and 12 items,
						// indices 11, 10 and 9 go and 9 items remain.
						for (int i = cnt; i >= AppConfig.maxDownloads; i--) {
							// A task that goes while it downloads takes its worker with it.
							int workerIdx = slots[i - 1];
							if ((workerIdx != -1) && (workers[workerIdx] != null)) {
								workers[workerIdx].dispose();
								workers[workerIdx] = null;
								StorageManager.downloadingBook = null;
								activeCount--;
							}
							store.deleteRecord(((ChapterDownload) items.get(i - 1)).recordId);
							items.remove(i - 1);
						}
					}
					store.close();
					screen.scrollTo(0, 0);
				}

				// The new task starts with zero chapter counts, so totalChapters == 0 lets the
				// check below start it.
				ChapterDownload newItem = new ChapterDownload("", title, AppConfig.saveBookPath, 0, 0, 0, -1, 0, bookUrl, 0, false, "", true);
				// The record is added to the store before the item goes to the front of items
				// through insertSlot.
				addToStore(newItem);
				insertSlot(newItem);

				currentItem = null;
				currentItem = newItem;
				slotIndex = 0;
			} else {
				currentItem = null;
				slotIndex = currentIndex;
				currentItem = ((ChapterDownload) items.get(currentIndex));
			}

			// A free worker is needed, and the task must have chapters left or an unknown total;
			// for example 0 of 0 starts, 12 of 30 starts, 30 of 30 does not.
			if ((activeCount < workerCount) && ((currentItem.downloadedChapters < currentItem.totalChapters) || (currentItem.totalChapters == 0))) {
				startWorker(currentItem, slotIndex);
				activeCount += 1;
			}
		} catch (Exception e) {
			// Any failure reports false, the same result as a new task.
			isExisting = false;
		}
		return isExisting;
	}

	/**
	 * Takes the first null workers entry and records its index in slots[slotIndex]. Callers check
	 * activeCount < workerCount first and add one to activeCount afterwards.
	 */
	private void startWorker(ChapterDownload item, int slotIndex) {
		for (int i = 0; i < workerCount; i++) {
			if (this.workers[i] == null) {
				this.workers[i] = new ContentDownloader(item, this);
				item.setDownloading(true);
				slots[slotIndex] = i;
				break;
			}
		}
	}

	/** 暂停指定的Worker */
	public final void pauseWorker(int slotIndex) {
		try {
			if ((slots == null) || (slots.length == 0))
				return;

			// An out-of-range slotIndex throws here and the catch below ends the call quietly.
			int workerIdx = slots[slotIndex];

			if (workerIdx != -1) {
				if (workers[workerIdx] != null) {
					screen.releasing = true;
					MkBookApp.controller.showDialog("正在暂停当前下载", "", "返回", (byte) 9, (byte) 10, null);
					// Clearing the slot means run can no longer match this worker to the task; the
					// workers entry and activeCount are left as they are and the worker is only
					// told to pause.
					slots[slotIndex] = -1;
					workers[workerIdx].setPaused(true);
					((ChapterDownload) items.get(slotIndex)).setDownloading(false);
					saveItem((ChapterDownload) items.get(slotIndex));
					StorageManager.downloadingBook = null;
					screen.scrollTo(2, -1);
				}
			}
		} catch (Exception e) {
		}
	}

	/** 暂停所有Worker */
	public final void pauseAllWithMessage(String message) {
		// Only workers[0] is checked and paused, while every slot is cleared.
		if (workers[0] != null) {
			screen.releasing = true;
			int workerIdx = 0;
			MkBookApp.controller.showDialog(message + "正在暂停当前下载", "", "返回", (byte) 9, (byte) 10, null);

			if (slots != null) {
				for (int i = 0, len = slots.length; i < len; i++) {
					slots[i] = -1;
				}
			}
			workers[workerIdx].setPaused(true);
			workers[workerIdx].task.setDownloading(false);
			// The worker's own task is saved here, not an entry looked up in items.
			saveItem(workers[workerIdx].task);
			StorageManager.downloadingBook = null;
			screen.scrollTo(2, -1);
		}
	}

	/** 恢复指定的Worker */
	public final void resumeWorker(int slotIndex) {
		try {
			// Nothing resumes while every worker is busy.
			if (activeCount >= workerCount) {
				return;
			}

			if ((items == null) || (items.size() == 0)) {
				return;
			}

			currentItem = (ChapterDownload) items.get(slotIndex);

			// The same rule as in addDownload: chapters left, or a total of zero or less.
			if ((currentItem.downloadedChapters < currentItem.totalChapters) || (currentItem.totalChapters <= 0)) {
				if ((currentItem.title == null) || (!currentItem.title.equals(null))) {
					startWorker(currentItem, slotIndex);
					activeCount += 1;
					currentItem = null;
					screen.scrollTo(2, -1);
				} else {
					MkBookApp.controller.showDialog("当前书本正在被阅读，请先下载其它的书籍！！！", "", "返回", (byte) 9, (byte) 10, null);
				}
			}
		} catch (Exception e) {
		}
	}

	/** 移除指定的Worker */
	public final void removeWorker(int slotIndex) {
		try {
			if ((slots == null) || (slots.length == 0))
				return;

			// A running worker is disposed and counted out before the record and the slot go.
			int workerIdx = slots[slotIndex];

			if (workerIdx != -1) {
				if (workers[workerIdx] != null) {
					workers[workerIdx].dispose();
					workers[workerIdx] = null;
					StorageManager.downloadingBook = null;
					activeCount--;
				}
			}
			// The record is deleted using the item's recordId before removeSlot shifts the
			// indices.
			deleteFromStore(((ChapterDownload) items.get(slotIndex)).recordId);
			removeSlot(slotIndex);
			screen.scrollTo(1, -1);
			System.gc();
		} catch (Exception e) {
		}
	}

	/** 移除指定名字的Worker */
	public final void removeByName(String bookName) {
		try {
			if ((items == null) || (items.size() == 0))
				return;
			// indexOfTitle returns the first task with that title, so of two tasks sharing a title
			// only the first is removed.
			int idx = indexOfTitle(bookName);
			if (idx < 0)
				return;
			int workerIdx = slots[idx];

			if (workerIdx != -1) {
				if (workers[workerIdx] != null) {
					workers[workerIdx].dispose();
					workers[workerIdx] = null;
					StorageManager.downloadingBook = null;
					activeCount--;
				}
			}
			deleteFromStore(((ChapterDownload) items.get(idx)).recordId);
			removeSlot(idx);
			screen.scrollTo(1, -1);
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Each pass removes index 0, so cnt passes empty the list; the inner catch lets the record
	 * delete run even when the worker lookup fails.
	 */
	public final void removeAll() {
		if (items != null) {
			int cnt = items.size();
			if (cnt > 0) {
				for (int i = 0; i < cnt; i++) {
					try {
						try {
							int workerIdx = slots[0];
							if (workerIdx != -1) {
								if (workers[workerIdx] != null) {
									workers[workerIdx].dispose();
									workers[workerIdx] = null;
									activeCount--;
								}
							}
						} catch (Exception ex) {
						}
						deleteFromStore(((ChapterDownload) items.get(0)).recordId);
						removeSlot(0);
					} catch (Exception e) {
					}
				}
				System.gc();
			}
		}
	}

	/** 查找空闲的slot */
	private int findFreeSlot() {
		// Returns the first idle slot whose task is not complete, or -1 when there is none.
		int freeSlot = -1;

		try {
			if (slots != null) {
				int len = slots.length;
				for (int i = 0; i < len; i++) {
					if (slots[i] == -1) {
						if ((!((ChapterDownload) items.get(i)).isComplete())) {
							if ((((ChapterDownload) items.get(i)).title == null) || (!((ChapterDownload) items.get(i)).title.equals(null))) {
								freeSlot = i;
								break;
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
		}
		return freeSlot;
	}

	/**
	 * Rebuilds slots one shorter without index; for example {-1, 0, -1} with index 1 becomes {-1,
	 * -1}. When the list becomes empty, slots is left null.
	 */
	private void removeSlot(int index) {
		if ((items != null) && (workers != null)) {
			try {
				items.remove(index);
				int cnt = items.size();
				int[] old = slots;
				slots = null;
				if (cnt > 0) {
					slots = new int[cnt];
					for (int i = 0; i < old.length; i++) {
						if (index > i) {
							slots[i] = old[i];
						} else if (index < i) {
							slots[i - 1] = old[i];
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shifts the old slots one place right and marks the new front slot idle; for example {0, -1}
	 * becomes {-1, 0, -1}, and a null slots array becomes {-1}.
	 */
	private void insertSlot(ChapterDownload item) {
		if (items != null) {
			try {
				items.insert(0, item);
				int cnt = items.size();
				int[] old = slots;
				slots = null;
				slots = new int[cnt];

				if (old != null) {
					for (int i = 1; i < cnt; i++) {
						slots[i] = old[i - 1];
					}
				}
				slots[0] = -1;
			} catch (Exception e) {
			}
		}
	}

	public final void run() {
		while (running) {
			try {
				tickCount += 1;
				if (tickCount == 5) {
					tickCount = 0;

					// Every task that has a worker is saved so its progress survives a restart.
					if (slots != null) {
						for (int i = 0, len = slots.length; i < len; i++) {
							if (slots[i] != -1) {
								try {
									saveItem((ChapterDownload) items.get(i));
								} catch (Exception e) {
								}
							}
						}
					}
				}

				// A ready worker is matched back to its task by searching slots for its index; a
				// paused task holds -1, so its worker is not found and the loop moves on.
				if (workers != null) {
					for (int i = 0; i < workerCount; i++) {
						if ((workers[i] != null) && (workers[i].isReady())) {

							int slotIdx;
							slotIdx = -1;
							for (int j = 0; j < items.size(); j++) {
								if (slots[j] == i) {
									slotIdx = j;
									break;
								}
							}

							try {
								if ((slotIdx < 0) || (slotIdx > slots.length))
									continue;

								// Since the search matched slots[j] == i, this is the worker index
								// i itself.
								int workerIdx = slots[slotIdx];

								if (workerIdx != -1) {
									if (workers[workerIdx] != null) {
										workers[workerIdx].dispose();
										workers[workerIdx] = null;
										StorageManager.downloadingBook = null;
										activeCount--;
									}
								}
								((ChapterDownload) items.get(slotIdx)).setDownloading(false);
								((ChapterDownload) items.get(slotIdx)).setStatus(0);
								saveItem((ChapterDownload) items.get(slotIdx));
								slots[slotIdx] = -1;
								System.gc();
								int freeSlot = -1;
								// The freed worker is handed at once to the next waiting task from
								// findFreeSlot.
								if (activeCount < workerCount) {
									freeSlot = findFreeSlot();

									if ((freeSlot >= 0) && (freeSlot < items.size())) {
										currentItem = (ChapterDownload) items.get(freeSlot);
										startWorker(currentItem, freeSlot);
										activeCount += 1;
									}
								}

								// Scroll code 2 is used when nothing new started, and code 3 with
								// the new task's index when one did.
								if (freeSlot == -1) {
									screen.scrollTo(2, -1);
									continue;
								}
								screen.scrollTo(3, freeSlot);
							} catch (Exception e) {
							}

						}
					}
				}
				// An exception caught by the outer catch skips this sleep, so the next pass starts
				// at once.
				Thread.sleep(pollInterval);
			} catch (Exception e) {
			}
		}
	}

	/** 保存下载项 */
	public static void saveItem(ChapterDownload item) {
		// A null item is ignored, and the store is created here if no instance has done so yet.
		if (item == null) {
			return;
		}
		if (store == null) {
			store = new RecordStoreWrapper(STORE_NAME);
		}
		store.open(STORE_NAME);
		store.update(item);

		store.close();
	}

	private static void addToStore(ChapterDownload item) {
		if (store == null) {
			store = new RecordStoreWrapper(STORE_NAME);
		}

		store.open(STORE_NAME);
		store.add(item);
		store.close();
	}

	/**
	 * Callers pass the item's recordId as this argument.
	 */
	private static void deleteFromStore(int index) {
		if (store == null) {
			store = new RecordStoreWrapper(STORE_NAME);
		}

		store.open(STORE_NAME);
		store.deleteRecord(index);
		store.close();
	}

	private boolean findItemByUrl(String url) {
		if (items != null) {
			for (int i = 0, cnt = items.size(); i < cnt; i++) {
				// A null url throws here, which addDownload catches and turns into false.
				if (url.equals(((ChapterDownload) items.get(i)).bookUrl)) {
					currentIndex = i;

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This matches on title, not bookUrl. A null title throws here, and the exception
	 * ends up in the caller's catch.
	 */
	private int indexOfTitle(String title) {
		if (items != null) {
			int cnt = items.size();
			if (cnt != 0) {
				for (int i = 0; i < cnt; i++) {
					if (((ChapterDownload) items.get(i)).title.equals(title)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private void loadState() {
		if (store == null) {
			store = new RecordStoreWrapper(STORE_NAME);

			store.close();
		}

		if (store != null) {
			store.open(STORE_NAME);

			int cnt = store.size();
			if (cnt > 0) {
				// This array is replaced by the loadAll result on the next line, and slots is
				// sized from store.size().
				pendingItems = new ChapterDownload[cnt];
				this.slots = new int[cnt];
				pendingItems = store.loadAll();
				store.close();
				for (int i = 0, len = pendingItems.length; i < len; i++) {
					// Every loaded task starts without a worker, and items keeps the order loadAll
					// returns.
					this.slots[i] = -1;
					items.add(pendingItems[i]);
				}
				// The temporary array is cleared once items holds each task.
				for (int i = 0, len = pendingItems.length; i < len; i++) {
					pendingItems[i] = null;
				}
				pendingItems = null;
			}
		}
	}
}
