/*
 * Decodes a book stream into MenuNode pages and hands page bodies to the ReaderCanvas callback.
 * configure must be called first, because execute reads all of the stored fields. execute reads a
 * header and a count of node records, each holding a level, a title, a subtitle, a url and a kind.
 * In preload mode each node's length-prefixed block is cached and the page queue is started.
 * Otherwise one node's body is parsed from the live stream as part 0, then part 1 is parsed. Any
 * failure drains the stream and reports code 8 through requestFailed.
 */
package app.book.io;

import app.cache.MenuNode;
import app.cache.PageCache;
import app.core.AppConfig;
import app.core.FileNameUtil;
import app.reader.ReaderCanvas;
import app.sync.PageSyncQueue;
import worker.BackgroundJob;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import midlet.MkBookApp;

public final class BookLoader implements BackgroundJob {
	private DataInputStream stream;
	private String key;
	private ReaderCanvas callback;
	private byte mode;
	private boolean preload;
	/**
	 * Holds the configure argument named reverse and is passed on unchanged to every parsePart
	 * call.
	 */
	private boolean ordered;
	private boolean filterByKey;

	public BookLoader(ReaderCanvas callback) {
		this.callback = callback;
	}

	/**
	 * The stream is consumed from its current position, so the caller must position it at the
	 * header int before execute runs.
	 */
	public final void configure(DataInputStream stream, String key, byte mode, boolean preload, boolean reverse, boolean filterByKey) {
		this.stream = stream;
		this.key = key;
		this.mode = mode;
		this.preload = preload;
		this.ordered = reverse;
		this.filterByKey = filterByKey;
	}

	public final void execute() {
		try {
			boolean listParsed = false;
			// The leading header int is discarded. The signed count byte then bounds the node
			// loop, so a zero or negative count skips the loop entirely.
			stream.readInt();
			byte count = stream.readByte();
			if(count > 1)
				AppConfig.isNightMode = true;
			for (int index = 0; index < count; ++index) {
				final MenuNode node = new MenuNode();
				node.setLevel(stream.readByte());
				node.setTitle(stream.readUTF());
				node.setSubtitle(stream.readUTF());
				String url = stream.readUTF();
				node.setKind(stream.readByte());
				url = FileNameUtil.normalizePath(url);
				node.setUrl(url);
				// In preload mode every node's block is stored, and level-1 nodes are also
				// inserted into the page cache. Nothing is handed to parsePart.
				if (this.preload) {
					node.saveData(readBlock(), node.getUrl());
					if (node.getLevel() == 1) {
						node.fetchedAhead = true;
						PageCache.getInstance().insertPage(node, this.preload);
						node.setComplete(true);
					}
					// Every page of the answer is kept before loading finishes, once, after the last.
					if (index < count - 1)
						continue;
					PageSyncQueue.getInstance(callback).finishLoading(false);
					// A pending index left in AppConfig is queued against the last node's url and
					// reset to -1, so it is queued only once.
					if (AppConfig.lastIndex != -1) {
						PageSyncQueue.getInstance(MkBookApp.controller).queuePageRequests(AppConfig.lastIndex, node.getUrl());
						AppConfig.lastIndex = -1;
					}
					PageSyncQueue.getInstance(MkBookApp.controller).processQueue();
					return;
				}

				// The branch taken here covers nodes whose url differs from the key while
				// filtering is on.
				if (!url.equals(this.key) && this.filterByKey) {
					if (node.getLevel() != 1) {
						// Only the first such non-level-1 node hands the rest of the stream to
						// parsePart as part 0. Later ones carry their own length-prefixed block,
						// which readBlock consumes.
						if (!listParsed) {
							listParsed = true;
							stream.readInt();
							if (!this.preload) {
								node.setComplete(true);
								PageCache.getInstance().pushHistory(node, false);
								PageCache.getInstance().setEnabled(false);
							}
							node.setComplete(false);
							PageCache.getInstance().setLoadingPage(node);
							callback.parsePart(stream, (byte) 0, mode, preload, this.key, ordered, filterByKey);
						} else {
							node.setComplete(true);
							PageCache.getInstance().setEnabled(false);
							node.saveData(readBlock(), node.getUrl());
							PageCache.getInstance().pushHistory(node, false);
						}
					} else {
						node.saveData(readBlock(), node.getUrl());
						if (node.getLevel() == 1) {
							PageCache.getInstance().insertPage(node, this.preload);
						}
					}
				} else if (!listParsed || !this.filterByKey) {
					listParsed = true;
					stream.readInt();
					if (node.getLevel() == 1) {
						PageCache.getInstance().insertPage(node, this.preload);
						PageCache.getInstance().setEnabled(true);
					} else if (!this.preload) {
						node.setComplete(true);
						PageCache.getInstance().setEnabled(false);
						// Levels 3 and 4 are pushed to history with the flag true, and all other
						// levels with false.
						if (node.getLevel() != 4 && node.getLevel() != 3)
							PageCache.getInstance().pushHistory(node, false);
						else
							PageCache.getInstance().pushHistory(node, true);
					}

					node.setComplete(false);
					PageCache.getInstance().setLoadingPage(node);
					callback.parsePart(stream, (byte) 0, mode, preload, this.key, ordered, filterByKey);
				}
			}

			// If no body was parsed from the stream, the current cached page's stored data is
			// reopened and parsed as part 0 instead.
			if (!listParsed) {
				if (PageCache.getInstance().getHistory().size() > 0)
					PageCache.getInstance().setEnabled(false);
				final MenuNode node = PageCache.getInstance().getCurrent();
				node.setComplete(false);
				PageCache.getInstance().setLoadingPage(node);
				DataInputStream inputStream = FileNameUtil.openStream(node.loadData());
				callback.parsePart(inputStream, (byte) 0, mode, preload, key, ordered, filterByKey);
			}

			// Part 1 is always parsed from the live stream, whichever source supplied part 0.
			callback.parsePart(stream, (byte) 1, mode, preload, key, ordered, filterByKey);
		} catch (Exception ex) {
			// drain the rest of the stream
			byte next = 0;
			// The loop reads until readByte throws. A data byte of 0xFF also ends it, because that
			// byte reads as -1.
			while (next != -1) {
				try {
					next = stream.readByte();
				} catch (Exception e) {
					next = -1;
				}
			}
			AppConfig.isPaid = true;
			callback.requestFailed(net.rentarex.RequestQueue.current, 8);
			AppConfig.isFullScreen = false;
			return;
		}

	}

	/**
	 * Reads an int length, then exactly that many bytes, in chunks. For example, length 10000 uses
	 * a 4096-byte buffer and reads 4096, 4096 and 1808 bytes when each read is filled. A length of
	 * 0 returns an empty array, and a negative length throws.
	 */
	private byte[] readBlock() throws IOException {
		int length = stream.readInt();
		if (length < 0)
			throw new IOException();
		// Capping the buffer at 4096 keeps a large declared length from allocating it all up
		// front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
