package app.reader4;

import app.cache.MenuNode;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.core.Gb2312Decoder;
import app.core.ItemList;
import app.model.TextBuffer;
import app.reader2.BookFile;
import app.reader2.LoadCallback;
import app.reader2.LoadRequest;
import app.reader2.RequestDispatcher;
import app.reader3.ReaderCache;
import midlet.MkBookApp;
import store.AppRecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Singleton. index, pageCount and offsets are static, so they outlive an instance until reset
 * clears them.
 */
public final class BookReader implements LoadCallback, Runnable {
	private static BookReader instance;
	private BookFile book;
	private EncodingDetector textStream;
	private ReaderCache context;
	
	private String[] cachedPages;
	private byte[] chunkBytes;
	
	private final String[] chapterPrefixes = new String[]{"第", "卷"};
	private final String[] sectionSeparators = new String[]{".", "、", " ", "　"};
	
	/**
	 * Per page: [0] chars before the page, [1] cumulative bytes through the page's end, [2]
	 * chapters starting in it.
	 */
	private static int[][] index;
	private static int pageCount = 0;
	/**
	 * Each entry is int[1][2] {0-based page, absolute char offset of the chapter}. titles holds
	 * the matching names in the same order.
	 */
	private static ItemList offsets;
	private int newChapterCount;
	public int chapterCount;
	public ItemList titles;
	public String title = "";
	private String bookName = "";
	private InputStream input;
	private boolean idle = true;
	private boolean cancelled = false;
	/**
	 * Default page size in bytes. loadIndex replaces it with the value stored in the index file,
	 * so stored offsets stay consistent.
	 */
	public static int chunkSize = 8192;
	private int lastLoaded = -1;
	private boolean complete;
	private long fileSize;
	public int pageTotal;
	
	private BookReader(ReaderCache context) {
		this.context = context;
		this.textStream = new EncodingDetector();
	}

	public static BookReader getInstance(ReaderCache context) {
		if(instance == null) {
			instance = new BookReader(context);
		}

		return instance;
	}

	/**
	 * While an index build runs, this only flips idle to stop its loop. run then calls release
	 * again to drop references and the singleton.
	 */
	public final void release() {
		this.cancelled = true;
		if(!this.idle) {
			this.idle = true;
		} else {
			this.book = null;
			this.context = null;
			this.textStream = null;
			instance = null;
		}
	}

	public final synchronized void scheduleLoad(String path, long offset) {
		this.lastLoaded = -1;
		RequestDispatcher.getInstance().enqueue(new LoadRequest((byte)3, path, offset, null, this));
	}

	private synchronized void reopenStream() {
		try {
			if(this.book.stream != null) {
				this.book.stream.close();
				this.book.stream = null;
			}

			this.book.stream = this.book.connection.openInputStream();
			this.textStream.setInput(this.book.stream);
			this.lastLoaded = -1;
			this.textStream.clearConsumed(0);
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * While a build is running, the index state is left alone. run resets it after its loop sees
	 * the cancellation.
	 */
	public final void reset() {
		this.cancelled = true;

		try {
			if(this.input != null) {
				this.input.close();
				this.input = null;
			}
		} catch (IOException e) {
		}

		this.lastLoaded = -1;
		if(this.book != null) {
			this.book.close();
			this.book = null;
		}

		if(!this.idle) {
			return;
		}

		this.cachedPages = null;
		index = null;
		pageCount = 0;
		offsets = null;
		this.newChapterCount = 0;
		this.chapterCount = 0;
		this.titles = null;
		this.bookName = "";
		this.title = "";
		this.input = null;
		this.idle = true;
		this.lastLoaded = -1;
		this.complete = false;
		this.fileSize = 0L;
		this.pageTotal = 0;
		if(this.textStream != null) {
			this.textStream.reset();
		}
	}

	/**
	 * Returns {page, chapter, offset}, where the chapter is the one before the first chapter
	 * starting past the absolute char offset. Returns null on any exception.
	 */
	public final int[] locatePage(int pageIndex, int offset) {
		try {
			int[] result = new int[3];
			result[0] = pageIndex;
			if (pageIndex <= pageCount) {
				// Use the index to find the chapter
				int absoluteOffset = index[pageIndex][0] + offset;
				for (int i = 0; i < offsets.size(); i++) {
					int[][] chapterOffsets = (int[][]) offsets.get(i);
					if (chapterOffsets[0][1] > absoluteOffset) {
						result[1] = i - 1;
						if (result[1] < 0) {
							result[1] = 0;
						}
						break;
					}
					// No chapter starts past the offset yet: this one holds it.
					result[1] = i;
				}
			} else {
				result[1] = chapterCount;
			}
			result[2] = offset;
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Before the index is complete, pages are estimated from size: 20000 bytes at 8192 gives 2,
	 * plus 1 for the remainder, so 3. An empty file still reports 1.
	 */
	public final int getPageCount() {
		if(this.complete) {
			return this.pageTotal;
		} else {
			int count = (int)this.fileSize / chunkSize;

			if(this.fileSize % (long)chunkSize > 0L) {
				++count;
			}

			if(count <= 0) {
				count = 1;
			}

			return count;
		}
	}

	/**
	 * Returns progress in units of 1/10000, or 0 unless the reader node is at level 7. A full
	 * chunk maps position linearly onto chunkSize bytes, the last, shorter chunk onto the bytes
	 * left. Example: fileSize 20000, page 2, position halfway gives (16384 + 1808) * 10000 / 20000
	 * = 9096.
	 */
	public final int getProgress(int position, int page) {
		try {
			MenuNode node;
			if((node = reader.BookReader.getInstance().book) == null || node.getLevel() != 7) {
				return 0;
			}

			int tagIndex;
			long byteOffset;
			if(page != 0) {
				tagIndex = page;
			} else {
				tagIndex = node.rowCount;
			}

			if(tagIndex >= node.getTags().size()) {
				tagIndex = node.getTags().size() - 1;
			}

			TextBuffer buffer = (TextBuffer)node.getTags().get(tagIndex);
			if(this.fileSize - (long)(chunkSize * page) < (long)chunkSize) {
				if(buffer.text.length() == 0) {
					byteOffset = 0L;
				} else {
					byteOffset = (long)position * (this.fileSize - (long)(chunkSize * page)) / (long)buffer.text.length();
				}
			} else if(buffer.text.length() == 0) {
				byteOffset = 0L;
			} else {
				byteOffset = position * chunkSize / buffer.text.length();
			}

			int progress;
			if((progress = (int)(((long)(chunkSize * page) + byteOffset) * 10000L / this.fileSize)) > 10000) {
				progress = 10000;
			} else if(tagIndex == node.getTags().size() - 1 && node.hasFocus && node.selStart + AppConfig.viewHeight >= node.getScrollX() - AppConfig.currentFontHeight - AppConfig.lineSpacing) {
				progress = 10000;
			}

			return progress;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns {1-based page, 0-based page, char offset within that page, chapter}. An out-of-range
	 * chapter yields all zeros.
	 */
	public static int[] chapterInfo(int chapter) {
		int[] result = new int[4];
		if(chapter < offsets.size()) {
			int[][] entry;
			result[0] = (entry = (int[][])offsets.get(chapter))[0][0] + 1;
			result[1] = entry[0][0];
			result[2] = entry[0][1] - index[result[1]][0];
			result[3] = chapter;
		}
		return result;
	}

	/**
	 * pageIndex is 1-based. The stream only moves forward, so an earlier page reopens it, and the
	 * same page returns the cache if present.
	 */
	public final synchronized String[] readPage(int pageIndex, int part, boolean cache) {
		String[] pages = null;
		if(pageIndex > this.pageTotal) {
			this.textStream.eof = true;
			return null;
		} else {
			if(this.lastLoaded > pageIndex) {
				this.reopenStream();
			} else if(this.lastLoaded == pageIndex) {
				if(this.cachedPages == null) {
					this.reopenStream();
				} else {
					pages = this.cachedPages;
					return pages;
				}
			}

			// Bytes to skip from the current stream position. Indexed pages use stored end
			// offsets: page 5 after page 3 skips index[3][1] - index[2][1], the length of page 4.
			// Unindexed pages count as chunkSize each: page 4 from a fresh stream skips 3 * 8192 =
			// 24576.
			long skip = 0L;
			if(index != null && pageCount != 0 && pageCount != 1) {
				if(pageIndex <= pageCount && pageIndex > 1) {
					if(this.lastLoaded != -1) {
						skip = index[pageIndex - 2][1] - index[this.lastLoaded - 1][1];
					} else {
						skip = index[pageIndex - 2][1];
					}
				} else if(pageIndex > pageCount && pageCount > 1) {
					if(this.lastLoaded == -1) {
						skip = index[pageCount - 1][1] + (pageIndex - pageCount - 1) * chunkSize;
					} else if(this.lastLoaded <= pageCount) {
						skip = index[pageCount - 1][1] - index[this.lastLoaded - 1][1] + (pageIndex - pageCount - 1) * chunkSize;
					} else if(this.lastLoaded > pageCount) {
						skip = (pageIndex - this.lastLoaded - 1) * chunkSize;
					}
				}
			} else if(this.lastLoaded == -1) {
				skip = (pageIndex - 1) * chunkSize;
			} else {
				skip = (pageIndex - this.lastLoaded - 1) * chunkSize;
			}

			if(this.textStream == null) {
				return null;
			} else {
				byte[] skipped = new byte[(int)skip];
				this.textStream.readFully(skipped);// skipBytes
				if(pageIndex > pageCount && cache && pageIndex != 1) {
					this.chunkBytes = this.textStream.readTrimmed();
				} else {
					this.chunkBytes = this.textStream.readChunk();
				}

				if(this.chunkBytes == null) {
					return null;
				} else {
					if(cache && this.cachedPages != null) {
						for (int i = 0; i < cachedPages.length; i++) {
							cachedPages[i] = null;
						}
						cachedPages = null;
					}

					// A chunk holding only the byte -1 yields null instead of a page.
					if(this.chunkBytes.length == 1 && this.chunkBytes[0] == -1) {
						return null;
					} else {
						// Recorded only after a successful read, so the next skip is measured from
						// this page's end.
						this.lastLoaded = pageIndex;
						pages = new String[1];
						pages[0] = this.decode(chunkBytes);

						if(cache) {
							this.cachedPages = pages;
						} else {
							// The cache held the page read before, which is no longer lastLoaded.
							this.cachedPages = null;
						}

						return pages;
					}
				}
			}
		}
	}

	/**
	 * permyriad is in units of 1/10000: 2500 on a 40000-byte file gives offset 10000.
	 */
	public final long getOffset(int permyriad) {
		return this.fileSize * (long)permyriad / 10000L;
	}

	/**
	 * Maps a byte offset to {1-based page, 0-based page, char offset in page, chapter}. Requires
	 * pageCount >= 1. Char offsets are byte counts halved.
	 */
	public static int[] offsetInfo(long offset) {
		int[] result = new int[4];
		if(offset <= index[pageCount - 1][1]) {
			for(int page = 0; page < pageCount; ++page) {
				if(index[page][1] >= offset) {
					result[0] = page + 1;
					result[1] = page;
					if(page == 0) {
						result[2] = (int)(offset / 2L);
					} else {
						result[2] = (int)((offset - (long)index[page - 1][1]) / 2L);
					}

					int charOffset = index[page][0] + result[2];

					// The chapter is the last one starting at or before the offset, as in locatePage.
					result[3] = offsets.size() - 1;
					for(int chapter = 0; chapter < offsets.size(); ++chapter) {
						int[][] entry = (int[][])offsets.get(chapter);
						if(entry[0][1] > charOffset) {
							result[3] = chapter - 1;
							break;
						}
					}

					return result;
				}
			}
		} else {
			// Past the index, pages are chunkSize bytes. Last indexed end 81920 and offset 90000
			// leave 8080 bytes: one extra page, char offset 4040, chapter -1.
			int extraPages = (int)((offset - (long)index[pageCount - 1][1]) / (long)chunkSize);
			if((offset - (long)index[pageCount - 1][1]) % (long)chunkSize > 0L) {
				++extraPages;
			}

			result[0] = pageCount + extraPages;
			result[1] = result[0] - 1;
			result[2] = (int)((offset - (long)index[pageCount - 1][1]) % (long)chunkSize / 2L);
			result[3] = -1;
		}

		return result;
	}

	/**
	 * Up to 10 attempts. Each failure drops the first byte, so a chunk starting mid-character can
	 * still decode. After 10 failures the fixed message string is returned.
	 */
	private String decode(byte[] data) {
		String text = null;
		boolean done = false;
		int attempts = 10;

		// on failure drop the first byte and try again
		while(!done && attempts > 0) {
			try {
				--attempts;
				// For gb2312 the app's decoder is tried first. A null result falls back to the
				// platform charset.
				if(this.textStream.getCharset().equals("gb2312")) {
					if((text = Gb2312Decoder.getInstance().decode(data)) == null) {
						text = new String(data, "gb2312");
					}
				} else {
					text = new String(data, "utf-8");
				}

				done = true;
			} catch (Exception e) {
				ByteArrayOutputStream trimmed;
				(trimmed = new ByteArrayOutputStream()).write(data, 1, data.length - 1);
				data = trimmed.toByteArray();
			}
		}

		if(!done) {
			text = "编码数据失败";
		}

		return text;
	}

	public final void deliver(BookFile file) {
		if(file == null) {
			return;
		}
		// A missing connection means the source file is gone. A dialog is shown and nothing loads.
		if(file.connection == null) {
			MkBookApp.controller.showDialog("该书籍源文件已不存在，是否将该书籍的链接删除掉?", "", "返回", (byte)15, (byte)10, null);
			MkBookApp.controller.getBookReader().shareStartLevel = -1;
			MkBookApp.controller.getBookReader().busy = false;
			// The open is over, so another book can be opened.
			MkBookApp.controller.getBookReader().loading = false;
			return;
		}

		try {
			if(file.connection.fileSize() <= 0L) {
				MkBookApp.controller.showDialog("该文件为空文件或者已经损坏的，请点击菜单->书籍操作->属性 查看文件大小是否为0！", "", "返回", (byte)9, (byte)10, null);
				MkBookApp.controller.getBookReader().shareStartLevel = -1;
				MkBookApp.controller.getBookReader().busy = false;
				MkBookApp.controller.getBookReader().loading = false;
				return;
			}
		} catch (IOException e) {
		}

		// With no storage folder set, index files go to a txtTemp folder in the book's directory,
		// and the choice is persisted.
		if(AppConfig.brfFolderUrl == null || AppConfig.brfFolderUrl.equals("")) {
			AppConfig.brfFolderUrl = "file://" + file.connection.getPath() + "txtTemp/";
			AppRecordStore.getInstance().saveSetting("LocalSetting", 24, 2, (byte)1, 0, AppConfig.brfFolderUrl, null, true);// 将目录写到文件中
		}

		this.bookName = file.connection.getName();
		// The title is the name up to its last dot: "a.b.txt" gives "a.b". A name with no dot
		// gives an empty title.
		int lastDot = 0;
		int dot = -1;
		while((dot = this.bookName.indexOf(".", dot + 1)) != -1) {
			lastDot = dot;
		}

		this.cancelled = false;
		this.title = this.bookName.substring(0, lastDot);
		this.book = file;

		this.textStream.input = file.stream;

		try {
			this.fileSize = file.connection.fileSize();
		} catch (Exception e) {
		}

		// Ceiling division: 20000 bytes gives 3 pages.
		this.pageTotal = (int)(this.fileSize / (long)chunkSize);
		if(this.fileSize % (long)chunkSize > 0L) {
			++this.pageTotal;
		}

		// Kept when already allocated, since the static index survives between books until reset.
		if(index == null) {
			index = new int[this.pageTotal][3];
		}

		if(offsets == null) {
			offsets = new ItemList(50, 10);
			this.titles = new ItemList(50, 10);
		}

		// Index loading or building runs on its own thread, so deliver returns at once.
		new LoadThread(this, file).start();
	}

	/**
	 * Without an index file, this builds one synchronously via run. File layout: flag byte (1 =
	 * complete), chunkSize, pageCount, charset, then per page three ints, each followed by the
	 * title and char offset of every chapter starting on that page.
	 */
	public final void loadIndex() {
		DataInputStream in;
		try {
			if(this.needsIndexBuild()) {
				this.run();
				return;
			}

			FileConnection connection = (FileConnection) Connector.open(AppConfig.brfFolderUrl + this.bookName + ".brf", Connector.READ);
			this.input = null;
			this.input = connection.openInputStream();
			in = new DataInputStream(this.input);
			if(in.read() == 0) {
				this.complete = false;
			} else {
				this.complete = true;
			}

			chunkSize = in.readInt();
			pageCount = in.readInt();
			// A complete index is sized exactly. Otherwise the array from deliver, sized from file
			// size, is kept so later pages still fit.
			if(this.complete) {
				this.pageTotal = pageCount;
				index = new int[this.pageTotal][3];
			}

			this.textStream.setCharset(in.readUTF());
			if(index == null) {
				index = new int[this.pageTotal][3];
			}

			for(int page = 0; page < pageCount; ++page) {
				for(int field = 0; field < 3; ++field) {
					index[page][field] = in.readInt();
				}

				if(index[page][2] > 0) {
					for(int chapter = 0; chapter < index[page][2]; ++chapter) {
						this.titles.add(in.readUTF());
						int[][] entry;
						(entry = new int[1][2])[0][0] = page;
						entry[0][1] = in.readInt();
						offsets.add(entry);
					}
				}
			}

			this.chapterCount = this.titles.size();
			in.close();
		} catch (Exception e) {
			MkBookApp.controller.showDialog("文件打开失败，请检查该文件是否为空文件或者损坏了。", "", "取消", (byte)9, (byte)10, null);
			MkBookApp.controller.getBookReader().shareStartLevel = -1;
		}
	}

	/**
	 * Creates the storage folder when missing. Any exception yields false, so loadIndex then tries
	 * to open the file itself.
	 */
	private boolean needsIndexBuild() {
		FileConnection connection = null;
		boolean needed = false;

		try {
			if(!(connection = (FileConnection) Connector.open(AppConfig.brfFolderUrl, Connector.READ_WRITE)).exists()) {
				connection.mkdir();
				needed = true;
				connection.close();
			} else {
				connection = (FileConnection) Connector.open(AppConfig.brfFolderUrl + this.bookName + ".brf", Connector.READ);
				if(!connection.exists()) {
					needed = true;
				}

				connection.close();
			}
		} catch (Exception e) {
		}

		return needed;
	}

	/**
	 * Builds the index by reading pages 1, 2, ... until readPage returns null. idle is false
	 * during the build; release or reset set it true to stop it.
	 */
	public final void run() {
		this.reopenStream();
		int page = 1;
		int bytesRead = 0;
		int charOffset = 0;
		FileConnection connection = null;
		DataOutputStream out = null;

		try {
			if(!(connection = (FileConnection) Connector.open(AppConfig.brfFolderUrl + this.bookName + ".brf", Connector.READ_WRITE)).exists()) {
				connection.create();
			}

			out = new DataOutputStream(connection.openOutputStream());
		} catch (Exception e) {
			return;
		}

		pageCount = 0;
		this.idle = false;

		// The body repeats only through continue. Every other path reaches the break.
		while(!this.idle) {
			try {
				String[] pages;
				if((pages = this.readPage(page, 1, false)) != null) {
					if(page == 1) {
						out.writeByte(0);
						out.writeInt(chunkSize);
						// The header's page count is a placeholder 1 here. It is patched once the
						// build stops.
						out.writeInt(page);
						out.writeUTF(this.textStream.getCharset());
					}

					++page;
					bytesRead += this.chunkBytes.length;
					index[pageCount][0] = charOffset;
					if(this.textStream == null) {
						continue;
					}
					if(this.textStream != null && (this.textStream.getCharset().equals("utf-16be") || this.textStream.getCharset().equals("utf-16le"))) {
						// The file's two bytes a character: 4096 characters read give 8192.
						index[pageCount][1] = (charOffset + pages[0].length()) << 1;
					} else {
						index[pageCount][1] = bytesRead;
					}

					out.writeInt(charOffset);
					out.writeInt(index[pageCount][1]);
					// Must run before pageCount is incremented, since new chapter entries take
					// pageCount as their page.
					this.splitChapters(pages[0], charOffset);
					out.writeInt(this.newChapterCount);
					index[pageCount][2] = this.newChapterCount;

					for(int i = 0; i < this.newChapterCount; ++i) {
						// The chapters just found are the last newChapterCount entries of titles and
						// offsets.
						out.writeUTF((String)this.titles.get(this.chapterCount - this.newChapterCount + i));
						out.writeInt(((int[][])offsets.get(this.chapterCount - this.newChapterCount + i))[0][1]);
					}

					charOffset += pages[0].length();
					++pageCount;
					continue;
				}

				if(this.textStream.eof) {
					this.complete = true;
					out.close();
					out = null;
					// FileConnection output streams start at offset 0 and overwrite without
					// truncating. Rewriting the same-length header therefore patches flag and page
					// count, and the per-page records stay.
					(out = new DataOutputStream(connection.openOutputStream())).writeByte(1);
					out.writeInt(chunkSize);
					out.writeInt(pageCount);
					out.close();
					this.pageTotal = pageCount;
				} else {
					// Without end of file the flag stays 0, so later opens treat pages past
					// pageCount as unindexed.
					out.close();
					out = null;
					(out = new DataOutputStream(connection.openOutputStream())).writeByte(0);
					out.writeInt(chunkSize);
					out.writeInt(pageCount);
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();

				try {
					out.close();
				} catch (IOException closeError) {
				}
			}
			break;
		}

		this.idle = true;
		// On cancellation the header is patched with the pages indexed so far. Then release and
		// reset clear all state, now that idle is true.
		if(this.cancelled) {
			try {
				out.close();
				out = new DataOutputStream(connection.openOutputStream());
				if(this.complete) {
					out.writeByte(1);
				} else {
					out.writeByte(0);
				}

				out.writeInt(chunkSize);
				out.writeInt(pageCount);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.release();// 在这里释放
			this.reset();
		}
	}

	/**
	 * Records chapter headings in text, whose first char sits at baseOffset in the book. A heading
	 * is a non-empty line of at most 30 chars before normalizing that does not directly follow
	 * another heading. It either starts with a numeral and has a separator right after a numeral
	 * or ends with one, or it starts with a chapter prefix followed by a numeral. A final line
	 * without a newline is never tested.
	 */
	private void splitChapters(String text, int baseOffset) {
		if(this.titles == null) {
			this.titles = new ItemList(50, 10);
			this.chapterCount = 0;
		}

		this.newChapterCount = 0;
		int lineStart = 0;
		int lineEnd = 0;
		boolean afterTitle = false;
		boolean prefaceAllowed = true;

		while(lineEnd != -1 && lineStart < text.length()) {
			// short lines are title candidates, but never the line right after a title
			if((lineEnd = text.indexOf("\n", lineStart)) != -1 && lineEnd - lineStart <= 30 && !afterTitle) {
				String line;
				if((line = FileNameUtil.normalize(text.substring(lineStart, lineEnd))).equals("")) {
					lineStart = lineEnd + 1;
					continue;
				}

				String first = line.substring(0, 1);
				if(!line.startsWith(this.chapterPrefixes[0]) && !line.startsWith(this.chapterPrefixes[1])) {
					if("0123456789".indexOf(first) != -1 || "零一二三四五六七八九十".indexOf(first) != -1) {
						int separator = -1;
						int k = 0;
						while(k < this.sectionSeparators.length) {
							if((separator = line.indexOf(this.sectionSeparators[k])) == -1) {
								++k;
								continue;
							}

							String beforeSeparator = line.substring(separator - 1, separator);
							if("0123456789".indexOf(beforeSeparator) == -1 && "零一二三四五六七八九十".indexOf(beforeSeparator) == -1) {
								separator = -1;
							}
							break;
						}

						String last = line.substring(line.length() - 1);
						if(separator != -1 || "0123456789".indexOf(last) != -1 || "零一二三四五六七八九十".indexOf(last) != -1) {
							// In the first page, a heading more than 50 chars in (10 for prefixed
							// headings) first gets a synthetic preface chapter at offset 0, at
							// most once per call.
							if(baseOffset == 0 && prefaceAllowed && baseOffset + lineStart > 50) {
								this.titles.add("序言");
								int[][] preface;
								(preface = new int[1][2])[0][0] = pageCount;
								preface[0][1] = 0;
								offsets.add(preface);
								++this.newChapterCount;
								++this.chapterCount;
								prefaceAllowed = false;
							}

							this.titles.add(line);
							int[][] entry;
							(entry = new int[1][2])[0][0] = pageCount;
							entry[0][1] = baseOffset + lineStart;
							offsets.add(entry);
							++this.newChapterCount;
							++this.chapterCount;
							afterTitle = true;
						}
					}
				} else {
					// A line of the prefix alone has no second char; a space stands for it, no numeral.
					String second = line.length() > 1 ? line.substring(1, 2) : " ";
					if("0123456789".indexOf(second) != -1 || "零一二三四五六七八九十".indexOf(second) != -1) {
						if(baseOffset == 0 && prefaceAllowed && baseOffset + lineStart > 10) {
							this.titles.add("序言");
							int[][] preface;
							(preface = new int[1][2])[0][0] = pageCount;
							preface[0][1] = 0;
							offsets.add(preface);
							++this.newChapterCount;
							++this.chapterCount;
							prefaceAllowed = false;
						}

						this.titles.add(line);
						int[][] entry;
						(entry = new int[1][2])[0][0] = pageCount;
						entry[0][1] = baseOffset + lineStart;
						offsets.add(entry);
						++this.newChapterCount;
						++this.chapterCount;
						afterTitle = true;
					}
				}
			} else {
				// A long line clears afterTitle, so the next line may be a heading.
				afterTitle = false;
			}

			lineStart = lineEnd + 1;
		}
	}

	public final void clearPages() {
		this.cachedPages = null;
	}

	public final boolean isEndReached() {
		return this.textStream.eof;
	}

	static ReaderCache contextOf(BookReader reader) {
		return reader.context;
	}
}
