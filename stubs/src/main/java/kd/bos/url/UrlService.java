// Stand-in of the host platform (not the real host): only what the project calls.
// Domain url: setting cvp.stub.domain.url (default http://localhost:8000/ierp).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("cvp.stub.domain.url", "http://localhost:8000/ierp");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/image/" + path;
    }
}
