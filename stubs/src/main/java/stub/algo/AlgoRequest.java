// Stand-in of the algorithm service: one request as the path handlers see it (query string,
// url-encoded form, multipart parts parsed with commons-fileupload).
package stub.algo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;

public class AlgoRequest {
    private final String method;
    private final String path;
    private final com.sun.net.httpserver.Headers headers;
    private final byte[] body;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    AlgoRequest(HttpExchange ex) throws Exception {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        headers = ex.getRequestHeaders();
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        parseForm(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(headers.getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(getBody());
        } else if (type.startsWith("multipart/")) {
            parseMultipart(headers.getFirst("Content-Type"));
        }
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String contentType) throws Exception {
        FileItemIterator items = new FileUpload().getItemIterator(new UploadContext() {
            @Override
            public long contentLength() {
                return body.length;
            }

            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            @Deprecated
            public int getContentLength() {
                return body.length;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(body);
            }
        });
        while (items.hasNext()) {
            FileItemStream item = items.next();
            byte[] data;
            try (InputStream in = item.openStream()) {
                data = in.readAllBytes();
            }
            if (item.isFormField()) {
                params.putIfAbsent(item.getFieldName(), new String(data, StandardCharsets.UTF_8));
            } else {
                files.put(item.getFieldName(), data);
                fileNames.put(item.getFieldName(), item.getName());
            }
        }
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getHeader(String name) {
        return headers.getFirst(name);
    }

    /** A parameter of the query string, the url-encoded form or a multipart text part. */
    public String getParam(String name) {
        return params.get(name);
    }

    /** Bytes of a multipart file part, null when there is none. */
    public byte[] getFile(String name) {
        return files.get(name);
    }

    public String getFileName(String name) {
        return fileNames.get(name);
    }

    public String getBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject getJson() {
        return JSON.parseObject(getBody());
    }
}
