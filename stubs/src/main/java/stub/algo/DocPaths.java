// Stand-in of the algorithm service (not the real one): the document paths. The page count is the
// real page count of the uploaded file (PDFBox for a pdf, 1 for an image; by POI the Pages of a
// docx's docProps/app.xml and the page count of a doc/wps's OLE summary information; the pages an
// ofd's document lists; 1 when such a file records none); complex-extraction
// tasks are remembered from the create requests this stand-in receives, and their result is
// computed from that request (one page-info and one empty layout block per requested page; no
// recognition happens).
package stub.algo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Document;

public final class DocPaths {
    private static final AtomicLong FILE_IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();

    private DocPaths() {
    }

    public static void register(AlgoServiceStub stub) {
        // multipart part "file" -> {pageNum, fileId}
        stub.route("/vrsp/license/queryFilePageCountAndFileId", req -> {
            byte[] file = req.getFile("file");
            int pages = file == null ? 0 : pageCount(file);
            if (pages < 1) {
                return answer(40002, "unsupported or unreadable file", null);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("pageNum", pages);
            data.put("fileId", FILE_IDS.incrementAndGet());
            return answer(0, "ok", data);
        });
        // multipart: taskId, targetPageNums, file -> {taskId}; remembered for the query below
        stub.route("/vrsp/complexTie/createTask", req -> {
            String taskId = req.getParam("taskId");
            List<Object> pageInfo = new ArrayList<>();
            List<Object> layout = new ArrayList<>();
            for (String page : String.valueOf(req.getParam("targetPageNums")).split(",")) {
                pageInfo.add(Map.of("pageNum", Integer.parseInt(page.trim()), "fileName", String.valueOf(req.getFileName("file"))));
                layout.add(Map.of("pageNum", Integer.parseInt(page.trim()), "type", "text", "content", ""));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("taskId", taskId);
            result.put("status", "success");
            result.put("progress", "100%");
            result.put("layoutData", layout);
            result.put("pageInfo", pageInfo);
            TASKS.put(taskId, result);
            return answer(0, "ok", Map.of("taskId", Long.parseLong(taskId)));
        });
        // form param taskId -> the remembered result; unknown ids answer an error
        stub.route("/vrsp/complexTie/queryComplexExtractResult", req -> {
            Map<String, Object> result = TASKS.get(String.valueOf(req.getParam("taskId")));
            return result == null ? answer(402001, "task not found: " + req.getParam("taskId"), null) : answer(0, "ok", result);
        });
    }

    private static int pageCount(byte[] file) {
        if (file.length > 4 && file[0] == '%' && file[1] == 'P' && file[2] == 'D' && file[3] == 'F') {
            try (PDDocument doc = PDDocument.load(file)) {
                return doc.getNumberOfPages();
            } catch (IOException e) {
                return 0;
            }
        }
        int b0 = file[0] & 0xFF;
        int b1 = file.length > 1 ? file[1] & 0xFF : 0;
        try {
            if (b0 == 'P' && b1 == 'K') {
                return zipPageCount(file);
            }
            if (b0 == 0xD0 && b1 == 0xCF) {
                return olePageCount(file);
            }
        } catch (Exception e) {
            return 0;
        }
        boolean image = (b0 == 0x89 && b1 == 0x50) || (b0 == 0xFF && b1 == 0xD8) || (b0 == 'B' && b1 == 'M');
        return image ? 1 : 0;
    }

    // docx: Pages of docProps/app.xml; ofd: the Page entries of the document that OFD.xml names as DocRoot
    private static int zipPageCount(byte[] file) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        if (!entries.containsKey("OFD.xml")) {
            try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(file))) {
                return Math.max(doc.getProperties().getExtendedProperties().getPages(), 1);
            }
        }
        String docRoot = xml(entries.get("OFD.xml")).getElementsByTagNameNS("*", "DocRoot").item(0).getTextContent().trim();
        Document document = xml(entries.get(docRoot.startsWith("/") ? docRoot.substring(1) : docRoot));
        return Math.max(document.getElementsByTagNameNS("*", "Page").getLength(), 1);
    }

    // doc/wps: the page count of the OLE summary information
    private static int olePageCount(byte[] file) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file))) {
            DirectoryEntry root = fs.getRoot();
            if (!root.hasEntry("WordDocument")) {
                return 0;
            }
            if (!root.hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)) {
                return 1;
            }
            SummaryInformation info = (SummaryInformation) PropertySetFactory.create(root, SummaryInformation.DEFAULT_STREAM_NAME);
            return Math.max(info.getPageCount(), 1);
        }
    }

    private static Document xml(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static Map<String, Object> answer(int errorCode, String description, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errorCode", errorCode);
        map.put("description", description);
        map.put("data", data);
        return map;
    }
}
