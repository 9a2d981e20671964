/*
 * Counts PDF page objects by scanning the raw bytes with a regular expression.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 不解析文档结构，按字节数出pdf的页对象（/Type /Page）个数；页对象在压缩对象流里时数不到
 */
public class PDFPageNumUtil {

    /**
     * The lookahead skips /Type /Pages, so tree nodes are not counted as pages.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private PDFPageNumUtil() {
    }

    /**
     * 页码数，小于1表示未能获取（调用方再用PDFBox读取）
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream in) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary streams cannot break the scan.
        String content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher matcher = PAGE.matcher(content);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
