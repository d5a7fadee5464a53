package app.reader2;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * The result of a file load: its status code and, when opened, the file and its stream.
 */
public final class BookFile {

    public byte status;
    public FileConnection connection;
    public InputStream stream;

    public final void close() {
        FileLoader.release(this);
    }
}
