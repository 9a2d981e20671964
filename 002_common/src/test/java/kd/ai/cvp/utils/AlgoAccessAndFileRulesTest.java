/*
 * Tests access to the algorithm service through the settings, file type detection from content,
 * the page, size and type limits of file validation, and the encryption of results. The static
 * builders make small real files in memory (png, pdf, docx, doc, ofd) with a chosen page count, so
 * detection and page counting run on genuine structures. Tests that change system properties
 * restore them in finally blocks, because the other tests rely on the same address and key
 * settings.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.entity.StringEntity;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.bos.exception.KDBizException;
import stub.algo.AlgoServiceStub;
import stub.host.HostRunner;

/**
 * The algorithm service is reached only through the settings; file type, size and page rules;
 * the encryption of stored results.
 */
public class AlgoAccessAndFileRulesTest {

    static {
        // Constructed once when the class loads, before any test runs.
        new HostRunner(System.out);
    }

    public static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Each added page is a blank page object, so pages sets the count the validators should find.
     */
    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A docx whose docProps/app.xml records the page count (none when 0). */
    public static byte[] docx(int pages) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("甲方应于三十日内付款。");
            if (pages > 0) {
                doc.getProperties().getExtendedProperties().setPages(pages);
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** A doc (OLE2 with a WordDocument stream) whose summary information records the page count. */
    public static byte[] doc(int pages) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A zero-filled WordDocument stream of 512 bytes; the page count goes into the summary
            // information stream.
            fs.createDocument(new ByteArrayInputStream(new byte[512]), "WordDocument");
            SummaryInformation info = PropertySetFactory.newSummaryInformation();
            info.setPageCount(pages);
            info.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            fs.writeFilesystem(out);
            return out.toByteArray();
        }
    }

    /** An ofd whose document lists the given number of pages. */
    public static byte[] ofd(int pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            // OFD.xml points to Doc_0/Document.xml, which lists one Page element per page.
            zip.write("<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:DocBody><ofd:DocRoot>/Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Doc_0/Document.xml"));
            zip.write(("<ofd:Document xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Pages>" + "<ofd:Page/>".repeat(pages)
                    + "</ofd:Pages></ofd:Document>").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void requestReachesTheStandInOnlyThroughTheSettings() throws Exception {
        // The route echoes the traceId header, so the return value proves the header was sent.
        AlgoServiceStub.shared().route("/test/trace", req -> req.getHeader("traceId"));
        // The first call already reached the service, so the KDBizException here comes from
        // execute's non-2xx check and carries code 41008.
        AlgoServiceStub.shared().route("/test/fail", req -> {
            throw new IllegalStateException("down");
        });
        StringEntity body = new StringEntity("{}", StandardCharsets.UTF_8);
        assertEquals("t-1", OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/test/trace", body, "t-1"));
        KDBizException e = assertThrows(KDBizException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/fail", body));
        assertEquals("41008", e.getErrorCode().getCode());
        // Saved so that the finally block can restore the working address for the other tests.
        String host = System.getProperty("cvp.ocr.service.host");
        String port = System.getProperty("algo.ocr.service.port");
        try {
            // 旧配置项作为后备
            System.clearProperty("cvp.ocr.service.host");
            System.setProperty("algo.ocr.service.ip", host);
            assertEquals("t-2", OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/test/trace", body, "t-2"));
            // With both host keys gone, getServiceUrl fails before any request is made.
            System.clearProperty("algo.ocr.service.ip");
            assertThrows(KDBizException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/trace", body));
            System.setProperty("cvp.ocr.service.host", host);
            // The connection to port 1 is expected to fail, and that failure passes through as an
            // IOException, not a KDBizException.
            System.setProperty("algo.ocr.service.port", "1");
            assertThrows(IOException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/trace", body));
        } finally {
            System.setProperty("cvp.ocr.service.host", host);
            System.setProperty("algo.ocr.service.port", port);
        }
    }

    @Test
    public void fileTypesAreTakenFromTheContent() throws Exception {
        byte[] docx = docx(0);
        // Six bytes with the OLE2 signature pass the four-byte minimum.
        byte[] ole2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 0, 0};
        assertEquals("docx", StreamHandleUtils.getFileTypeWithByteArr(docx));
        assertEquals("ofd", StreamHandleUtils.getFileTypeWithByteArr(ofd(1)));
        assertEquals("", StreamHandleUtils.getFileTypeWithByteArr("plain text".getBytes(StandardCharsets.UTF_8)));
        // An empty string means the content matched; wps is accepted for OLE2 content.
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(ole2), "wps"));
        // The declared type is lower-cased, so PDF matches.
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(pdf(1)), "PDF"));
        // A mismatch returns a message that names the declared type.
        assertTrue(StreamHandleUtils.validFileType(new ByteArrayInputStream(png()), "jpeg").contains("jpeg"));
        String id = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(docx));
        try {
            // The allowed list is comma separated; docx content passes it, and a list without docx
            // throws 40002.
            CommonUtil.validFileType(id, "jpg,png,docx");
            KDBizException e = assertThrows(KDBizException.class, () -> CommonUtil.validFileType(id, "jpg,jpeg,png,pdf"));
            assertEquals("40002", e.getErrorCode().getCode());
        } finally {
            LocalTempFileCache.remove(id);
        }
    }

    @Test
    public void fileValidCountsPagesAtTheServiceAndKeepsTheLimits() throws Exception {
        String types = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";
        String pdf = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, "a.pdf", pdf(3));
        // The arguments after the types are the size limit, 1 << 20 = 1048576 bytes, and the page
        // limit; a 3-page pdf passes with a limit of 3, so the limit is inclusive.
        AlgoPageNumAndFileIdVO vo = CommonUtil.fileValid(pdf, "a.pdf", null, types, 1 << 20, 3);
        assertEquals(3, vo.getPageNum());
        assertTrue(vo.getFileId() > 0);
        String image = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, "b.png", png());
        // An image counts as one page.
        assertEquals(1, CommonUtil.fileValid(image, "b.png", null, types, 1 << 20, 3).getPageNum());
        // 文档页数取自文件本身（docx的app.xml、doc/wps的摘要信息、ofd的页列表），未记录页数按1页
        Object[][] docs = {{"c.docx", docx(3), 3}, {"d.doc", doc(4), 4}, {"e.ofd", ofd(2), 2}, {"f.docx", docx(0), 1}, {"g.wps", doc(0), 1}};
        for (Object[] d : docs) {
            String url = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, (String) d[0], (byte[]) d[1]);
            // The file name is the failure message, so a failure points at its row.
            assertEquals(d[2], CommonUtil.fileValid(url, (String) d[0], null, types, 1 << 20, 5).getPageNum(), (String) d[0]);
        }
        // 页数超限、大小超限、类型不符均为40002
        for (Object[] c : new Object[][]{{pdf, 1 << 20, 2}, {pdf, 100, 3}, {pdf, 1 << 20, 3, "png"}}) {
            KDBizException e = assertThrows(KDBizException.class, () -> CommonUtil.fileValid((String) c[0], "a.pdf", null,
                    c.length > 3 ? (String) c[3] : types, (int) c[1], (int) c[2]));
            assertEquals("40002", e.getErrorCode().getCode());
        }
    }

    @Test
    public void encryptionRoundTripsAndCarriesTheMarker() {
        String plain = "{\"甲方\":\"某公司\"}";
        String secret = CommonUtil.encryptString(plain);
        // Encrypted text starts with the fixed marker prefix.
        assertTrue(secret.startsWith("d@f*g:SGVsbG8:"));
        // Encrypting the same text twice gives different output.
        assertNotEquals(secret, CommonUtil.encryptString(plain));
        assertEquals(plain, CommonUtil.decryptString(secret));
        // Text without the marker comes back unchanged.
        assertEquals(plain, CommonUtil.decryptString(plain));
        // A different key in cvp.result.secret makes decryption fail with a KDBizException; the
        // property is cleared afterwards.
        System.setProperty("cvp.result.secret", "another key");
        try {
            assertThrows(KDBizException.class, () -> CommonUtil.decryptString(secret));
        } finally {
            System.clearProperty("cvp.result.secret");
        }
    }
}
