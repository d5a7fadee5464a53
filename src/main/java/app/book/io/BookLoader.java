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
	private byte phase;
	private boolean bulk;
	private boolean ordered;
	private boolean filterByKey;

	public BookLoader(ReaderCanvas callback) {
		this.callback = callback;
	}

	public final void configure(DataInputStream stream, String hash, byte mode, boolean preload, boolean reverse, boolean useHash) {
		this.stream = stream;
		this.key = hash;
		this.phase = mode;
		this.bulk = preload;
		this.ordered = reverse;
		this.filterByKey = useHash;
	}

	public final void execute() {
		try {
			boolean level1 = false;
			stream.readInt();
			byte count = stream.readByte();
			if(count > 1)
				AppConfig.isNightMode = true;
			for (int index = 0; index < count; ++index) {
				final MenuNode node = new MenuNode();
				node.setLevel(stream.readByte());
				node.setTitle(stream.readUTF());
				node.setSubtitle(stream.readUTF());
				String baseURL = stream.readUTF();
				node.setKind(stream.readByte());
				baseURL = FileNameUtil.normalizePath(baseURL);
				node.setUrl(baseURL);
				if (this.bulk) {
					final byte[] responseData = readBlock();
					node.saveData(responseData, node.getUrl());
					if (node.getLevel() == 1) {
						node.italic = true;
						PageCache.getInstance().insertPage(node, this.bulk);
						node.setBusy(true);
					}
					// Every page of the answer is kept before loading finishes, once, after the last.
					if (index < count - 1)
						continue;
					PageSyncQueue.getInstance(callback).finishLoading(false);
					if (AppConfig.lastIndex != -1) {
						PageSyncQueue.getInstance(MkBookApp.controller).queuePageRequests(AppConfig.lastIndex, node.getUrl());
						AppConfig.lastIndex = -1;
					}
					PageSyncQueue.getInstance(MkBookApp.controller).processQueue();
					return;
				}

				if (!baseURL.equals(this.key) && this.filterByKey) {
					if (node.getLevel() != 1) {
						if (!level1) {
							level1 = true;
							stream.readInt();
							if (!this.bulk) {
								node.setBusy(true);
								PageCache.getInstance().pushHistory(node, false);
								PageCache.getInstance().setEnabled(false);
							}
							node.setBusy(false);
							PageCache.getInstance().setPrefetch(node);
							callback.parsePart(stream, (byte) 0, phase, bulk, this.key, ordered, filterByKey);
						} else {
							node.setBusy(true);
							PageCache.getInstance().setEnabled(false);
							final byte[] responseData = readBlock();
							node.saveData(responseData, node.getUrl());
							PageCache.getInstance().pushHistory(node, false);
						}
					} else {
						final byte[] responseData = readBlock();
						node.saveData(responseData, node.getUrl());
						if (node.getLevel() == 1) {
							PageCache.getInstance().insertPage(node, this.bulk);
						}
					}
				} else if (!level1 || !this.filterByKey) {
					level1 = true;
					stream.readInt();
					if (node.getLevel() == 1) {
						PageCache.getInstance().insertPage(node, this.bulk);
						PageCache.getInstance().setEnabled(true);
					} else if (!this.bulk) {
						node.setBusy(true);
						PageCache.getInstance().setEnabled(false);
						if (node.getLevel() != 4 && node.getLevel() != 3)
							PageCache.getInstance().pushHistory(node, false);
						else
							PageCache.getInstance().pushHistory(node, true);
					}

					node.setBusy(false);
					PageCache.getInstance().setPrefetch(node);
					callback.parsePart(stream, (byte) 0, phase, bulk, this.key, ordered, filterByKey);
				}
			}

			if (!level1) {
				final int histSize = PageCache.getInstance().getHistory().size();
				if (histSize > 0)
					PageCache.getInstance().setEnabled(false);
				final MenuNode node = PageCache.getInstance().getCurrent();
				node.setBusy(false);
				PageCache.getInstance().setPrefetch(node);
				DataInputStream inputStream = FileNameUtil.openStream(node.loadData());
				callback.parsePart(inputStream, (byte) 0, phase, bulk, key, ordered, filterByKey);
			}

			callback.parsePart(stream, (byte) 1, phase, bulk, key, ordered, filterByKey);
		} catch (Exception ex) {
			// drain the rest of the stream
			byte next = 0;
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

	private byte[] readBlock() throws IOException {
		int length = stream.readInt();
		if (length < 0)
			throw new IOException();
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
