/*
 * Serves the template wizard forms and the recognition flow. It pushes {eventName, data} maps to
 * custom controls on the page, and loads the template records and per-user helper settings that
 * fill those maps. It also logs each API call as a cvp_api_invoke_info record and moves images
 * between base64, the image file service and streams. The pdf and image helpers buffer whole files
 * in memory and return fresh in-memory streams; only splitPdfNew writes to disk, handing its
 * pieces to LocalTempFileCache.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 自定义控件交互、模板数据读取、调用记录与图片/pdf文件处理
 */
public class OcrControlUtils {

    private static final Log log = LogFactory.getLog(OcrControlUtils.class);

    private static final String APPID = "ai-cvp-common";

    /**
     * 控件查询页面状态的事件名：参数为发起查询的控件key，回复该控件同名事件，数据为true
     */
    public static final String EVENT_WEB_STATUS = "webStatus";

    private static final String TEMPLATE = "cvp_template";

    private static final String BASE64_PNG_PREFIX = "data:image/png;base64,";

    /**
     * pdf渲染图片的DPI
     */
    private static final int RENDER_DPI = 150;

    /**
     * 压缩后图片的最长边与最大字节数
     */
    private static final int MAX_IMAGE_SIDE = 4096;
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;

    private OcrControlUtils() {
    }

    /**
     * Every control update goes through here as a two-entry map of eventName and data. The control
     * must be a CustomControl, otherwise the cast throws ClassCastException.
     */
    public static void setCustomcontrolData(IFormView view, String controlKey, String eventName, Object data) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("eventName", eventName);
        map.put("data", data);
        ((CustomControl) view.getControl(controlKey)).setData(map);
    }

    /**
     * Same payload and target as setCustomcontrolData; it only delegates.
     */
    public static void setTdaOrTieCustomcontrolData(IFormView view, String controlKey, String eventName, Object data) {
        setCustomcontrolData(view, controlKey, eventName, data);
    }

    /**
     * 只处理控件的页面状态查询（EVENT_WEB_STATUS）并返回true，其他事件返回false
     */
    public static boolean checkWebStatus(IFormView view, String eventName, String eventArgs) {
        if (!EVENT_WEB_STATUS.equals(eventName)) {
            return false;
        }
        // The event argument names the asking control. With no argument nothing is sent, but the
        // event still counts as handled.
        if (StringUtils.isNotEmpty(eventArgs)) {
            setCustomcontrolData(view, eventArgs, EVENT_WEB_STATUS, Boolean.TRUE);
        }
        return true;
    }

    /**
     * 向导当前步骤的页签key，未切换过时为第一步templateinfo
     */
    public static String getGuideCurrenName(IFormView view) {
        String current = ((Tab) view.getControl("guidecontent")).getCurrentTab();
        return current == null ? "templateinfo" : current;
    }

    /**
     * 模型对应的已保存模板（缓存读取），未保存时为null
     */
    public static DynamicObject getCurrenObjTemplate(IDataModel model) {
        // The existence check comes first, so a model not yet saved yields null instead of a load.
        // The entity type is taken from the model itself.
        Object pk = model.getDataEntity().getPkValue();
        String entityName = model.getDataEntityType().getName();
        return QueryServiceHelper.exists(entityName, pk) ? BusinessDataServiceHelper.loadSingleFromCache(pk, entityName) : null;
    }

    /**
     * 按主键从库中读取模型对应的模板，未保存时为null
     */
    public static DynamicObject getCurrenObjTemplateByKey(IDataModel model) {
        Object pk = model.getDataEntity().getPkValue();
        // Unlike getCurrenObjTemplate, the entity is fixed to cvp_template whatever the model's
        // type, and loadSingle is used instead of the cache loader.
        return QueryServiceHelper.exists(TEMPLATE, pk) ? BusinessDataServiceHelper.loadSingle(pk, TEMPLATE) : null;
    }

    public static DynamicObject getObjByTempalteNumber(String number) {
        return getObjCacheByNumber(TEMPLATE, number);
    }

    /**
     * 编码对应的工作模板（bindingdata 不为 "1"：发布后为 "0"，未发布时为空），无则null
     */
    public static DynamicObject getObjCacheByNumber(String entityName, String number) {
        return BusinessDataServiceHelper.loadSingle(entityName,
                new QFilter[]{new QFilter("number", "=", number).and("bindingdata", "!=", "1")});
    }

    /**
     * 编码对应的绑定副本（bindingdata "1"），无则null
     */
    public static DynamicObject getBindingObjCacheByNumber(String entityName, String number) {
        return BusinessDataServiceHelper.loadSingle(entityName,
                new QFilter[]{new QFilter("number", "=", number).and("bindingdata", "=", "1")});
    }

    public static DynamicObject getStatusByTemplateConfig(String userId) {
        // Looks up one user's template config row; getHelperStatus treats a missing row as an
        // empty status.
        return BusinessDataServiceHelper.loadSingle("cvp_template_config", new QFilter[]{new QFilter("userid", "=", userId)});
    }

    /**
     * 记录API调用信息；third为模板id（调用方均为0），last为提示信息或任务id
     */
    public static void saveApiInfo(String status, int errorCode, int third, String formId, long callTime, RequestContext rc,
                                   String templateEntity, Object last) {
        // Each call creates and saves one record straight away, with createdate set to the current
        // time and calltime taken as given.
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", third);
        // The template name is always left empty; only the id in third is stored.
        apiInfo.set("templatename", "");
        apiInfo.set("callobjectid", formId);
        // formId must name an entity known to the metadata service, since its display name in the
        // current locale is stored beside it.
        apiInfo.set("callobjectname", MetadataServiceHelper.getDataEntityType(formId).getDisplayName().getLocaleValue());
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", status);
        // A null last stores an empty message; anything else is stored in string form, so a task
        // id 123 becomes "123".
        apiInfo.set("message", last == null ? "" : String.valueOf(last));
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 图片服务中的图片转为带png前缀的base64
     */
    public static String imageToBase64(String imagePath) throws IOException {
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(imagePath)) {
            // The prefix is always png whatever format the stored file has; the try block closes
            // the file service stream.
            return BASE64_PNG_PREFIX + getFileBase64ByIO(in);
        }
    }

    /**
     * base64（可带data:前缀）图片存到图片服务，返回路径
     */
    public static String base64ToImage(IFormView view, String base64) throws IOException {
        // A data URL keeps only what follows its first comma, so "data:image/jpeg;base64,AAAA"
        // becomes "AAAA". Plain base64 passes through unchanged.
        String data = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        try (InputStream in = getByteArrayInputStreamByBase64(data)) {
            return setUploadFile(view.getEntityId(), in);
        }
    }

    public static String geNumberCode(String prefix) {
        // Codes are the prefix followed by a long id generated for cvp_template; prefix "T" gives
        // "T" plus that number.
        return prefix + DB.genLongId(TEMPLATE);
    }

    /**
     * 图片存到图片服务的实体目录下，返回新路径
     */
    public static String setUploadFile(String entityId, InputStream in) {
        // The file name is the part after the first slash: entity "cvp_template" gives path
        // "cvp_template/<32 hex>.png" and name "<32 hex>.png". The returned path is whatever the
        // upload reports.
        String path = String.format("%s/%s.png", entityId, UUID.randomUUID().toString().replace("-", ""));
        return FileServiceFactory.getImageFileService().upload(new FileItem(path.substring(path.indexOf('/') + 1), path, in));
    }

    /**
     * 锚点控件：模板图与参考图地址、已存锚点信息、用户第二步帮助状态
     */
    public static void setCustRenfData(IFormView view, IDataModel model) {
        Map<String, Object> data = getTemplateImageData(model);
        data.put("renfenceInfo", model.getValue("temprenfenceinfo"));
        // Helper status comes from the current user's cvp_template_config field, and is empty when
        // the user has no config.
        data.put("helperStatus", getHelperStatus("step2HelperStatus"));
        setCustomcontrolData(view, "customrenfence", "init", data);
    }

    /**
     * 识别区控件：图片地址、已存锚点与识别区信息、用户第三步帮助状态
     */
    public static void setCustDistData(IFormView view, IDataModel model) {
        Map<String, Object> data = getTemplateImageData(model);
        data.put("renfenceInfo", model.getValue("temprenfenceinfo"));
        data.put("tageInfo", model.getValue("temptageinfo"));
        data.put("helperStatus", getHelperStatus("step3HelperStatus"));
        setCustomcontrolData(view, "customdistinguish", "init", data);
    }

    /**
     * 完成页控件：图片地址与已存的锚点、识别区信息
     */
    public static void setRenfDistData(IFormView view, IDataModel model) {
        // Unlike the two wizard steps, the completion control gets no helper status.
        Map<String, Object> data = getTemplateImageData(model);
        data.put("renfenceInfo", model.getValue("temprenfenceinfo"));
        data.put("tageInfo", model.getValue("temptageinfo"));
        setCustomcontrolData(view, "customcomplete", "init", data);
    }

    private static Map<String, Object> getTemplateImageData(IDataModel model) {
        String templateImg = (String) model.getValue("templateimg");
        String referenceImg = (String) model.getValue("referenceimg");
        // Room for eight entries covers the four set here plus those the callers add.
        Map<String, Object> data = new HashMap<>(8);
        data.put("number", model.getValue("number"));
        data.put("status", model.getValue("status"));
        // Stored paths are turned into full image URLs; an empty path becomes an empty string
        // rather than a URL.
        data.put("templateUrl", StringUtils.isEmpty(templateImg) ? "" : UrlService.getImageFullUrl(templateImg));
        // 参考图为空时用模板图
        data.put("url", StringUtils.isEmpty(referenceImg) ? data.get("templateUrl") : UrlService.getImageFullUrl(referenceImg));
        return data;
    }

    private static String getHelperStatus(String field) {
        DynamicObject config = getStatusByTemplateConfig(String.valueOf(RequestContext.get().getCurrUserId()));
        return config == null ? "" : config.getString(field);
    }

    public static InputStream getByteArrayInputStreamByBase64(String base64) {
        // The MIME decoder skips characters outside the base64 alphabet, such as line breaks, and
        // the whole result is held in memory.
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64));
    }

    public static String getFileBase64ByIO(InputStream in) throws IOException {
        // Reads the stream to its end without closing it; the caller still owns it.
        return Base64.getEncoder().encodeToString(in.readAllBytes());
    }

    public static InputStream getPDFFirstInputStream(InputStream pdfIn) throws IOException {
        // The one-page copy is saved to bytes inside the try, before both documents are closed. A
        // pdf with no pages fails at getPage(0).
        try (PDDocument document = PDDocument.load(pdfIn); PDDocument first = new PDDocument()) {
            first.importPage(document.getPage(0));
            return toStream(first);
        }
    }

    /**
     * 每页渲染为一张png
     */
    public static List<InputStream> getImageInputStreamsByPdfInputStream(InputStream pdfIn) throws IOException {
        // Every page is rendered at 150 DPI and all images stay in memory at once; an A4 page
        // comes out at about 1240 by 1754 pixels.
        List<InputStream> images = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdfIn)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                images.add(toPngStream(renderer.renderImageWithDPI(i, RENDER_DPI, ImageType.RGB)));
            }
        }
        return images;
    }

    public static InputStream getImageInputStreamByPDFInputStream(InputStream pdfIn) throws IOException {
        // Only page 0 is rendered, with the same DPI and colour type as the multi-page variant.
        try (PDDocument document = PDDocument.load(pdfIn)) {
            return toPngStream(new PDFRenderer(document).renderImageWithDPI(0, RENDER_DPI, ImageType.RGB));
        }
    }

    /**
     * 按每份pagesPerChunk页切分pdf，各份存为本地临时文件，返回其id
     */
    public static List<String> splitPdfNew(InputStream pdfIn, String baseId, int pagesPerChunk) throws IOException {
        List<String> ids = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdfIn)) {
            Splitter splitter = new Splitter();
            // Each piece holds pagesPerChunk pages and the last holds the rest, so 10 pages at 4
            // per piece give pieces of 4, 4 and 2 pages.
            splitter.setSplitAtPage(pagesPerChunk);
            for (PDDocument chunk : splitter.split(document)) {
                // Each piece is closed as soon as it is saved to a temp file named from baseId.
                // The files stay on disk until they are removed through LocalTempFileCache.
                try (PDDocument c = chunk; InputStream in = toStream(c)) {
                    ids.add(LocalTempFileCache.save(baseId, in));
                }
            }
        }
        return ids;
    }

    /**
     * 超过最长边或最大字节数的图片按比例缩小并存为jpg，否则原样返回；
     * 无法解析为图片时，validExcept为true抛出异常，否则原样返回
     */
    public static InputStream getZipImageInputStream(InputStream imageIn, boolean validExcept) throws IOException {
        // The whole image is read into memory so it can be both decoded and returned unchanged.
        byte[] bytes = imageIn.readAllBytes();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            if (validExcept) {
                throw new KDBizException(ResManager.loadKDString("图片无法解析，请检查图片是否正常。", "OcrControlUtils_0", APPID));
            }
            return new ByteArrayInputStream(bytes);
        }
        // The longest side is capped first: 8192x4096 gives 4096/8192 = 0.5 and a 4096x2048
        // result, while smaller images keep 1.0.
        double scale = Math.min(1.0, (double) MAX_IMAGE_SIDE / Math.max(image.getWidth(), image.getHeight()));
        if (bytes.length > MAX_IMAGE_BYTES) {
            // The byte cap scales area in proportion, so the side factor is a square root. A
            // 2000x1000 image of 16 MB gets sqrt(4/16) = 0.5 and becomes 1000x500. The size of the
            // jpg written afterwards is not checked again.
            scale = Math.min(scale, Math.sqrt((double) MAX_IMAGE_BYTES / bytes.length));
        }
        // When neither cap applies, the original bytes come back untouched and keep their format.
        if (scale >= 1.0) {
            return new ByteArrayInputStream(bytes);
        }
        // Truncation can reach zero for a very thin image; a 10000x1 image scaled down would get
        // height 0 without this clamp to at least 1 pixel.
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        // The target has no alpha channel and transparent areas are painted white, since jpg
        // cannot store transparency.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        log.info(String.format("图片压缩：%sx%s -> %sx%s", image.getWidth(), image.getHeight(), width, height));
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static InputStream toPngStream(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static InputStream toStream(PDDocument document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
