/*
 * Validates uploaded files and encrypts stored results. Validation reads the whole file into
 * memory and checks its detected type against a comma-separated allow list and a byte limit. It
 * then posts the bytes to the algorithm service for the page count and file id and checks the page
 * limit. Encryption uses AES-GCM with a key hashed from a system property and a fresh 12-byte IV
 * per value. Decryption returns unmarked values unchanged, so plain and encrypted values can share
 * one field.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 文件校验、pdf页码、任务与许可key的关联、结果加解密
 */
public class CommonUtil {

    private static final Log log = LogFactory.getLog(CommonUtil.class);

    private static final String APPID = "ai-cvp-common";

    /**
     * 加密结果的标记，升级程序据此跳过已加密的数据
     */
    private static final String ENCRYPT_PREFIX = "d@f*g:SGVsbG8:";

    /**
     * 结果加密密钥的配置项及其默认值
     */
    private static final String KEY_RESULT_SECRET = "cvp.result.secret";
    /**
     * Used only when the system property is unset; changing the secret changes the derived key, so
     * results saved under the old one fail to decrypt.
     */
    private static final String DEFAULT_RESULT_SECRET = "cvp-result-default-secret";

    /**
     * GCM's 12-byte nonce length; decryptString uses the same length to split stored bytes back
     * into IV and ciphertext.
     */
    private static final int IV_LENGTH = 12;

    /**
     * One shared instance supplies every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonUtil() {
    }

    /**
     * 校验临时文件缓存中的文件类型
     */
    public static void validFileTypeByCommonCache(String tempPath, String allowedTypes) throws IOException {
        // The cache stream is closed by try-with-resources; the whole file is loaded before type
        // detection.
        try (InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath)) {
            checkType(in.readAllBytes(), allowedTypes);
        }
    }

    /**
     * 校验本地临时文件的类型
     */
    public static void validFileType(String tempFileId, String allowedTypes) throws IOException {
        try (InputStream in = LocalTempFileCache.getInputStream(tempFileId)) {
            checkType(in.readAllBytes(), allowedTypes);
        }
    }

    /**
     * Counts pages of a PDF; input PDFBox cannot parse throws an IOException from load, and the
     * document is closed before returning.
     */
    public static int validOrGetPdfNum(InputStream in) throws IOException {
        try (PDDocument document = PDDocument.load(in)) {
            return document.getNumberOfPages();
        }
    }

    /**
     * Delegates to LicenseUtils.relate, linking a task id to the licence count key it was reserved
     * under.
     */
    public static void setTaskIdAndTraceIdRelation(String taskId, String countKey) {
        LicenseUtils.relate(taskId, countKey);
    }

    /**
     * 校验临时文件缓存中的文件（类型、大小），再请求算法服务获取页码数与文件id，页码数不能超过maxPages
     */
    public static AlgoPageNumAndFileIdVO fileValid(String tempFileId, String fileName, Object third, String allowedTypes,
                                                   long maxSize, int maxPages) throws IOException {
        // The file is read fully and its stream closed before any check runs.
        byte[] bytes;
        try (InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId)) {
            bytes = in.readAllBytes();
        }
        checkType(bytes, allowedTypes);
        // The size check follows the type check; the message shows the limit in whole megabytes,
        // e.g. maxSize 10485760 gives 10.
        if (bytes.length > maxSize) {
            throw paramError(String.format(ResManager.loadKDString("文件大小超过%sM，请确认后重试。", "CommonUtil_1", APPID), maxSize / 1024 / 1024));
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The bytes are sent as a multipart file part named by GET_FILEPAGE_PARAM_NAME, carrying
        // the original file name.
        builder.addBinaryBody(IeCommon.InfoExtract.GET_FILEPAGE_PARAM_NAME, bytes, ContentType.MULTIPART_FORM_DATA, fileName);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(IeCommon.InfoExtract.API_QUERY_FILE_PAGE_NUM_RET_PATH, builder.build());
        log.info("获取文件页码数结果：" + resultStr);
        JSONObject result = JSON.parseObject(resultStr);
        // A nonzero errorCode or a missing data object is a failure; the service description is
        // appended, or nothing when the body did not parse.
        if (result == null || result.getIntValue("errorCode") != 0 || result.getJSONObject("data") == null) {
            String description = result == null ? "" : result.getString("description");
            throw paramError(ResManager.loadKDString("获取文件页码数失败：", "CommonUtil_2", APPID) + description);
        }
        AlgoPageNumAndFileIdVO vo = result.getJSONObject("data").toJavaObject(AlgoPageNumAndFileIdVO.class);
        // The page limit can only be checked after the remote call, since the count comes from the
        // reply.
        if (vo.getPageNum() > maxPages) {
            throw paramError(String.format(ResManager.loadKDString("文件页数%s超过最大页数%s，请确认后重试。", "CommonUtil_3", APPID), vo.getPageNum(), maxPages));
        }
        return vo;
    }

    /**
     * AES-GCM加密（密钥由配置 cvp.result.secret 派生），结果为标记加base64（iv+密文）；空值原样返回
     */
    public static String encryptString(String plain) {
        // null and empty strings are returned unchanged and never get the prefix, so decryptString
        // passes them through too.
        if (plain == null || plain.isEmpty()) {
            return plain;
        }
        try {
            // A new random IV per call makes two encryptions of the same text differ.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is the 12-byte IV followed by the ciphertext, with GCM's 16-byte tag appended
            // by doFinal.
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return ENCRYPT_PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * encryptString的逆运算；不带标记的值原样返回
     */
    public static String decryptString(String value) {
        // Values without the prefix, such as plain JSON, are returned unchanged.
        if (value == null || !value.startsWith(ENCRYPT_PREFIX)) {
            return value;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(ENCRYPT_PREFIX.length()));
            // The first 12 bytes are the IV and the rest, tag included, is decrypted; a wrong key
            // or altered data fails tag verification and ends in the business error below.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("结果解密失败", e);
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.ERROR),
                    ResManager.loadKDString("结果解密失败，请联系管理员处理。", "CommonUtil_4", APPID)));
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // The key is rebuilt on every call: SHA-256 of the UTF-8 secret gives 32 bytes, so
        // AES-256, and a changed property applies from the next call.
        String secret = System.getProperty(KEY_RESULT_SECRET, DEFAULT_RESULT_SECRET);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, matching the layout encryptString writes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static void checkType(byte[] bytes, String allowedTypes) throws IOException {
        String type = StreamHandleUtils.getFileTypeWithByteArr(bytes);
        // Passes when any one allowed entry matches the detected type via
        // StreamHandleUtils.isType; e.g. "pdf,png" accepts a file matched by either entry.
        if (Arrays.stream(allowedTypes.split(",")).noneMatch(t -> StreamHandleUtils.isType(type, t))) {
            throw paramError(String.format(ResManager.loadKDString("文件类型不支持，支持的类型：%s", "CommonUtil_0", APPID), allowedTypes));
        }
    }

    /**
     * Every validation failure here carries PARAM_ERROR as its code.
     */
    private static KDBizException paramError(String message) {
        return new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_ERROR), message));
    }
}
