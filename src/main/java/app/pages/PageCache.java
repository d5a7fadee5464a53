package app.pages;

import app.reader2.BookFile;
import app.reader2.LoadCallback;
import app.reader2.LoadRequest;
import app.reader2.RequestDispatcher;
import app.reader3.ReaderCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageCache implements LoadCallback {
    private boolean cacheable = true;
    public String[] titles;
    private Vector positions;
    private Vector sizes;
    private long streamLength;
    public long totalSize;
    private CountingInputStream stream;
    public String[] names;
    private String[] pageTexts;
    private BookFile source;
    private boolean loadFailed;
    private static PageCache instance;
    public int currentPage = -1;
    private boolean resumePending;
    public byte mode;
    private byte[] buffer;
    private int marker = 0;
    private int resumeOffset;
    private ReaderCache owner;
    public int[] offsets;

    public static PageCache getInstance(ReaderCache owner) {
        if (instance == null) {
            instance = new PageCache(owner);
        }

        return instance;
    }

    public final void release() {
        this.stream = null;
        instance = null;
    }

    private PageCache(ReaderCache owner) {
        this.owner = owner;
        this.stream = new CountingInputStream();
    }

    public final void deliver(BookFile file) {
        if (file != null) {
            this.source = file;
            switch(file.status) {
                case 1:
                    this.stream.input = file.stream;
                    break;
                default:
                    break;
            }

            this.owner.deliver(file);
        }

    }

    public final synchronized void startLoad(String path, long position) {
        this.titles = null;
        this.titles = new String[9];
        RequestDispatcher.getInstance().enqueue(new LoadRequest((byte)1, path, position, null, this));
    }

    private synchronized void reopenStream() {
        this.loadFailed = false;

        try {
            if (this.source.stream != null) {
                this.source.stream.close();
                this.source.stream = null;
            }

            this.source.stream = this.source.connection.openInputStream();
            this.stream.position = 0L;
            this.stream.input = this.source.stream;
            // Skip ahead to the first data block found by scan()
            byte[] header = readBytes((int)this.streamLength);
            this.currentPage = -1;
        } catch (SecurityException e) {
        } catch (Exception e) {
        }

    }

    public final void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
        }

        this.currentPage = -1;
        if (this.source != null) {
            this.source.close();
            this.source = null;
        }

    }

    public final int[] locate(long position) {
        int[] result = new int[4];

        for(int index = 0; index < this.offsets.length; ++index) {
            if (index == this.offsets.length - 1) {
                result[3] = position < this.offsets[index] ? index - 1 : index;
                break;
            }

            if (position < this.offsets[index]) {
                result[3] = index - 1;
                break;
            }
        }

        result[0] = (int)(position / 32768L + 1L);
        result[1] = (int)(position / 4096L);
        result[2] = (int)(position % 4096L / 2L);
        return result;
    }

    public final synchronized String[] getText(byte kind, int chapter, int page, boolean keep) {
        switch(kind) {
            case 0:
                return this.decodePages(chapter, page);
            case 1:
                return this.loadText(page, keep);
            default:
                return null;
        }
    }

    private String[] decodePages(int chapter, int page) {
        try {
            String text = null;
            int target;
            if (page == -1) {
                target = (this.offsets[chapter] + 1) / 32768;
            } else {
                int first = (this.offsets[chapter] + 1) / 32768 + 1;
                int last;
                if (chapter + 1 >= this.offsets.length) {
                    last = page;
                } else {
                    last = (this.offsets[chapter + 1] + 1) / 32768 + 1;
                }

                if (page >= first && page <= last) {
                    target = page;
                } else {
                    target = first;
                }
            }

            if (this.currentPage > target) {
                this.reopenStream();
            } else if (this.currentPage == target) {
                if (!this.cacheable) {
                    this.reopenStream();
                    this.cacheable = true;
                } else {
                    if (this.pageTexts != null) {
                        this.buffer = null;
                        return this.pageTexts;
                    }

                    this.reopenStream();
                }
            }

            int steps = target - this.currentPage;
            if (this.currentPage == -1) {
                steps = target;
            }

            this.advance(steps);
            this.currentPage = target;
            byte[] data = ByteCodec.inflate(this.buffer);
            boolean afterParen = false;

            // A space that follows ')' becomes a line break
            for(int index = 0; index < data.length; ++index) {
                if (afterParen) {
                    if (data[index] == 32) {
                        data[index - 1] = 10;
                        data[index] = 0;
                    }

                    afterParen = false;
                }

                if (data[index] == 41) {
                    afterParen = true;
                }
            }

            this.buffer = null;
            byte[] utf8 = ByteCodec.toUtf8(data);

            try {
                text = new String(utf8, "UTF-8");
            } catch (Exception e) {
            }

            // Split the text into chunks of 2048 characters
            int count = text.length() / 2048;
            if (text.length() % 2048 != 0) {
                ++count;
            }

            if (this.pageTexts != null) {
                for(int index = 0; index < this.pageTexts.length; ++index) {
                    this.pageTexts[index] = null;
                }

                this.pageTexts = null;
            }

            this.pageTexts = new String[count];

            for(int index = 0; index < this.pageTexts.length; ++index) {
                if (index == this.pageTexts.length - 1) {
                    this.pageTexts[index] = text.substring(index << 11);
                } else {
                    this.pageTexts[index] = text.substring(index << 11, index + 1 << 11);
                }
            }

            return this.pageTexts;
        } catch (Exception e) {
            return this.pageTexts;
        }
    }

    private String[] loadText(int page, boolean keep) {
        // pageTexts hold currentPage's texts only if the last load kept them.
        boolean kept = this.cacheable;
        this.cacheable = keep;
        String text;
        if (this.currentPage > page) {
            this.reopenStream();
        } else if (this.currentPage == page && !kept) {
            this.reopenStream();
        } else if (this.currentPage == page && this.pageTexts != null) {
            this.buffer = null;
            return this.pageTexts;
        }

        int steps = page - this.currentPage;
        if (this.currentPage == -1) {
            steps = page;
        }

        this.advance(steps);
        this.currentPage = page;
        byte[] data = ByteCodec.inflate(this.buffer);
        boolean afterParen = false;

        // A space that follows ')' becomes a line break
        for(int index = 0; index < data.length; ++index) {
            if (afterParen) {
                if (data[index] == 32) {
                    data[index - 1] = 10;
                    data[index] = 0;
                }

                afterParen = false;
            }

            if (data[index] == 41) {
                afterParen = true;
            }
        }

        // Drop the bytes past the end of the book
        if ((page - 1 << 15) + data.length > this.totalSize) {
            long available = this.totalSize - (page - 1 << 15);
            byte[] trimmed = new byte[available > 0L ? (int)available : 0];
            System.arraycopy(data, 0, trimmed, 0, trimmed.length);
            data = trimmed;
        }

        this.buffer = null;
        byte[] utf8 = ByteCodec.toUtf8(data);

        try {
            text = new String(utf8, "UTF-8");
        } catch (Exception e) {
            return null;
        }

        int count = text.length() / 2048;
        if (text.length() % 2048 != 0) {
            ++count;
        }

        if (keep && this.pageTexts != null) {
            for(int index = 0; index < this.pageTexts.length; ++index) {
                this.pageTexts[index] = null;
            }

            this.pageTexts = null;
        }

        String[] chunks = new String[count];

        for(int index = 0; index < chunks.length; ++index) {
            if (index == chunks.length - 1) {
                chunks[index] = text.substring(index << 11);
            } else {
                chunks[index] = text.substring(index << 11, index + 1 << 11);
            }
        }

        if (keep) {
            this.pageTexts = chunks;
        }

        return chunks;
    }

    public final void resetFailure() {
        this.loadFailed = false;
    }

    public final Image getImage(int page) {
        Image image = null;

        try {
            if (this.currentPage >= page) {
                this.reopenStream();
            }

            int steps = page - this.currentPage;
            if (this.currentPage == -1) {
                steps = page;
            }

            if (this.loadFailed) {
                return null;
            }

            this.advance(steps);
            if (this.buffer != null) {
                this.currentPage = page;
                image = Image.createImage(this.buffer, 0, this.buffer.length);
                this.buffer = null;
            }
        } catch (Exception e) {
        }

        if (image == null) {
            this.loadFailed = true;
        }

        return image;
    }

    // Records start with 35 (tag) or 36 (data block); the block reached after count steps is read
    private void advance(int count) {
        if ((this.stream == null) || (this.stream.input == null)) {
            return;
        }
        int blockId = 0;
        try {
            byte type;
            if (!this.resumePending) {
                type = this.stream.readByte();
            } else {
                type = 36;
                blockId = this.resumeOffset;
            }
            boolean done = false;
            records:
            do {
                if (type != 35) {
                    if (type == 36) {
                        while (true) {
                            if (type != 36) {
                                continue records;
                            }
                            count--;
                            if (!this.resumePending) {
                                blockId = this.stream.readInt();
                            } else {
                                this.resumePending = false;
                            }
                            int size = this.stream.readInt() - 9;
                            if (count <= 0) {
                                if (this.mode == 1) {
                                    readBlock(132, blockId, size);
                                } else {
                                    readBlock(14, blockId, size);
                                }
                                done = true;
                                continue records;
                            }
                            readBytes(size);
                            type = this.stream.readByte();
                        }
                    }
                    return;
                }
                for (; type == 35; type = this.stream.readByte()) {
                    short recordType;
                    if ((recordType = this.stream.readShort()) == 129) {
                        return;
                    }

                    this.stream.skip(1L);
                    handleTag(recordType, this.stream.readByte() - 5);
                    if (recordType == 135) {
                        break;
                    }
                    switch (recordType) {
                        case 10:
                            this.marker = this.stream.readInt();
                            break;
                        case 241:
                            this.stream.skip(16L);
                            break;
                        default:
                            break;
                    }
                }
            } while (!done);
        } catch (IOException e) {
        }
    }

    public final void scan() {
        try {
            if ((this.stream == null) || (this.stream.input == null)) {
                return;
            }
            // Every book file starts with this signature
            if (-560292983 != this.stream.readInt()) {
                this.stream.close();
                return;
            }
            boolean found = false;
            byte type = this.stream.readByte();
            while (type == 35) {
                short tag = this.stream.readShort();
                this.stream.skip(1L);
                handleTag(tag, this.stream.readByte() - 5);
                if (tag == 135) {
                    break;
                }
                switch (tag) {
                    case 10:
                        this.marker = this.stream.readInt();
                        tag = 132;
                        break;
                    case 241:
                        this.stream.skip(16L);
                        tag = 132;
                        break;
                    default:
                        break;
                }
                if ((type = this.stream.readByte()) == 1) {
                    type = this.stream.readByte();
                }
                while (type == 36) {
                    int blockId;
                    if ((blockId = this.stream.readInt()) == this.marker) {
                        readBlock(tag, blockId, this.stream.readInt() - 9);
                        type = this.stream.readByte();
                        continue;
                    }
                    // Remember where the first content block starts
                    this.streamLength = this.stream.position - 5L;
                    this.resumeOffset = blockId;
                    found = true;
                    this.currentPage = -1;
                    break;
                }
                if (found) {
                    break;
                }
            }
            this.resumePending = true;
            if (!found) {
                this.stream.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    private void handleTag(short tag, int length) throws IOException {
        switch (tag) {
            case 1:
                if (this.stream.readByte() == 1) {
                    this.mode = 1;
                } else {
                    this.mode = 2;
                }
                this.stream.skip(2L);
                return;
            case 2:
                this.titles[0] = this.stream.readString(length);
                return;
            case 3:
                this.titles[1] = this.stream.readString(length);
                return;
            case 4:
                this.titles[2] = this.stream.readString(length);
                return;
            case 5:
                this.titles[3] = this.stream.readString(length);
                return;
            case 6:
                this.titles[4] = this.stream.readString(length);
                return;
            case 7:
                this.titles[5] = this.stream.readString(length);
                return;
            case 8:
                this.titles[6] = this.stream.readString(length);
                return;
            case 9:
                this.titles[7] = this.stream.readString(length);
                return;
            case 11:
                this.totalSize = this.stream.readInt();
                return;
            case 14:
                this.marker = this.stream.readByte();
                break;
            case 130:
                this.stream.skip(1L);
                // falls through
            case 129:
            case 131:
            case 132:
                this.marker = this.stream.readInt();
                return;
            default:
                break;
        }
    }

    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid block length: " + length);
        }
    }

    private byte[] readBytes(int length) throws IOException {
        checkLength(length);
        byte[] chunk = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int remaining = length;
        while (remaining > 0) {
            int count = this.stream.readInto(chunk, remaining < chunk.length ? remaining : chunk.length);
            if (count <= 0) {
                break;
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        byte[] data = out.toByteArray();
        out.close();
        return data;
    }

    private boolean readBlock(int tag, int blockId, int length) throws IOException {
        boolean loaded = false;
        switch (tag) {
            case 131:
                checkLength(length);
                int count = length >> 2;
                int[] values = new int[count < 1024 ? count : 1024];
                for (int i = 0; i < count; i++) {
                    if (i == values.length) {
                        int grown = values.length << 1;
                        int[] larger = new int[grown < count ? grown : count];
                        System.arraycopy(values, 0, larger, 0, i);
                        values = larger;
                    }
                    values[i] = this.stream.readInt();
                }
                this.offsets = values;
                break;
            case 14:
                if (this.sizes == null) {
                    this.sizes = new Vector();
                }
                if (this.positions == null) {
                    this.positions = new Vector();
                }
                Integer size = new Integer(length);
                this.sizes.addElement(size);
                Long position = new Long(this.stream.position);
                this.positions.addElement(position);
                this.buffer = readBytes(size.intValue());
                break;
            case 129:
                readBytes(length);
                break;
            case 132:
                if (blockId == this.marker) {
                    this.names = new String[this.offsets.length];
                    for (int i = 0; i < this.offsets.length; i++) {
                        byte byteCount = this.stream.readByte();
                        checkLength(byteCount);
                        StringBuffer name = new StringBuffer(byteCount >> 1);
                        for (int j = 0; j < byteCount >> 1; j++) {
                            name.append(this.stream.readChar());
                        }
                        this.names[i] = name.toString();
                    }
                    break;
                }
                if (this.mode != 2) {
                    checkLength(length);
                    byte[] chunk = new byte[512];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (length > chunk.length) {
                        int remaining = length;
                        int chunkSize = chunk.length;
                        // Only the bytes a read brings are kept; readBytes reads the rest, up to
                        // the stream's end.
                        int got;
                        while ((remaining > chunkSize) &&
                                ((got = this.stream.readInto(chunk, chunkSize)) > 0)) {
                            out.write(chunk, 0, got);
                            remaining -= got;
                        }
                        out.write(readBytes(remaining));
                    } else {
                        out.write(readBytes(length));
                    }
                    out.flush();
                    this.buffer = out.toByteArray();
                    out.close();
                    loaded = true;
                }
                break;
            case 130:
                byte[] imageData = readBytes(length);
                Image.createImage(imageData, 0, imageData.length);
                break;
            default:
                break;
        }
        return loaded;
    }

    public final void clearRange(int from, int to) {

        for(int index = from; index < to; ++index) {
            if (index < 0 || index >= this.pageTexts.length) {
                return;
            }

            this.pageTexts[index] = null;
        }

    }

    public static int currentPageIndex() {
        if (instance.totalSize % 32768L == 0L) {
            return (int)(instance.totalSize / 32768L);
        } else {
            return (int)(instance.totalSize / 32768L + 1L);
        }
    }

    public final int progress(int offset, int block) {
        long position;
        return (int)((position = block * this.owner.getBlockSize() + offset) * 10000L / (this.totalSize / 2L));
    }

    public final long getPosition() {
        return this.stream.position;
    }
}
