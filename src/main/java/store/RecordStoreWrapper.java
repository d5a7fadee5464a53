/*
 * Wraps a MIDP RecordStore opened by name, giving typed reads and writes of single values by
 * record ID and a fixed binary layout for ChapterDownload records. Store failures are caught and
 * turn into no-ops or default results such as 0, null, -1 or true. Ints are four big-endian bytes,
 * booleans and bytes one byte, and strings use DataOutputStream's length-prefixed UTF form. add
 * assigns a download's record ID before encoding, so the stored bytes carry the ID that update
 * later writes back to, and loadAll returns records newest first.
 */
package store;

import app.download.ChapterDownload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record store wrapper with typed record access and ChapterDownload support.
 * Errors from the record store are swallowed silently.
 */
public final class RecordStoreWrapper {

	/**
	 * Null until open succeeds and again after close; size, update, add and loadAll return early
	 * when it is null.
	 */
	private RecordStore store = null;

	private String name;

	public RecordStoreWrapper(String name) {
		this.name = name;
		// openRecordStore is called with createIfNecessary true, so a store that does not exist
		// yet is created.
		this.open(name);
	}

	public final int size() {
		if (this.store == null) {
			return 0;
		}

		try {
			return this.store.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			return 0;
		}
	}

    public final void deleteRecord(int id) {
		// If the next ID cannot be read this stays 0, so the range check below rejects every id
		// and nothing is deleted.
		int nextId = 0;

		try {
			nextId = this.store.getNextRecordID();
		}
		catch (RecordStoreNotOpenException e) {
		}
		catch (RecordStoreException e) {
		}
		
		// Record IDs start at 1 and getNextRecordID is one past the highest issued; with nextId 5,
		// ids 1 to 4 pass while 0 and 5 return.
		if ((id < 1) || (id >= nextId)) {
			return;
		}
		
		try {
			this.store.deleteRecord(id);
		}
		catch (RecordStoreNotOpenException e) {
		}
		catch (InvalidRecordIDException e) {
		}
        catch (RecordStoreException e) {
        }
	}

	public final void open(String recordName) {
		try {
			this.store = RecordStore.openRecordStore(recordName, true);
		} catch (RecordStoreException e) {
		}
	}

	public final void addRecord(byte[] data) {
		// Use length 0 if data is null
		int length = (data == null) ? 0 : data.length;
		
		try {
			// 使用 length 就行了
			this.store.addRecord(data, 0, length);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}

	public final void setRecord(int id, byte[] data) {
		// Every exception, runtime ones included, is swallowed, so a bad id leaves the store
		// unchanged; null data writes an empty record.
		try {
			int length = 0;
			if (data != null) {
				length = data.length;
			}
			
			// 确保 length 至少为0
			this.store.setRecord(id, data, 0, length);
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		}
	}

	public final byte[] getRecord(int id) {
		byte[] data = null;

		try {
			// Stays null on any failure, which the typed getters treat as a missing record.
			data = this.store.getRecord(id);
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}

		return data;
	}

	public final void delete() {
		// The store is closed first because MIDP refuses to delete a record store that is still
		// open.
		this.close();
		
		try {
			RecordStore.deleteRecordStore(this.name);
		} catch (RecordStoreException e) {
		}
	}

	public final void close() {
		try {
			if (this.store != null) {
				this.store.closeRecordStore();
				// Clearing the field lets close run again harmlessly, as delete and release both
				// call it.
				this.store = null;
			}
		} catch (Exception e) {
			// 静默处理关闭记录存储的异常
		}
	}

	public final void release() {
		this.close();
		this.name = null;
	}

	/**
	 * Encode a string to byte array.
	 * 
	 * @param s the string, may be null
	 * @return the encoded bytes, or null
	 */
	private static byte[] encodeString(String s) {
		if (s == null) {
			return null;
		}

		byte stringBytes[] = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(bos);

		try {
			// writeUTF writes a two-byte length before the bytes, so decodeString reads back
			// exactly one string.
			outputStream.writeUTF(s);
			stringBytes = bos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				bos.close();
				outputStream.close();
			} catch (IOException e) {
			}
		}

		return stringBytes;
	}
	
	/**
	 * Decode a string from byte array.
	 * 
	 * @param data the encoded bytes, may be null
	 * @return the string, or null
	 */
	private static String decodeString(byte[] data) {
		if (data == null) {
			return null;
		}

		ByteArrayInputStream record;
		DataInputStream inputStream;
		// Stays the empty string if readUTF fails on a short or empty record, unlike the null
		// returned for a missing one.
		String result = "";

		record = new ByteArrayInputStream(data);
		inputStream = new DataInputStream(record);

		try {
			result = inputStream.readUTF();
		} catch (IOException e) {
		} finally {
			try {
				inputStream.close();
				record.close();
			} catch (IOException e) {
			}
		}

		return result;
	}
	
	/**
	 * Encode an integer to byte array (big-endian).
	 * 
	 * @param value the integer
	 * @return the four bytes
	 */
	private static byte[] intToBytes(int value) {
		byte buffer[] = new byte[4];
		
		// For 0x01020304 the buffer becomes 01 02 03 04; getInt reverses this.
		buffer[0] = (byte)(value >> 24);
		buffer[1] = (byte)((value >> 16) & 0xFF);
		buffer[2] = (byte)((value >> 8) & 0xFF);
		buffer[3] = (byte)((value) & 0xFF);
		
		return buffer;
	}

	/**
	 * 添加整数记录
	 */
	public final void addInt(int value) {
		addRecord(intToBytes(value));
	}

	/**
	 * 添加字符串记录
	 */
	public final void addString(String s) {
		addRecord(encodeString(s));
	}

    /**
     * 写入 boolean 值
     */
    public final void putBoolean(int id, boolean value) {
		byte buffer[] = new byte[1];
		buffer[0] = (byte) (value ? 1 : 0);
        this.setRecord(id, buffer);
    }

	/**
	 * 写入 int 值
	 */
	public final void putInt(int id, int value) {
		setRecord(id, intToBytes(value));
	}

	/**
	 * 写入 byte 值
	 */
	public final void putByte(int id, byte value) {
		byte buffer[] = new byte[1];
		buffer[0] = value;
		this.setRecord(id, buffer);
	}

	/**
	 * 写入 String 值
	 */
	public final void putString(int id, String value) {
		setRecord(id, encodeString(value));
	}

	/**
	 * 读取 String 值
	 */
	public final String getString(int id) {
		return decodeString(this.getRecord(id));
	}

	/**
	 * 读取 int 值
	 */
	public final int getInt(int id) {
		byte buffer[] = this.getRecord(id);
		
		// A record of any other length, such as an empty one made by reserveRecords, reads as 0.
		if (buffer == null || buffer.length != 4) {
			return 0;
		}
		
		// Masking with 0xFF undoes sign extension, so bytes FF FF FF FE give -2.
		return ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) |
				((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
	}
	
	/**
	 * 读取 boolean 值
	 */
	public final boolean getBoolean(int id) {
		byte buffer[] = this.getRecord(id);
		
		if (buffer == null) {
			// A missing record reads as true; otherwise only a first byte of 1 counts as true.
			return true;
		}

		return (buffer[0] == (byte) 1);
	}

	/**
	 * 读取 byte 值
	 */
	public final byte getByte(int id) {
		byte buffer[] = this.getRecord(id);
		
		if (buffer == null) {
			// A missing record reads as -1, the same as a stored byte of -1.
			return -1;
		}
		
		return buffer[0];
	}

    /**
	 * 预留空记录
	 */
	public final void reserveRecords(int count) {
		// Each empty record takes the next ID, so on a new store reserving n slots makes IDs 1 to
		// n usable by the put methods; a failed add skips its slot and the loop goes on.
		for (int i = 0; i < count; i++) {
			try {
				this.store.addRecord(null, 0, 0);
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreFullException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	// ===== ChapterDownload 专用方法 =====
	
	/**
	 * 更新下载记录
	 */
	public final void update(ChapterDownload download) {
		if (store == null) {
			return;
		}
		
		try {
			// If encoding fails, data is null and the resulting exception is caught, leaving the
			// record unchanged.
			byte[] data = encodeSaveData(download);
			// recordId holds the record's own ID, which add() assigned.
			store.setRecord(download.recordId, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	/**
	 * 添加下载记录
	 */
	public final void add(ChapterDownload download) {
		if (store == null) {
			return;
		}
		
		try {
			// 优先级取下一个记录 ID
			download.recordId = store.getNextRecordID();
			// Encoding comes after reading the next ID, so the bytes hold the ID that the
			// following addRecord issues.
			byte[] data = encodeSaveData(download);
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
	}

    /**
	 * 编码保存 ChapterDownload 数据, 失败时返回 null
     */
	private static byte[] encodeSaveData(ChapterDownload download) {
		ByteArrayOutputStream bos = null;
		DataOutputStream outputStream = null;
		byte[] data = null;
		
		try {
			// The write order below must match the read order in decodeSaveData field for field; a
			// layout change means stored records no longer decode and load as null.
			bos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(bos);
			
			// 按顺序写入所有字段
			outputStream.writeUTF(download.title);
			outputStream.writeInt(download.recordId);
			outputStream.writeUTF(download.fileUrl);
			outputStream.writeUTF(download.saveFolder);
			outputStream.writeInt(download.totalChapters);
			outputStream.writeInt(download.downloadedChapters);
			outputStream.writeInt(download.unitCount);
			outputStream.writeLong(download.downloadedBytes);
			
			// 扩展字段
			outputStream.writeUTF(download.bookUrl);
			outputStream.writeInt(download.chapterIndex);                                 
			outputStream.writeBoolean(download.hasFile);
			outputStream.writeUTF(download.catalogUrl);    
			// This trailing flag is always written as true and read back as autoDownload.
			outputStream.writeBoolean(true);  
			
			data = bos.toByteArray();
		} catch (Exception e) {
			data = null;
		} finally {
			try {
				if (outputStream != null) outputStream.close();
				if (bos != null) bos.close();
			} catch (Exception e) {
			}
		}
		
		return data;
	}
	
    /**
	 * 加载所有下载记录
     */
	public final ChapterDownload[] loadAll() {
		ChapterDownload[] downloads = null;
		
		if (store == null) {
			return null;
		}
		
		try {
			// keepUpdated is false (no listener is left on the store). The IDs are copied out first
			// and then sorted, so the highest
			// ID, the newest record, comes first.
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			// The count is taken before iterating and sizes both arrays; collect fills ids in the
			// enumeration's own order.
			int count = enumeration.numRecords();
			int[] ids = new int[count];
			downloads = new ChapterDownload[count];
			
			// 收集记录ID
			int collect = 0;
			while (enumeration.hasNextElement()) {
				ids[collect] = enumeration.nextRecordId();
				collect++;
			}
			
			// 按ID降序排序
			for (int i = 0; i < count; i++) {
				for (int j = i + 1; j < count; j++) {
					if (ids[i] < ids[j]) {
						int tmp = ids[i];
						ids[i] = ids[j];
						ids[j] = tmp;
					}
				}
			}

			// 加载并解码每个记录
			for (int i = 0; i < count; i++) {
				// A record that fails to decode leaves null in its slot, and an exception here
				// returns the array filled only so far, so callers must skip nulls.
				downloads[i] = decodeSaveData(store.getRecord(ids[i]));
			}

		} catch (Exception e) {
		}
            
		return downloads;
	}

	/**
	 * 解码保存的下载数据
	 * 
     * @param data 记录数据
     * @return 下载记录, 解码失败时为 null
     */
	private static ChapterDownload decodeSaveData(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream inputStream = new DataInputStream(bis);
		ChapterDownload download = null;
		
		try {
			// 按顺序读取所有字段
			String title = inputStream.readUTF();
			int recordId = inputStream.readInt();
			String fileUrl = inputStream.readUTF();
			String saveFolder = inputStream.readUTF();
			int totalChapters = inputStream.readInt();
			int downloadedChapters = inputStream.readInt();
			int unitCount = inputStream.readInt();
			long downloadedBytes = inputStream.readLong();
			
			// 扩展字段
			String bookUrl = inputStream.readUTF();
			int chapterIndex = inputStream.readInt();                          
			boolean hasFile = inputStream.readBoolean();
			String catalogUrl = inputStream.readUTF();                           
            boolean autoDownload = inputStream.readBoolean();                        

			// The constructor takes fileUrl before title, unlike the stored order, so both orders
			// need care when changing fields.
			download = new ChapterDownload(fileUrl, title, saveFolder,
					totalChapters, downloadedChapters, unitCount, recordId,
					downloadedBytes, bookUrl, chapterIndex, hasFile, catalogUrl,
					autoDownload);
		} catch (Exception e) {
				download = null;
		} finally {
			try {
				inputStream.close();
				bis.close();
			} catch (Exception e) {
			}
		}
		
		return download;
	}
}
