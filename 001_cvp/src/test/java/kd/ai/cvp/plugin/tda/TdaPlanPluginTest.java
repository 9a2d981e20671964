/*
 * Opens the plan bill over a cvp_tda_info parent, ticks options, saves, and reloads the stored
 * bill to check its entry rows and its mulignore string. Reopening by pkId checks that the stored
 * codes tick the boxes again. A second save with supportentity off then checks that the rows are
 * cleared and the codes rewritten.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.host.HostRunner;

/**
 * The plan bill (default diff rows, ignore check boxes to and from mulignore, save closes with a tip on the parent).
 */
class TdaPlanPluginTest {

    private static final String OPEN = "open cvp_tda_plan kd.ai.cvp.plugin.tda.TdaPlanPlugin";

    private final HostRunner runner = new HostRunner(System.out);

    /**
     * Collects one field from each row of the entryentity collection, in row order.
     */
    private static List<String> rows(DynamicObject plan, String field) {
        return plan.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void planSeedsRowsStoresIgnoreCodesReopensTickedAndClearsRowsWhenDiffOff() {
        runner.exec("open cvp_tda_info");
        runner.exec(OPEN);
        IDataModel model = runner.view().getModel();
        // Turning supportentity on seeds the three diff rows checked next.
        runner.exec("value supportentity true");
        assertEquals(List.of("total", "entityDiff", "commonDiff"), rows(model.getDataEntity(), "difftype"));
        assertEquals(List.of("全部", "要素差异", "普通差异"), rows(model.getDataEntity(), "showname"));
        // Ticking footer and contents is expected to store codes 1 and 3 as 1,3, with a trailing
        // comma.
        runner.exec("value footeritem true");
        runner.exec("value contentsitem true");
        List<String> saved = runner.exec("operate save");
        assertEquals(List.of("[cvp_tda_info] success: 保存成功", "close"), saved.subList(1, 3));
        // The pk is whatever follows the saved cvp_tda_plan prefix on the first line.
        String pk = saved.get(0).substring("saved cvp_tda_plan ".length());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "cvp_tda_plan");
        assertEquals("1,3,", plan.getString("mulignore"));
        assertEquals(3, rows(plan, "difftype").size());

        runner.exec(OPEN + " {\"pkId\":" + pk + "}");
        model = runner.view().getModel();
        // Values come back in footer, header, contents order, so 1,3, reopens with footer and
        // contents ticked.
        assertEquals(List.of(true, false, true), List.of(model.getValue("footeritem"), model.getValue("headeritem"), model.getValue("contentsitem")));
        // Switching supportentity off clears the diff rows, and ticking header adds code 2.
        runner.exec("value supportentity false");
        runner.exec("value headeritem true");
        assertTrue(runner.exec("operate save").contains("close"));
        plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "cvp_tda_plan");
        assertEquals(List.of(), rows(plan, "difftype"));
        // Codes stay in ascending order, each followed by a comma.
        assertEquals("1,2,3,", plan.getString("mulignore"));
    }
}
