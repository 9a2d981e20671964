/*
 * Prepares an uploaded test file for recognition by a preset OCR template. preRequest checks that
 * the attachment exists, that its declared type is supported and that its size is at most 8 MiB.
 * It then moves the file to temporary storage, deletes the attachment and validates the content
 * against the declared type. handleFile then turns a PDF's first page, or an image, into a
 * compressed image. It saves the image as a new temporary file and returns a map holding its
 * Base64 content and path, plus a warning for multi-page PDFs. preRequest adds the temporary path
 * of the original file.
 */
package kd.ai.cvp.plugin;

import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.OcrRecFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 预置模版测试功能公共识别处理api
 */
public class OcrTemplateCommon {

    private static final Log log = LogFactory.getLog(OcrTemplateCommon.class);
    /**
     * Resource project used for every localized message in this class.
     */
    private static final String APPID_NAME = "ai-cvp-plugin";
    /**
     * Map keys read by OcrPersetTemplateTestPlugin. FILE_URL and BASE64_STR describe the converted
     * image, and ORIGIN_FILE_URL gives the unconverted temporary file.
     */
    public static final String FILE_URL = "fileUrl";
    public static final String ALERT_MSG = "alertMsg";
    public static final String BASE64_STR = "base64Str";
    public static final String ORIGIN_FILE_URL = "originFileUrl";

    /**
     * ocr调用前，文件处理
     * 多页pdf处理，获取流，转base64
     * @param ocrRecFile  文件上传meta信息
     * @return 返回处理结果
     * @throws IOException IO 异常
     */
    public static Map<String, String> preRequest(final OcrRecFile ocrRecFile) throws IOException {
        final String fileName = ocrRecFile.getFileName();
        final String fileSize = ocrRecFile.getFileSize();
        final String fileType = ocrRecFile.getFileType();
        String url = ocrRecFile.getUrl();
        // The existence check runs before the emptiness test, so the file service receives the URL
        // even when it is empty.
        final boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!StringUtils.isEmpty(url) && exists) {
            // The declared type is checked against DistingushFileTypeEnum, while handleFile
            // decides separately between PDF and image handling.
            if (DistingushFileTypeEnum.existValue(fileType)) {
                // 文件大小上限8M
                if (StringUtils.isNotEmpty(fileSize)
                    && Integer.parseInt(fileSize) > 8388608) {
                    // fileSize is parsed as an int byte count, and 8388608 is 8 × 1024 × 1024. For
                    // example, 9000000 is rejected and 8388608 passes. An empty size skips the
                    // check, and non-numeric text raises NumberFormatException.
                    throw new KDBizException(
                        ResManager.loadKDString("文件超过默认支持大小，请上传合适大小的文件进行测试。", "OcrTemplateCommon_002",
                            APPID_NAME));
                }
                // 附件文件移动到临时队列读取
                String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
                // 删除附件中的文件
                FileServiceFactory.getAttachmentFileService().delete(url);
                // The attachment has been deleted, so from here on the only copy of the upload is
                // at tempPath, which all later steps read.
                log.info("tempUrl:{},suffixStr:{},fileName:{}", tempPath, fileType, fileName);
                // An empty result means the content matches fileType. Any other text is the error
                // message shown to the user.
                final String result;
                InputStream inputStream = null;
                try {
                    // 获取文件输入流
                    inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath);
                    // 校验文件内容
                    result = StreamHandleUtils.validFileType(inputStream, fileType);
                } finally {
                    // The stream is closed before handleFile, which opens its own streams on the
                    // same path.
                    StreamHandleUtils.closeResource(inputStream);
                }
                if (StringUtils.isEmpty(result)) {
                    // 文件内容校验无误,进行文件处理
                    final Map<String, String> resultMap = handleFile(fileType, tempPath, fileName);
                    // ORIGIN_FILE_URL is added only to a non-empty map, so an unhandled file type
                    // still yields an empty map for the caller to reject.
                    if (!resultMap.isEmpty()) {
                        resultMap.put(ORIGIN_FILE_URL, tempPath);
                    }
                    return resultMap;
                } else {
                    log.error("result:{}", result);
                    // The validation text itself becomes the exception message.
                    throw new KDBizException(result);
                }
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("不支持的文件类型，请确认后重试。", "OcrTemplateCommon_003", APPID_NAME));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请检查后再试。", "OcrTemplateCommon_001", APPID_NAME));
        }
    }

    /**
     * 文件处理
     * @param suffixStr   文件类型
     * @param tempPath    temp队列文件path
     * @param fileName    文件名称
     * @return 处理结果
     */
    public static Map<String, String> handleFile(final String suffixStr,
        final String tempPath,
        final String fileName) {
        // Every stream is closed as soon as the next stage has consumed it. All of them are closed
        // again in the finally block, which covers failures midway.
        final Map<String, String> resultMap = new HashMap<>();
        PdfReader pdfReader = null;
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        InputStream zipImageInputStream = null;
        ByteArrayInputStream imageInput = null;
        try {
            // The original temporary file is opened once here. The PDF branch reopens it after
            // counting pages.
            originInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath);
            // 文件处理
            if (suffixStr.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
                // pdf处理
                pdfReader = new PdfReader(originInputStream);

                // Only the page count is needed. PdfReader has consumed the stream, so it is
                // closed and the file is reopened below.
                final int numberOfPages = pdfReader.getNumberOfPages();
                pdfReader.close();
                // For example, a 3-page PDF produces the warning with the file name inserted, yet
                // only page one is converted below.
                if (numberOfPages > 1) {
                    resultMap.put(ALERT_MSG, String.format(ResManager
                        .loadKDString("文件“%s”上传成功，多页pdf仅支持识别首页内容。",
                            "OcrPersetTemplateTestPlugin_005", APPID_NAME), fileName));
                }
                // 转BufferedImage流-流转换为base64位字符串返回前端
                StreamHandleUtils.closeResource(originInputStream);
                originInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath);
                // Only the first page is kept, and it is then rendered to an image stream.
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                StreamHandleUtils.closeResource(originInputStream);

                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                StreamHandleUtils.closeResource(pdfFirstInputStream);
                // 压缩图片
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
                // For PDFs, compression is called with false, while images use true.
                StreamHandleUtils.closeResource(imageInputStream);
                // 转base64解析
                byte[] bytes = StreamHandleUtils.copyStream(zipImageInputStream);
                StreamHandleUtils.closeResource(zipImageInputStream);
                // The compressed bytes are saved as a new temporary file under the uploaded file
                // name. Its path is returned as FILE_URL, and the front end shows it.
                String newTempImagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
                // The bytes already in memory are encoded, so the Base64 text matches the saved
                // file exactly.
                imageInput = new ByteArrayInputStream(bytes);
                String base64Str = OcrControlUtils.getFileBase64ByIO(imageInput);
                StreamHandleUtils.closeResource(imageInput);
                resultMap.put(BASE64_STR, base64Str);
                resultMap.put(FILE_URL, newTempImagePath);
            } else if (Arrays.asList(
                        DistingushFileTypeEnum.IMAGE.getVlaue().split(","))
                    .contains(suffixStr.toLowerCase())) {
                // 图片处理
                //先压缩文件大小，得到文件流
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
                // This branch applies when the lowercased suffix is one of the comma-separated
                // values of the IMAGE entry. Any other type leaves the map empty.
                StreamHandleUtils.closeResource(originInputStream);
                // 转base64解析
                byte[] bytes = StreamHandleUtils.copyStream(zipImageInputStream);
                StreamHandleUtils.closeResource(zipImageInputStream);
                String newTempImagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
                imageInput = new ByteArrayInputStream(bytes);
                String imageBase64ByIO = OcrControlUtils.getFileBase64ByIO(imageInput);
                StreamHandleUtils.closeResource(imageInput);
                resultMap.put(BASE64_STR, imageBase64ByIO);
                resultMap.put(FILE_URL, newTempImagePath);
            }
        } catch (Exception ex) {
            // Every failure, including PDF parsing errors, is logged with its cause and replaced
            // by one generic upload-failure message.
            log.error("未知的异常", ex);
            throw new KDBizException(
                ResManager
                    .loadKDString("上传测试文件失败，请稍后重试。", "OcrPersetTemplateTestPlugin_002", APPID_NAME)
            );
        } finally {
            // Streams already closed on the normal path are passed to closeResource again here.
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
            StreamHandleUtils.closeResource(imageInput);
            // The reader was already closed after the page count on the normal path. This call
            // covers a failure between creating it and that close.
            if (pdfReader != null) {
                pdfReader.close();
            }
        }
        // The map holds BASE64_STR and FILE_URL, plus ALERT_MSG for a multi-page PDF, or nothing
        // when neither branch matched.
        return resultMap;
    }
}
