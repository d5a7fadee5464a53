/*
 * Wraps each connection that the emulator's "file" connector opens in a SpecFileConnection,
 * capturing the emulator's own connector before re-registering so the wrapper opens through it
 * rather than through itself. Output streams on an existing regular file write in place through a
 * RandomAccessFile seeked to the requested offset. That file is the one behind the emulator's
 * connection, read by reflection from its private field and looked up again on each use. Directory
 * checks read the disk at call time. Every other call is passed unchanged to the emulator's
 * connection.
 */
package stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * MicroEmulator's JSR-75 file system (org.microemu.cldc.file.FileSystem) with two of its answers
 * brought to what JSR-75 specifies, so that the app finds the phone it was written for:
 * <ul>
 * <li>openOutputStream() / openDataOutputStream() / openOutputStream(offset) start writing at the
 * start (or the offset) of the file and overwrite without truncating it (the emulator truncates);</li>
 * <li>getName() / isDirectory() tell a directory by what is on disk now, so a folder made with
 * mkdir() on the same connection is named with its trailing '/' (the emulator keeps what it saw
 * at open).</li>
 * </ul>
 * Everything else is the emulator's own. Start the emulator with "--impl stub.SpecFileSystem".
 */
public class SpecFileSystem extends org.microemu.cldc.file.FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SpecFileConnection((FileConnection) files.open(name, mode, timeouts));
            }
        });
    }

    static final class SpecFileConnection implements FileConnection {
        private static Field fileField;
        private final FileConnection inner;

        SpecFileConnection(FileConnection inner) {
            this.inner = inner;
        }

        /** The file on disk behind the emulator's connection. */
        private File file() throws IOException {
            try {
                if (fileField == null) {
                    Field f = FileSystemFileConnection.class.getDeclaredField("file");
                    f.setAccessible(true);
                    fileField = f;
                }
                return (File) fileField.get(inner);
            } catch (Exception e) {
                throw new IOException("no file behind " + inner.getURL());
            }
        }

        private OutputStream overwrite(long offset) throws IOException {
            if (!inner.exists() || isDirectory()) {
                // The emulator's own answer (an IOException).
                return inner.openOutputStream(offset);
            }
            final RandomAccessFile raf = new RandomAccessFile(file(), "rw");
            raf.seek(offset);
            return new OutputStream() {
                public void write(int b) throws IOException {
                    raf.write(b);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    raf.write(b, off, len);
                }

                public void close() throws IOException {
                    raf.close();
                }
            };
        }

        public OutputStream openOutputStream() throws IOException {
            return overwrite(0);
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(overwrite(0));
        }

        public OutputStream openOutputStream(long offset) throws IOException {
            return overwrite(offset);
        }

        public boolean isDirectory() {
            try {
                return file().isDirectory();
            } catch (IOException e) {
                return inner.isDirectory();
            }
        }

        public String getName() {
            String name = inner.getName();
            if (name.length() > 0 && !name.endsWith("/") && isDirectory()) {
                return name + "/";
            }
            return name;
        }

        public boolean isOpen() {
            return inner.isOpen();
        }

        public InputStream openInputStream() throws IOException {
            return inner.openInputStream();
        }

        public DataInputStream openDataInputStream() throws IOException {
            return inner.openDataInputStream();
        }

        public long totalSize() {
            return inner.totalSize();
        }

        public long availableSize() {
            return inner.availableSize();
        }

        public long usedSize() {
            return inner.usedSize();
        }

        public long directorySize(boolean includeSubDirs) throws IOException {
            return inner.directorySize(includeSubDirs);
        }

        public long fileSize() throws IOException {
            return inner.fileSize();
        }

        public boolean canRead() {
            return inner.canRead();
        }

        public boolean canWrite() {
            return inner.canWrite();
        }

        public boolean isHidden() {
            return inner.isHidden();
        }

        public void setReadable(boolean readable) throws IOException {
            inner.setReadable(readable);
        }

        public void setWritable(boolean writable) throws IOException {
            inner.setWritable(writable);
        }

        public void setHidden(boolean hidden) throws IOException {
            inner.setHidden(hidden);
        }

        public Enumeration list() throws IOException {
            return inner.list();
        }

        public Enumeration list(String filter, boolean includeHidden) throws IOException {
            return inner.list(filter, includeHidden);
        }

        public void create() throws IOException {
            inner.create();
        }

        public void mkdir() throws IOException {
            inner.mkdir();
        }

        public boolean exists() {
            return inner.exists();
        }

        public void delete() throws IOException {
            inner.delete();
        }

        public void rename(String newName) throws IOException {
            inner.rename(newName);
        }

        public void truncate(long byteOffset) throws IOException {
            inner.truncate(byteOffset);
        }

        public void setFileConnection(String fileName) throws IOException {
            inner.setFileConnection(fileName);
        }

        public String getPath() {
            return inner.getPath();
        }

        public String getURL() {
            return inner.getURL();
        }

        public long lastModified() {
            return inner.lastModified();
        }

        public void close() throws IOException {
            inner.close();
        }
    }
}
