/*
 * Tests getFiledInfoByNumber on OcrTemplateFiledsServiceImpl. A preset template number lists one
 * field per BankCardEnum constant, in enum order. A self-built template saved in cvp_template is
 * read from its temptageinfo JSON into recognition-area fields and table entries. Bad parameters
 * answer 40002, and an unknown template answers 40000.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.host.HostRunner;

/**
 * getFiledInfoByNumber lists a preset template's enum fields and a self-built template's
 * recognition areas (name lists expanded) and tables with their columns.
 */
public class TemplateFieldServiceTest {

    public final HostRunner runner = new HostRunner(System.out);

    private final OcrTemplateFiledsServiceImpl service = new OcrTemplateFiledsServiceImpl();

    @Test
    public void presetAndSelfBuiltTemplatesListTheirFields() {
        JSONObject data = JSON.parseObject(service.getFiledInfoByNumber("demo_bill", "OPM-BankCard")).getJSONObject("data");
        JSONArray fields = data.getJSONArray("recognitionAreaFields");
        // The field count and first key follow the enum, so adding or reordering constants changes
        // what is expected.
        assertEquals(BankCardEnum.values().length, fields.size());
        assertEquals(BankCardEnum.values()[0].getKey(), fields.getJSONObject(0).getString("key"));

        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        t.set("number", "TFS-1");
        t.set("bindingdata", "1");
        // A recognition area with a nameList yields one field per name instead of one for its
        // fieldName, so 甲方 plus 日期's two names gives three labels. The table gives one entry keyed
        // by tableName, with one header per tableListName item.
        t.set("temptageinfo", "{\"distinguishPos\":{\"recognitionArea\":[{\"fieldName\":\"甲方\"},"
                + "{\"fieldName\":\"日期\",\"nameList\":[\"签订日期\",\"生效日期\"]}],"
                + "\"table\":[{\"tableName\":\"明细\",\"tableListName\":[\"品名\",\"数量\"]}]},\"distinguishData\":{}}");
        SaveServiceHelper.save(new DynamicObject[]{t});
        data = JSON.parseObject(service.getFiledInfoByNumber("demo_bill", "TFS-1")).getJSONObject("data");
        assertEquals("[\"甲方\",\"签订日期\",\"生效日期\"]", JSON.toJSONString(
                data.getJSONArray("recognitionAreaFields").stream().map(f -> ((JSONObject) f).getString("label")).toArray()));
        JSONObject table = data.getJSONArray("tableFields").getJSONObject(0);
        assertEquals("明细", table.getJSONObject("table").getString("key"));
        assertEquals(2, table.getJSONArray("header").size());
        assertEquals("数量", table.getJSONArray("header").getJSONObject(1).getString("label"));
    }

    @Test
    public void badParametersAndMissingTemplatesAreErrors() {
        JSONObject r = JSON.parseObject(service.getFiledInfoByNumber("demo_bill", ""));
        assertEquals("40002", r.getString("errorCode"));
        assertTrue(r.getString("data").contains("templateNumber"));
        // An unknown business object is rejected even with a valid preset template.
        assertEquals("40002", JSON.parseObject(service.getFiledInfoByNumber("no_such_bo", "OPM-BankCard")).getString("errorCode"));
        assertEquals("40000", JSON.parseObject(service.getFiledInfoByNumber("demo_bill", "TFS-MISSING")).getString("errorCode"));
    }
}
