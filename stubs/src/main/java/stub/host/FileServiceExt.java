// Stand-in of the host platform: the file service extension; a real path is the url itself.
package stub.host;

public class FileServiceExt {
    public String getRealPath(String url) {
        return url;
    }
}
