/*
 * Detects a file's type from its leading bytes and checks it against a declared type, with helpers
 * that read a stream fully and close one quietly. getFileTypeWithByteArr tests fixed byte
 * signatures in turn and, for zip content, scans the entry names. validFileType feeds it a whole
 * stream and compares the result through isType, which accepts common aliases.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流处理：按文件头（魔数）识别文件类型、复制与关闭流
 */
public class StreamHandleUtils {

    private static final Log log = LogFactory.getLog(StreamHandleUtils.class);

    private static final String APPID = "ai-cvp-common";

    private StreamHandleUtils() {
    }

    /**
     * Null is ignored and a close failure is only logged, so callers can use this in finally
     * blocks without hiding another exception.
     */
    public static void closeResource(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            log.warn("关闭流失败", e);
        }
    }

    /**
     * The checked IOException is rethrown unchecked, so callers need no throws clause.
     */
    public static byte[] copyStream(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按内容识别的文件类型：pdf、png、jpg、bmp、gif、tiff、doc（含wps，同为OLE2复合文档）、docx、ofd；无法识别返回空串
     */
    public static String getFileTypeWithByteArr(byte[] bytes) throws IOException {
        // Four bytes is the longest signature, so this guard keeps startsWith inside the array.
        if (bytes == null || bytes.length < 4) {
            return "";
        }
        if (startsWith(bytes, 0x25, 0x50, 0x44, 0x46)) {
            return "pdf";
        }
        if (startsWith(bytes, 0x89, 0x50, 0x4E, 0x47)) {
            return "png";
        }
        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) {
            return "jpg";
        }
        if (startsWith(bytes, 0x42, 0x4D)) {
            return "bmp";
        }
        if (startsWith(bytes, 0x47, 0x49, 0x46, 0x38)) {
            return "gif";
        }
        if (startsWith(bytes, 0x49, 0x49, 0x2A, 0x00) || startsWith(bytes, 0x4D, 0x4D, 0x00, 0x2A)) {
            return "tiff";
        }
        if (startsWith(bytes, 0xD0, 0xCF, 0x11, 0xE0)) {
            return "doc";
        }
        // Entries are read in stored order and the first one that decides the type wins; a zip
        // with neither marker falls through to the empty string.
        if (startsWith(bytes, 0x50, 0x4B, 0x03, 0x04)) {
            // zip包：按包内条目区分docx与ofd
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (name.startsWith("word/")) {
                        return "docx";
                    }
                    if (name.equalsIgnoreCase("OFD.xml")) {
                        return "ofd";
                    }
                }
            }
        }
        return "";
    }

    /**
     * 校验流内容是否为声明的类型（jpg与jpeg、doc与wps视为同类），一致返回空串，否则返回提示信息
     */
    public static String validFileType(InputStream in, String expectedType) throws IOException {
        // A null stream gives an empty type, so it fails the check and the message is returned.
        String actual = getFileTypeWithByteArr(in == null ? null : in.readAllBytes());
        if (isType(actual, expectedType)) {
            return "";
        }
        return String.format(ResManager.loadKDString("文件内容与文件类型“%s”不符，请上传正确的文件。", "StreamHandleUtils_0", APPID), expectedType);
    }

    /**
     * 识别出的类型是否属于给定类型
     */
    static boolean isType(String actual, String type) {
        if (actual == null || actual.isEmpty() || type == null) {
            return false;
        }
        // Only the declared type is trimmed and lower-cased; detected types are already lower
        // case, so " PDF " matches pdf.
        String t = type.trim().toLowerCase();
        return actual.equals(t) || ("jpg".equals(actual) && "jpeg".equals(t)) || ("doc".equals(actual) && "wps".equals(t))
                || ("tiff".equals(actual) && "tif".equals(t));
    }

    private static boolean startsWith(byte[] bytes, int... head) {
        for (int i = 0; i < head.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255; byte -1 becomes 255 and so
            // equals 0xFF.
            if ((bytes[i] & 0xFF) != head[i]) {
                return false;
            }
        }
        return true;
    }
}
