// Stand-in for the node runtime's client-side output file of a command: the named local file.
package com.kabira.platform.management;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputData {
    private final String fileName;
    private OutputStream stream;

    OutputData(String fileName) {
        this.fileName = fileName;
    }

    /** The file is opened at the first call and closed when the command returns. */
    public OutputStream outputStream() throws IOException {
        if (stream == null) {
            stream = new FileOutputStream(fileName);
        }
        return stream;
    }

    void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
