/*
 * Tests image recognition on OcrServiceImpl and the licence helpers. It covers the order of the
 * parameter checks in distinguishOcrImage and ocrImage, the lookup of self-built templates, the
 * PDF page limit, and the licence refusal that ends each valid request here. Images and PDFs come
 * from shared fixture builders as base64, sometimes behind a data-URI prefix. Templates are saved
 * straight into cvp_template. Invoke records are counted per call object and status to show
 * whether a call was logged.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.AlgoAccessAndFileRulesTest;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.host.HostRunner;

/**
 * ocrImage / distinguishOcrImage (validation order, 40003 branch, page limit, licence
 * refusal, API record) and checkCVPLicense.
 */
public class OcrImageServiceTest {

    public final HostRunner runner = new HostRunner(System.out);

    private final OcrServiceImpl service = new OcrServiceImpl();

    /**
     * Plain base64 with no data-URI prefix; callers add the prefix where a case needs one.
     */
    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    JSONObject ocr(String bo, String template, String data) {
        return JSON.parseObject(service.distinguishOcrImage(bo, template, data));
    }

    /**
     * Saves a cvp_template row whose name equals its number. Tests save the same number twice with
     * different bindingdata.
     */
    static void template(String number, String bindingdata, String algoid) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        t.set("number", number);
        t.set("name", number);
        t.set("bindingdata", bindingdata);
        t.set("algoid", algoid);
        SaveServiceHelper.save(new DynamicObject[]{t});
    }

    /**
     * Counts invoke records for one call object and status.
     */
    static int records(String callObject, String status) {
        return QueryServiceHelper.query("cvp_api_invoke_info", "id",
                new QFilter[]{new QFilter("callobjectid", "=", callObject).and("status", "=", status)}).size();
    }

    @Test
    public void checkCVPLicenseIsRefused() {
        // With no licence in the stub host, the plain checks return false and the dosage check
        // throws a business exception with code 401001.
        assertFalse(service.checkCVPLicense());
        assertFalse(LicenseUtils.checkLicense(1, "extractVariables", "k1"));
        KDBizException e = assertThrows(KDBizException.class, () -> LicenseUtils.checkLicenseAndDosage(runner.view()));
        assertEquals("401001", e.getErrorCode().getCode());
    }

    @Test
    public void validImageEndsInTheLicenceRefusalAndIsRecorded() throws Exception {
        // Calls through distinguishOcrImage are logged under status B against the business object.
        int before = records("demo_bill", "B");
        JSONObject r = ocr("demo_bill", "OPM-BankCard", "data:image/png;base64," + b64(AlgoAccessAndFileRulesTest.png()));
        assertEquals(40004, r.getIntValue("errorCode"));
        assertEquals("未获得视觉识别服务许可，请先购买。", r.getString("description"));
        assertEquals(before + 1, records("demo_bill", "B"));
        // 表格识别不记录调用信息；调用方式C不校验业务对象
        int beforeC = records("cvp_template", "C");
        r = JSON.parseObject(service.ocrImage("", "OPM-GeneralTable", b64(AlgoAccessAndFileRulesTest.png()), "C"));
        assertEquals(40004, r.getIntValue("errorCode"));
        assertEquals(beforeC, records("cvp_template", "C"));
    }

    @Test
    public void parametersAreCheckedInOrder() throws Exception {
        String png = b64(AlgoAccessAndFileRulesTest.png());
        // Each case fills the earlier parameters so that only the named one fails; all answer
        // 40002 and differ by description. A gif data URI fails on its declared type. Bytes that
        // are not an image fail the content check, which lists jpg, jpeg, png and pdf.
        String[][] cases = {
                {"", "", "", "businessObject 业务对象标识 为空"},
                {"no_such_bo", "", "", "在系统中不存在"},
                {"demo_bill", "", "", "templateNumber"},
                {"demo_bill", "OPM-BankCard", "", "imageData"},
                {"demo_bill", "OPM-BankCard", "data:image/gif;base64," + png, "传递的文件类型不支持"},
                {"demo_bill", "OPM-BankCard", b64("not an image".getBytes()), "jpg,jpeg,png,pdf"}};
        for (String[] c : cases) {
            JSONObject r = ocr(c[0], c[1], c[2]);
            assertEquals(40002, r.getIntValue("errorCode"), c[3]);
            assertTrue(r.getString("description").contains(c[3]), r.getString("description"));
        }
    }

    @Test
    public void selfBuiltTemplateMustExistAndBePublished() throws Exception {
        String png = b64(AlgoAccessAndFileRulesTest.png());
        JSONObject r = ocr("demo_bill", "OIT-MISSING", png);
        assertEquals(40003, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("不存在"));
        // The OIT-DRAFT rows have an empty algoid and are refused as unpublished with 40003. The
        // OIT-LIVE rows, with algoid remote-1, get past the template check to the 40004 licence
        // refusal.
        template("OIT-DRAFT", "", "");
        template("OIT-DRAFT", "1", "");
        r = ocr("demo_bill", "OIT-DRAFT", png);
        assertEquals(40003, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("未发布"));
        template("OIT-LIVE", "0", "remote-1");
        template("OIT-LIVE", "1", "remote-1");
        assertEquals(40004, ocr("demo_bill", "OIT-LIVE", png).getIntValue("errorCode"));
    }

    @Test
    public void allPagesPdfOverThePageLimitIsRefused() throws Exception {
        // The limit is read from the pdf_max_pagenum system property, default 100. With 100, a
        // 101-page PDF is refused with a message naming a maximum of 100. A 100-page PDF sent
        // without a prefix reaches the licence refusal.
        int limit = Integer.getInteger("pdf_max_pagenum", 100);
        JSONObject r = ocr("demo_bill", "OPM-GeneralTablePreset", "data:application/pdf;base64," + b64(AlgoAccessAndFileRulesTest.pdf(limit + 1)));
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("最大值" + limit));
        r = ocr("demo_bill", "OPM-GeneralTablePreset", b64(AlgoAccessAndFileRulesTest.pdf(limit)));
        assertEquals(40004, r.getIntValue("errorCode"));
    }
}
