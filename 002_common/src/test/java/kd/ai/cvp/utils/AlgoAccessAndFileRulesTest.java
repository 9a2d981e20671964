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
        new HostRunner(System.out);
    }

    public static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void requestReachesTheStandInOnlyThroughTheSettings() throws Exception {
        AlgoServiceStub.shared().route("/test/trace", req -> req.getHeader("traceId"));
        AlgoServiceStub.shared().route("/test/fail", req -> {
            throw new IllegalStateException("down");
        });
        StringEntity body = new StringEntity("{}", StandardCharsets.UTF_8);
        assertEquals("t-1", OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/test/trace", body, "t-1"));
        KDBizException e = assertThrows(KDBizException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/fail", body));
        assertEquals("41008", e.getErrorCode().getCode());
        String host = System.getProperty("cvp.ocr.service.host");
        String port = System.getProperty("algo.ocr.service.port");
        try {
            // 旧配置项作为后备
            System.clearProperty("cvp.ocr.service.host");
            System.setProperty("algo.ocr.service.ip", host);
            assertEquals("t-2", OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/test/trace", body, "t-2"));
            System.clearProperty("algo.ocr.service.ip");
            assertThrows(KDBizException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/trace", body));
            System.setProperty("cvp.ocr.service.host", host);
            System.setProperty("algo.ocr.service.port", "1");
            assertThrows(IOException.class, () -> OcrHttpClientUtils.kdCloudHttpClientPost("/test/trace", body));
        } finally {
            System.setProperty("cvp.ocr.service.host", host);
            System.setProperty("algo.ocr.service.port", port);
        }
    }

    @Test
    public void fileTypesAreTakenFromTheContent() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("条款");
            doc.write(docx);
        }
        ByteArrayOutputStream ofd = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(ofd)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
        }
        byte[] ole2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 0, 0};
        assertEquals("docx", StreamHandleUtils.getFileTypeWithByteArr(docx.toByteArray()));
        assertEquals("ofd", StreamHandleUtils.getFileTypeWithByteArr(ofd.toByteArray()));
        assertEquals("", StreamHandleUtils.getFileTypeWithByteArr("plain text".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(ole2), "wps"));
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(pdf(1)), "PDF"));
        assertTrue(StreamHandleUtils.validFileType(new ByteArrayInputStream(png()), "jpeg").contains("jpeg"));
        String id = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(docx.toByteArray()));
        try {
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
        AlgoPageNumAndFileIdVO vo = CommonUtil.fileValid(pdf, "a.pdf", null, types, 1 << 20, 3);
        assertEquals(3, vo.getPageNum());
        assertTrue(vo.getFileId() > 0);
        String image = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, "b.png", png());
        assertEquals(1, CommonUtil.fileValid(image, "b.png", null, types, 1 << 20, 3).getPageNum());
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
        assertTrue(secret.startsWith("d@f*g:SGVsbG8:"));
        assertNotEquals(secret, CommonUtil.encryptString(plain));
        assertEquals(plain, CommonUtil.decryptString(secret));
        assertEquals(plain, CommonUtil.decryptString(plain));
        System.setProperty("cvp.result.secret", "another key");
        try {
            assertThrows(KDBizException.class, () -> CommonUtil.decryptString(secret));
        } finally {
            System.clearProperty("cvp.result.secret");
        }
    }
}
