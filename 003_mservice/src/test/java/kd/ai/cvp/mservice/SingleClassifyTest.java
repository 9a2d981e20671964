/*
 * Drives OcrClassifierServiceImpl.singleClassify through the stub host's call command, passing a
 * JSON argument array the way the host invokes it. Classifier 9101 is saved once for the class.
 * Valid input ends in the licence refusal. Invalid input answers 40002 with the message of the
 * last failing check, and each case adds a 40002 invoke record for the business object.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.host.HostRunner;

/**
 * singleClassify as the host calls it — validation messages (the last failing check wins), then the licence refusal.
 */
class SingleClassifyTest {

    /**
     * Static and shared, so the classifier saved once below exists for every test.
     */
    private static final HostRunner RUNNER = new HostRunner(System.out);

    static {
        RUNNER.exec("save cvp_cls_info {\"id\":9101,\"number\":\"CLS-9\",\"name\":\"证照\",\"entryentity\":[{\"templatenumber\":\"OPM-Passport\"}]}");
    }

    private static JSONObject classify(String args) {
        // The last output line is the result, prefixed with "return: "; the rest of that line is
        // the JSON answer.
        List<String> out = RUNNER.exec("call kd.ai.cvp.mservice.OcrClassifierServiceImpl singleClassify " + args);
        return JSON.parseObject(out.get(out.size() - 1).substring("return: ".length()));
    }

    @Test
    void validFileEndsInLicenceRefusal() {
        // Arguments in order: business object, classifier id, file name, file type, size in bytes,
        // path, storage type.
        JSONObject result = classify("[\"demo_bill\", 9101, \"a.png\", \"png\", 150, \"up/a.png\", \"att\"]");
        assertEquals("40004", result.getString("errorCode"));
        assertEquals("未获得视觉识别服务许可，请先购买。", result.get("data"));
        assertEquals(false, result.get("status"));
    }

    @Test
    void validationMessagesAreRecordedAndTheLastFailingCheckWins() {
        QFilter[] mine = {new QFilter("callobjectid", "=", "demo_bill").and("errorcode", "=", "40002")};
        int before = QueryServiceHelper.query("cvp_api_invoke_info", "id", mine).size();
        // Each row holds the arguments after the business object and the expected message. 9000000
        // bytes is over the 8m pdf limit and 11000000 is over the 10m image limit; upper-case PNG
        // is still sized as an image. The last row has both a gif type and an unknown classifier,
        // and only the classifier message is answered.
        String[][] cases = {
            {"9101, \"a.gif\", \"gif\", 150, \"up/a.gif\", \"att\"", "参数:fileType 文件类型参数有误,可支持的类型：jpg,jpeg,png,pdf"},
            {"9101, \"a.pdf\", \"pdf\", 9000000, \"up/a.pdf\", \"att\"", "参数:fileSize 文件超出限制，pdf文单页大小<=8m "},
            {"9101, \"a.png\", \"PNG\", 11000000, \"up/a.png\", \"att\"", "参数:fileSize 文件超出限制，图片单张<=10m "},
            {"9101, \"a.png\", \"png\", 150, \"up/a.png\", \"oss\"",
                "参数:storageType 文件存储类型参数有误，支持：att:附件服务器存储; img:图片服务器存储"},
            {"9101, \"\", \"png\", 150, \"\", \"att\"", "参数:filePath 文件路径 为空 "},
            {"9999, \"a.gif\", \"gif\", 150, \"up/a.gif\", \"att\"", "参数:classifierId 选择的组合组合识别器不存在，请检查是否被删除 "}};
        for (String[] c : cases) {
            JSONObject result = classify("[\"demo_bill\", " + c[0] + "]");
            assertEquals("40002", result.getString("errorCode"), c[0]);
            assertEquals(c[1], result.get("data"), c[0]);
        }
        // Exactly one 40002 record is added per case.
        assertEquals(before + cases.length, QueryServiceHelper.query("cvp_api_invoke_info", "id", mine).size());
    }

    @Test
    void unresolvedBusinessObjectKeepsItsValidationAnswerAndIsRecordedWithoutName() {
        // An empty or unknown business object keeps its own validation message, and the record
        // written for it has an empty call object name.
        String[][] cases = {{"", "参数:businessObject 业务对象标识 为空 "}, {"no_such_bill", "参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 "}};
        for (String[] c : cases) {
            JSONObject result = classify("[\"" + c[0] + "\", 9101, \"a.png\", \"png\", 150, \"up/a.png\", \"att\"]");
            assertEquals("40002", result.getString("errorCode"), c[0]);
            assertEquals(c[1], result.get("data"), c[0]);
            DynamicObject record = QueryServiceHelper.queryOne("cvp_api_invoke_info", "callobjectname",
                    new QFilter[]{new QFilter("callobjectid", "=", c[0]).and("errorcode", "=", "40002")});
            assertEquals("", record.getString("callobjectname"), c[0]);
        }
    }
}
