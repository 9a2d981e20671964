// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    final String fileName;
    final String path;
    final InputStream in;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }
}
