/*
 * Runs file-system and record-store jobs for the reader on one background thread, so folder
 * listing, book-info reading, download cleanup and download-folder setup stay off the caller's
 * thread. A caller gets the single instance and calls setTask with a command code and its
 * arguments. setTask stores them in fields and wakes the thread, which runs the matching branch
 * under the instance monitor and then waits again. Results go back through shared state: the
 * entries array, AppConfig.saveBookPath, the static downloadingBook, currentDownload and
 * errorShown fields, flags on the controller's download view, and dialogs shown through the
 * controller.
 */
package book.storage;

import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.ItemList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import midlet.MkBookApp;
import store.AppRecordStore;

public final class StorageManager implements Runnable {
	// 单实例对象
	private static StorageManager instance = null;
	// 是否运行中
	private boolean running = true;

	/**
	 * 在当前资源管理器，根目录前缀为"file://localhost"，加上当前路径即完整路径。
	 */
	private String currentPath;
	/**
	 * loadEntries opens rootUrl + currentPath, so currentPath must start with "/"; at exactly "/"
	 * the file-system roots are listed instead.
	 */
	private String rootUrl = "file://localhost";

	/**
	 * 正在下载的书名
	 */
	public static String downloadingBook = null;
	public static String currentDownload = null;

	/**
	 * 当前目录下的条目
	 */
	private String[] entries;

	/**
	 * Scratch list that loadEntries fills and storeEntries copies into entries and then drops.
	 */
	private ItemList entryList;

	// 执行的命令（请求）
	private int command;

	/**
	 * For command 3, bookName is both the record key to delete and the base of the file names;
	 * targetDir is the folder prefix those names are joined to.
	 */
	private String bookName;
	private String targetDir;

	/**
	 * 要查看信息的书名
	 */
	private String pendingPath;

	// 0 使用照片目录，其他值使用存储卡目录；-1 时清除下载后同时删除文件
	private int storageType;
	/**
	 * Both folders are built by plain string concatenation, so a missing property yields a string
	 * that begins with "null" rather than a null reference.
	 */
	private static String photosDir = System.getProperty("fileconn.dir.photos") + "ggbookreader/";
	private static String memoryCardDir = System.getProperty("fileconn.dir.memorycard") + "ggbookreader/";
	// A phone that names no photos folder has none: createStorageDir then looks for a place.
	static {
		// Reads the property again rather than testing photosDir, because the concatenation above
		// never gives null.
		if (System.getProperty("fileconn.dir.photos") == null) photosDir = null;
	}

	/**
	 * Used by command 8, followed by the created folder's path.
	 */
	private String savedNoticePrefix = "创建存储文件夹成功，下载书目保存在：";
	/**
	 * These prefixes build URLs: the first three are used in findStorageDir, the last two in
	 * initDefaultDir.
	 */
	private String fileRootPrefix = "file:///";
	private String filePrefix = "file://";
	private String appDirName = "ggbookreader";
	private String localRootPrefix = "file://localhost/";
	private String appDirPath = "ggbookreader/";
	// 是否已显示错误提示
	public static boolean errorShown = false;

	/**
	 * The thread starts at once, and command still holds its default 0, so its first pass lists
	 * the file-system roots before any task is set.
	 */
	private StorageManager() {
		this.currentPath = "/";
		new Thread(this).start();
	}

	/**
	 * 不存在时创建单实例
	 * 
	 * @return 单实例对象
	 */
	public static StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * Drops only the static reference; the old instance's thread is not stopped here, and the next
	 * getInstance starts another one.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * 读取当前目录下的条目
	 */
	private void loadEntries() {

		FileConnection fc = null;

		try {
			Enumeration e;
			// entries is cleared first, so any failure below leaves it null.
			this.entries = null;
			if (this.entryList != null) {
				entryList.clear();
				entryList = null;
			}

			entryList = new ItemList();

			// The root view has no ".." item; in any other folder ".." comes first, giving a way
			// back up.
			if (currentPath.equals("/"))
				e = FileSystemRegistry.listRoots();
			else {
				fc = (FileConnection) Connector.open(rootUrl + currentPath, Connector.READ);
				MkBookApp.controller.restoreDisplay();

				e = fc.list();
				entryList.add("..");
			}

			while (e.hasMoreElements())
				entryList.add(e.nextElement().toString());

			// At a non-root folder the list holds at least "..", so storeEntries always fills
			// entries; at the root with no roots listed, entries stays null.
			storeEntries();

		} catch (Exception ex) {
			MkBookApp.controller.restoreDisplay();
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ee) {
				MkBookApp.controller.restoreDisplay();
			}
		}

		return;
	}

	/**
	 * 将条目列表转存为数组
	 */
	private void storeEntries() {

		if (this.entryList != null) {
			int size = entryList.size();

			if (size > 0) {
				this.entries = null;
				this.entries = new String[size];
				for (int i = 0; i < size; i++)
					this.entries[i] = entryList.get(i).toString();
				entryList.clear();
				entryList = null;
			}
		}
	}

	/**
	 * 读取书本的信息文件
	 * @param pendingPath 书名
	 * @return 书名和文件大小
	 */
	private static String[] readBookInfo(String pendingPath) {
		String[] info = null;
		// A book that is still downloading is refused: errorShown is set and null is returned, so
		// command 6 shows nothing more.
		if (pendingPath.equals(downloadingBook)) {
			errorShown = true;
			MkBookApp.controller.showDialog("当前书本正在下载，请先查看其他书本！", "", "返回",
					(byte) 9, (byte) 10, null);
			return info;
		}
		FileConnection fc = null;
		long fileLength = 0;
		long deadStart = 0;
		int chapterCount = 0;
		DataInputStream chapterDIS = null;
		String strTemp = null;

		if (pendingPath != null) {
			info = new String[2];
			info[0] = pendingPath;

			strTemp = FileNameUtil.toFileName(pendingPath);

			try {
				fc = (FileConnection) Connector.open(AppConfig.saveBookPath+ strTemp + AppConfig.infoFileName,
						Connector.READ);
				chapterDIS = fc.openDataInputStream();
				MkBookApp.controller.restoreDisplay();
				// The info file starts with an int length and then that many header bytes, which
				// are parsed separately from the chapter records that follow them.
				int infoLen = chapterDIS.readInt();

				byte[] infoData = new byte[infoLen];

				chapterDIS.read(infoData);

				ByteArrayInputStream bais = new ByteArrayInputStream(infoData);
				DataInputStream dis = new DataInputStream(bais);
				// 其他信息
				strTemp = null;
				// The header's six UTF strings are read only to skip past them to the chapter
				// count.
				for (int i = 0; i < 6; i++)
					strTemp = dis.readUTF();

				chapterCount = dis.readInt();
				int chaptersRead = 0;
				// 读取
				try {
					int chapterType = 0;
					// Each chapter record is an int type (-1 ends the list), a skipped long, a
					// size long and a UTF string. Sizes of types divisible by 100 are summed; any
					// other type overwrites deadStart, so only the last one counts. Example: types
					// 100, 200, 101 with sizes 3000, 2048, 512 give 5048 + 512 = "5560".
					while (chaptersRead < chapterCount
							&& (chapterType = chapterDIS.readInt()) != -1) {

						chapterDIS.readLong();
						if (chapterType % 100 == 0 ) {
							fileLength += chapterDIS.readLong();

						} else
							deadStart = chapterDIS.readLong();
						chapterDIS.readUTF();

						chaptersRead++;
					}

				} catch (Exception ex) {
					MkBookApp.controller.restoreDisplay();
				}

				info[1] = String.valueOf(fileLength + deadStart);

				chapterDIS.close();
			} catch (SecurityException s) {
				errorShown = true;
				MkBookApp.controller.showDialog("查看失败！在询问“允许应用程序读取用户数据？”的时候请选择 “是”！", "",
						"返回", (byte) 9, (byte) 10, null);
				MkBookApp.controller.restoreDisplay();
			} catch (Exception e) {
				errorShown = true;
				MkBookApp.controller.showDialog("查看图书信息失败，请重试。", "", "返回", (byte) 9,
						(byte) 10, null);
				MkBookApp.controller.restoreDisplay();
			} finally {
				try {
					if (fc != null) {
						fc.close();
					}
				} catch (Exception e2) {
				}
			}
		}

		return info;
	}

	/**
	 * Fields are written first and the monitor is taken only to notify; run reads them inside its
	 * own synchronized block once woken.
	 */
	public final void setTask(int command, String bookName, String targetDir, String pendingPath,
			int storageType) {
		this.command = command;
		this.bookName = bookName;
		this.targetDir = targetDir;
		this.storageType = storageType;
		this.pendingPath = pendingPath;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * 创建存储目录
	 * 
	 * @return 是否创建成功
	 */
	private boolean createStorageDir() {
		boolean result = false;
		FileConnection fc = null;
		String str = null;

		if (this.storageType == 0) {
			// The search runs only when no photos folder is known; if it succeeds it sets
			// photosDir, which str then takes.
			if ((photosDir == null || photosDir.equals("")) && !findStorageDir(null)) {

				MkBookApp.controller.showDialog("创建存储文件夹失败。手机系统盘不允许创建文件夹或没有存储卡，请返回主页在线观看！",
						"", "返回", (byte) 9, (byte) 10, null);
				// This early return skips the settings save at the end.
				return result;
			}
			str = photosDir;
		} else
			str = memoryCardDir;

		try {
			// Opened without a mode, so the connection is read-write.
			fc = (FileConnection) Connector.open(str);
			MkBookApp.controller.restoreDisplay();
			if (!fc.exists())
				fc.mkdir();
			result = true;
			// saveBookPath changes only once the folder exists or was just made.
			AppConfig.saveBookPath = str;
		} catch (SecurityException se) {
			MkBookApp.controller.showDialog("创建存储文件夹失败！在提示“允许应用程序读取用户数据？”时请选择 “是”！", "",
					"返回", (byte) 9, (byte) 10, null);
			MkBookApp.controller.restoreDisplay();
		} catch (Exception e) {
			MkBookApp.controller.showDialog("创建存储文件夹失败。手机系统盘不允许创建文件夹或没有存储卡，请返回主页在线观看！",
					"", "返回", (byte) 9, (byte) 10, null);
			result = false;
			MkBookApp.controller.restoreDisplay();
		} finally {

			try {
				if (fc != null)
					fc.close();
			} catch (Exception ee) {
			}
		}
		// Runs after both success and a caught failure. On failure the record gets saveBookPath
		// unchanged from before.
		AppRecordStore.getInstance().saveSetting("aboutdownload",
				2, 2,
				(byte) 0, 0, AppConfig.saveBookPath, null, true);

		return result;
	}

	/**
	 * 在给定根目录下（为null时从各个根目录开始）逐级查找可创建应用目录的位置，成功时更新photosDir。
	 */
	private boolean findStorageDir(String rootUrl) {
		// Depth-first search. With a root given, it first tries to open or create "ggbookreader"
		// directly under it; if that fails, it lists the root's children and recurses into each
		// one, joining the child name to the root. With null it starts from the registered roots.
		// Example: root "e:/" fails, so child "Images/" is tried next as "e:/Images/ggbookreader".
		FileConnection fc = null;
		Enumeration roots;
		String root = null;

		if (rootUrl != null)
			try {

				fc = (FileConnection) Connector.open(fileRootPrefix + rootUrl
						+ appDirName, Connector.READ_WRITE);
				MkBookApp.controller.restoreDisplay();

				if (!fc.exists())
					fc.mkdir();
				photosDir = filePrefix + fc.getPath() + fc.getName();

				return true;

			} catch (SecurityException se) {

			} catch (Exception e) {
				MkBookApp.controller.restoreDisplay();

			} finally {
				try {
					if (fc != null) {
						fc.close();
						fc = null;
					}
				} catch (IOException e) {
				}
			}

		try {
			roots = null;

			if (rootUrl != null) {
				fc = (FileConnection) Connector.open(fileRootPrefix + rootUrl,
						Connector.READ);
				MkBookApp.controller.restoreDisplay();
				roots = fc.list();
				fc.close();
				fc = null;
			} else
				roots = FileSystemRegistry.listRoots();

			while (roots != null && roots.hasMoreElements()) {
				root = (String) roots.nextElement();
				if (rootUrl != null)
					root = rootUrl + root;

				// The first child that succeeds ends the whole search; false is returned only when
				// no branch succeeds or the listing throws.
				if (findStorageDir(root))
					return true;
			}

		} catch (Exception e) {
			MkBookApp.controller.restoreDisplay();
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (IOException e) {
			}
		}

		return false;
	}

	/**
	 * 初始化下载目录，优先使用E盘，其次C盘
	 * 
	 * @return 下载目录是否可用
	 */
	private boolean initDefaultDir() {

		boolean result = false;
		Enumeration roots = null;
		FileConnection fc = null;
		String root = null;

		boolean notFoundE = true;
		try {

			roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {

				root = roots.nextElement().toString();
				// Root names are matched exactly, so "e:/" wins over "c:/", which is tried only in
				// a second pass over a fresh root list.
				if (root.equals("e:/")) {
					fc = (FileConnection) Connector.open(localRootPrefix
							+ "e:/" + appDirPath, Connector.READ_WRITE);
					MkBookApp.controller.restoreDisplay();
					if (!fc.exists())
						fc.mkdir();
					fc.close();
					fc = null;
					AppConfig.saveBookPath = localRootPrefix + "e:/" + appDirPath;
					notFoundE = false;
					break;
				}
			}

			if (notFoundE) {

				roots = null;
				root = null;
				roots = FileSystemRegistry.listRoots();
				while (roots.hasMoreElements()) {
					root = roots.nextElement().toString();
					if (root.equals("c:/")) {
						// The folder is made inside "c:/other/", so if that parent is missing,
						// mkdir throws and the generic catch below clears saveBookPath.
						fc = (FileConnection) Connector.open(localRootPrefix
								+ "c:/other/" + appDirPath,
								Connector.READ_WRITE);
						MkBookApp.controller.restoreDisplay();
						if (!fc.exists())
							fc.mkdir();
						fc.close();
						fc = null;
						AppConfig.saveBookPath = localRootPrefix + "c:/other/"
								+ appDirPath;

						break;
					}
				}
			}

			// If neither "e:/" nor "c:/" is listed, saveBookPath keeps whatever value it already had,
			// and that value decides the result.
			if (AppConfig.saveBookPath != null && !AppConfig.saveBookPath.equals(""))
				result = true;
			else
				result = false;

		} catch (SecurityException se) {
			MkBookApp.controller.restoreDisplay();
			// Returning here skips the settings save below, so the stored record keeps its
			// previous value.
			return false;
		} catch (Exception e) {
			// Any other failure clears saveBookPath, so the saved record holds an empty string.
			AppConfig.saveBookPath = "";
			result = false;
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ee) {
			}
		}

		AppRecordStore.getInstance().saveSetting("aboutdownload",
				2, 2,
				(byte) 0, 0, AppConfig.saveBookPath, null, true);
		return result;
	}

	@Override
	public final void run() {

		// The whole branch and the wait run under the instance monitor; wait releases it so
		// setTask can notify. A command code with no branch does nothing and simply waits again.
		while (this.running) {
			synchronized (this) {
				try {
					// 读取目录条目
					if (this.command == 0) {
						this.loadEntries();
					}
					else if (this.command == 1) {
						this.loadEntries();
						// 清除下载记录
					} else if (this.command == 3) {
						// Clearing a download removes its "downfile" record, either directly or
						// through the download view's manager when that view exists, then its
						// "SAVE_BOOK" record. The files are deleted only when storageType is -1.
						currentDownload = null;
						if (MkBookApp.controller.getDownloadView() == null) {
							deleteRecord("downfile",
									this.bookName);
						} else
							MkBookApp.controller.getDownloadView().manager.removeByName(this.bookName);
						deleteRecord("SAVE_BOOK", this.bookName);
						downloadingBook = null;
						if (this.storageType == -1) {
							String path = this.bookName;
							String savePath = this.targetDir;

							FileConnection fc = null;
							String strTemp = null;
							boolean existInfo = false;
							if ((path != null) && (savePath != null)) {
								strTemp = FileNameUtil.toFileName(path);
								try {

									fc = (FileConnection) Connector.open(
											(savePath + strTemp) + AppConfig.infoFileName,
											Connector.READ_WRITE);
									MkBookApp.controller.restoreDisplay();
									if (fc.exists()) {
										fc.delete();
										// existInfo picks the dialog text: if the info file was
										// already gone before a permission refusal, the message
										// says the files were only partly deleted.
										existInfo = true;
									}
									fc.close();
									fc = null;
									fc = (FileConnection) Connector.open( savePath
											+ strTemp + AppConfig.fileExtension, Connector.READ_WRITE);
									MkBookApp.controller.restoreDisplay();
									if (fc.exists())
										fc.delete();

									fc.close();

								} catch (SecurityException s) {
									if (!existInfo)
										MkBookApp.controller
												.showDialog( "删除失败！在询问“允许应用程序读写用户数据？”的时候请选择 “是”！",
														"", "返回", (byte) 9,
														(byte) 10, null);
									else
										MkBookApp.controller
												.showDialog( "文件未完全删除！在询问“允许应用程序读写用户数据？”的时候请选择 “是”！",
														"", "返回", (byte) 9,
														(byte) 10, null);

									MkBookApp.controller.restoreDisplay();
								} catch (Exception e) {
									MkBookApp.controller
											.showDialog("删除文件失败，请重试或在我的藏书界面删除。",
													"", "返回", (byte) 9,
													(byte) 10, null);
									MkBookApp.controller.restoreDisplay();
								} finally {
									try {
										if (fc != null)
											fc.close();
									} catch (Exception e) {
										MkBookApp.controller.restoreDisplay();
									}
								}
							}
						}

						// 获得书目信息

					} else if (this.command == 6) {

						// 构造这样的信息字符串，以图书名和文件大小，然后显示
						String[] bookInfo = readBookInfo(this.pendingPath);
						// readBookInfo sets errorShown whenever it has shown its own dialog, and
						// the info dialog is built only when the flag is false. Example: "5560"
						// bytes / 1024 gives "5K".
						if (!errorShown) {

							String info = "书名：" + bookInfo[0] + "§"
									+ "文件大小: "
									+ (Long.parseLong(bookInfo[1]) / 1024)
									+ "K";

							MkBookApp.controller.showDialog(info, "", "返回",
									(byte) 9, (byte) 10, null);
						}

					}
					// 初始化
					else if (this.command == 7) {
						// When no default folder can be set, the download view is told to stop
						// refreshing.
						if (!this.initDefaultDir()) {
							MkBookApp.controller.getDownloadView().refreshRequested = false;

							MkBookApp.controller.getDownloadView().stopRequested = true;
						}

					}
					// 创建存储文件文件夹
					else if (this.command == 8) {
						String savedNotice = null;
						if (this.createStorageDir()) {
							if (this.storageType == 0)
								savedNotice = this.savedNoticePrefix
										+ photosDir.substring(8);
							else
								savedNotice = this.savedNoticePrefix
										+ memoryCardDir.substring(8);

							MkBookApp.controller.getDownloadView().folderCreated = true;
							MkBookApp.controller.showDialog(savedNotice, "", "返回",
									(byte) 9, (byte) 108, null);

						}
					}

				} catch (Exception e) {

				}

				try {
					this.wait();
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * 删除记录库中第一个字段等于key的记录
	 * 
	 * @param storeName 记录库名
	 * @param key 书名
	 */
	private static void deleteRecord(String storeName, String key) {
		RecordStore bookDownStore = null;
		int bookDownId = 0;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		byte[] data = null;
		RecordEnumeration records = null;
		try {
			// The store is created if missing. Each record's first field is read as UTF, and only
			// the first record whose value equals key is deleted before the loop stops.
			bookDownStore = RecordStore.openRecordStore(storeName, true);

			records = bookDownStore.enumerateRecords(null, null, true);

			while (records.hasNextElement()) {

				try {
					bookDownId = records.nextRecordId();

					data = bookDownStore.getRecord(bookDownId);

					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);

					String bookName = dis.readUTF();
					if (key.equals(bookName)) {
						bookDownStore.deleteRecord(bookDownId);
						break;
					} else {
						bais.close();
						dis.close();
					}

				} catch (Exception e) {
				}
			}
		} catch (RecordStoreException r) {
		}
	}
}
